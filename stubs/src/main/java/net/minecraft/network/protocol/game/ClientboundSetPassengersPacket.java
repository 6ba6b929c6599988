/* Stand-in for the set-passengers packet: a vehicle and its passengers as they are when it is built. */
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundSetPassengersPacket(UUID vehicle, List<UUID> passengers) implements Packet {
    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.bukkit.getUniqueId(), vehicle.bukkit.getPassengers().stream().map(org.bukkit.entity.Entity::getUniqueId).toList());
    }
}
