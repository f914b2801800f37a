/*
 * Builds the client-side particles for the mod's particle types. `register` binds each type to a
 * provider lambda that builds one of seven `TextureSheetParticle` subclasses. The provider passes
 * on the spawn position and the three velocity arguments, which some types read instead as size,
 * rise speed or lifetime. `Smoke` serves most types: its `Kind` picks every tuning value once in
 * the constructor, and then `tick` reshapes size, alpha and colour from `age / lifetime` and calls
 * `frame` to choose the sprite. `Round` spawns `COOK_EMBER`, `EXHAUST` and `IMPACT_FLASH` through
 * `level.addParticle` as it flies and pops, so it depends on those registrations. `Burst` uses the
 * shared `played` helper to animate between ticks.
 */
package com.vallanor.client.particle;

import com.vallanor.client.ClientSounds;
import com.vallanor.client.Wind;
import com.vallanor.registry.ModParticles;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import org.joml.Vector3f;

/** Registers the client-side providers for the mod's particle types. */
public final class ModParticleProviders {
    /** Full-bright packed light (block 15, sky 15) for self-lit particles. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * No instances are made; the class only holds static code and nested particle types.
     */
    private ModParticleProviders() {
    }

    /**
     * Each registration maps a particle type to a factory that receives the type's sprite set and
     * returns a provider; the provider lambda then runs once per spawned particle. Unless a
     * comment says otherwise, dx, dy and dz are passed through as the starting velocity.
     */
    public static void register(RegisterParticleProvidersEvent event) {
        // The smoke-family types all share the `Smoke` class and differ only in the `Kind` they
        // pass.
        event.registerSpriteSet(ModParticles.DARK_SMOKE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.DARK));
        event.registerSpriteSet(ModParticles.FIRE_SMOKE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.FIRE));
        event.registerSpriteSet(ModParticles.BLAST_CLOUD.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.BLAST));
        event.registerSpriteSet(ModParticles.WHITE_SMOKE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.TRAIL));
        event.registerSpriteSet(ModParticles.LAUNCH_CLOUD.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.LAUNCH));
        event.registerSpriteSet(ModParticles.ROCKET_TRAIL.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.ROCKET));
        // `FIREBALL` and `FLAME_JET` share `Fire`; the boolean picks the short, non-rising jet
        // variant.
        event.registerSpriteSet(ModParticles.FIREBALL.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Fire(level, x, y, z, dx, dy, dz, sprites, false));
        // The size rides in dx and the rising speed in dy.
        event.registerSpriteSet(ModParticles.FIREBALL_BIG.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Billow(level, x, y, z, (float) dx, dy, sprites));
        event.registerSpriteSet(ModParticles.FLAME_JET.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Fire(level, x, y, z, dx, dy, dz, sprites, true));
        // `SPARK` and `IMPACT_SPARK` share `Spark`; `IMPACT_SPARK` passes `brief` = true.
        event.registerSpriteSet(ModParticles.SPARK.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Spark(level, x, y, z, dx, dy, dz, sprites, false));
        event.registerSpriteSet(ModParticles.IMPACT_SPARK.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Spark(level, x, y, z, dx, dy, dz, sprites, true));
        // Cook-off fragments: streaked sparks, embers and whole rounds.
        event.registerSpriteSet(ModParticles.COOK_SPARK.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Streak(level, x, y, z, dx, dy, dz, sprites, false));
        event.registerSpriteSet(ModParticles.COOK_EMBER.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Streak(level, x, y, z, dx, dy, dz, sprites, true));
        // `Round` spawns `COOK_EMBER`, `EXHAUST` and `IMPACT_FLASH` particles itself, so these
        // types are used together.
        event.registerSpriteSet(ModParticles.COOK_ROUND.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Round(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.COOK_CLOUD.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.PLUME));
        // The size rides in dx.
        event.registerSpriteSet(ModParticles.FLASH.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Flash(level, x, y, z, sprites, (float) dx));
        // The size rides in dx and the lifetime in ticks in dy.
        event.registerSpriteSet(ModParticles.IMPACT_FLASH.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Burst(level, x, y, z, sprites, (float) dx, (int) dy));
        event.registerSpriteSet(ModParticles.MISSILE_SMOKE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.MISSILE));
        event.registerSpriteSet(ModParticles.EXHAUST.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.EXHAUST));
        event.registerSpriteSet(ModParticles.GUN_SMOKE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.GUN));
        event.registerSpriteSet(ModParticles.GUN_HAZE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.HAZE));
        event.registerSpriteSet(ModParticles.IMPACT_SMOKE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.IMPACT));
        event.registerSpriteSet(ModParticles.FLAK_SMOKE.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) ->
                        new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.FLAK));
        event.registerSpriteSet(ModParticles.IMPACT_DUST.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) -> {
                    // The type must be spawned with a `ColorParticleOption`; any other options
                    // object makes this cast throw `ClassCastException`.
                    ColorParticleOption color = (ColorParticleOption) options;
                    Smoke dust = new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.IMPACT_DUST);
                    // The jitter lies in 0.92..1.04, so a red of 0.5 becomes 0.46..0.52.
                    // `Smoke.tick` never recolours `IMPACT_DUST`, so this tint, which replaces the
                    // constructor's neutral shade of 1.0, lasts the whole life.
                    float jitter = 0.92f + level.random.nextFloat() * 0.12f;
                    dust.setColor(color.getRed() * jitter, color.getGreen() * jitter, color.getBlue() * jitter);
                    return dust;
                });
        event.registerSpriteSet(ModParticles.DUST.get(),
                sprites -> (options, level, x, y, z, dx, dy, dz) -> {
                    ColorParticleOption color = (ColorParticleOption) options;
                    Smoke dust = new Smoke(level, x, y, z, dx, dy, dz, sprites, Smoke.Kind.DUST);
                    // The jitter lies in 0.90..1.05. `DUST` also keeps this tint for life, because
                    // `tick` only recolours `FIRE`, `GUN`, `BLAST`, `PLUME` and `LAUNCH`.
                    float jitter = 0.90f + level.random.nextFloat() * 0.15f;
                    dust.setColor(color.getRed() * jitter, color.getGreen() * jitter, color.getBlue() * jitter);
                    return dust;
                });
    }

    /** Where along its played span a short-lived particle is this frame (0..0.999). */
    private static float played(int age, int lifetime, float partialTick) {
        // Example: age 2, lifetime 4 and partialTick 0.5 give 0.625. The 0.999 cap keeps `(int)(t
        // * FRAMES)` in `Burst` below `FRAMES`: 0.999 × 6 = 5.994, which becomes frame 5. `Burst`
        // always passes a lifetime of at least 1.
        return Mth.clamp((age + partialTick) / lifetime, 0f, 0.999f);
    }

    /** Smoke-like particle whose colour, size, motion and fade are tuned by its {@link Kind}. */
    static class Smoke extends TextureSheetParticle {
        /**
         * The constructor's switch expressions over `Kind` have no default, except the one for
         * `startAlpha`, so Java requires them to be exhaustive. Adding a constant fails to compile
         * until each of those switches handles it.
         */
        enum Kind {
            DARK, FIRE, BLAST, TRAIL, MISSILE, EXHAUST, GUN, DUST, HAZE, IMPACT, IMPACT_DUST, PLUME, LAUNCH, ROCKET, FLAK;

            /** Kinds that start at their own alpha and fade out over their whole life; all drift with the wind. */
            boolean puff() {
                // The alpha curve for these kinds in `tick` holds full `startAlpha` for the first
                // 30% of life, then falls linearly to zero. At life 0.65 it gives half of
                // `startAlpha`.
                return this == GUN || this == HAZE || this == IMPACT || this == IMPACT_DUST || this == LAUNCH || this == ROCKET || this == FLAK;
            }

            /** Kinds drawn from one of three 12-frame bands of the sprite set, scrubbed by age. */
            boolean motor() {
                // The sprite index is `variant * 12 + idx`, looked up against a maximum of 35.
                // `SpriteSet.get` scales the index over the set, so a 36-sprite set maps each band
                // exactly.
                return this == MISSILE || this == LAUNCH || this == ROCKET;
            }

            /** Fraction of the lifetime skipped at the start of the sprite animation. */
            float lead() {
                // Example: a `GUN` puff with lifetime 50 gets `Math.round(6.0)` = 6 frames of
                // lead, so it opens partway into its animation.
                return this == GUN || this == IMPACT || this == LAUNCH || this == FLAK ? 0.12f : this == IMPACT_DUST || this == ROCKET ? 0.08f : 0f;
            }
        }

        /**
         * `FIRE` blends from `LIT` to `SOOT` in `tick`.
         */
        private static final float[] LIT = {0.72f, 0.46f, 0.30f};
        private static final float[] SOOT = {0.24f, 0.22f, 0.22f};
        /**
         * `BLAST` blends from `BLAZE` to `PALE` in `tick`.
         */
        private static final float[] BLAZE = {1.0f, 0.7f, 0.46f};
        private static final float[] PALE = {0.64f, 0.62f, 0.6f};
        // GUN's colours: tan powder smoke darkening to grey.
        private static final float[] TAN = {0.86f, 0.74f, 0.60f};
        private static final float[] ASH = {0.6f, 0.58f, 0.57f};
        // PLUME's colours: an ember glow turning into dusky grey.
        private static final float[] EMBER = {1.0f, 0.42f, 0.20f};
        private static final float[] DUSK = {0.56f, 0.47f, 0.47f};
        // LAUNCH starts at this motor-lit colour, then fades to its own shade.
        private static final float[] MOTOR = {1.0f, 0.82f, 0.60f};
        /**
         * The number of motor bands; `variant` is drawn from 0..`PUFFS`-1.
         */
        private static final int PUFFS = 3;
        /** Frames in each motor band. */
        private static final int PUFF_FRAMES = 12;

        private final SpriteSet sprites;
        private final Kind kind;
        /**
         * `quadSize` grows from `startSize` towards `startSize * (1 + growth)` at end of life.
         * `fadeFrom` is the life fraction where non-puff kinds begin to fade. `shade` is the base
         * grey, and `startAlpha` scales the whole alpha curve.
         */
        private final float startSize, growth, fadeFrom, shade, startAlpha;
        /**
         * Index of the motor band; it is always 0 for non-motor kinds.
         */
        private final int variant;

        Smoke(ClientLevel level, double x, double y, double z,
              double dx, double dy, double dz, SpriteSet sprites, Kind kind) {
            // The superclass constructor randomises the velocity it is given, so the three
            // assignments below restore the exact spawn velocity.
            super(level, x, y, z, dx, dy, dz);
            this.sprites = sprites;
            this.kind = kind;
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            // Without physics the particle does not collide with blocks and passes through
            // terrain.
            this.hasPhysics = false;
            // Random ranges: `DARK` 0.20..0.35, `FLAK` 0.06..0.11 (near black), `TRAIL`/`MISSILE`
            // 0.9..1.0. `FIRE`, `BLAST` and `PLUME` use 1.0 because `tick` sets their colour
            // directly.
            this.shade = switch (kind) {
                case DARK  -> 0.20f + random.nextFloat() * 0.15f;
                case FIRE, BLAST, PLUME -> 1.0f;
                case TRAIL, MISSILE -> 0.9f + random.nextFloat() * 0.1f;
                case EXHAUST -> 0.38f + random.nextFloat() * 0.12f;
                case GUN -> 0.92f + random.nextFloat() * 0.1f;
                case DUST, IMPACT_DUST -> 1.0f;  // dust particles get their colour from the options
                case HAZE -> 0.82f + random.nextFloat() * 0.08f;
                case IMPACT -> 0.20f + random.nextFloat() * 0.12f;
                case LAUNCH -> 0.84f + random.nextFloat() * 0.14f;
                case ROCKET -> 0.9f + random.nextFloat() * 0.1f;
                case FLAK -> 0.06f + random.nextFloat() * 0.05f;
            };
            // Only `DARK` gets its blue channel cut by 4% for a slightly warm tint: a shade of
            // 0.30 gives blue 0.288.
            setColor(shade, shade, shade * (kind == Kind.DARK ? 0.96f : 1.0f));
            // Lifetimes are in ticks. Example: `FIRE` lives 180..279 ticks, `EXHAUST` only 14..23.
            this.lifetime = switch (kind) {
                case DARK, TRAIL -> 90 + random.nextInt(70);
                case FIRE  -> 180 + random.nextInt(100);
                case BLAST -> 170 + random.nextInt(80);
                case MISSILE -> 140 + random.nextInt(80);
                case EXHAUST -> 14 + random.nextInt(10);
                case GUN -> 50 + random.nextInt(30);
                case DUST -> 40 + random.nextInt(40);
                case HAZE -> 140 + random.nextInt(80);
                case IMPACT -> 60 + random.nextInt(40);
                case IMPACT_DUST -> 60 + random.nextInt(40);
                case PLUME -> 260 + random.nextInt(120);
                case LAUNCH -> 90 + random.nextInt(60);
                case ROCKET -> 110 + random.nextInt(70);
                case FLAK -> 80 + random.nextInt(40);
            };
            // Every kind with a value below 1.0 is a puff kind; the rest use the default 1.0.
            this.startAlpha = switch (kind) { case GUN -> 0.6f; case HAZE -> 0.3f; case IMPACT -> 0.85f; case IMPACT_DUST -> 0.82f; case LAUNCH -> 0.72f; case ROCKET -> 0.78f; case FLAK -> 0.95f; default -> 1.0f; };
            // Examples: `PLUME` starts at 3.2..5.0 and, with growth 1.8, ends at 2.8× that (up to
            // 14). `EXHAUST` starts at 0.08..0.12.
            this.startSize = switch (kind) {
                case DARK  -> 0.45f + random.nextFloat() * 0.4f;
                case FIRE -> 0.8f + random.nextFloat() * 0.5f;
                case BLAST -> 0.9f + random.nextFloat() * 0.5f;
                case TRAIL -> 0.16f + random.nextFloat() * 0.05f;
                case MISSILE -> 0.30f + random.nextFloat() * 0.12f;
                case EXHAUST -> 0.08f + random.nextFloat() * 0.04f;
                case GUN -> 0.28f + random.nextFloat() * 0.1f;
                case DUST -> 0.25f + random.nextFloat() * 0.15f;
                case HAZE -> 0.70f + random.nextFloat() * 0.30f;
                case IMPACT -> 0.4f + random.nextFloat() * 0.15f;
                case IMPACT_DUST -> 0.4f + random.nextFloat() * 0.2f;
                case PLUME -> 3.2f + random.nextFloat() * 1.8f;
                case LAUNCH -> 0.4f + random.nextFloat() * 0.25f;
                case ROCKET -> 0.45f + random.nextFloat() * 0.15f;
                case FLAK -> 0.55f + random.nextFloat() * 0.25f;
            };
            // Example: a `MISSILE` puff of size 0.30 with growth 2.6 reaches 0.30 × 3.6 = 1.08 by
            // end of life.
            this.growth = switch (kind) {
                case DARK -> 1.1f;
                case FIRE -> 1.8f;
                case BLAST -> 2.2f;
                case TRAIL -> 1.7f;
                case MISSILE -> 2.6f;
                case EXHAUST -> 1.4f;
                case GUN -> 1.7f;
                case DUST -> 1.8f;
                case HAZE -> 1.4f;
                case IMPACT -> 1.6f;
                case IMPACT_DUST -> 1.8f;
                case PLUME -> 1.8f;
                case LAUNCH -> 1.8f;
                case ROCKET -> 2.6f;
                case FLAK -> 1.5f;
            };
            // `Particle.tick` multiplies the velocity by this value every tick. With `GUN`'s 0.84,
            // 0.84^10 ≈ 0.17, so 17% of the speed is left after 10 ticks.
            this.friction = switch (kind) {
                case DARK, FIRE -> 0.94f;
                case BLAST -> 0.90f;
                case TRAIL, MISSILE, DUST -> 0.90f;
                case EXHAUST -> 0.88f;
                case GUN -> 0.84f;
                case HAZE -> 0.92f;
                case IMPACT -> 0.86f;
                case IMPACT_DUST -> 0.84f;
                case PLUME -> 0.96f;
                case LAUNCH -> 0.90f;
                case ROCKET -> 0.90f;
                case FLAK -> 0.86f;
            };
            // Negative gravity makes the smoke rise.
            this.gravity = switch (kind) {
                case DARK -> -0.04f;
                case FIRE -> -0.05f;
                case BLAST -> -0.025f;
                case TRAIL -> -0.006f;
                case MISSILE -> -0.006f;
                case EXHAUST -> -0.03f;
                case GUN -> -0.006f;
                // `DUST` here and `IMPACT_DUST` below are the only kinds with positive gravity, so
                // they slowly sink instead of rising.
                case DUST -> 0.004f;
                case HAZE -> -0.004f;
                case IMPACT -> -0.012f;
                case IMPACT_DUST -> 0.003f;
                case PLUME -> -0.03f;
                case LAUNCH -> -0.003f;
                case ROCKET -> -0.002f;
                case FLAK -> -0.003f;
            };
            // Example: `DARK` keeps full alpha until life 0.6. At life 0.8, `(0.8 - 0.6) / 0.4` =
            // 0.5 of the fade has run, so alpha is 0.5.
            this.fadeFrom = switch (kind) {
                case DARK -> 0.6f;
                case FIRE -> 0.55f;
                case BLAST -> 0.50f;
                case TRAIL, MISSILE -> 0.45f;
                case EXHAUST -> 0.15f;
                case GUN, HAZE, IMPACT, IMPACT_DUST, FLAK -> 0f; // puffs use their own alpha curve
                case DUST -> 0.30f;
                case PLUME -> 0.62f;
                case LAUNCH -> 0.30f;
                case ROCKET -> 0.35f;
            };
            // `tick` recomputes `quadSize` from `startSize` each tick, so this only covers the
            // first rendered frames.
            this.quadSize = startSize;
            // Motor kinds pick one of the bands and keep their facing; the rest get a random quarter-turn roll.
            this.variant = kind.motor() ? random.nextInt(PUFFS) : 0;
            // The roll is 0, π/2, π or 3π/2. `oRoll` is set to the same value so the renderer's
            // interpolation does not spin the quad on the first frame.
            this.roll = this.oRoll = kind.motor() ? 0f : random.nextInt(4) * (float) (Math.PI / 2.0);
            // Puff kinds set alpha now so the frames before the first tick already show
            // `startAlpha`; every other kind has `startAlpha` 1.0, which is the default alpha.
            if (kind.puff()) {
                this.alpha = startAlpha;
            }
            // Called here so a sprite exists before the first render, which can come before any
            // tick.
            frame();
        }

        /** Picks the sprite for the current age, offset by the kind's lead; motor kinds stay within their band. */
        private void frame() {
            // Example: a `ROCKET` with lifetime 100 has lead 8. Age 0 gives `idx` = 8 × 12 / 108 =
            // 0, age 50 gives 696 / 108 = 6, and age 99 gives 11. At age = lifetime, 12 is clamped
            // to 11, so `idx` never leaves its band.
            int lead = Math.round(lifetime * kind.lead());
            if (kind.motor()) {
                int idx = Math.min(PUFF_FRAMES - 1, (age + lead) * PUFF_FRAMES / (lifetime + lead));
                setSprite(sprites.get(variant * PUFF_FRAMES + idx, PUFF_FRAMES * PUFFS - 1));
            } else {
                // The lead shifts where age 0 lands on the sprite strip: a lead of 6 with lifetime
                // 50 starts at 6/56 of the set.
                setSprite(sprites.get(age + lead, lifetime + lead));
            }
        }

        @Override
        public void tick() {
            // `super.tick` increments age, removes the particle once age reaches lifetime,
            // subtracts `0.04 * gravity` from `yd`, moves, then applies friction; the lines below
            // use the new age.
            super.tick();
            float life = (float) age / lifetime;
            // Example: at life 0.5 the ease is 0.75, so three quarters of the growth is done; with
            // growth 2.0 the quad is 2.5× `startSize`.
            float eased = 1f - (1f - life) * (1f - life);  // expansion rate falls off, never stalls
            this.quadSize = startSize * (1f + growth * eased);
            if (kind.puff()) {
                // Example: a `GUN` puff (`startAlpha` 0.6) at life 0.65 gets 0.6 × 0.35 / 0.7 =
                // 0.3.
                this.alpha = startAlpha * Mth.clamp((1f - life) / 0.7f, 0f, 1f);
            } else {
                // Example: `FIRE` (`fadeFrom` 0.55) at life 0.775 gets 1 - 0.225 / 0.45 = 0.5
                // alpha.
                this.alpha = startAlpha * (1f - Mth.clamp((life - fadeFrom) / (1f - fadeFrom), 0f, 1f));
            }
            if (kind == Kind.FIRE) {
                // `FIRE` reaches full soot colour at 40% of its life and stays there; `shade`
                // plays no part in it.
                float t = Mth.clamp(life / 0.4f, 0f, 1f);   // burning smoke darkens into soot
                setColor(Mth.lerp(t, LIT[0], SOOT[0]), Mth.lerp(t, LIT[1], SOOT[1]), Mth.lerp(t, LIT[2], SOOT[2]));
            } else if (kind == Kind.GUN) {
                // Unlike `FIRE` and `BLAST`, the `GUN` blend is scaled by the per-particle
                // `shade`, so puffs from one shot differ slightly in brightness.
                float t = Mth.clamp(life / 0.45f, 0f, 1f);  // muzzle smoke darkens into drifting grey
                setColor(shade * Mth.lerp(t, TAN[0], ASH[0]),
                        shade * Mth.lerp(t, TAN[1], ASH[1]),
                        shade * Mth.lerp(t, TAN[2], ASH[2]));
            } else if (kind == Kind.BLAST) {            // the fireball cools; the cloud goes pale grey
                // `BLAST` reaches `PALE` at 20% of its life; with lifetime 200 that is tick 40.
                float t = Mth.clamp(life / 0.2f, 0f, 1f);
                setColor(Mth.lerp(t, BLAZE[0], PALE[0]), Mth.lerp(t, BLAZE[1], PALE[1]), Mth.lerp(t, BLAZE[2], PALE[2]));
            } else if (kind == Kind.PLUME) {
                // ember glow held briefly, then turning to dusky grey
                float t = Mth.clamp((life - 0.04f) / 0.30f, 0f, 1f);
                // The blend stays at `EMBER` for the first 4% of life and reaches `DUSK` at 34%.
                // With lifetime 300 the glow holds 12 ticks and turns fully grey by tick 102.
                setColor(Mth.lerp(t, EMBER[0], DUSK[0]), Mth.lerp(t, EMBER[1], DUSK[1]), Mth.lerp(t, EMBER[2], DUSK[2]));
            } else if (kind == Kind.LAUNCH) {
                // the motor-lit colour fades to the plain shade almost at once
                float t = Mth.clamp(life / 0.05f, 0f, 1f);
                // The blend completes at 5% of life, about 5 to 7 ticks for `LAUNCH`'s 90..149
                // tick lifetime.
                setColor(Mth.lerp(t, MOTOR[0], shade), Mth.lerp(t, MOTOR[1], shade), Mth.lerp(t, MOTOR[2], shade));
            }
            // These kinds drift with the wind.
            if (kind == Kind.DARK || kind == Kind.FIRE || kind == Kind.BLAST || kind == Kind.PLUME || kind == Kind.LAUNCH || kind == Kind.ROCKET || kind.puff()) {
                // The wind is added after `super.tick` has applied friction, so velocity tends
                // towards `wind / (1 - friction)`. With friction 0.94 that is about 16.7× the
                // per-tick wind. `TRAIL`, `MISSILE`, `EXHAUST` and `DUST` are the kinds that never
                // get wind.
                this.xd += Wind.x; this.zd += Wind.z;
            }
            frame();
        }

        /** FLAK farther than 80% of the fog start (at least 16 blocks) is drawn pulled in along the view ray
         *  and scaled down to match, so it keeps its apparent size without fading into the fog. */
        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            // Only `FLAK` uses the distance handling below.
            if (kind != Kind.FLAK) {
                super.render(buffer, camera, partialTicks);
                return;
            }
            Vec3 cam = camera.getPosition();
            // The position is interpolated between the last two ticks, as the superclass render
            // would place it.
            double px = Mth.lerp(partialTicks, xo, x);
            double py = Mth.lerp(partialTicks, yo, y);
            double pz = Mth.lerp(partialTicks, zo, z);
            double d = Math.sqrt((px - cam.x) * (px - cam.x) + (py - cam.y) * (py - cam.y) + (pz - cam.z) * (pz - cam.z));
            // Example: a fog start of 40 gives 32 blocks; a fog start of 10 would give 8, so the
            // 16-block floor applies.
            double clear = Math.max(16.0, RenderSystem.getShaderFogStart() * 0.8);
            if (d <= clear) {
                super.render(buffer, camera, partialTicks);
                return;
            }
            // Example: with `clear` 32 and `d` 64, k is 0.5, so the quad is drawn 32 blocks away
            // at half size. Both halve, so the on-screen size is unchanged.
            double k = clear / d;   // pull the quad inward along the viewer ray and shrink it by the same factor
            // The true position and size are saved because `super.render` reads these fields.
            double sx = x, sy = y, sz = z, sxo = xo, syo = yo, szo = zo;
            float size = quadSize;
            // Both the current and previous position get the pulled point, so the superclass
            // interpolation returns it whatever the partialTicks value.
            x = xo = cam.x + (px - cam.x) * k;
            y = yo = cam.y + (py - cam.y) * k;
            z = zo = cam.z + (pz - cam.z) * k;
            quadSize = (float) (size * k);
            super.render(buffer, camera, partialTicks);
            // Restoring afterwards keeps the next tick's movement working from the real position
            // and size.
            x = sx;
            y = sy;
            z = sz;
            xo = sxo;
            yo = syo;
            zo = szo;
            quadSize = size;
        }

        @Override
        public int getLightColor(float f) {
            // Packed light holds block light in bits 4..7 of the low half and sky light in the
            // high half.
            int light = super.getLightColor(f);
            if (kind != Kind.FIRE && kind != Kind.BLAST && kind != Kind.PLUME && kind != Kind.LAUNCH) {
                return light;
            }
            float life = (float) age / lifetime;
            // Glowing kinds add block light that dies away with age, each at its own rate.
            float block = Mth.clamp(kind == Kind.FIRE ? 15f - 28f * life
                    : kind == Kind.PLUME ? 15f - 34f * life
                    : kind == Kind.LAUNCH ? 15f - 200f * life : 15f - 60f * life, 0f, 15f);
            // Example: `BLAST` at life 0.1 computes 15 - 6 = 9. If the world block light there is
            // 12, then 12 is kept, so the glow only ever raises the light. `FIRE`'s glow dies at
            // life ≈0.54, `PLUME`'s at ≈0.44, `BLAST`'s at 0.25 and `LAUNCH`'s at 0.075.
            int blocks = Math.max((light & 0xFFFF) >> 4, Math.round(block));
            // Clears the low 16 bits and writes the chosen block light back, leaving sky light in
            // the high half unchanged.
            return light & ~0xFFFF | blocks << 4;
        }

        @Override
        public ParticleRenderType getRenderType() {
            // Translucent so that the alpha fades set in `tick` are blended.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** Short-lived flame; {@code jet} is the briefer, smaller flamethrower variant that does not rise. */
    static class Fire extends TextureSheetParticle {
        private final SpriteSet sprites;

        Fire(ClientLevel level, double x, double y, double z,
             double dx, double dy, double dz, SpriteSet sprites, boolean jet) {
            // As in `Smoke`, the velocity is reassigned below because the superclass constructor
            // randomises it.
            super(level, x, y, z, dx, dy, dz);
            this.sprites = sprites;
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            this.hasPhysics = false;
            // A jet lives 3..5 ticks; a fireball flame lives 10..19.
            this.lifetime = jet ? 3 + random.nextInt(3) : 10 + random.nextInt(10);
            this.quadSize = jet ? 0.12f + random.nextFloat() * 0.08f
                    : 0.35f + random.nextFloat() * 0.45f;
            this.friction = 0.85f;
            // Negative gravity makes a fireball flame climb by 0.0008 per tick; a jet keeps only
            // its spawn velocity, reduced by friction.
            this.gravity = jet ? 0f : -0.02f;
            this.roll = this.oRoll = random.nextInt(4) * (float) (Math.PI / 2.0);
            // `setSpriteFromAge` spreads the sprite set over the lifetime; calling it here and in
            // every tick plays the animation once.
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            setSpriteFromAge(sprites);
        }

        @Override
        public int getLightColor(float f) {
            // Full-bright light ignores the world light level, so the flame looks self-lit in the
            // dark.
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            // This class never changes alpha, so it uses the opaque sheet.
            return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
        }
    }

    /** A large fireball that swells from half size, dims after mid-life and fades out. */
    static class Billow extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float startSize;

        Billow(ClientLevel level, double x, double y, double z, float size, double rise,
               SpriteSet sprites) {
            // This constructor takes no velocity; the motion is set directly below.
            super(level, x, y, z);
            this.sprites = sprites;
            // The horizontal drift is Gaussian with a standard deviation of 0.01 blocks per tick.
            this.xd = random.nextGaussian() * 0.01;
            // `rise` comes from the provider's dy and serves as the starting upward speed.
            this.yd = rise;
            this.zd = random.nextGaussian() * 0.01;
            this.hasPhysics = false;
            // Lifetime is 40..65 ticks.
            this.lifetime = 40 + random.nextInt(26);
            this.startSize = size <= 0 ? 2f : size;        // no size given: fall back to 2
            // The quad starts at half size; `tick` grows it towards `startSize`.
            this.quadSize = startSize * 0.5f;
            this.friction = 0.93f;
            this.gravity = -0.004f;                     // a fireball rises
            this.roll = this.oRoll = random.nextInt(4) * (float) (Math.PI / 2.0);
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            float life = (float) age / lifetime;
            // grows fast at first, then levels off at full size
            float eased = 1f - (1f - life) * (1f - life) * (1f - life);
            // The cubic ease gives 0.875 at life 0.5, so the quad is already 0.9375 × `startSize`
            // at mid-life.
            this.quadSize = startSize * (0.5f + 0.5f * eased);
            // full brightness for the first half, then dimming
            float brightness = life < 0.5f ? 1f : 1f - (life - 0.5f) * 0.9f;
            // Brightness falls from 1.0 at life 0.5 to 0.55 at end of life.
            setColor(brightness, brightness, brightness);
            // Example: at life 0.825 alpha is 1 - 0.175 / 0.35 = 0.5.
            this.alpha = life < 0.65f ? 1f : 1f - (life - 0.65f) / 0.35f;   // opaque until the last 35%
            // Advances the animation with age, like the constructor's call.
            setSpriteFromAge(sprites);
        }

        @Override
        public int getLightColor(float f) {
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** Hot spark that falls and cools from gold towards red.
     *  {@code brief} sparks live shorter, fall less and shrink as they go. */
    static class Spark extends TextureSheetParticle {
        private final boolean brief;

        Spark(ClientLevel level, double x, double y, double z,
              double dx, double dy, double dz, SpriteSet sprites, boolean brief) {
            // As in the other classes, the velocity is reassigned below because the superclass
            // constructor randomises it.
            super(level, x, y, z, dx, dy, dz);
            this.brief = brief;
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            // A brief spark lives 5..12 ticks; a normal spark lives 20..49.
            this.lifetime = brief ? 5 + random.nextInt(8) : 20 + random.nextInt(30);
            this.quadSize = brief ? 0.05f + random.nextFloat() * 0.05f : 0.04f + random.nextFloat() * 0.04f;
            // `Particle.tick` lowers `yd` by `0.04 * gravity` each tick: 0.024 for brief sparks
            // and 0.036 for normal ones. `hasPhysics` is left at its default, so sparks collide
            // with blocks.
            this.gravity = brief ? 0.6f : 0.9f;
            this.friction = brief ? 0.92f : 0.97f;
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            float life = (float) age / lifetime;
            if (brief) {
                // Over its life a brief spark's green falls from 0.97 to 0.52 and its blue from
                // 0.75 to 0.15.
                setColor(1.0f, 0.97f - life * 0.45f, 0.75f - life * 0.6f);
                // The shrink compounds: after 10 ticks the quad is 0.93^10 ≈ 0.48 of its size.
                this.quadSize *= 0.93f;
            } else {
                // A normal spark's green falls from 0.9 to 0.3 and its blue from 0.45 to 0.05,
                // ending orange-red.
                setColor(1.0f, 0.9f - life * 0.6f, 0.45f - life * 0.4f);
            }
        }

        @Override
        public int getLightColor(float f) {
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
        }
    }

    /** A quad stretched from the particle back along its velocity; the length grows with speed
     *  between a floor and {@link #LONGEST}, the width is {@code quadSize}. */
    static class Streak extends TextureSheetParticle {
        /**
         * Example: a speed of 0.5 gives a stretch of 2.0 blocks.
         */
        private static final float TRAIL = 4f;       // stretch length per unit of speed
        private static final float LONGEST = 6f;     // longest stretch
        private final boolean ember;

        Streak(ClientLevel level, double x, double y, double z,
               double dx, double dy, double dz, SpriteSet sprites, boolean ember) {
            super(level, x, y, z, dx, dy, dz);
            this.ember = ember;
            this.xd = dx;  // the incoming velocity, kept whole — it orients the streak
            this.yd = dy;
            this.zd = dz;
            // An ember lives 6..11 ticks; a spark lives 34..59.
            this.lifetime = ember ? 6 + random.nextInt(6) : 34 + random.nextInt(26);
            this.gravity = ember ? 0.05f : 0.55f;  // embers barely fall; sparks fall hard
            // Sparks barely slow (0.975 per tick), while embers lose 15% of their speed each tick.
            this.friction = ember ? 0.85f : 0.975f;
            // Embers have a fixed half-width of 0.14; sparks are 0.22..0.32.
            this.quadSize = ember ? 0.14f : 0.22f + random.nextFloat() * 0.10f;
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            // A spark that lands skips to its last 4 ticks and fades out there.
            if (this.onGround && !ember && age < lifetime - 4) age = lifetime - 4;
            // The landing check runs before `super.tick`, so `onGround` comes from the previous
            // move. Example: with lifetime 50, age jumps to 46; after `super.tick` age is 47, life
            // is 0.94, and alpha drops to 0.2. Embers are exempt.
            super.tick();
            float life = (float) age / lifetime;
            if (ember) {
                // An ember's green falls from 0.75 to 0.35 and its blue from 0.35 to 0.05.
                setColor(1f, 0.75f - 0.40f * life, 0.35f - 0.30f * life);
            } else {
                // near white for the first 40% of life, then cooling towards red
                float g = life < 0.4f ? 1f - 0.12f * (life / 0.4f) : Math.max(0.2f, 0.88f - 1.1f * (life - 0.4f));
                // The two branches meet at life 0.4 (green 0.88, blue 0.47). Example: life 0.2
                // gives green 0.94 and blue 0.695; life 0.8 gives green 0.44 and blue 0.15. The
                // floors of 0.2 and 0.05 hold near the end.
                float b = life < 0.4f ? 0.92f - 0.45f * (life / 0.4f) : Math.max(0.05f, 0.47f - 0.8f * (life - 0.4f));
                setColor(1f, g, b);
            }
            // fades over the last 30% of its life
            this.alpha = life > 0.7f ? 1f - (life - 0.7f) / 0.3f : 1f;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            // The quad is built by hand instead of through `super.render`, so roll and the
            // billboarded quad are not used. All coordinates are relative to the camera.
            Vec3 eye = camera.getPosition();
            Vector3f head = new Vector3f((float) (Mth.lerp(partialTicks, xo, x) - eye.x),
                                         (float) (Mth.lerp(partialTicks, yo, y) - eye.y),
                                         (float) (Mth.lerp(partialTicks, zo, z) - eye.z));
            // The streak follows the current tick's velocity, not an interpolated one.
            Vector3f along = new Vector3f((float) xd, (float) yd, (float) zd);
            float speed = along.length();
            // With almost no speed, the streak points straight up so the normalisation below never
            // divides by zero.
            if (speed < 1e-5f) along.set(0f, 1f, 0f);
            else along.div(speed);
            // Example: a speed of 2 gives 8 blocks, clamped to 6; a near-still spark still shows
            // 0.2 blocks, an ember 0.05.
            float length = Mth.clamp(speed * TRAIL, ember ? 0.05f : 0.2f, LONGEST);
            // The tail sits behind the head, opposite the direction of travel.
            Vector3f tail = new Vector3f(along).mul(-length).add(head);
            // the width runs across both the streak and the view direction
            Vector3f side = new Vector3f(along).cross(head);
            // When the streak points straight at or away from the camera, the cross product is
            // zero, so the x axis is used instead.
            if (side.lengthSquared() < 1e-10f) side.set(1f, 0f, 0f);
            // The offset runs to both sides, so the full width is 2 × `quadSize`.
            side.normalize().mul(quadSize);
            float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
            int light = getLightColor(partialTicks);
            // U runs across the width, v0 sits at the head and v1 at the tail, so the texture
            // stretches along the streak.
            corner(buffer, head.x - side.x, head.y - side.y, head.z - side.z, u0, v0, light);
            corner(buffer, head.x + side.x, head.y + side.y, head.z + side.z, u1, v0, light);
            corner(buffer, tail.x + side.x, tail.y + side.y, tail.z + side.z, u1, v1, light);
            corner(buffer, tail.x - side.x, tail.y - side.y, tail.z - side.z, u0, v1, light);
            // the same quad with reversed winding, so it shows from both sides
            corner(buffer, tail.x - side.x, tail.y - side.y, tail.z - side.z, u0, v1, light);
            corner(buffer, tail.x + side.x, tail.y + side.y, tail.z + side.z, u1, v1, light);
            corner(buffer, head.x + side.x, head.y + side.y, head.z + side.z, u1, v0, light);
            corner(buffer, head.x - side.x, head.y - side.y, head.z - side.z, u0, v0, light);
        }

        private void corner(VertexConsumer v, float cx, float cy, float cz, float u, float t, int light) {
            // Each vertex takes the particle's current colour and alpha, which `tick` updates.
            v.addVertex(cx, cy, cz).setUv(u, t).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }

        @Override
        public int getLightColor(float f) {
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** A cooking-off round: flies trailing embers and smoke, then pops with a flash, a sound and
     *  a few embers when it lands or its life runs out. */
    static class Round extends TextureSheetParticle {
        private final float size;

        Round(ClientLevel level, double x, double y, double z,
              double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z, dx, dy, dz);
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            // Lifetime is 50..99 ticks.
            this.lifetime = 50 + random.nextInt(50);
            // Gravity 0.3 lowers `yd` by 0.012 per tick, and friction 0.99 barely slows the arc.
            this.gravity = 0.3f;
            this.friction = 0.99f;
            // The base size is kept so the per-tick flicker does not compound.
            this.size = 0.20f + random.nextFloat() * 0.12f;
            this.quadSize = size;
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            // Only this branch calls `super.tick`, so age advances only while the round flies. It
            // pops once it lands or age reaches lifetime - 1, before the superclass removal at age
            // = lifetime can run.
            if (!onGround && age < lifetime - 1) {
                super.tick();
                // The flicker is 0.85..1.15 × the base size, redrawn each tick.
                this.quadSize = size * (0.85f + random.nextFloat() * 0.3f);   // flicker
                // Each flying tick leaves one ember moving at 15% of the round's velocity, with a
                // little horizontal noise.
                level.addParticle(ModParticles.COOK_EMBER.get(), x, y, z,
                        xd * 0.15 + random.nextGaussian() * 0.01, yd * 0.15, zd * 0.15 + random.nextGaussian() * 0.01);
                // An `EXHAUST` puff is added every third tick, drifting up at 0.01.
                if (age % 3 == 0) {
                    level.addParticle(ModParticles.EXHAUST.get(), x, y, z, 0, 0.01, 0);
                }
                return;
            }
            // Per its registration, 0.9 is the flash size and 4 is the flash lifetime in ticks.
            level.addParticle(ModParticles.IMPACT_FLASH.get(), x, y + 0.2, z, 0.9, 4, 0);
            // The sound plays once, at the pop position.
            ClientSounds.impact(x, y, z, 0.5f, false, true, null);
            // Six embers burst out with a horizontal Gaussian spread (σ 0.15) and an upward speed
            // of 0.10..0.25.
            for (int i = 0; i < 6; i++) {
                level.addParticle(ModParticles.COOK_EMBER.get(), x, y + 0.2, z,
                        random.nextGaussian() * 0.15, 0.10 + random.nextDouble() * 0.15, random.nextGaussian() * 0.15);
            }
            // `remove` ends the particle so the pop runs only once.
            remove();
        }

        @Override
        public int getLightColor(float f) {
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** A brief flash that fades out over four ticks; a size of zero or less falls back to 2. */
    static class Flash extends TextureSheetParticle {
        Flash(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size) {
            super(level, x, y, z);
            // Lifetime is a fixed 4 ticks.
            this.lifetime = 4;
            this.hasPhysics = false;
            this.gravity = 0;
            this.quadSize = size <= 0 ? 2f : size;
            pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // After each tick, age is 1, 2, then 3, so alpha steps 0.75, 0.5, 0.25 before the
            // particle is removed at age 4.
            this.alpha = 1f - (float) age / lifetime;
        }

        @Override
        public int getLightColor(float f) {
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** An animated impact flash: the frame and size follow the played fraction of its life,
     *  worked out per rendered frame so it animates smoothly between ticks. */
    static class Burst extends TextureSheetParticle {
        /**
         * The sprite set is read as six frames.
         */
        private static final int FRAMES = 6;
        private final SpriteSet sprites;
        private final float size;

        Burst(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size, int ticks) {
            super(level, x, y, z);
            this.sprites = sprites;
            // A tick count of zero or less falls back to 4, which also keeps `played` from
            // dividing by zero.
            this.lifetime = ticks > 0 ? ticks : 4;
            this.hasPhysics = false;
            this.gravity = 0;
            // A size of zero or less falls back to 1.
            this.size = size <= 0 ? 1f : size;
            this.quadSize = this.size * 0.7f;   // starts smaller and grows during play
            this.roll = this.oRoll = random.nextInt(4) * (float) (Math.PI / 2.0);
            // The first frame is set now so a sprite exists before the first render.
            setSprite(sprites.get(0, FRAMES - 1));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            // `t` includes partialTicks, so frame and size change on every rendered frame, not
            // just each tick.
            float t = played(age, lifetime, partialTicks);
            // Example: t = 0.5 picks frame 3 of 0..5; the cap in `played` keeps t = 1 from
            // indexing frame 6.
            setSprite(sprites.get((int) (t * FRAMES), FRAMES - 1));
            // The size runs from 0.7 × `size` at t = 0 to 1.15 × at t = 1, along an easing curve;
            // t = 0.5 gives 1.0375 ×.
            this.quadSize = size * (0.7f + 0.45f * (1f - (1f - t) * (1f - t)));
            super.render(buffer, camera, partialTicks);
        }

        @Override
        public int getLightColor(float f) {
            // Full-bright light keeps the flash self-lit whatever the world light level.
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
