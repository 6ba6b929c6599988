/* Stand-in for the server's network packet type. */
package net.minecraft.network.protocol;

public interface Packet {
}
