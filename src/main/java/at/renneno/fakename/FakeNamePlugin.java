/*
 * Wires the plugin together on enable: default config, the alias manager with its per-tick nametag
 * timer, the saved aliases, the command and the event listener. On disable it removes the nametags
 * and writes the aliases back.
 */
package at.renneno.fakename;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class FakeNamePlugin extends JavaPlugin {
    private AliasManager aliases;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        aliases = new AliasManager(this);
        aliases.startNametags();
        aliases.loadAndApply();

        FakeNameCommand command = new FakeNameCommand(this, aliases);
        PluginCommand fakename = getCommand("fakename");
        // The command must be declared in the plugin descriptor; without it, enabling stops here.
        if (fakename == null) throw new IllegalStateException("fakename command missing from plugin.yml");
        fakename.setExecutor(command);
        fakename.setTabCompleter(command);
        getServer().getPluginManager().registerEvents(new AliasListener(aliases), this);
    }

    @Override
    public void onDisable() {
        // aliases stays null if onEnable stopped before assigning it, for example when the
        // AliasManager constructor throws.
        if (aliases != null) {
            aliases.stopNametags();
            aliases.save();
        }
    }
}
