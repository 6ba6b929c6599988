/* Stand-in for Bukkit's CommandSender: the console or a player. */
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    /** Printed on the server's console, a player's behind their name. */
    void sendMessage(String message);
}
