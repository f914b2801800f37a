/*
 * A record pairing a munition's UUID with a name translation key. It carries a codec for saved
 * data and a stream codec for network sync.
 */
package com.vallanor.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a tablet is linked to: the munition's UUID and a {@code nameKey} translation key.
 */
public record TabletLink(UUID munition, String nameKey) {
    public static final Codec<TabletLink> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("munition").forGetter(TabletLink::munition),
            Codec.STRING.fieldOf("name").forGetter(TabletLink::nameKey)
    ).apply(i, TabletLink::new));

    /**
     * Wire order is the UUID, then a UTF-8 string; both sides decode in this order.
     */
    public static final StreamCodec<ByteBuf, TabletLink> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, TabletLink::munition,
            ByteBufCodecs.STRING_UTF8, TabletLink::nameKey,
            TabletLink::new
    );
}
