/* Stand-in for Bukkit's Scoreboard: its teams by name. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    /** The team the entry is in, or null. */
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.getEntries().contains(entry)).findFirst().orElse(null);
    }
}
