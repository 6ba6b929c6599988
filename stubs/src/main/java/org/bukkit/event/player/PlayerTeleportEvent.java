/* Stand-in for Bukkit's PlayerTeleportEvent: a player about to teleport; cancelling it keeps them where they are. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerTeleportEvent extends PlayerEvent {
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
