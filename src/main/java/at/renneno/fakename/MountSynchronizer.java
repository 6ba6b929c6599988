/*
 * Sends a fresh set-passengers packet for one player through the server's internal network
 * classes, so clients see that player's current riders. create looks up four reflective handles
 * once: the CraftPlayer handle method, the packet constructor, the connection field and its send
 * method. accept reuses them on every call. It builds one packet from the owner's server-side
 * entity and sends it to the owner and to every player tracking the owner.
 */
package at.renneno.fakename;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Resends a player's set-passengers packet to the player and everyone tracking them,
 * using reflection on the server internals.
 */
final class MountSynchronizer implements Consumer<Player> {
    /**
     * getHandle turns a Bukkit player into the server's own player object. The other three handles
     * build the packet from that object and reach a player's connection to send it.
     */
    private final Method getHandle;
    private final Constructor<?> packetConstructor;
    private final Field connection;
    private final Method send;

    private MountSynchronizer(
        Method getHandle,
        Constructor<?> packetConstructor,
        Field connection,
        Method send
    ) {
        this.getHandle = getHandle;
        this.packetConstructor = packetConstructor;
        this.connection = connection;
        this.send = send;
    }

    static Consumer<Player> create() {
        try {
            // The CraftBukkit package is read from the running server's class, not written out as
            // a fixed name.
            String craftPackage = Bukkit.getServer().getClass().getPackageName();
            Class<?> craftPlayer = Class.forName(craftPackage + ".entity.CraftPlayer");
            Class<?> entity = Class.forName("net.minecraft.world.entity.Entity");
            Class<?> serverPlayer = Class.forName("net.minecraft.server.level.ServerPlayer");
            Class<?> packet = Class.forName("net.minecraft.network.protocol.Packet");
            Class<?> passengerPacket = Class.forName(
                "net.minecraft.network.protocol.game.ClientboundSetPassengersPacket"
            );
            Class<?> packetListener = Class.forName(
                "net.minecraft.server.network.ServerCommonPacketListenerImpl"
            );
            return new MountSynchronizer(
                craftPlayer.getMethod("getHandle"),
                passengerPacket.getConstructor(entity),
                serverPlayer.getField("connection"),
                packetListener.getMethod("send", packet)
            );
        } catch (ReflectiveOperationException | LinkageError exception) {
            // A missing class or member fails here, when the object is built, not on first use.
            // The caller gets an IllegalStateException with the reflective error as its cause.
            throw new IllegalStateException(
                "FakeName passenger synchronization requires Mojang-mapped Purpur/Paper 1.21.11.",
                exception
            );
        }
    }

    @Override
    public void accept(Player owner) {
        Objects.requireNonNull(owner, "owner");
        // Calls from any thread but the main server thread are rejected before any entity is
        // touched.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Passenger synchronization must run on the server thread.");
        }
        // An offline owner is a no-op, not an error.
        if (!owner.isOnline()) return;

        try {
            // One packet is built per call and shared by all recipients.
            Object packet = packetConstructor.newInstance(getHandle.invoke(owner));
            // The LinkedHashSet keeps tracking order and drops the owner's duplicate if the owner
            // is already among the trackers.
            Set<Player> viewers = new LinkedHashSet<>(owner.getTrackedBy());
            viewers.add(owner);
            for (Player viewer : viewers) {
                if (!viewer.isOnline()) continue;
                Object listener = connection.get(getHandle.invoke(viewer));
                // A viewer whose connection field is null is skipped.
                if (listener != null) send.invoke(listener, packet);
            }
        } catch (ReflectiveOperationException exception) {
            // When the invoked method itself throws, its exception is reported instead of the
            // reflective wrapper.
            Throwable cause = exception instanceof InvocationTargetException invocation
                ? invocation.getTargetException()
                : exception;
            throw new IllegalStateException(
                "Could not synchronize FakeName passengers for " + owner.getUniqueId() + ".",
                cause
            );
        }
    }
}
