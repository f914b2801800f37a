// Stand-in for NeoForge's NetworkRegistry: the payloads registered per direction and the in-process delivery.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public static final int TO_SERVER = 0;
    public static final int TO_CLIENT = 1;
    private static final Map<ResourceLocation, Registration<?>>[] REGISTERED = new Map[] {new HashMap<>(), new HashMap<>()};

    // Set by the client side: its player for a server player (null: no client there), and the server player of the client.
    public static Function<ServerPlayer, Player> clientPlayerOf = p -> null;
    public static Supplier<ServerPlayer> serverPlayerOfClient = () -> null;

    private record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(int direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        if (REGISTERED[direction].putIfAbsent(type.id(), new Registration<>(codec, handler, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice for the same direction");
    }

    public static int count(int direction) {
        return REGISTERED[direction].size();
    }

    // Encodes the payload into a buffer and decodes it back, as the wire would; then hands it to the receiver, if any.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(int direction, T payload, Player receiver) {
        ResourceLocation id = payload.type().id();
        Registration<T> reg = (Registration<T>) REGISTERED[direction].get(id);
        if (reg == null)
            throw new IllegalStateException("Payload " + id + " is not registered to go " + (direction == TO_SERVER ? "to the server" : "to the client"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            reg.codec().encode(buf, payload);
            T decoded = reg.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
            if (receiver == null) return;
            // The handler runs at once on the sender's thread; in NeoForge it runs on the
            // receiving side's network thread.
            reg.handler().handle(decoded, () -> receiver);
        } finally {
            buf.release();
        }
    }
}
