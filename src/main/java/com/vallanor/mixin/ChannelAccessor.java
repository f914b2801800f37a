package com.vallanor.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the OpenAL source of a sound {@link com.mojang.blaze3d.audio.Channel}. */
@Mixin(Channel.class)
public interface ChannelAccessor {
    @Accessor("source")
    int vallanor$source();
}
