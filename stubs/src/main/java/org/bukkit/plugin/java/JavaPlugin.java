/* Stand-in for Bukkit's JavaPlugin: a plug-in's server, logger, declared commands, data folder and config.yml. */
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.CraftServer;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private CraftServer server;
    private Path dataFolder;
    private FileConfiguration config;

    /** Called by the server that loaded the plug-in, with what its plugin.yml says. */
    @SuppressWarnings("unchecked")
    public final void init(CraftServer server, Map<String, Object> description, Path pluginsFolder) {
        this.server = server;
        String name = (String) description.get("name");
        dataFolder = pluginsFolder.resolve(name);
        var declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, command) -> commands.put(label, new PluginCommand((String) command.get("usage"))));
        // The log goes to the server's console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) { server.print("[" + name + "] " + record.getLevel() + ": " + record.getMessage()); }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    /** Null when plugin.yml does not declare the command. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        if (config == null) config = FileConfiguration.load(dataFolder.resolve("config.yml"));
        return config;
    }

    /** Copies the config.yml inside the jar when the data folder has none. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveConfig() { getConfig().save(dataFolder.resolve("config.yml")); }
}
