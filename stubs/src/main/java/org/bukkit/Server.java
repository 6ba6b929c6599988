/* Stand-in for Bukkit's Server: what the plug-in asks of the running server. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ScoreboardManager getScoreboardManager();

    List<Player> getOnlinePlayers();

    /** The online player of that name, ignoring case, or null. */
    Player getPlayerExact(String name);
}
