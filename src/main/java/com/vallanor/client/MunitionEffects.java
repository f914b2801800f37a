package com.vallanor.client;

import com.vallanor.client.light.DynamicLights;
import com.vallanor.entity.BanderolEntity;
import com.vallanor.entity.Fragments;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.StormShadowEntity;
import com.vallanor.entity.TaurusEntity;
import com.vallanor.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side particle, light and sound effects for munitions, launches, shots and impacts.
 */
public final class MunitionEffects {

    private MunitionEffects() {}

    /** Launch cloud sizes: missile pad, vertical cell launch and rocket rail. */
    private static final double BLAST_CLOUD = 4.5;
    private static final double CELL_CLOUD = 2.6;
    private static final double ROCKET_CLOUD = 6.0;

    /** Impacts per tick that get the full effect regardless of distance. */
    private static final int IMPACTS_PER_TICK = 10;
    private static long impactTick;
    private static int impactsThisTick;

    /** Airbursts per tick that get the flash regardless of distance. */
    private static final int BURSTS_PER_TICK = 4;
    private static long burstTick;
    private static int burstsThisTick;

    private static final int FRAGMENTS_HOT = 4;
    /** Most wall strikes drawn for one fragment spray. */
    private static final int FRAGMENT_STRIKES = 70;
    /** Camera distance within which fragment rays are traced against the world. */
    private static final double FRAGMENTS_SEEN = 64.0;

    /**
     * With the engine off, nothing below runs, including wing and wreck smoke while falling.
     */
    static void tick(GuidedMunition m) {
        if (!m.engineRunning())
            return;

        Level level = m.level();
        RandomSource r = level.random;
        double cy = m.spec().centerY();
        Vec3 back = m.forward().scale(-1);
        boolean jet = m.jetEngine();

        // Rocket boost during launch, otherwise the jet exhaust trail.
        if (m.getState() == GuidedMunition.State.LAUNCH && m.rocketLaunch()) {
            SmokeTrails.feed(m, SmokeTrails.Style.MISSILE, 1, cy, jet ? 1.9 : 1.5, 0, 1.1, 1.0, 0.55);
            // Boost fire is added on every other tick only.
            if (m.tickCount % 2 == 0) {
                // The tail offset matches the one passed to SmokeTrails.feed just above: 1.9 for a
                // jet, 1.5 otherwise.
                Vec3 tail = m.localToWorld(0, cy, jet ? -1.9 : -1.5, 0);
                far(level, ModParticles.FIREBALL.get(), tail, back.scale(0.08).add(jitter(r, 0.02)));
            }
        } else if (jet) {
            SmokeTrails.feed(m, SmokeTrails.Style.JET, 0, cy + m.exhaustUp(), m.exhaustBack(), 0.0, 0.6, 0, 0.55);
        }

        // A damaged wing smokes; a wing that is gone trails wreck smoke while the munition falls.
        for (GuidedMunition.PartKind side : new GuidedMunition.PartKind[] {
                GuidedMunition.PartKind.WING_RIGHT, GuidedMunition.PartKind.WING_LEFT }) {
            double sx = side == GuidedMunition.PartKind.WING_RIGHT ? 1 : -1;
            GuidedMunition.WingState ws = m.wing(side);
            // Smoke is spread back along the distance flown this tick so the trail has no gaps.
            double flown = m.getDeltaMovement().length();
            if (ws == GuidedMunition.WingState.DAMAGED) {
                Vec3 at = m.localToWorld(sx * 0.6, cy - 0.1, -0.3, 0);
                // Puffs are spaced 1.4 blocks apart from a random start below 1.4, so each tick
                // gives at least one. For example, 5 blocks flown with a start of 0.7 gives puffs
                // at 0.7, 2.1, 3.5 and 4.9.
                for (double d = r.nextDouble() * 1.4; d < Math.max(1.4, flown); d += 1.4)
                    far(level, ModParticles.DARK_SMOKE.get(), at.add(back.scale(d)), jitter(r, 0.015));
            } else if (ws == GuidedMunition.WingState.OFF && m.getState() == GuidedMunition.State.FALLING) {
                // The right wing uses nozzle 1 and the left nozzle 2. Nozzle 0 is the body's, used
                // below.
                wreckSmoke(m, side == GuidedMunition.PartKind.WING_RIGHT ? 1 : 2, sx * 0.25, cy - 0.1, r);
            }
        }
        // Body wreck smoke only shows while falling with both wings still attached; a damaged wing
        // counts as attached.
        if (m.getState() == GuidedMunition.State.FALLING && m.wing(GuidedMunition.PartKind.WING_RIGHT) != GuidedMunition.WingState.OFF
                && m.wing(GuidedMunition.PartKind.WING_LEFT) != GuidedMunition.WingState.OFF)
            wreckSmoke(m, 0, 0, cy, r);
    }

    /** One wing's (or the body's, for nozzle 0) smoke as it falls. */
    private static void wreckSmoke(GuidedMunition m, int nozzle, double side, double lift, RandomSource r) {
        SmokeTrails.feed(m, SmokeTrails.Style.WRECK, nozzle, lift, 0.2, side, 1.1, 0.6, 1.5);
        if (r.nextFloat() < 0.3F)
            far(m.level(), ModParticles.FIREBALL.get(), m.localToWorld(side, lift, -0.2, 0), jitter(r, 0.03));
    }

    static void event(GuidedMunition m, byte event) {
        switch (event) {
            case GuidedMunition.EVENT_DETONATE -> explosion(m);
            case GuidedMunition.EVENT_WING_RIGHT_OFF -> wingTorn(m, 1);
            case GuidedMunition.EVENT_WING_LEFT_OFF -> wingTorn(m, -1);
            case GuidedMunition.EVENT_HIT -> hit(m);
            case GuidedMunition.EVENT_LAUNCH -> launch(m);
            case GuidedMunition.EVENT_GRAZE -> graze(m);
            case GuidedMunition.EVENT_IGNITE -> ignite(m);
            // Unknown event bytes are ignored.
            default -> {}
        }
    }

