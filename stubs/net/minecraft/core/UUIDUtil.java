// Stand-in for Minecraft's UUIDUtil.
package net.minecraft.core;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    /**
     * This writes a string; Minecraft's CODEC writes four ints instead.
     */
    public static final Codec<UUID> CODEC = Codec.of(u -> new JsonPrimitive(u.toString()), j -> UUID.fromString(j.getAsString()));
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, u) -> {
        buf.writeLong(u.getMostSignificantBits());
        buf.writeLong(u.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {}
}
