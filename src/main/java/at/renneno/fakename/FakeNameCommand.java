/*
 * Handles the fakename command: "<player-or-alias> <alias>" sets an alias and "<player-or-alias>
 * reset" removes it. Checks run in a fixed order: permission, argument count, target lookup,
 * permission over others, reset, format, then uniqueness. Tab completion offers online real names
 * for the first argument and "reset" for the second.
 */
package at.renneno.fakename;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class FakeNameCommand implements CommandExecutor, TabCompleter {
    /**
     * Three to sixteen ASCII letters, digits or underscores; matches() needs the whole argument to
     * fit.
     */
    private static final String ALIAS_PATTERN = "[A-Za-z0-9_]{3,16}";
    private final AliasManager aliases;

    public FakeNameCommand(FakeNamePlugin plugin, AliasManager aliases) {
        this.aliases = aliases;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("fakename.use")) {
            sender.sendMessage("§cKeine Berechtigung.");
            return true;
        }
        // Returning false makes Bukkit show the command's usage text.
        if (args.length != 2) return false;

        Player target = aliases.findOnline(args[0]);
        if (target == null) {
            sender.sendMessage("§cSpieler nicht online.");
            return true;
        }
        // The console and other non-player senders may target anyone. A player needs
        // fakename.others only when the target is someone else.
        if (sender instanceof Player player && !player.getUniqueId().equals(target.getUniqueId())
            && !sender.hasPermission("fakename.others")) {
            sender.sendMessage("§cKeine Berechtigung für andere Spieler.");
            return true;
        }
        // This check comes before the pattern, so "reset" in any case is never stored as an alias,
        // even though it fits the pattern.
        if (args[1].equalsIgnoreCase("reset")) {
            aliases.reset(target);
            sender.sendMessage("§aFakeName von " + target.getName() + " zurückgesetzt.");
            return true;
        }
        if (!args[1].matches(ALIAS_PATTERN)) {
            sender.sendMessage("§cAlias: 3-16 Zeichen, nur Buchstaben, Zahlen und _.");
            return true;
        }
        // Excluding the target lets a player set an alias they already hold, for example to change
        // only its case.
        if (aliases.aliasTaken(args[1], target.getUniqueId())) {
            sender.sendMessage("§cDieser Alias ist bereits vergeben.");
            return true;
        }
        aliases.set(target, args[1]);
        sender.sendMessage("§a" + target.getName() + " heißt jetzt " + args[1] + ".");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return onlineNames(args[0]);
        // An empty or partial second argument such as "re" offers "reset"; anything else offers
        // nothing.
        if (args.length == 2 && "reset".startsWith(args[1].toLowerCase(Locale.ROOT))) return List.of("reset");
        return List.of();
    }

    /**
     * Suggests real online player names, not aliases, whose lowercase form starts with the
     * lowercased prefix. An empty prefix lists everyone.
     */
    private List<String> onlineNames(String prefix) {
        List<String> result = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) result.add(player.getName());
        }
        return result;
    }
}
