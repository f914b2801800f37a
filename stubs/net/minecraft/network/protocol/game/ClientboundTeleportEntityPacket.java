// Stand-in for Minecraft's ClientboundTeleportEntityPacket.
package net.minecraft.network.protocol.game;

public class ClientboundTeleportEntityPacket {
}
