/*
 * Shows each alias on an invisible marker armor stand riding the player, and hides the real
 * nametag by moving the player into a dedicated scoreboard team. A per-tick timer from start
 * drives the work. Each tick, maintain respawns or remounts the stand. The name shows only after
 * the stand has stayed mounted for two ticks, and passenger packets are then resent through
 * syncPassengers on scheduled refreshes and on a heartbeat. Event methods mostly reset counters or
 * hide the name and leave the rest to the next tick. hide clears both the stand and the team,
 * hideForDeath only the stand, and stop restores every saved team.
 */
package at.renneno.fakename;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Keeps one marker armor stand showing the alias attached to each aliased player. */
final class NametagManager {
    /** Ticks between passenger resyncs while the stand is the player's only passenger. */
    private static final int HEARTBEAT_INTERVAL_TICKS = 20;

    private final JavaPlugin plugin;
    private final Server server;
    /** Resends a player's passenger packet to the player and their current viewers. */
    private final Consumer<Player> syncPassengers;
    /**
     * tags holds one Tag per aliased player UUID. teams holds the team membership recorded by
     * hideRealName, which restoreTeam later undoes.
     */
    private final Map<UUID, Tag> tags = new HashMap<>();
    private final Map<UUID, SavedTeam> teams = new HashMap<>();
    private BukkitTask followTask;

    NametagManager(JavaPlugin plugin) {
        // This constructor builds the reflective synchronizer, which throws if the server
        // internals are not found. The other constructor accepts any Consumer.
        this(plugin, MountSynchronizer.create());
    }

