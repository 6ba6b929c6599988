/*
 * Stand-in for the Paper server: loads plug-ins from their plugin.yml, runs the ticks, and acts out
 * what a console line asks for, be it a server command or what a player's client does.
 */
package org.bukkit.craftbukkit;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class CraftServer implements Server {
    private static final Set<String> PLAYER_COMMANDS = Set.of("op", "deop", "perm", "kill", "tp", "kick");

    /** Every line the console printed, in order. */
    public final List<String> log = new ArrayList<>();
    private final Path root;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Everyone who has joined, by lowercase name; a rejoin brings back the same player. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(String message) { print(message); }
    };
    private boolean stopped;

    /** A server whose plug-ins keep their data under root/plugins. */
    public CraftServer(Path root) {
        this.root = root;
        for (String name : List.of("world", "world_nether")) worlds.put(name, new World(name));
        // Each new server replaces the previous one in Bukkit and makes the current thread the
        // primary one; Bukkit itself refuses to set its server a second time.
        Bukkit.setServer(this);
    }

    /** Loads and enables the plug-in in a jar or classes folder, as its plugin.yml describes it. */
    public JavaPlugin load(Path file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        // Only the main class and name are taken from plugin.yml; the real loader also checks the
        // version, API version and dependencies first.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, description, root.resolve("plugins"));
        plugins.add(plugin);
        print("Enabling " + description.get("name"));
        // An exception from onEnable reaches the caller here, whereas the server logs it and
        // carries on.
        plugin.onEnable();
        return plugin;
    }

    /**
     * A tick only ticks the scheduler; worlds, entities and connections do not advance as on the
     * server.
     */
    public void tick() { scheduler.tick(); }

    public boolean isStopped() { return stopped; }

    /** Prints a line on the console, without colour codes. */
    public void print(String line) {
        line = line.replaceAll("§.", "");
        log.add(line);
        System.out.println(line);
    }

    public static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    /** A console line: what a player's client does (join, respawn, eject, chat, tab), else a server command. */
    public void run(String line) {
        String[] words = line.split(" ", 3);
        Player player = words.length > 1 ? players.get(words[1].toLowerCase(Locale.ROOT)) : null;
        // join, respawn, eject, chat and tab act out a client, and perm grants one permission; the
        // real console knows none of these commands.
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "respawn" -> respawn(player);
            case "eject" -> player.eject();
            case "chat" -> chat(player, words[2]);
            case "tab" -> {
                String[] typed = words[2].split(" ", -1);
                PluginCommand command = command(typed[0]);
                String[] args = Arrays.copyOfRange(typed, 1, typed.length);
                player.sendMessage(String.valueOf(command == null ? List.of() : command.tabComplete(player, typed[0], args)));
            }
            default -> {
                ServerCommandEvent event = new ServerCommandEvent(line);
                call(event);
                if (!event.isCancelled()) dispatch(console, event.getCommand());
            }
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Player target = args.length > 0 ? getPlayerExact(args[0]) : null;
        if (PLAYER_COMMANDS.contains(label) && target == null) {
            sender.sendMessage("No player was found");
            return;
        }
        switch (label) {
            case "list" -> sender.sendMessage(getOnlinePlayers().size() + " online: " + getOnlinePlayers().stream()
                .map(player -> player.getName() + " (" + plain(player.displayName()) + ")").collect(Collectors.joining(", ")));
            case "op" -> target.setOp(true);
            case "deop" -> target.setOp(false);
            case "perm" -> target.grant(args[1]);
            case "kill" -> kill(target);
            case "tp" -> teleport(target, worlds.get(args[1]));
            case "kick" -> quit(target);
            case "stop" -> stop();
            default -> {
                PluginCommand command = command(label);
                if (command == null) sender.sendMessage("Unknown command: " + label);
                else command.execute(sender, label, args);
            }
        }
    }

    private PluginCommand command(String label) {
        return plugins.stream().map(plugin -> plugin.getCommand(label)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private void join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new CraftPlayer(name));
        player.setOnline(true);
        player.setDead(false);
        player.teleport(worlds.get("world").getSpawnLocation());
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game"));
        call(event);
        if (event.joinMessage() != null) print(plain(event.joinMessage()));
        track(player);
    }

    /** The player and those around them start seeing each other, and the player sees the world's entities. */
    private void track(Player player) {
        for (Player other : player.getTrackedBy()) {
            call(new PlayerTrackEntityEvent(other, player));
            call(new PlayerTrackEntityEvent(player, other));
        }
        for (Entity entity : List.copyOf(player.getWorld().getEntities())) call(new PlayerTrackEntityEvent(player, entity));
    }

    private void quit(Player player) {
        call(new PlayerQuitEvent(player));
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    private void kill(Player player) {
        player.setDead(true);
        PlayerDeathEvent event = new PlayerDeathEvent(player, player.getName() + " died");
        call(event);
        if (event.getDeathMessage() != null) print(event.getDeathMessage());
    }

    private void respawn(Player player) {
        if (!player.isDead()) return;
        player.setDead(false);
        player.teleport(worlds.get("world").getSpawnLocation());
        call(new PlayerRespawnEvent(player));
    }

    /** Into another world the passengers stay behind. */
    private void teleport(Player player, World to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(player);
        call(event);
        if (event.isCancelled()) return;
        boolean otherWorld = player.getWorld() != to;
        if (otherWorld) player.eject();
        player.teleport(to.getSpawnLocation());
        if (!otherWorld) return;
        call(new PlayerChangedWorldEvent(player));
        track(player);
    }

    private void chat(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        call(event);
        if (event.isCancelled()) return;
        print(player.getName() + " issued server command: " + event.getMessage());
        dispatch(player, event.getMessage().replaceFirst("^/", ""));
    }

    private void stop() {
        print("Stopping the server");
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        stopped = true;
    }

    private void call(Event event) { pluginManager.callEvent(event); }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }

    @Override
    public List<Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }

    @Override
    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }
}
