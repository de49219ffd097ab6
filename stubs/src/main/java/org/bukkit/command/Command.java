/* Stand-in for the server API's Command: the registered command that a line was sent to. */
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    /** The name the command was registered under, whichever alias was typed. */
    public String getName() {
        return name;
    }
}