    /** Release from the launcher: a flash, a little fire and a ring of white smoke at the tail. */
    private static void launch(GuidedMunition m) {
        Level level = m.level();
        RandomSource r = level.random;
        Vec3 tail = m.localToWorld(0, m.spec().centerY(), -1.5, 0);
        DynamicLights.flash(tail, 15, 6);
        for (int i = 0; i < 10; i++)
            far(level, ModParticles.FIREBALL.get(), tail, jitter(r, 0.08));
        // The ring: puffs that barely move, so they read as a wave expanding about the tail.
        for (int i = 0; i < 24; i++) {
            Vec3 dir = randomUnit(r);
            far(level, ModParticles.WHITE_SMOKE.get(), tail.add(jitter(r, 0.3)),
                    new Vec3(dir.x * 0.15, Math.abs(dir.y) * 0.05, dir.z * 0.15));
        }
    }

    /** The engine lighting: a flash and a short burst of exhaust behind the tail. */
    private static void ignite(GuidedMunition m) {
        Level level = m.level();
        RandomSource r = level.random;
        Vec3 tail = m.localToWorld(0, m.spec().centerY(), -1.9, 0);
        Vec3 back = m.forward().scale(-1);
        DynamicLights.flash(tail, 12, 4);
        for (int i = 0; i < 5; i++)
            far(level, ModParticles.FIREBALL.get(), tail.add(back.scale(i * 0.3)),
                    back.scale(0.1).add(jitter(r, 0.04)));
        for (int i = 0; i < 8; i++)
            far(level, ModParticles.WHITE_SMOKE.get(), tail.add(back.scale(r.nextDouble() * 1.5)),
                    back.scale(0.05).add(jitter(r, 0.03)));
    }

    private static void wingTorn(GuidedMunition m, double side) {
        Level level = m.level();
        RandomSource r = level.random;
        double cy = m.spec().centerY();
        Vec3 root = m.localToWorld(side * 0.3, cy - 0.1, -0.2, 0);
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, skin(m));

