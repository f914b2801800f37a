/*
 * Registers the mod's particle types in one DeferredRegister. Most go through register(), which
 * makes data-less simple particles. Two go through coloured(), which builds a particle type whose
 * option carries a colour and supplies codecs for reading and syncing that option. Both helpers
 * pass true to their type's constructor.
 */
package com.vallanor.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Particle types. {@link #DUST} and {@link #IMPACT_DUST} carry a colour option;
 * the rest are simple particles.
 */
public final class ModParticles {

    /**
     * This is declared before every particle field, because each field's initialiser calls
     * REGISTRY.register in source order.
     */
    public static final DeferredRegister<ParticleType<?>> REGISTRY =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "vallanor");

    /**
     * Each SimpleParticleType holder below comes from register(name), so its id is
     * vallanor:<name>. Drawing it on the client still needs a particle provider registered for the
     * same holder.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DARK_SMOKE =
            register("dark_smoke");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FIRE_SMOKE =
            register("fire_smoke");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WHITE_SMOKE =
            register("white_smoke");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LAUNCH_CLOUD =
            register("launch_cloud");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ROCKET_TRAIL =
            register("rocket_trail");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FIREBALL =
            register("fireball");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FIREBALL_BIG =
            register("fireball_big");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLAME_JET =
            register("flame_jet");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPARK =
            register("spark");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLAST_CLOUD =
            register("blast_cloud");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLASH =
            register("flash");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> IMPACT_FLASH =
            register("impact_flash");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> IMPACT_SPARK =
            register("impact_spark");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MISSILE_SMOKE =
            register("missile_smoke");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EXHAUST =
            register("exhaust");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GUN_SMOKE =
            register("gun_smoke");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GUN_HAZE =
            register("gun_haze");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> IMPACT_SMOKE =
            register("impact_smoke");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLAK_SMOKE =
            register("flak_smoke");

    /** Ammo cook-off particles. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> COOK_SPARK =
            register("cook_spark");
    /**
     * The four cook-off entries are plain simple particles like the rest. Grouping them together
     * changes nothing in how they are registered.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> COOK_EMBER =
            register("cook_ember");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> COOK_ROUND =
            register("cook_round");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> COOK_CLOUD =
            register("cook_cloud");

    /** Coloured via {@link ColorParticleOption}. */
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> DUST =
            coloured("dust");

    /** Coloured via {@link ColorParticleOption}. */
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> IMPACT_DUST =
            coloured("impact_dust");

    /**
     * Builds an anonymous ParticleType because, unlike SimpleParticleType, a type carrying options
     * must supply codecs for them. The true argument is the same flag register() passes.
     */
    private static DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> coloured(String name) {
        return REGISTRY.register(name, () -> new ParticleType<ColorParticleOption>(true) {
            @Override
            public MapCodec<ColorParticleOption> codec() {
                // Passing this ties the codec to this type, so every ColorParticleOption it
                // decodes reports dust or impact_dust as its type.
                return ColorParticleOption.codec(this);
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, ColorParticleOption> streamCodec() {
                // This is the network counterpart of codec(): it writes and reads the colour
                // option whenever this particle is sent between server and client.
                return ColorParticleOption.streamCodec(this);
            }
        });
    }

    /**
     * Registers a particle with no option data under the given name in the vallanor namespace.
     */
    private static DeferredHolder<ParticleType<?>, SimpleParticleType> register(String name) {
        // alwaysShow=true: not limited by the vanilla particle setting.
        return REGISTRY.register(name, () -> new SimpleParticleType(true));
    }

    /**
     * The class only holds static registrations and is never instantiated.
     */
    private ModParticles() {}
}
