/* Stand-in for the server's player class, whose handle is its server-side player. */
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.entity.Player;

public final class CraftPlayer extends Player {
    private final ServerPlayer handle = new ServerPlayer(this);

    public CraftPlayer(String name) {
        super(name);
    }

    public ServerPlayer getHandle() { return handle; }
}
