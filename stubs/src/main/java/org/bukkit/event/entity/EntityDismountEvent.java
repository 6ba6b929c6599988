/* Stand-in for Bukkit's EntityDismountEvent: an entity about to get off its vehicle; cancelling it keeps it on. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public final class EntityDismountEvent extends Event {
    private final Entity entity;

    public EntityDismountEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
