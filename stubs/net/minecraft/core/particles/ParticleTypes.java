// Stand-in for Minecraft's ParticleTypes.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Block;

public class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", blocks());
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType(true));
    public static final ParticleType<BlockParticleOption> FALLING_DUST = register("falling_dust", blocks());
    public static final SimpleParticleType FIREWORK = register("firework", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id), type);
    }

    /** A type whose options carry a block state, coded by its state id. */
    private static ParticleType<BlockParticleOption> blocks() {
        return new ParticleType<>(false) {
            @Override
            public MapCodec<BlockParticleOption> codec() {
                // The state id is written as an int; Minecraft's codec writes the block state by
                // name and properties.
                return Codec.INT.xmap(id -> new BlockParticleOption(this, Block.stateById(id)),
                        o -> Block.getId(o.getState())).fieldOf("block_state");
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() {
                return ByteBufCodecs.VAR_INT.map(id -> new BlockParticleOption(this, Block.stateById(id)),
                        o -> Block.getId(o.getState()));
            }
        };
    }
}
