/*
 * Holds the alias chosen for each player, keyed by UUID, stores it in the plugin config, and
 * pushes it onto the player's display name, tab-list name and a NametagManager stand. Commands
 * change aliases through set and reset, which apply the change and save at once. Event handlers
 * call apply, the hide methods and the one-tick-deferred reapply methods. Lookups resolve either a
 * real online name or an alias, and aliasTaken keeps aliases apart from each other and from other
 * online players' real names, ignoring case.
 */
package at.renneno.fakename;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AliasManager {
    private final JavaPlugin plugin;
    /**
     * Keyed by UUID, so an alias follows the account across reconnects. Entries for offline
     * players stay loaded and are saved too.
     */
    private final Map<UUID, String> aliases = new HashMap<>();
    private final NametagManager nametags;

    public AliasManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.nametags = new NametagManager(plugin);
    }

    public void startNametags() { nametags.start(); }

    public void stopNametags() { nametags.stop(); }

    public void loadAndApply() {
        // A missing "aliases" section yields no entries. Each key must parse as a UUID; a bad key
        // is logged and skipped instead of stopping the load.
        for (String key : plugin.getConfig().getConfigurationSection("aliases") == null ? List.<String>of() : plugin.getConfig().getConfigurationSection("aliases").getKeys(false)) {
            try {
                aliases.put(UUID.fromString(key), plugin.getConfig().getString("aliases." + key));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Ignoring invalid UUID in config: " + key);
            }
        }
        // Applying to everyone online covers players who are already on the server when the plugin
        // enables.
        Bukkit.getOnlinePlayers().forEach(this::apply);
    }

    public void save() {
        // Clearing the section first means an alias removed by reset is also gone from the file,
        // not left under its old key.
        plugin.getConfig().set("aliases", null);
        aliases.forEach((uuid, alias) -> plugin.getConfig().set("aliases." + uuid, alias));
        plugin.saveConfig();
    }

    public String get(Player player) {
        return aliases.get(player.getUniqueId());
    }

    public String displayName(Player player) {
        String alias = get(player);
        return alias == null ? player.getName() : alias;
    }

    /**
     * An exact real name wins over any alias. Otherwise the first online player whose alias
     * matches, ignoring case, is returned, or null if none does.
     */
    public Player findOnline(String nameOrAlias) {
        Player exact = Bukkit.getPlayerExact(nameOrAlias);
        if (exact != null) return exact;
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> nameOrAlias.equalsIgnoreCase(get(player)))
                .findFirst()
                .orElse(null);
    }

    /**
     * An alias is taken if another online player has it as a real name, or if another stored
     * entry, online or not, holds it; both checks ignore case. The excluded UUID lets a player
     * keep their own alias or change only its case.
     */
    public boolean aliasTaken(String alias, UUID excluding) {
        String key = alias.toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream().anyMatch(p -> !p.getUniqueId().equals(excluding) && p.getName().equalsIgnoreCase(alias))
                || aliases.entrySet().stream().anyMatch(e -> !e.getKey().equals(excluding) && e.getValue().toLowerCase(Locale.ROOT).equals(key));
    }

    /**
     * set and reset apply at once and then write the whole config to disk.
     */
    public void set(Player player, String alias) {
        aliases.put(player.getUniqueId(), alias);
        apply(player);
        save();
    }

    public void reset(Player player) {
        aliases.remove(player.getUniqueId());
        clear(player);
        save();
    }

    public void hideNametag(Player player) { nametags.hide(player); }

    public void hideNametagForDeath(Player player) { nametags.hideForDeath(player); }

    public void reapplyAfterRespawn(Player player) {
        // Runs one tick later, after the respawn event has finished. It is skipped if the player
        // has left or died again by then.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && !player.isDead()) apply(player);
        });
    }

    public void afterTeleport(Player player) {
        // Wait one tick so the teleport is complete before re-attaching the stand.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && !player.isDead()) nametags.afterTeleport(player);
        });
    }

    public void trackingChanged(Entity entity) { nametags.trackingChanged(entity); }

    public void detached(Entity entity) { nametags.detached(entity); }

    public void apply(Player player) {
        String alias = get(player);
        if (alias == null) {
            clear(player);
            return;
        }
        Component name = Component.text(alias);
        player.displayName(name);
        player.playerListName(name);
        // The player entity's own custom name is cleared and hidden, so only the stand shows the
        // alias.
        player.customName(null);
        player.setCustomNameVisible(false);
        nametags.show(player, alias);
    }

    private void clear(Player player) {
        player.displayName(Component.text(player.getName()));
        player.playerListName(Component.text(player.getName()));
        player.customName(null);
        player.setCustomNameVisible(false);
        nametags.hide(player);
    }
}
