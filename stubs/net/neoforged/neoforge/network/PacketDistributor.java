// Stand-in for NeoForge's PacketDistributor.
package net.neoforged.neoforge.network;

public final class PacketDistributor {
}
