/* Stand-in for Paper's PlayerTrackEntityEvent: a player's client starting to see an entity. */
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class PlayerTrackEntityEvent extends PlayerEvent {
    private final Entity entity;

    public PlayerTrackEntityEvent(Player player, Entity entity) {
        super(player);
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
