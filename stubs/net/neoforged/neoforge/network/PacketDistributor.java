// Stand-in for NeoForge's PacketDistributor: payloads go through their stream codec to the other side in this process.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * NeoForge sends the packet over the connection for later handling; here the receiver's
     * handler, if any, runs before this call returns.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = NetworkRegistry.serverPlayerOfClient.get();
        NetworkRegistry.deliver(NetworkRegistry.TO_SERVER, payload, player);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(NetworkRegistry.TO_SERVER, p, player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var client = NetworkRegistry.clientPlayerOf.apply(player);
        NetworkRegistry.deliver(NetworkRegistry.TO_CLIENT, payload, client);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(NetworkRegistry.TO_CLIENT, p, client);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player == excluded || player.distanceToSqr(x, y, z) >= radius * radius) continue;
            sendToPlayer(player, payload, payloads);
        }
    }
}
