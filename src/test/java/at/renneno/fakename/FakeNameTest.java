/*
 * Runs FakeName's jobs through the stand-in server as the start does: the server loads the plug-in
 * from its plugin.yml in target/classes, players join and type, console lines run, ticks pass.
 */
package at.renneno.fakename;

import static org.bukkit.craftbukkit.CraftServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class FakeNameTest {
    /** Steve's offline-mode UUID. */
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    /**
     * A fresh folder per test serves as the server root, so the plug-in's config.yml lands in
     * dir/plugins/FakeName and no alias carries over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Reassigned in the test that restarts, since each restart builds a new CraftServer over the
     * same folder.
     */
    private CraftServer server;
    /**
     * The plug-in loaded before each test; listen registers the tests' own listeners under it.
     */
    private JavaPlugin plugin;

    /**
     * Loading from target/classes needs the compiled plug-in and its plugin.yml there before the
     * tests run.
     */
    @BeforeEach
    void start() throws Exception {
        server = new CraftServer(dir);
        plugin = server.load(Path.of("target/classes"));
    }

    @Test
    void startAndStopKeepTheAliases() throws Exception {
        // On first start the plug-in writes a config with an empty alias map.
        assertTrue(config().contains("aliases: {}"));
        // Stop comes before the write, so the config the plug-in saves while stopping cannot
        // replace the hand-written one.
        run("stop");
        // One valid entry and one whose key is not a UUID, so loading must keep the first and warn
        // about the second.
        Files.writeString(dir.resolve("plugins/FakeName/config.yml"), "aliases:\n  " + STEVE + ": Bob\n  notauuid: Eve\n");
        server = new CraftServer(dir);
        // Steve joins before the plug-in loads, so enabling must put stored aliases on players
        // already online, not only on those who join later.
        run("join Steve");
        server.load(Path.of("target/classes"));
        Player steve = player("Steve");
        assertEquals("Bob", plain(steve.displayName()));
        assertTrue(server.log.contains("[FakeName] WARNING: Ignoring invalid UUID in config: notauuid"));

        // Stopping must take away the stand and the team and save the config, which by then holds
        // only the valid entry.
        run("stop");
        assertTrue(steve.getWorld().getEntities().isEmpty());
        assertNull(team("Steve"));
        assertEquals("aliases:\n  " + STEVE + ": Bob\n", config());
        // This time the plug-in loads first and Steve joins after, so the alias must come through
        // the join path.
        server = new CraftServer(dir);
        server.load(Path.of("target/classes"));
        run("join Steve");
        assertEquals("Bob", plain(player("Steve").displayName()));
    }

    @Test
    void setAlias() throws Exception {
        // Set from the console: display name, tab-list name, the reply line and the saved entry
        // all follow.
        run("join Steve", "fakename Steve Bob");
        assertEquals("Bob", plain(player("Steve").displayName()));
        assertEquals("Bob", plain(player("Steve").playerListName()));
        assertTrue(server.log.contains("Steve heißt jetzt Bob."));
        assertTrue(config().contains(STEVE + ": Bob"));

        // Once opped, Steve may rename himself by naming his alias Bob; the reply is printed
        // behind his name because he sent the command.
        run("op Steve", "chat Steve /fakename Bob Bobby");
        assertTrue(server.log.contains("[Steve] Steve heißt jetzt Bobby."));
    }

    @Test
    void reset() throws Exception {
        // The player is named by his alias, and the reset word matches in any case.
        run("join Steve", "fakename Steve Bob", "fakename Bob ReSeT");
        Player steve = player("Steve");
        assertEquals("Steve", plain(steve.displayName()));
        assertEquals("Steve", plain(steve.playerListName()));
        // Reset drops the saved entry and removes both the stand and the team.
        assertFalse(config().contains(STEVE));
        assertTrue(steve.getWorld().getEntities().isEmpty());
        assertNull(team("Steve"));
    }

    /** Each line breaks its check and every later one, so only the first check may answer. */
    @Test
    void commandChecksRunInOrder() {
        run("join Steve", "join Alex");
        // Only lines printed from here on are compared.
        int from = server.log.size();
        // Traced in order: Alex lacks fakename.use; one argument gives the usage; Nobody is not
        // online; after the grant Alex still may not rename Steve.
        run("chat Alex /fakename x", "fakename Nobody", "fakename Nobody a", "perm Alex fakename.use", "chat Alex /fakename Steve a");
        // Then: a one-letter alias breaks the 3-16 rule; Bob is accepted; bob clashes with Bob
        // regardless of case; alex is Alex's real name; BOB differs from Steve's own alias only in
        // case and is accepted.
        run("fakename Steve a", "fakename Steve Bob", "fakename Alex bob", "fakename Steve alex", "fakename Steve BOB");
        // Chat lines also print an issued-server-command line, filtered out below so only the
        // answers remain, one per check.
        assertEquals(List.of("[Alex] Keine Berechtigung.",
            "/fakename <player-or-alias> <alias|reset>",
            "Spieler nicht online.",
            "[Alex] Keine Berechtigung für andere Spieler.",
            "Alias: 3-16 Zeichen, nur Buchstaben, Zahlen und _.",
            "Steve heißt jetzt Bob.",
            "Dieser Alias ist bereits vergeben.",
            "Dieser Alias ist bereits vergeben.",
            "Steve heißt jetzt BOB."),
            server.log.subList(from, server.log.size()).stream().filter(line -> !line.contains("issued server command")).toList());
    }

    @Test
    void tabCompletion() {
        // ST completes to Steve regardless of case and not to Alex; re offers reset; x offers
        // nothing.
        run("join Steve", "join Alex", "tab Steve fakename ST", "tab Steve fakename Steve re", "tab Steve fakename Steve x");
        // The answers go to Steve, so each list is printed behind his name.
        assertEquals(List.of("[Steve] [Steve]", "[Steve] [reset]", "[Steve] []"), server.log.subList(server.log.size() - 3, server.log.size()));
    }

    @Test
    void floatingNametag() {
        run("join Steve", "fakename Steve Bob");
        // The stand rides Steve as his first passenger.
        ArmorStand stand = stand("Steve");
        assertTrue(stand.isInvisible() && stand.isMarker() && stand.getScoreboardTags().contains("fakename:nametag"));
        // After one tick the name is still hidden; it shows only after the second.
        server.tick();
        assertFalse(stand.isCustomNameVisible());
        server.tick();
        assertTrue(stand.isCustomNameVisible());
        assertEquals("Bob", plain(stand.customName()));
        // fn plus the first 14 hex digits of Steve's UUID with the dashes dropped, 16 characters
        // in all; that team hides Steve's own name tag.
        assertEquals("fn5627dd98e6be3c", team("Steve").getName());
        assertEquals(Team.OptionStatus.NEVER, team("Steve").getOption(Team.Option.NAME_TAG_VISIBILITY));
    }

    @Test
    void resetGivesBackThePreviousTeamUnlessMovedSince() {
        // Steve is put in team red before joining, to see what reset gives back.
        Scoreboard board = server.getScoreboardManager().getMainScoreboard();
        board.registerNewTeam("red").addEntry("Steve");
        run("join Steve", "fakename Steve Bob", "fakename Steve reset");
        assertEquals("red", team("Steve").getName());

        // Moved to blue while aliased, reset must leave him there instead of returning him to red.
        run("fakename Steve Bob");
        board.registerNewTeam("blue").addEntry("Steve");
        run("fakename Steve reset");
        assertEquals("blue", team("Steve").getName());
    }

    @Test
    void passengersAreSentToThePlayerAndViewers() {
        run("join Steve", "join Alex", "fakename Steve Bob");
        // Two ticks let the stand settle before the first passengers packet.
        tick(2);
        // Steve as vehicle with only the stand as passenger; record equality lets it be compared
        // with what was sent.
        var sent = new ClientboundSetPassengersPacket(player("Steve").getUniqueId(), List.of(stand("Steve").getUniqueId()));
        assertEquals(List.of(sent), packets("Steve"));
        // Alex, who sees Steve, gets the same packet.
        assertEquals(List.of(sent), packets("Alex"));
        // Two more ticks bring a second packet and the next 20 a third, so the packet is sent
        // again over time, not just once.
        tick(2);
        assertEquals(2, packets("Steve").size());
        tick(20);
        assertEquals(3, packets("Steve").size());
    }

    @Test
    void noSyncOffTheMainThreadNorHeartbeatBesideAnotherRider() throws Exception {
        run("join Steve", "fakename Steve Bob");
        // The first tick on the test thread sends nothing yet.
        server.tick();
        // Bukkit.isPrimaryThread compares with the thread that built the server, so ticking from
        // this thread makes the plug-in's task throw and the scheduler log it.
        Thread other = new Thread(server::tick);
        other.start();
        other.join();
        assertTrue(server.log.contains("[FakeName] WARNING: Task generated an exception: "
            + "java.lang.IllegalStateException: Passenger synchronization must run on the server thread."));
        // Neither tick sent a packet.
        assertTrue(packets("Steve").isEmpty());

        tick(4);
        Player steve = player("Steve");
        // A second rider on Steve; from here the count must stay put for 40 ticks.
        steve.addPassenger(steve.getWorld().spawn(steve.getLocation(), ArmorStand.class, rider -> { }));
        int sent = packets("Steve").size();
        tick(40);
        assertEquals(sent, packets("Steve").size());
    }

    @Test
    void joinPutsTheAliasOn() {
        // Kick, then join again, so the second join meets an alias already stored.
        run("join Steve", "fakename Steve Bob", "kick Steve", "join Steve");
        // The first join message shows the real name, the rejoin's the alias.
        assertTrue(server.log.contains("Steve ist dem Spiel beigetreten"));
        assertTrue(server.log.contains("Bob ist dem Spiel beigetreten"));
        assertEquals("Bob", plain(player("Steve").displayName()));
        assertNotNull(stand("Steve"));
    }

    @Test
    void quitRemovesTheStandAndKeepsTheAlias() throws Exception {
        run("join Steve", "fakename Steve Bob");
        Player steve = player("Steve");
        run("kick Steve");
        assertTrue(steve.getWorld().getEntities().isEmpty());
        assertNull(team("Steve"));
        assertTrue(config().contains(STEVE + ": Bob"));
    }

    @Test
    void deathRemovesTheStandAndRespawnBringsItBack() {
        run("join Steve", "fakename Steve Bob", "kill Steve");
        // The default death message's leading name is swapped for the alias.
        assertTrue(server.log.contains("Bob died"));
        assertTrue(player("Steve").getWorld().getEntities().isEmpty());
        // Death removes the stand but keeps the team.
        assertNotNull(team("Steve"));
        run("respawn Steve");
        // Respawn brings the stand back only on the next tick, not at once.
        assertNull(stand("Steve"));
        server.tick();
        assertNotNull(stand("Steve"));
    }

    @Test
    void deathMessageNotStartingWithTheNameStays() {
        // Registered under the plug-in at LOW priority, this sets a message that does not begin
        // with Steve; it must reach the log unchanged.
        listen(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void onDeath(PlayerDeathEvent event) { event.setDeathMessage("Alex was slain by Steve"); }
        });
        run("join Steve", "fakename Steve Bob", "kill Steve");
        assertTrue(server.log.contains("Alex was slain by Steve"));
    }

    @Test
    void teleportToAnotherWorldMovesTheStand() {
        run("join Steve", "fakename Steve Bob");
        tick(2);
        ArmorStand before = stand("Steve");
        // Into another world the server ejects the stand, and its name is hidden at once.
        run("tp Steve world_nether");
        assertFalse(before.isCustomNameVisible());
        // One tick later a new stand rides Steve in the nether and the old one is gone.
        server.tick();
        ArmorStand after = stand("Steve");
        assertEquals("world_nether", after.getWorld().getName());
        assertFalse(before.isValid());
        // Two more ticks before the new name shows, as at first spawn.
        tick(2);
        assertTrue(after.isCustomNameVisible());
    }

    @Test
    void cancelledTeleportChangesNothing() {
        listen(new Listener() {
            // Cancels every teleport, so the tp below must leave world, stand and name as they
            // were.
            @EventHandler
            public void onTeleport(PlayerTeleportEvent event) { event.setCancelled(true); }
        });
        run("join Steve", "fakename Steve Bob");
        tick(2);
        ArmorStand stand = stand("Steve");
        run("tp Steve world_nether");
        server.tick();
        assertEquals("world", player("Steve").getWorld().getName());
        assertSame(stand, stand("Steve"));
        assertTrue(stand.isCustomNameVisible());
    }

    @Test
    void newViewerAndDismountResync() {
        run("join Steve", "fakename Steve Bob");
        // Four ticks so Steve's stand has settled before Alex joins.
        tick(4);
        run("join Alex");
        // As a new viewer Alex gets no packet on the first tick and one on the second.
        server.tick();
        assertTrue(packets("Alex").isEmpty());
        server.tick();
        assertEquals(1, packets("Alex").size());

        ArmorStand stand = stand("Steve");
        // Ejecting drops the stand from Steve and hides its name; the next tick remounts that same
        // stand rather than spawning a new one.
        run("eject Steve");
        assertNull(stand("Steve"));
        assertFalse(stand.isCustomNameVisible());
        server.tick();
        assertSame(stand, stand("Steve"));
    }

    @Test
    void aliasesInOtherCommandsBecomeRealNames() {
        // The alias Bob in another command's argument is swapped for Steve before the server reads
        // it.
        run("join Steve", "fakename Steve Bob", "chat Steve /tp Bob world_nether");
        assertTrue(server.log.contains("Steve issued server command: /tp Steve world_nether"));
        assertEquals("world_nether", player("Steve").getWorld().getName());
        // Console commands are rewritten too; otherwise no player Bob would be found.
        run("kill Bob");
        assertTrue(player("Steve").isDead());
    }

    @Test
    void rewriteKeepsTheLabelAndDoubledSpaces() {
        // The label Bob stays because only arguments are swapped, and the two spaces on either
        // side survive.
        run("join Steve", "fakename Steve Bob", "chat Steve /Bob  Bob  x");
        assertTrue(server.log.contains("Steve issued server command: /Bob  Steve  x"));
    }

    private void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    private void listen(Listener listener) { server.getPluginManager().registerEvents(listener, plugin); }

    private Player player(String name) { return server.getPlayerExact(name); }

    private ArmorStand stand(String name) {
        // Null when the player has no passenger; otherwise the first one, cast without a check.
        return player(name).getPassengers().isEmpty() ? null : (ArmorStand) player(name).getPassengers().getFirst();
    }

    /**
     * The main scoreboard's team holding that entry, or null.
     */
    private Team team(String entry) { return server.getScoreboardManager().getMainScoreboard().getEntryTeam(entry); }

    /**
     * What the player's connection has recorded, in send order, reached through the server-side
     * handle.
     */
    private List<Packet> packets(String name) { return ((CraftPlayer) player(name)).getHandle().connection.received; }

    private String config() throws IOException { return Files.readString(dir.resolve("plugins/FakeName/config.yml")); }
}
