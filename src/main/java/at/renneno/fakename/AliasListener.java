/*
 * Routes server events into AliasManager so that an aliased player's shown name and floating
 * nametag stay in place through join, death, respawn, teleports, world changes, tracking and
 * dismounts. Join and death messages are rewritten to show the alias. Player and console commands
 * other than fakename have any argument that names an alias swapped back to the real player name
 * before the command runs. Deferred and timed nametag work lives in AliasManager and
 * NametagManager; this class only forwards the player or entity involved.
 */
package at.renneno.fakename;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerCommandEvent;

public final class AliasListener implements Listener {
    private final AliasManager aliases;

    public AliasListener(AliasManager aliases) {
        this.aliases = aliases;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        aliases.apply(event.getPlayer());
        // HIGHEST priority applies the alias and sets the join message after lower-priority
        // handlers have run. displayName falls back to the real name when no alias is set.
        event.joinMessage(Component.text(aliases.displayName(event.getPlayer()) + " ist dem Spiel beigetreten"));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        aliases.hideNametag(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        String alias = aliases.get(event.getEntity());
        if (alias != null) {
            String message = event.getDeathMessage();
            // Only a message that begins with the real name is rewritten, and the rest is kept:
            // "Steve fell" with alias "Bob" becomes "Bob fell". A message that names the player
            // anywhere else stays as it is.
            if (message != null && message.startsWith(event.getEntity().getName())) {
                event.setDeathMessage(alias + message.substring(event.getEntity().getName().length()));
            }
        }
        // Runs for every death, aliased or not. It only removes the stand and keeps the scoreboard
        // team, so the real nametag stays hidden until respawn reapplies the alias.
        aliases.hideNametagForDeath(event.getEntity());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        aliases.reapplyAfterRespawn(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // MONITOR with ignoreCancelled reacts only to teleports that go ahead, after every other
        // handler has run.
        aliases.afterTeleport(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChanged(PlayerChangedWorldEvent event) {
        aliases.afterTeleport(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTrack(PlayerTrackEntityEvent event) {
        // NametagManager acts only when the tracked entity is an aliased player or one of its own
        // stands.
        aliases.trackingChanged(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        // Fires for any dismount; NametagManager ignores entities that are not one of its stands.
        aliases.detached(event.getEntity());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        event.setMessage(rewrite(event.getMessage()));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onConsoleCommand(ServerCommandEvent event) {
        event.setCommand(rewrite(event.getCommand()));
    }

    /**
     * Word 0 is the command label and is never changed. Each later word that matches, ignoring
     * case, the alias of an online player becomes that player's real name: "/tp Bob", with Bob the
     * alias of Steve, becomes "/tp Steve". A word that is already an online real name resolves to
     * that player and stays unless it also equals their alias. Split with limit -1 keeps empty
     * pieces, so doubled or trailing spaces survive the rejoin.
     */
    private String rewrite(String command) {
        String prefix = command.startsWith("/") ? "/" : "";
        String[] words = command.substring(prefix.length()).split(" ", -1);
        // fakename takes aliases as typed, so that "fakename Steve BOB" only changes the case of Bob.
        if (words[0].equalsIgnoreCase("fakename")) return command;
        for (int i = 1; i < words.length; i++) {
            Player player = aliases.findOnline(words[i]);
            if (player != null && aliases.get(player) != null && words[i].equalsIgnoreCase(aliases.get(player))) {
                words[i] = player.getName();
            }
        }
        return prefix + String.join(" ", words);
    }
}
