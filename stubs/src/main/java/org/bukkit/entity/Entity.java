/* Stand-in for a Bukkit entity: where it is, whether it lives, what it rides and carries, its name and tags. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDismountEvent;

public class Entity {
    private final UUID id;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> scoreboardTags = new HashSet<>();
    private Location location;
    private Entity vehicle;
    private Component customName;
    private boolean valid = true;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean silent;
    private boolean persistent = true;

    protected Entity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() { return id; }

    public World getWorld() { return location.world(); }

    public Location getLocation() { return location; }

    /**
     * Always succeeds and only moves this entity, leaving its vehicle and passengers and firing no
     * event; Bukkit returns false for an entity with passengers or one that has been removed, and
     * fires PlayerTeleportEvent for a player.
     */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    public boolean isValid() { return valid; }

    public boolean isDead() { return !valid; }

    public void remove() {
        valid = false;
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
        passengers.forEach(passenger -> passenger.vehicle = null);
        passengers.clear();
        getWorld().getEntities().remove(this);
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger.vehicle != null) passenger.vehicle.passengers.remove(passenger);
        passenger.vehicle = this;
        passengers.add(passenger);
        return true;
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getVehicle() { return vehicle; }

    /** Each passenger gets off unless a handler cancels its dismount. */
    public void eject() {
        for (Entity passenger : getPassengers()) {
            EntityDismountEvent event = new EntityDismountEvent(passenger);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) continue;
            passengers.remove(passenger);
            passenger.vehicle = null;
        }
    }

    public Component customName() { return customName; }

    public void customName(Component name) { customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public void setGravity(boolean gravity) { this.gravity = gravity; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public boolean addScoreboardTag(String tag) { return scoreboardTags.add(tag); }

    public Set<String> getScoreboardTags() { return Set.copyOf(scoreboardTags); }

    /** Every online player in the same world but this entity itself. */
    public Set<Player> getTrackedBy() {
        // Distance and tracking range play no part here, unlike the server, which lists only
        // players whose clients track the entity.
        Set<Player> viewers = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player != this && player.getWorld() == getWorld()) viewers.add(player);
        }
        return viewers;
    }
}
