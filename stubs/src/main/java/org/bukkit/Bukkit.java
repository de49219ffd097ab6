/* Stand-in for the server API's Bukkit: its static calls answer from the stand-in server's players. */
package org.bukkit;

import de.galvedor.api.StandInServer;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    private Bukkit() {
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInServer.current().onlinePlayers();
    }

    /** The online player with this name, in any case, or null. */
    public static Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online player with this UUID, or null. */
    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Anyone who joined since the start: the Player when online, else an OfflinePlayer; or null. */
    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return StandInServer.current().known(name);
    }
}
