/* Stand-in for the server's own side of an entity, which the plug-in reaches by reflection. */
package net.minecraft.world.entity;

public class Entity {
    public final org.bukkit.entity.Entity bukkit;

    public Entity(org.bukkit.entity.Entity bukkit) {
        this.bukkit = bukkit;
    }
}
