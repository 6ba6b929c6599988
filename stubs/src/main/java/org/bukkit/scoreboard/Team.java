/* Stand-in for Bukkit's scoreboard Team: its entries and options; an entry is in one team at a time. */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Team {
    public enum Option { NAME_TAG_VISIBILITY }

    public enum OptionStatus { ALWAYS, NEVER }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }

    public void addEntry(String entry) {
        board.teams.values().forEach(team -> team.entries.remove(entry));
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }

    public Set<String> getEntries() { return Set.copyOf(entries); }

    public void setOption(Option option, OptionStatus status) { options.put(option, status); }

    public OptionStatus getOption(Option option) { return options.getOrDefault(option, OptionStatus.ALWAYS); }

    /**
     * An unregistered team stays usable here; in Bukkit its methods then throw
     * IllegalStateException.
     */
    public void unregister() { board.teams.remove(name); }
}