    NametagManager(JavaPlugin plugin, Consumer<Player> syncPassengers) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        this.syncPassengers = syncPassengers;
    }

    void start() {
        // First run one tick after start, then every tick.
        followTask = server.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    void stop() {
        if (followTask != null) followTask.cancel();
        for (Tag tag : List.copyOf(tags.values())) removeStand(tag);
        tags.clear();
        // The keys are copied because restoreTeam removes entries from teams during the loop.
        for (UUID id : List.copyOf(teams.keySet())) restoreTeam(id);
    }

    void show(Player player, String alias) {
        // hideRealName does nothing once a team is saved for the player, so repeated show calls
        // keep the first recorded previous team.
        hideRealName(player);
        Tag tag = tags.get(player.getUniqueId());
        if (tag == null) {
            tag = new Tag(player, alias);
            tags.put(player.getUniqueId(), tag);
        } else {
            tag.player = player;
            tag.alias = alias;
            // A stand whose name already shows is renamed in place. A hidden one gets the new
            // alias when tick next makes it visible.
            if (tag.visible && tag.stand != null) tag.stand.customName(Component.text(alias));
        }
        maintain(tag);
    }

    void hide(Player player) {
        hideForDeath(player);
        restoreTeam(player.getUniqueId());
    }

    void hideForDeath(Player player) {
        Tag tag = tags.remove(player.getUniqueId());
        if (tag != null) removeStand(tag);
    }

    void afterTeleport(Player player) {
        Tag tag = tags.get(player.getUniqueId());
        if (tag == null) return;
        tag.player = player;
        conceal(tag);
        // Hiding the name and zeroing settleTicks repeats the two-tick settle, so the name
        // reappears only once the stand rides the player at the new position.
        tag.settleTicks = 0;
        maintain(tag);
    }

    void trackingChanged(Entity entity) {
        for (Tag tag : tags.values()) {
            if (entity.getUniqueId().equals(tag.player.getUniqueId())
                || tag.stand != null && entity.getUniqueId().equals(tag.stand.getUniqueId())) {
                // tick counts this down and resends the passengers when it reaches zero, so a new
                // viewer also sees the stand riding the player.
                tag.resyncTicks = 2;
            }
        }
    }

    void detached(Entity entity) {
        for (Tag tag : tags.values()) {
            if (tag.stand != null && tag.stand.getUniqueId().equals(entity.getUniqueId())) {
                // The name is hidden and the settle count reset; the next tick's maintain remounts
                // the stand.
                conceal(tag);
                tag.settleTicks = 0;
            }
        }
    }

    void tick() {
        for (Tag tag : List.copyOf(tags.values())) {
            // An offline player gets a full hide, including the team restore. A dead player only
            // loses the stand.
            if (!tag.player.isOnline()) {
                hide(tag.player);
                continue;
            }
            if (tag.player.isDead()) {
                hideForDeath(tag.player);
                continue;
            }
            maintain(tag);
            if (!attached(tag)) continue;

            if (!tag.visible) {
                // Example: the first mounted tick gives settleTicks 1 and the second gives 2. On
                // that second tick the passengers are synced, the name shows, and another refresh
                // is queued for two ticks later.
                if (++tag.settleTicks >= 2) {
                    synchronize(tag);
                    tag.stand.customName(Component.text(tag.alias));
                    tag.stand.setCustomNameVisible(true);
                    tag.visible = true;
                    tag.resyncTicks = 2;
                }
                continue;
            }

            // Resync after a scheduled refresh, or on the heartbeat while the stand is the only passenger.
            boolean scheduledRefresh = tag.resyncTicks > 0 && --tag.resyncTicks == 0;
            if (tag.heartbeatTicks > 0) tag.heartbeatTicks--;
            // Every synchronize resets heartbeatTicks to 20. While the stand is the only
            // passenger, the passengers are therefore resent every 20 ticks. With other riders,
            // only scheduled refreshes send.
            boolean heartbeat = tag.heartbeatTicks == 0 && onlyOwnPassenger(tag);
            if (scheduledRefresh || heartbeat) synchronize(tag);
        }
    }

    private void synchronize(Tag tag) {
        syncPassengers.accept(tag.player);
        tag.heartbeatTicks = HEARTBEAT_INTERVAL_TICKS;
    }

    private boolean onlyOwnPassenger(Tag tag) {
        List<Entity> passengers = tag.player.getPassengers();
        // The stand must be the only passenger. tick calls this only after attached has confirmed
        // that the stand exists.
        return passengers.size() == 1
            && passengers.getFirst().getUniqueId().equals(tag.stand.getUniqueId());
    }

    private void maintain(Tag tag) {
        if (!tag.player.isOnline() || tag.player.isDead()) return;
        // The stand is replaced when it is missing, no longer valid, dead, or in a different world
        // from the player, for example after a world change.
        if (tag.stand == null || !tag.stand.isValid() || tag.stand.isDead()
            || !tag.stand.getWorld().equals(tag.player.getWorld())) {
            removeStand(tag);
            tag.stand = tag.player.getWorld().spawn(tag.player.getLocation(), ArmorStand.class, stand -> {
                stand.setInvisible(true);
                stand.setMarker(true);
                stand.setSmall(false);
                stand.setGravity(false);
                stand.setInvulnerable(true);
                stand.setSilent(true);
                // The stand is not persistent, so it is not saved with the world, and its
                // scoreboard tag marks it as this manager's stand.
                stand.setPersistent(false);
                stand.addScoreboardTag("fakename:nametag");
                stand.setCustomNameVisible(false);
            });
            tag.settleTicks = 0;
        }
        if (!attached(tag)) {
            conceal(tag);
            tag.settleTicks = 0;
            // If mounting fails or does not hold, the method returns and the next tick tries
            // again.
            if (!tag.player.addPassenger(tag.stand)) return;
            if (!attached(tag)) return;
        }
    }

    private boolean attached(Tag tag) {
        // The stand counts as attached only when it is live and its vehicle is this player.
        if (tag.stand == null || !tag.stand.isValid() || tag.stand.isDead()) return false;
        Entity vehicle = tag.stand.getVehicle();
        return vehicle != null && vehicle.getUniqueId().equals(tag.player.getUniqueId());
    }

    private void conceal(Tag tag) {
        if (tag.stand != null) {
            tag.stand.setCustomNameVisible(false);
            // The name is removed as well as hidden, so it cannot show until tick sets it again.
            tag.stand.customName(null);
        }
        tag.visible = false;
    }

    private void removeStand(Tag tag) {
        ArmorStand stand = tag.stand;
        // The tag drops the stand and restarts its settle count, so maintain spawns a new stand on
        // the next call.
        tag.stand = null;
        tag.visible = false;
        tag.settleTicks = 0;
        if (stand != null) stand.remove();
    }

    private void hideRealName(Player player) {
        if (teams.containsKey(player.getUniqueId())) return;
        Scoreboard board = server.getScoreboardManager().getMainScoreboard();
        String entry = player.getName();
        Team previous = board.getEntryTeam(entry);
        // The team name is "fn" plus the first 14 hex digits of the dash-free UUID, 16 characters
        // in all: UUID 123e4567-e89b-12d3-... gives fn123e4567e89b12. An existing team of that
        // name is reused.
        String teamName = "fn" + player.getUniqueId().toString().replace("-", "").substring(0, 14);
        Team team = board.getTeam(teamName);
        if (team == null) team = board.registerNewTeam(teamName);
        // A previous team is remembered only if it differs from this team, so a restore never puts
        // the entry back into its own alias team.
        String previousName = previous != null && !previous.getName().equals(teamName)
            ? previous.getName() : null;
        teams.put(player.getUniqueId(), new SavedTeam(board, entry, teamName, previousName));
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        team.addEntry(entry);
    }

    private void restoreTeam(UUID playerId) {
        SavedTeam saved = teams.remove(playerId);
        if (saved == null) return;
        Team own = saved.board.getTeam(saved.own);
        Team current = saved.board.getEntryTeam(saved.entry);
        // The old team is restored only if the entry is still in this plugin's team. If something
        // else has moved the entry since, that membership is left alone.
        boolean restore = current != null && current.getName().equals(saved.own);
        if (own != null) {
            own.removeEntry(saved.entry);
            // The plugin's team is unregistered once it has no entries left.
            if (own.getEntries().isEmpty()) own.unregister();
        }
        if (restore && saved.previous != null) {
            Team previous = saved.board.getTeam(saved.previous);
            if (previous != null) previous.addEntry(saved.entry);
        }
    }

    /**
     * Per-player state: the current Player object, replaced on show and after teleports, the
     * alias, the stand, whether its name shows, and three tick counters for settling, scheduled
     * resync and heartbeat.
     */
    private static final class Tag {
        private Player player;
        private String alias;
        private ArmorStand stand;
        private boolean visible;
        private int settleTicks;
        private int resyncTicks;
        private int heartbeatTicks;

        Tag(Player player, String alias) {
            this.player = player;
            this.alias = alias;
        }
    }

    /**
     * Holds the scoreboard, the player's entry name, this plugin's team name, and the team the
     * entry was in before, or null if it had none.
     */
    private record SavedTeam(Scoreboard board, String entry, String own, String previous) {
    }
}
