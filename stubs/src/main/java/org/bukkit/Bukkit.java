/* Stand-in for Bukkit's static entry point: reaches the running server and tells its tick thread. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;
    /** The thread that made the server is the one that runs its ticks. */
    private static Thread primary;

    private Bukkit() {
    }

    public static void setServer(Server running) {
        server = running;
        primary = Thread.currentThread();
    }

    public static Server getServer() { return server; }

    public static List<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static boolean isPrimaryThread() { return Thread.currentThread() == primary; }
}
