package com.vallanor.client;

import com.vallanor.client.light.DynamicLights;
import com.vallanor.registry.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client particles, lights and sounds for a cook-off: a {@code start} burst, then a {@code tick}
 * per step of the burn with sparks, rounds, fireballs and smoke.
 *
 * <p>Everything scales with {@code size}; the burn fades out as {@code t} approaches {@code last}.
 * Client-only particles, nothing is saved.</p>
 */
public final class CookOff {
    private CookOff() {
    }

    /** The share of the burn during which sparks pour out. */
    private static final float POURING = 0.30F;

    /** The initial detonation: a flash, a spark fountain, rounds and smoke. */
    public static void start(Level level, Vec3 at, float size) {
        RandomSource r = level.random;
        Vec3 top = at.add(0, 1.2, 0);
        far(level, ModParticles.FLASH.get(), top, new Vec3(4 + 4 * size, 0, 0));
        DynamicLights.flash(top, 15, 40 + Math.round(40 * size));
        // An initial spark fountain.
        int gout = Math.round(120 + 200 * size);
        fountain(level, at, r, gout, 1.0F + 0.4F * size, 0.26);
        for (int i = 0; i < 3 + 6 * size; i++) {
            round(level, at, r, size);
        }
        // a body of smoke low down, then a ring of it higher up, both growing with size
        for (int i = 0; i < 6 + 8 * size; i++) {
            Vec3 pos = at.add(r.nextGaussian() * 2, 1.0 + r.nextDouble() * 5, r.nextGaussian() * 2);
            far(level, ModParticles.COOK_CLOUD.get(), pos, new Vec3(r.nextGaussian() * 0.05,
                    (0.3 + r.nextDouble() * 0.35) * (0.8 + 0.5 * size), r.nextGaussian() * 0.05));
        }
        for (int i = 0; i < 4 + 6 * size; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double out = 0.06 + r.nextDouble() * 0.10;
            Vec3 pos = at.add(Math.cos(a) * 2, 8.0F + 6 * size + r.nextDouble() * 3, Math.sin(a) * 2);
            far(level, ModParticles.COOK_CLOUD.get(), pos,
                    new Vec3(Math.cos(a) * out, 0.12 + r.nextDouble() * 0.10, Math.sin(a) * out));
        }
    }

    /** One step of the burn, with {@code t}/{@code last} the progress. */
    public static void tick(Level level, Vec3 at, int t, int last, float size) {
        RandomSource r = level.random;
        float done = (float) t / last;
        float fade = Math.max(0.0F, 1.0F - done);
        float hot = fade * fade; // fade squared: the bursts die off before the smoke does

        // Sparks pouring out early in the burn, then a thin trickle while it fades.
        if (done < POURING) {
            float pour = 1.0F - done / POURING;
            fountain(level, at, r, Math.round((2 + 5 * size) * pour + 1), 0.8F + 0.5F * pour + 0.3F * size, 0.26);
        } else if (r.nextFloat() < fade) {
            fountain(level, at.add(r.nextGaussian(), 0, r.nextGaussian()), r, 1, 0.5F + 0.5F * fade, 0.50);
        }

        // An occasional spark burst with an airburst sound, rarer as it cools.
        if (r.nextFloat() < (0.04F + 0.10F * size) * hot + 0.01F) {
            Vec3 bp = at.add(r.nextGaussian() * 1.5, 0, r.nextGaussian() * 1.5);
            fountain(level, bp, r, Math.round((12 + r.nextInt(20)) * (0.6F + 0.6F * size)),
                    1.0F + 0.5F * fade, 0.20 + r.nextDouble() * 0.25);
            ClientSounds.airburst(bp.x, bp.y + 1, bp.z, 0.9F + 0.6F * size);
        }
        // Now and then a round arcs out.
        if (r.nextFloat() < (0.02F + 0.05F * size) * fade) {
            round(level, at, r, size);
        }
        // low flames on the spot
        if (r.nextBoolean()) {
            Vec3 fp = at.add(r.nextGaussian() * 1.6, 0.4 + r.nextDouble() * 1.2, r.nextGaussian() * 1.6);
            add(level, ModParticles.FIREBALL.get(), fp, new Vec3(r.nextGaussian() * 0.02,
                    0.06 + r.nextDouble() * 0.06, r.nextGaussian() * 0.02));   // a low, slow curl — not an arc upward
        }
        // big fireballs while the fire is still hot
        if (t % 6 == 0 && fade > 0.5F) {
            Vec3 ball = at.add(r.nextGaussian(), 1.5 + r.nextDouble() * 3.0, r.nextGaussian());
            far(level, ModParticles.FIREBALL_BIG.get(), ball,
                    new Vec3((2.5 + r.nextDouble() * 2) * (0.7 + 0.6 * size), 0.18 + r.nextDouble() * 0.2, 0));
        }
        // A dense smoke column while it burns, with fire smoke on the steps in between.
        if (t % 4 == 0 && fade > 0.2F) {
            Vec3 s = at.add(r.nextGaussian() * 1.5, 1.5 + r.nextDouble() * 2.0, r.nextGaussian() * 1.5);
            far(level, ModParticles.COOK_CLOUD.get(), s, new Vec3(r.nextGaussian() * 0.04,
                    (0.25 + r.nextDouble() * 0.30) * (0.6 + 0.4 * fade) * (0.8 + 0.5 * size), r.nextGaussian() * 0.04));
        } else if (t % 4 == 2) {
            Vec3 s = at.add(r.nextGaussian() * 1.4, 1.0 + r.nextDouble() * 2.0, r.nextGaussian() * 1.4);
            far(level, ModParticles.FIRE_SMOKE.get(), s, new Vec3(r.nextGaussian() * 0.02,
                    0.20 + r.nextDouble() * 0.15, r.nextGaussian() * 0.02));
        }

        DynamicLights.glow(at.add(0, 2, 0), 12 + r.nextInt(4));
        // light the surroundings while it burns
        SkyGlow.burn(at, (2 + 3 * size) * (0.4F + 0.6F * fade));
    }

    private static void fountain(Level level, Vec3 from, RandomSource r, int n, float speed, double spread) {
        for (int i = 0; i < n; i++) {
            Vec3 dir = new Vec3(r.nextGaussian() * spread, 1, r.nextGaussian() * spread).normalize();
            double v = (0.6 + r.nextDouble() * 1.1) * speed;
            far(level, ModParticles.COOK_SPARK.get(),
                    from.add(r.nextGaussian() * 0.6, 0.8 + r.nextDouble() * 0.6, r.nextGaussian() * 0.6), dir.scale(v));
        }
    }

    private static void round(Level level, Vec3 at, RandomSource r, float size) {
        double a = r.nextDouble() * Math.PI * 2;
        double up = Math.toRadians(25 + r.nextDouble() * 50);
        double v = (0.6 + r.nextDouble() * 0.9) * (0.8 + 0.4 * size);
        far(level, ModParticles.COOK_ROUND.get(), at.add(r.nextGaussian(), 1.5, r.nextGaussian()), new Vec3(
                Math.cos(a) * Math.cos(up), Math.sin(up), Math.sin(a) * Math.cos(up)).scale(v));
    }

    private static void add(Level level, ParticleOptions particle,
                            Vec3 pos, Vec3 velocity) {
        level.addParticle(particle, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
    }

    /** Always-visible variant, forced to render at long range. */
    private static void far(Level level, ParticleOptions particle,
                            Vec3 pos, Vec3 velocity) {
        level.addAlwaysVisibleParticle(particle, true, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
    }
}
