/* Stand-in for a Bukkit player: an offline-mode account, online or not, alive or dead, with its names and permissions. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;

public class Player extends Entity implements CommandSender {
    private final String name;
    /** Granted by the console's perm command, standing in for a permissions plug-in. */
    private final Set<String> permissions = new HashSet<>();
    private boolean online;
    private boolean dead;
    private boolean op;
    private Component displayName;
    private Component playerListName;

    protected Player(String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), null);
        this.name = name;
        displayName = playerListName = Component.text(name);
    }

    public String getName() { return name; }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    @Override
    public boolean isDead() { return dead; }

    public void setDead(boolean dead) { this.dead = dead; }

    public void setOp(boolean op) { this.op = op; }

    public void grant(String permission) { permissions.add(permission); }

    /**
     * Ops pass every check and other players only the permissions granted here, so unlike Bukkit a
     * permission whose default is true is not given to everyone.
     */
    @Override
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    @Override
    public void sendMessage(String message) {
        ((CraftServer) Bukkit.getServer()).print("[" + name + "] " + message);
    }

    public Component displayName() { return displayName; }

    public void displayName(Component name) { displayName = name; }

    public Component playerListName() { return playerListName; }

    public void playerListName(Component name) { playerListName = name; }
}
