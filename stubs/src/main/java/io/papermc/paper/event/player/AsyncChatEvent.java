/* Stand-in for the server API's AsyncChatEvent: a chat line and the audiences that will see it. */
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import org.bukkit.entity.Player;

public class AsyncChatEvent {

    private final Player player;
    private final Set<Audience> viewers;

    public AsyncChatEvent(Player player, Set<Audience> viewers) {
        this.player = player;
        this.viewers = viewers;
    }

    public Player getPlayer() {
        return player;
    }

    /** The audiences that will see the line; listeners may remove from it. */
    public Set<Audience> viewers() {
        return viewers;
    }
}
