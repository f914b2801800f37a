// Stand-in for Minecraft's Packet.
package net.minecraft.network.protocol;

/** A message from one side to the other; the stand-in hands packets over in the same process. */
public interface Packet<T> {
}
