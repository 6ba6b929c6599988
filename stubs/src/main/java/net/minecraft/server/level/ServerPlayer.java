/* Stand-in for the server's own side of a player, with the connection to its client. */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.bukkit.entity.Player;

public final class ServerPlayer extends Entity {
    public final ServerCommonPacketListenerImpl connection = new ServerCommonPacketListenerImpl();

    public ServerPlayer(Player bukkit) {
        super(bukkit);
    }
}
