/* Stand-in for the server API's CommandSender; as on the real server, it is an adventure Audience. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);
}
