/* Stand-in for Bukkit's ServerCommandEvent: a command line typed at the console, before it runs. */
package org.bukkit.event.server;

import org.bukkit.event.Event;

public final class ServerCommandEvent extends Event {
    private String command;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() { return command; }

    public void setCommand(String command) { this.command = command; }
}