        // Debris out along the wing.
        for (int i = 0; i < 30; i++) {
            Vec3 out = m.localToWorld(side * (0.3 + r.nextDouble() * 1.1),
                    cy - 0.1, -0.6 + r.nextDouble() * 0.9, 0);
            add(level, debris, out, jitter(r, 0.25).add(0, 0.1, 0));
        }
        for (int i = 0; i < 25; i++)
            far(level, ModParticles.SPARK.get(), root, randomUnit(r).scale(0.2 + r.nextDouble() * 0.3));
        for (int i = 0; i < 4; i++)
            far(level, ModParticles.FIREBALL.get(), root, jitter(r, 0.05));
        for (int i = 0; i < 8; i++)
            far(level, ModParticles.DARK_SMOKE.get(), root.add(jitter(r, 0.3)), jitter(r, 0.04));
    }

    private static void hit(GuidedMunition m) {
        Level level = m.level();
        RandomSource r = level.random;
        Vec3 c = m.localToWorld(0, m.spec().centerY(), 0, 0);
        // A direct hit always uses this fixed power, whatever the munition's explosion power.
        float power = 2.5f;
        level.addAlwaysVisibleParticle(ModParticles.FLASH.get(), true, c.x, c.y, c.z, glare(c, 1.2, 0.015, 10), 0, 0);
        DynamicLights.flash(c, 14, 5);
        SkyGlow.flare(c, power, false);
        BlastFlash.blast(c, power);
        for (int i = 0; i < 14; i++) {
            Vec3 dir = randomUnit(r);
            far(level, ModParticles.FIREBALL.get(), c.add(dir.scale(r.nextDouble() * 0.6)), dir.scale(0.06 + r.nextDouble() * 0.1));
        }
        for (int i = 0; i < 4; i++) {
            Vec3 p = c.add(jitter(r, 0.4));
            far(level, ModParticles.FIREBALL_BIG.get(), p, new Vec3(1.3 + r.nextDouble() * 1.2, 0.01 + r.nextDouble() * 0.02, 0));
        }
        for (int i = 0; i < 10; i++)
            add(level, ModParticles.SPARK.get(), c.add(jitter(r, 0.4)), randomUnit(r).scale(0.15 + r.nextDouble() * 0.2));
        add(level, ModParticles.DARK_SMOKE.get(), c, jitter(r, 0.03));
    }

    /** A glancing hit: a spark or two, not a cloud of fire. */
    private static void graze(GuidedMunition m) {
        Level level = m.level();
        RandomSource r = level.random;
        Vec3 c = m.localToWorld(0, m.spec().centerY(), 0, 0).add(jitter(r, 0.4));
        for (int i = 0; i < 2; i++)
            add(level, ModParticles.SPARK.get(), c, randomUnit(r).scale(0.1 + r.nextDouble() * 0.15));
    }

    private static void explosion(GuidedMunition m) {
        Vec3 c = m.localToWorld(0, m.spec().centerY(), 0, 0);
        blast(m.level(), c, m.spec().explosionPower(), skin(m));
    }

    /** The detonation scene around a world point: flash, fire, shrapnel, smoke. Not marked as on
     *  the ground, with lingering smoke. */
    public static void blast(Level level, Vec3 c, float power, @Nullable BlockState skin) {
        // The defaults here are onGround false and lingering true.
        blast(level, c, power, skin, false);
    }

    public static void blast(Level level, Vec3 c, float power, @Nullable BlockState skin,
                             boolean onGround) {
        // Lingering defaults to true.
        blast(level, c, power, skin, onGround, true);
    }

    /** @param onGround the blast hit a surface; counts as a ground hit when the point's chunk is
     *  not loaded and no ground can be found below it.
     *  @param lingering leave smoke columns and start ground fires */
    public static void blast(Level level, Vec3 c, float power, @Nullable BlockState skin,
                             boolean onGround, boolean lingering) {
        RandomSource r = level.random;
        // Power 6 gives s = 1. The loop bounds below are doubles, so fractional counts round up.
        // For example, power 3 gives s = 0.5 and 6*s+2 = 5 explosion puffs, and power 1 gives 70*s
        // ≈ 11.7, so 12 sparks.
        double s = power / 6.0;
        // Unlike groundTop, this lookup does not stop at fluids. A fluid block within four blocks
        // down becomes the dirt and dust source.
        BlockState ground = groundBelow(level, c);

        level.addAlwaysVisibleParticle(ModParticles.FLASH.get(), true,
                c.x, c.y, c.z, glare(c, 1.6 * s + 0.4, 0.025 * s, 16), 0, 0);
        // The light lasts longer with power. Power 6 gives 30 + 18 = 48.
        DynamicLights.flash(c, 15, 30 + Math.round(3 * power));
        Vec3 struck = groundTop(level, c);
        // When groundTop finds nothing, the caller's onGround is only trusted if the blast point's
        // chunk is not loaded. The blast point itself then stands in for the ground.
        if (struck == null && onGround && !level.isLoaded(BlockPos.containing(c)))
            struck = c;
        SkyGlow.flare(c, power, struck != null);
        BlastFlash.blast(c, power);
        // Only a blast that reached the ground starts fires there.
        if (struck != null && power >= 3.0F && lingering)
            GroundFires.start(struck, power);

        for (int i = 0; i < 6 * s + 2; i++) {
            Vec3 p = c.add(jitter(r, 0.9 * s));
            level.addAlwaysVisibleParticle(ParticleTypes.EXPLOSION, true,
                    p.x, p.y, p.z, 0.6 + r.nextDouble() * 0.6, 0, 0);
        }

        // Big, slow, dark fireball overhead.
        for (int i = 0; i < 8 + 6 * s; i++) {
            Vec3 p = c.add(r.nextGaussian() * 0.9 * s, 0.3 * s + Math.abs(r.nextGaussian()) * 0.8 * s, r.nextGaussian() * 0.9 * s);
            far(level, ModParticles.FIREBALL_BIG.get(), p, new Vec3((2.2 + r.nextDouble() * 2.4) * s, 0.015 + r.nextDouble() * 0.04, 0));
        }
        // Hot embers blasting outward.
        for (int i = 0; i < 45 * s + 6; i++) {
            Vec3 dir = randomUnit(r);
            Vec3 p = c.add(dir.scale(r.nextDouble() * 1.2 * s));
            far(level, ModParticles.FIREBALL.get(), p, dir.scale((0.08 + r.nextDouble() * 0.2) * s).add(0, 0.04, 0));
        }
        // Sparks, scaled with the power.
        for (int i = 0; i < 70 * s; i++) {
            Vec3 dir = randomUnit(r);
            far(level, ModParticles.SPARK.get(), c, dir.scale((0.5 + r.nextDouble() * 0.9) * s).add(0, 0.2, 0));
        }

        // Shrapnel in the munition's own casing colour...
        if (skin != null) {
            BlockParticleOption shards = new BlockParticleOption(ParticleTypes.BLOCK, skin);
            for (int i = 0; i < 40; i++)
                add(level, shards, c, randomUnit(r).scale(0.5 + r.nextDouble() * 0.6).add(0, 0.3, 0));
        }
        // ...and dirt and gravel thrown from the ground itself.
        if (ground != null) {
            BlockParticleOption dirt = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            for (int i = 0; i < 90 * s; i++) {
                Vec3 dir = randomUnit(r);
                // The vertical speed uses the absolute value plus 0.3, so dirt is always thrown
                // upward.
                add(level, dirt, c, new Vec3(dir.x * 0.6, Math.abs(dir.y) * 0.9 + 0.3, dir.z * 0.6).scale(s));
            }
            // A ring of ground dust rolling outward.
            int dustColour = VehicleEffects.dustColour(ground);
            var dust = ColorParticleOption.create(ModParticles.DUST.get(), dustColour);
            for (int i = 0; i < 28 * s + 6; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double out = (0.25 + r.nextDouble() * 0.2) * s;
                // The dust ring starts half a block below the blast point.
                far(level, dust, c.add(0, -0.5, 0),
                        new Vec3(Math.cos(a) * out, 0.02 + r.nextDouble() * 0.03, Math.sin(a) * out));
            }
        }

        // The thick rolling cloud.
        for (int i = 0; i < 14 * s + 4; i++) {
            Vec3 p = c.add(r.nextGaussian() * 0.9 * s, 0.5 + r.nextDouble() * 1.5 * s, r.nextGaussian() * 0.9 * s);
            far(level, ModParticles.BLAST_CLOUD.get(), p,
                    new Vec3(r.nextGaussian() * 0.03, 0.12 + r.nextDouble() * 0.16, r.nextGaussian() * 0.03).scale(s));
        }

        // Without lingering, no smoke is left hanging after the blast.
        if (!lingering)
            return;

        for (int i = 0; i < 50 * s; i++) {
            Vec3 p = c.add(jitter(r, 1.2 * s));
            // One puff in three is dark smoke; the rest are fire smoke.
            far(level, i % 3 == 0 ? ModParticles.DARK_SMOKE.get() : ModParticles.FIRE_SMOKE.get(),
                    p, randomUnit(r).scale(0.1 * s).add(0, 0.05, 0));
        }
        for (int i = 0; i < 40 * s; i++) {
            Vec3 p = c.add(r.nextGaussian() * 0.8 * s, r.nextDouble() * 1.5, r.nextGaussian() * 0.8 * s);
            far(level, ModParticles.FIRE_SMOKE.get(), p, new Vec3(r.nextGaussian() * 0.01, 0.1 + r.nextDouble() * 0.2, r.nextGaussian() * 0.01));
        }
    }

    /** A missile leaving its tube: flash, flame jet and a launch cloud behind the pad, or only a
     *  cloud above the tube for a near-vertical launch. */
    public static void missileLaunch(Level level, Vec3 tube, Vec3 dir, Vec3 ground) {
        RandomSource r = level.random;
        Vec3 back = dir.scale(-1);
        // Near-vertical launch: just the cloud over the tube.
        if (dir.y > 0.8) {
            LaunchClouds.add(tube.add(0, 0.78, 0), CELL_CLOUD);
            return;
        }
        level.addAlwaysVisibleParticle(ModParticles.FLASH.get(), true, tube.x, tube.y, tube.z, 1.6, 0, 0);
        DynamicLights.flash(tube, 15, 6);
        // The motor flash is only added once the night factor passes 0.15.
        if (SkyGlow.night(1.0F) > 0.15F)
            BlastFlash.motor(tube, 3, 1.0F);
        for (int i = 0; i < 8; i++)
            far(level, ModParticles.FLAME_JET.get(), tube.add(back.scale(0.3)),
                    back.scale(0.25 + r.nextDouble() * 0.15).add(jitter(r, 0.05)));
        far(level, ModParticles.FIREBALL.get(), tube, back.scale(0.1).add(jitter(r, 0.03)));
        // The cloud sits behind the launcher, level with the ground.
        Vec3 behind = new Vec3(back.x, 0, back.z);
        // Only the horizontal part of the backward direction is used. The cloud sits 2.25 blocks
        // behind the tube, or right at it when the launch has almost no horizontal part.
        double bank = behind.lengthSqr() > 1.0e-4 ? 2.5 * 0.9 : 0.0;
        behind = behind.lengthSqr() > 1.0e-4 ? behind.normalize().scale(bank) : Vec3.ZERO;
        LaunchClouds.add(new Vec3(tube.x + behind.x, ground.y + 2.025, tube.z + behind.z), BLAST_CLOUD);
        // Dust kicked up from the ground under the launcher.
        BlockState under = level.getBlockState(BlockPos.containing(ground).below());
        if (VehicleEffects.dustiness(under) > 0) {
            var dust = ColorParticleOption.create(ModParticles.DUST.get(),
                    VehicleEffects.dustColour(under));
            for (int i = 0; i < 16; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                far(level, dust, ground.add(0, 0.2, 0), new Vec3(Math.cos(a) * 0.2, 0.03, Math.sin(a) * 0.2));
            }
        }
    }

    /**
     * A rocket leaving the launcher rail: muzzle flames, lights at the rear and on the ground, fire
     * and sparks behind the rail, a launch cloud set back behind it and dust off the ground.
     */
    public static void himarsLaunch(Level level, Vec3 tube, Vec3 dir, double length, Vec3 ground) {
        RandomSource r = level.random;
        Vec3 back = dir.scale(-1);
        Vec3 rear = tube.add(back.scale(length));
        MuzzleFlames.rocket(tube, dir, rear, ground.y);
        DynamicLights.flash(rear, 15, 30);
        // The cloud is set back behind the rail, level with the ground.
        Vec3 roof = ground.add(0.0, 1.0, 0.0);
        Vec3 behind = new Vec3(back.x, 0, back.z);
        // The rocket cloud is set 3.6 blocks behind the rear of the rail.
        double bank = behind.lengthSqr() > 1.0e-4 ? ROCKET_CLOUD * 0.6 : 0.0;
        behind = behind.lengthSqr() > 1.0e-4 ? behind.normalize().scale(bank) : Vec3.ZERO;
        DynamicLights.flash(roof, 15, 24);
        // The blast flash and sky flare only come at night.
        if (SkyGlow.night(1.0F) > 0.15F) {
            BlastFlash.blast(rear, 5.0F);
            SkyGlow.flare(rear, 4.0F, true);
        }
        // Fire out of the nozzles and back along the rail.
        for (int i = 0; i < 6; i++)
            far(level, ModParticles.FIREBALL.get(), rear.add(back.scale(2.0 + r.nextDouble() * 3.0)),
                    back.scale(0.2 + r.nextDouble() * 0.2).add(jitter(r, 0.08)));
        for (int i = 0; i < 2; i++)
            far(level, ModParticles.FIREBALL_BIG.get(), rear.add(back.scale(1.5 + r.nextDouble() * 2.0)),
                    new Vec3(1.4 + r.nextDouble() * 0.9, 0.02, 0));
        // Embers blown back out of the motor.
        for (int i = 0; i < 28; i++)
            far(level, ModParticles.SPARK.get(), rear,
                    back.scale(0.6 + r.nextDouble() * 0.8).add(jitter(r, 0.3)).add(0, 0.1, 0));
        LaunchClouds.add(new Vec3(rear.x + behind.x, ground.y + 2.7, rear.z + behind.z), ROCKET_CLOUD);
        BlockState under = level.getBlockState(BlockPos.containing(ground).below());
        if (VehicleEffects.dustiness(under) > 0) {
            var dust = ColorParticleOption.create(ModParticles.DUST.get(),
                    VehicleEffects.dustColour(under));
            for (int i = 0; i < 28; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double v = 0.4 + r.nextDouble() * 0.5;
                far(level, dust, ground.add(back.scale(2.0)).add(0.0, 0.3, 0.0),
                        new Vec3(Math.cos(a) * v, 0.04 + 0.01, Math.sin(a) * v));
            }
        }
    }

    /**
     * A howitzer firing: the muzzle flash and flame down the bore, side blasts, a ring of smoke
     * around the muzzle, a cloud ahead of it and dust off the ground.
     */
    public static void howitzerShot(Level level, Vec3 muzzle, Vec3 dir, Vec3 ground) {
        RandomSource r = level.random;
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 over = side.cross(dir).normalize();
        Vec3 mouth = muzzle.add(dir.scale(0.4));
        MuzzleFlames.gun(muzzle, dir, side, 1);
        DynamicLights.flash(mouth, 15, 8);
        if (SkyGlow.night(1.0F) > 0.15F) {
            BlastFlash.blast(mouth, 4.0F);
            SkyGlow.flare(mouth, 3.0F, true);
        }
        // Flame tongues going downrange.
        for (int i = 0; i < 5; i++)
            far(level, ModParticles.FIREBALL.get(), mouth.add(dir.scale(2.0 + r.nextDouble() * 3.0)),
                    dir.scale(0.35 + r.nextDouble() * 0.3).add(jitter(r, 0.06)));
        for (int i = 0; i < 26; i++)
            far(level, ModParticles.SPARK.get(), mouth.add(dir.scale(r.nextDouble() * 2.0)),
                    dir.scale(0.6 + r.nextDouble() * 0.9).add(jitter(r, 0.22)));
        // Smoke blown out to each side of the muzzle.
        for (int s = -1; s <= 1; s += 2) {
            for (int i = 0; i < 3; i++)
                far(level, ModParticles.LAUNCH_CLOUD.get(),
                        muzzle.add(side.scale(s * (0.6 + r.nextDouble() * 1.4))),
                        side.scale(s * (0.14 + r.nextDouble() * 0.12)).add(jitter(r, 0.03)));
        }
        // Along the bore.
        for (int i = 0; i < 7; i++)
            far(level, ModParticles.LAUNCH_CLOUD.get(),
                    mouth.add(dir.scale(1.0 + r.nextDouble() * 4.0)).add(jitter(r, 0.4)),
                    dir.scale(0.1 + r.nextDouble() * 0.15).add(jitter(r, 0.03)));
        // The ring: puffs spread around the bore at slightly irregular angles.
        double turn = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < 8; i++) {
            double a = turn + (i + r.nextDouble() * 0.6) / 8 * Math.PI * 2;
            Vec3 out = side.scale(Math.cos(a)).add(over.scale(Math.sin(a)));
            far(level, ModParticles.GUN_SMOKE.get(), mouth, dir.scale(0.08 + r.nextDouble() * 0.1)
                    .add(out.scale(0.25 + r.nextDouble() * 0.2)));
        }
        // The launch cloud sits 3 blocks downrange and 0.6 up.
        LaunchClouds.add(mouth.add(dir.scale(3.0)).add(0, 0.6, 0), 3.4);
        // Ground dust around the gun.
        BlockState under = level.getBlockState(BlockPos.containing(ground).below());
        if (VehicleEffects.dustiness(under) > 0) {
            var dust = ColorParticleOption.create(ModParticles.DUST.get(),
                    VehicleEffects.dustColour(under));
            // Dust starts on a 1.5-block circle around the gun's foot and moves outward along the
            // same angle.
            Vec3 foot = new Vec3(muzzle.x, ground.y + 0.3, muzzle.z);
            for (int i = 0; i < 22; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double v = 0.3 + r.nextDouble() * 0.45;
                far(level, dust, foot.add(Math.cos(a) * 1.5, 0, Math.sin(a) * 1.5),
                        new Vec3(Math.cos(a) * v, 0.04, Math.sin(a) * v));
            }
        }
    }

    /**
     * Light from a burning rocket motor: a glow at the tail, a glow on the ground below while the
     * rocket is between 6 and 60 blocks up, and a night flash.
     *
     * @param phase motor thrust, 0 to 1
     */
    public static void rocketMotor(Level level, Vec3 was, Vec3 now, Vec3 forward, int flown, float phase) {
        Vec3 back = forward.scale(-1);
        Vec3 tail = now.add(back.scale(2.0));
        // Low thrust can round to 0; for example phase 0.03 gives 0.45, so no tail glow is added.
        int light = Math.round(15 * phase);
        if (light > 0)
            DynamicLights.glow(tail, light);
        // The glow on the ground uses the motion-blocking heightmap under the tail.
        int under = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(tail.x), Mth.floor(tail.z));
        double drop = tail.y - under;
        // The brightness falls with height and thrust. At 10 blocks and full thrust it is (15 −
        // 1.5) = 13.5, which rounds to 14. At 59 blocks it is 6.
        if (drop > 6.0 && drop < 60.0 && phase > 0.2F) {
            DynamicLights.glow(new Vec3(tail.x, under + 1.5, tail.z),
                    (int) Math.round((15.0 - drop * 0.15) * phase));
        }

        float night = SkyGlow.night(1.0F);
        // The motor flash needs both a little night and a little thrust. Its strength is their
        // product.
        if (night > 0.05F && phase > 0.05F) {
            BlastFlash.motor(tail, 4.0F, night * phase);
        }
    }

    /**
     * A cluster warhead breaking open: one flash, trail puffs, a little fire and a shower of
     * sparks falling away.
     */
    public static void clusterOpen(Level level, Vec3 at) {
        RandomSource r = level.random;
        level.addAlwaysVisibleParticle(ModParticles.FLASH.get(), true, at.x, at.y, at.z, 2.5, 0, 0);
        DynamicLights.flash(at, 13, 8);
        for (int i = 0; i < 8; i++)
            far(level, ModParticles.ROCKET_TRAIL.get(), at.add(jitter(r, 1.2)), jitter(r, 0.06));
        for (int i = 0; i < 10; i++)
            far(level, ModParticles.FIREBALL.get(), at, randomUnit(r).scale(0.2));
        // Every spark starts downward, with a vertical speed of at most −0.3.
        for (int i = 0; i < 60; i++) {
            Vec3 d = randomUnit(r);
            far(level, ModParticles.SPARK.get(), at, new Vec3(d.x * 0.7, -0.3 - Math.abs(d.y) * 0.6, d.z * 0.7));
        }
    }

    /** A distant shot: only the tracer, if the round has one. */
    public static void farShot(Level level, Vec3 muzzle, Vec3 dir, boolean tracer) {
        // These defaults, speed 58 and range 1000, match the ones cannonShot uses for its
        // heavy-round threshold.
        farShot(level, muzzle, dir, tracer, 58, 1000);
    }

    /**
     * @param speed the tracer's speed
     * @param range the tracer's range
     */
    public static void farShot(Level level, Vec3 muzzle, Vec3 dir, boolean tracer, double speed, double range) {
        // Without a tracer a distant shot shows nothing.
        if (tracer)
            TracerRenderer.add(level, muzzle, dir, speed, range);
    }

    /** A cannon shot: muzzle smoke, ground dust, heat haze and the tracer if there is one. */
    public static void cannonShot(Level level, Vec3 muzzle, Vec3 dir, boolean tracer) {
        cannonShot(level, muzzle, dir, tracer, 58, 1000);
    }

    public static void cannonShot(Level level, Vec3 muzzle, Vec3 dir, boolean tracer, double speed, double range) {
        RandomSource r = level.random;

        // Faster rounds than the default throw a heavier muzzle effect.
        float flame = speed > 58.000001 ? 1.4F : 1.0F;
        DynamicLights.flash(muzzle, 13, 2);

        // Mouth smoke: puffs kicked radially around the tube plus one pushed forward.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 over = side.cross(dir).normalize();
        Vec3 mouth = muzzle.add(dir.scale(0.15));
        int core = Math.round(4 * flame);
        double turn = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < core; i++) {
            // Each puff sits in its own 1/core slice of the circle, offset by the random turn.
            // Only the first 60% of a slice is used, so neighbouring puffs never share an angle.
            double a = turn + (i + r.nextDouble() * 0.6) / core * Math.PI * 2;
            Vec3 out = side.scale(Math.cos(a)).add(over.scale(Math.sin(a)));
            far(level, ModParticles.GUN_SMOKE.get(), mouth,
                    dir.scale(0.06 + r.nextDouble() * 0.12)
                            .add(out.scale(0.14 + r.nextDouble() * 0.14))
                            .add(jitter(r, 0.02)));
        }
        far(level, ModParticles.GUN_SMOKE.get(), mouth.add(dir.scale(0.3)),
                dir.scale(0.3 + r.nextDouble() * 0.25).add(jitter(r, 0.03)));

        // Heavy rounds add a puff out of each side of the muzzle.
        if (flame > 1.0F) {
            for (int s = -1; s <= 1; s += 2)
                far(level, ModParticles.GUN_SMOKE.get(), muzzle,
                        side.scale(s * (0.3 + r.nextDouble() * 0.12)).add(dir.scale(0.04)));
        }

        // Dust off the ground below a roughly level shot, found within four blocks down.
        if (dir.y < 0.5 && r.nextFloat() < 0.6F) {
            // The search starts in the muzzle's own block. Blocks with no collision shape, such as
            // plants, are passed over.
            BlockPos.MutableBlockPos down = BlockPos.containing(muzzle).mutable();
            for (int i = 0; i < 4; i++) {
                var state = level.getBlockState(down);
                if (!state.getCollisionShape(level, down).isEmpty()) {
                    // A collidable block holding fluid ends the search without dust, because the
                    // break follows either way.
                    if (state.getFluidState().isEmpty()) {
                        var impact = ColorParticleOption
                                .create(ModParticles.IMPACT_DUST.get(), VehicleEffects.dustColour(state));
                        // The dust sits 1.5 blocks ahead along the shot's horizontal direction,
                        // 0.1 above the struck block's top.
                        Vec3 foot = new Vec3(muzzle.x + dir.x * 1.5, down.getY() + 1.1, muzzle.z + dir.z * 1.5);
                        for (int k = 0; k < 2; k++) {
                            double a = r.nextDouble() * Math.PI * 2;
                            far(level, impact, foot, new Vec3(Math.cos(a) * 0.18 + dir.x * 0.1, 0.02,
                                    Math.sin(a) * 0.18 + dir.z * 0.1));
                        }
                    }
                    break;
                }
                down.move(0, -1, 0);
            }
        }

        // Sometimes a heat haze a little way out from the muzzle.
        if (r.nextFloat() < 0.4F * flame) {
            far(level, ModParticles.GUN_HAZE.get(), muzzle.add(dir.scale(1.5 + r.nextDouble() * 2.0)),
                    dir.scale(0.06).add(0, 0.012, 0).add(jitter(r, 0.015)));
        }

        if (tracer)
            TracerRenderer.add(level, muzzle, dir, speed, range);
    }

    /**
     * A round hitting something: a splash in water, otherwise sparks off metal or chips and dust
     * off the ground block, with a flash and smoke for explosive rounds.
     *
     * @param size the round's size multiplier for the whole effect
     */
    public static void impact(Level level, Vec3 at, Vec3 normal, boolean metal, boolean explosive,
                              @Nullable BlockState ground, float size) {
        RandomSource r = level.random;
        // The point is lifted 0.06 along the normal so particles start outside the struck surface.
        // The water test also uses this lifted point.
        Vec3 c = at.add(normal.scale(0.06));

        // The first impacts each tick, and any within 30 blocks of the listener, get the full
        // effect; the rest only get the flash.
        if (impactTick != level.getGameTime()) {
            impactTick = level.getGameTime();
            impactsThisTick = 0;
        }
        // The left operand always runs, so the counter rises on every call, even for close
        // impacts. The listener distance is only checked once the first 10 this tick are used up.
        boolean full = impactsThisTick++ < IMPACTS_PER_TICK || ClientSounds.listener().distanceToSqr(c) < 30 * 30;

        // A round into water splashes instead.
        if (!metal) {
            Vec3 surface = waterAbove(level, c);
            if (surface != null) {
                splash(level, surface, explosive, size);
                return;
            }
        }

        if (explosive) {
            level.addAlwaysVisibleParticle(ModParticles.IMPACT_FLASH.get(), true, c.x, c.y, c.z,
                    glare(c, (metal ? 0.75 : 0.65) * size, 0.004 * size, 3), 5, 0);
            DynamicLights.flash(c, Math.round(7 + 2 * size), 2);
        }
        // Past the budget, explosive rounds still get the flash and light. There are no particles
        // and, since the sound comes last, no sound either.
        if (!full) return;

        if (explosive) {
            // A short puff at the contact point.
            for (int i = 0; i < Math.round(2 * size); i++)
                far(level, ModParticles.IMPACT_SMOKE.get(), c.add(normal.scale(0.25)).add(jitter(r, 0.12 * size)),
                        normal.scale(0.03 + r.nextDouble() * 0.03).add(jitter(r, 0.012)));
        }

        if (metal) {
            // Sparks off metal, thrown out around the surface normal.
            int n = Math.round((explosive ? 16 : 7) * size);
            for (int i = 0; i < n; i++) {
                // Adding the normal before normalizing tilts the sparks to the outward side. A
                // random part pointing against the normal can still send a few along the surface.
                Vec3 v = normal.scale(0.8).add(randomUnit(r)).normalize()
                        .scale((0.25 + r.nextDouble() * 0.5) * (explosive ? 1 : 0.7));
                far(level, ModParticles.IMPACT_SPARK.get(), c, v);
            }
            if (explosive)
                for (int i = 0; i < Math.round(3 * size); i++)
                    far(level, ModParticles.SPARK.get(), c, normal.scale(0.5).add(randomUnit(r)).normalize().scale(0.2 + r.nextDouble() * 0.2));
        } else if (ground != null && !ground.isAir()) {
            // Chips of the struck block and a puff of its dust; explosive rounds throw further.
            BlockParticleOption chips = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            int n = Math.round((explosive ? 12 : 6) * size);
            // The chip throw grows with the square root of size. Size 4 throws twice as far as
            // size 1.
            double out = Math.sqrt(size) * (explosive ? 1.0 : 0.7);
            for (int i = 0; i < n; i++) {
                Vec3 v = normal.scale(0.22 + r.nextDouble() * 0.3).add(jitter(r, 0.09)).scale(out);
                chip(c, chips, v, 0.8F + r.nextFloat() * (explosive ? 1.1F : 0.6F));
            }
            // One extra puff on a block that raises dust.
            var dust = ColorParticleOption.create(ModParticles.IMPACT_DUST.get(),
                    VehicleEffects.dustColour(ground));
            var dustProfile = VehicleEffects.dustiness(ground);
            // The dust bonus is added before rounding. Size 1 on a dusty block gives 2 puffs,
            // while size 0.2 on a dust-free block gives round(0.2) = 0.
            int puffs = Math.round((explosive ? 3 : 1) * size + (dustProfile > 0 ? 1 : 0));
            for (int i = 0; i < puffs; i++)
                far(level, dust, c.add(normal.scale(0.2 + r.nextDouble() * 0.3)).add(jitter(r, 0.15 * size)),
                        normal.scale(0.04 + r.nextDouble() * 0.07).add(jitter(r, 0.02)));
            if (explosive)
                for (int i = 0; i < Math.round(5 * size); i++)
                    far(level, ModParticles.IMPACT_SPARK.get(), c, normal.scale(0.6).add(randomUnit(r)).normalize().scale(0.2 + r.nextDouble() * 0.35));
        }

        ClientSounds.impact(c.x, c.y, c.z, size, metal, explosive, ground);
    }

    /** A round entering water: vanilla splash droplets, a column of white spray and the sound. */
    private static void splash(Level level, Vec3 surface, boolean explosive, float size) {
        RandomSource r = level.random;
        int columns = Math.round(18 * size);
        for (int i = 0; i < columns; i++) {
            Vec3 v = jitter(r, 0.12).add(0, 0.25 + r.nextDouble() * 0.25, 0);
            level.addAlwaysVisibleParticle(ParticleTypes.SPLASH, true,
                    surface.x + r.nextGaussian() * 0.2, surface.y + 0.1,
                    surface.z + r.nextGaussian() * 0.2, v.x, v.y, v.z);
        }
        // The spray column, stacked upward.
        var spray = ColorParticleOption.create(
                ModParticles.IMPACT_DUST.get(), 0xEEF3F6);
        // The spray puffs stack 0.3 blocks apart, upward from the surface.
        for (int i = 0; i < Math.round((explosive ? 4 : 2) * size); i++)
            far(level, spray, surface.add(jitter(r, 0.15)).add(0, 0.2 + i * 0.3, 0),
                    new Vec3(0, 0.08 + r.nextDouble() * 0.1, 0).add(jitter(r, 0.02)));
        ClientSounds.splash(surface.x, surface.y, surface.z, size);
    }

    /** The water surface above the point, searched at most 24 blocks up, or null when the point
     *  is not in water. */
    @Nullable
    private static Vec3 waterAbove(Level level, Vec3 c) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(c).mutable();
        // Only fluids tagged as water count; any other fluid is not treated as water here.
        if (!level.getFluidState(pos).is(FluidTags.WATER))
            return null;
        // The climb stops at the last water block, at most 24 blocks up. The surface is that
        // block's y plus its fluid height.
        for (int i = 0; i < 24 && level.getFluidState(pos.above()).is(FluidTags.WATER); i++)
            pos.move(0, 1, 0);
        return new Vec3(c.x, pos.getY() + level.getFluidState(pos).getHeight(level, pos), c.z);
    }

    /**
     * One block chip through the engine's particle factory, then given its velocity and scale,
     * which the plain add path does not allow.
     */
    private static void chip(Vec3 at, ParticleOptions chips, Vec3 v, float scale) {
        // If the engine returns no particle, the chip is skipped.
        var p = Minecraft.getInstance().particleEngine.createParticle(chips, at.x, at.y, at.z, 0, 0, 0);
        if (p != null) {
            p.setParticleSpeed(v.x, v.y, v.z);
            p.scale(scale);
        }
    }

    /** A shell bursting in the air: flash, fire core and sparks for the first bursts each tick or
     *  close ones, then a flak smoke puff and the sound. */
    public static void airburst(Level level, Vec3 c, float size) {
        RandomSource r = level.random;
        if (burstTick != level.getGameTime()) {
            burstTick = level.getGameTime();
            burstsThisTick = 0;
        }
        // Past 4 bursts this tick, only bursts within 40 blocks keep the flash, fire and sparks.
        // The smoke and sound always play.
        if (burstsThisTick++ < BURSTS_PER_TICK || ClientSounds.listener().distanceToSqr(c) < 40 * 40) {
            level.addAlwaysVisibleParticle(ModParticles.FLASH.get(), true, c.x, c.y, c.z,
                    glare(c, 0.6 * size, 0.006 * size, 5), 0, 0);
            DynamicLights.flash(c, Math.round(7 + 2 * size), 2);
            SkyGlow.flare(c, 0.15F * size, false);
            far(level, ModParticles.FIREBALL.get(), c, jitter(r, 0.04 * size));
            for (int i = 0; i < Math.round(3 * size); i++)
                far(level, ModParticles.SPARK.get(), c, randomUnit(r).scale((0.25 + r.nextDouble() * 0.3) * size));
        }
        for (int i = 0; i < Math.round(2 * size); i++)
            far(level, ModParticles.FLAK_SMOKE.get(), c.add(jitter(r, 0.25 * size)), jitter(r, 0.012));
        ClientSounds.airburst(c.x, c.y, c.z, size);
    }

    /**
     * Seeded fragment spray: sparks along some fragment directions and, near the camera, spark
     * marks where the fragments hit blocks. The directions come from a generator seeded with the
     * given seed, so the same spray comes out each time.
     */
    static void fragments(Level level, Vec3 at, long seed, Fragments.Kind kind) {
        // The directions come only from this seeded generator, and nothing else draws from it, so
        // a given seed always yields the same spray. Random speeds use the level's generator
        // instead; drawing anything else from r would shift every later direction.
        RandomSource r = RandomSource.create(seed);
        RandomSource look = level.random;
        Vec3 from = Fragments.origin(at);
        // Only trace fragment rays when the camera is within 64 blocks.
        boolean close = from.distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition()) < FRAGMENTS_SEEN * FRAGMENTS_SEEN;
        int strikes = 0;
        for (int i = 0; i < kind.shown; i++) {
            // A direction is drawn for every index up to kind.shown, including fragments that get
            // neither a spark nor a trace, so the sequence stays aligned with the seed.
            Vec3 dir = Fragments.direction(r);
            // Every fourth fragment gets a visible spark.
            if (i % 4 == 0)
                far(level, ModParticles.COOK_SPARK.get(), from.add(dir.scale(0.4)), dir.scale(1.3 + look.nextDouble()));
            // Rays are traced until 70 of them have hit a block. Rays that miss still cost a trace
            // and don't count towards the cap.
            if (close && strikes < FRAGMENT_STRIKES) {
                HitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(kind.reach)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (hit.getType() == HitResult.Type.BLOCK) {
                    // The strike spark drifts back along the ray, towards the origin.
                    add(level, ModParticles.IMPACT_SPARK.get(), hit.getLocation(), dir.scale(-0.08));
                    strikes++;
                }
            }
        }
    }

    /**
     * Spawns with the always-visible flag set, so these particles are not dropped by the ordinary
     * particle range.
     */
    private static void far(Level level, ParticleOptions particle, Vec3 pos, Vec3 velocity) {
        level.addAlwaysVisibleParticle(particle, true, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
    }

    /**
     * Glass answering a blast: shards thrown outward from the pane, away from the blast.
     *
     * @param from where the detonation happened
     * @param window block position of the pane
     * @param glass  that block's state, for the shard skin
     * @param windows how many panes shatter together; the more there are, the fewer shards each
     */
    static void shards(Level level, Vec3 from, BlockPos window, BlockState glass, int windows) {
        RandomSource r = level.random;
        BlockParticleOption shard = new BlockParticleOption(ParticleTypes.BLOCK, glass);
        Vec3 c = Vec3.atCenterOf(window);
        Vec3 out = c.subtract(from);
        double d = out.length();
        // A pane at the blast point has no outward direction, so its shards go straight up.
        out = d < 1.0e-3 ? new Vec3(0, 1, 0) : out.scale(1 / d);
        // Panes nearer the blast are thrown harder, fading out at 60 blocks.
        double push = 0.30 + 0.45 * Math.max(0, 1.0 - d / 60.0);
        // Shards per pane fall as more panes shatter together. Up to 116 panes give 6 each, 117
        // give 5 (700/117 = 5.98), and above 700 it drops to 1. A count of 0 or less counts as 1.
        int n = Math.max(1, Math.min(6, 700 / Math.max(1, windows)));
        for (int i = 0; i < n; i++) {
            Vec3 v = out.scale(push * (0.6 + r.nextDouble() * 0.7)).add(jitter(r, 0.06)).add(0, 0.06, 0);
            chip(c.add(jitter(r, 0.3)), shard, v, 0.35F + r.nextFloat() * 0.5F);
        }
    }

    private static Vec3 jitter(RandomSource r, double amount) {
        return new Vec3(r.nextGaussian() * amount, r.nextGaussian() * amount, r.nextGaussian() * amount);
    }

    private static Vec3 randomUnit(RandomSource r) {
        Vec3 v = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
        // A near-zero sample cannot be normalized, so it falls back to straight up.
        return v.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : v.normalize();
    }

    /** Flash size by distance to the listener: {@code size} is the floor, {@code perBlock} grows
     *  it with distance and {@code most} caps it. */
    private static double glare(Vec3 c, double size, double perBlock, double most) {
        double d = ClientSounds.listener().distanceTo(c);
        // The flash grows with listener distance between the floor and the cap. For hit(), with
        // 1.2, 0.015 and 10: at 50 blocks it is 1.2 (floor), at 100 blocks 1.5, and from about 667
        // blocks on it is 10.
        return Math.min(Math.max(size, d * perBlock), most);
    }

    /** The munition's own shell colour, for its fragments. */
    private static BlockState skin(GuidedMunition m) {
        // The first matching type wins; any other munition gets black concrete.
        var block = m instanceof BanderolEntity ? Blocks.LIGHT_GRAY_CONCRETE
                : m instanceof TaurusEntity ? Blocks.GREEN_TERRACOTTA
                : m instanceof StormShadowEntity ? Blocks.GRAY_CONCRETE : Blocks.BLACK_CONCRETE;
        return block.defaultBlockState();
    }

    /** The top of the first non-air block within four blocks down from the point, or null when
     *  none is found or a fluid is met first. */
    @Nullable
    private static Vec3 groundTop(Level level, Vec3 c) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(c).mutable();
        for (int i = 0; i < 4; i++) {
            BlockState state = level.getBlockState(pos);
            // A fluid met before any solid block, including one in a waterlogged block, means no
            // ground.
            if (!state.getFluidState().isEmpty())
                return null;
            if (!state.isAir())
                return new Vec3(c.x, pos.getY() + 1, c.z);
            pos.move(0, -1, 0);
        }
        return null;
    }

    /** The first non-air block within four blocks down from the point, or null. */
    @Nullable
    private static BlockState groundBelow(Level level, Vec3 c) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(c).mutable();
        for (int i = 0; i < 4; i++) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir())
                return state;
            pos.move(0, -1, 0);
        }
        return null;
    }

    /** Client particle with an explicit velocity (level.addParticle takes it as the speed arg). */
    private static void add(Level level, ParticleOptions particle, Vec3 pos, Vec3 velocity) {
        // Uses the ordinary spawn path, so these particles obey the usual range and particle
        // settings, unlike far().
        level.addParticle(particle, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
    }
}
