/* Stand-in for a Bukkit world: its name and the entities in it, players aside. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** The live list: spawn adds to it and Entity.remove takes out. */
    public List<Entity> getEntities() { return entities; }

    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    /** Armor stands are the only entities spawned here; each player in the world starts tracking the new one. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity = type.cast(new ArmorStand(location));
        setup.accept(entity);
        entities.add(entity);
        for (Player viewer : entity.getTrackedBy()) {
            Bukkit.getServer().getPluginManager().callEvent(new PlayerTrackEntityEvent(viewer, entity));
        }
        return entity;
    }
}
