/* Stand-in for a player's connection: keeps what the player's client has been sent. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public final class ServerCommonPacketListenerImpl {
    public final List<Packet> received = new ArrayList<>();

    public void send(Packet packet) { received.add(packet); }
}
