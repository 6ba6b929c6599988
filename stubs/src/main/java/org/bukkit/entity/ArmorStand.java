/* Stand-in for Bukkit's armor stand: an entity with the looks the nametag sets. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public final class ArmorStand extends Entity {
    private boolean invisible;
    private boolean marker;
    private boolean small;

    public ArmorStand(Location location) {
        super(UUID.randomUUID(), location);
    }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isMarker() { return marker; }

    public void setMarker(boolean marker) { this.marker = marker; }

    public void setSmall(boolean small) { this.small = small; }
}
