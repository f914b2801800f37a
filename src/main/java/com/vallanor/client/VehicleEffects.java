package com.vallanor.client;

import com.vallanor.entity.GroundVehicle;
import com.vallanor.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particles for ground vehicles: exhaust from the hull's stub, and splash or dust kicked
 * up at the wheels.
 */
public final class VehicleEffects {

    private VehicleEffects() {
    }

    /**
     * Spawns this tick's exhaust and wheel particles. Dust is only thrown over loose ground and is
     * tinted from the block underneath the hull.
     */
    static void tick(GroundVehicle vehicle) {
        if (vehicle.isWreck()) {
            // A wreck gives off neither exhaust nor dust.
            return;
        }
        Level level = vehicle.level();
        RandomSource random = level.random;
        double speed = Math.abs(vehicle.groundSpeed());

        // Exhaust flows whenever the motor is running: sparse when idle, thick under power.
        boolean running = vehicle.driver() != null || speed > 0.01;
        Vec3 exhaust = vehicle.exhaust();
        if (exhaust != null && running) {
            Vec3 at = vehicle.position().add(vehicle.onHull(exhaust.x, exhaust.y, exhaust.z));
            // Exhaust goes out the way the stub is pointing on the hull.
            Vec3 d = vehicle.exhaustDirection();
            Vec3 out = vehicle.onHull(d.x, d.y, d.z)
                    .subtract(vehicle.onHull(0, 0, 0)).normalize();
            if (vehicle.pulling()) {
                if (vehicle.tickCount % 2 == 0) {
                    add(level, ModParticles.EXHAUST.get(), at,
                            out.scale(0.08 + random.nextDouble() * 0.04).add(jitter(random, 0.01)));
                }
            } else if (vehicle.tickCount % 8 == 0) {
                // Idling: a slow wisp, only every eighth tick.
                add(level, ModParticles.EXHAUST.get(), at,
                        out.scale(0.04).add(jitter(random, 0.008)));
            }
        }

        if (speed < 0.05 || !vehicle.suspension.grounded()) {
            return;
        }

        BlockPos under = BlockPos.containing(
                vehicle.getX(), vehicle.getY() - 0.2, vehicle.getZ());
        BlockState ground = level.getBlockState(under);
        if (vehicle.isInWater()) {
            for (int i = 0; i < 4; i++) {
                double side = random.nextBoolean() ? 1 : -1;
                Vec3 at = vehicle.position()
                        .add(vehicle.onHull(
                                side * vehicle.body.halfWidth(),
                                0.4,
                                (random.nextDouble() - 0.5) * vehicle.body.rear()));
                add(level, net.minecraft.core.particles.ParticleTypes.SPLASH, at, new Vec3(0, 0.1, 0));
            }
            return;
        }
        if (!wheelDust(ground)) {
            return;
        }
        float dustiness = 1f;
        ColorParticleOption dust =
                ColorParticleOption.create(
                        ModParticles.DUST.get(), dustColour(ground));

        // Throw the dust out behind the hull from four points, rear ones more often than front ones.
        Vec3 back = vehicle.onHull(0, 0, -1)
                .subtract(vehicle.onHull(0, 0, 0))
                .scale(Math.signum(vehicle.groundSpeed()));
        float chance = (float) Math.min(1, speed * 1.4) * dustiness;
        for (int side = -1; side <= 1; side += 2) {
            for (double along : new double[] {-vehicle.body.rear() * 0.65, vehicle.body.front() * 0.55}) {
                if (random.nextFloat() >= chance * (along < 0 ? 1f : 0.4f)) {
                    continue;
                }
                Vec3 at = vehicle.position()
                        .add(vehicle.onHull(side * vehicle.body.halfWidth() * 0.85, 0.15, along));
                // Mostly dust thrown aft, sometimes with a few block fragments.
                add(level, dust, at,
                        back.scale(speed * 0.25)
                                .add(side * 0.02, 0.03 + random.nextDouble() * 0.03, 0)
                                .add(jitter(random, 0.015)));
                if (random.nextFloat() < 0.25f) {
                    add(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), at,
                            back.scale(speed * 0.5).add(0, 0.15, 0).add(jitter(random, 0.04)));
                }
            }
        }
    }

    /**
     * Whether wheels throw dust on this surface: dry dirt, sand, dirt path and farmland. Air, fluids
     * and mud throw nothing.
     */
    static boolean wheelDust(BlockState ground) {
        if (ground.isAir() || !ground.getFluidState().isEmpty()
                || ground.is(Blocks.MUD) || ground.is(Blocks.MUDDY_MANGROVE_ROOTS)) {
            return false;
        }
        return ground.is(BlockTags.DIRT) || ground.is(BlockTags.SAND)
                || ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.FARMLAND);
    }

    /**
     * How much a surface dusts: loose ground fully, mud and ice not at all, any other block a little.
     */
    static float dustiness(BlockState ground) {
        if (ground.isAir() || !ground.getFluidState().isEmpty()) {
            return 0;
        }
        if (ground.is(BlockTags.SAND) || ground.is(Blocks.GRAVEL)) {
            return 1f;
        }
        if (ground.is(BlockTags.DIRT) || ground.is(BlockTags.SNOW)
                || ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.FARMLAND)) {
            return 1f;
        }
        if (ground.is(Blocks.MUD) || ground.is(BlockTags.ICE)) {
            return 0;
        }
        return 0.3f;
    }

    /**
     * The colour a surface throws dust in: a base colour, halved and shifted towards a warm grey.
     * Grass and the dirts use a fixed earth tone rather than their map colour.
     */
    static int dustColour(BlockState ground) {
        int rgb;
        if (ground.is(Blocks.GRASS_BLOCK) || ground.is(BlockTags.DIRT)
                || ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.FARMLAND)) {
            rgb = 0xC09A70;
        } else if (ground.is(BlockTags.SNOW)) {
            rgb = 0xF2F6FA;
        } else {
            rgb = ground.getBlock().defaultMapColor().col;
        }
        int r = (rgb >> 16 & 0xFF) / 2 + 120;
        int g = (rgb >> 8 & 0xFF) / 2 + 108;
        int b = (rgb & 0xFF) / 2 + 90;
        return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    private static void add(Level level, ParticleOptions particle, Vec3 pos, Vec3 velocity) {
        level.addParticle(particle, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
    }

    private static Vec3 jitter(RandomSource random, double amount) {
        return new Vec3(
                (random.nextGaussian() * amount),
                (random.nextGaussian() * amount),
                (random.nextGaussian() * amount));
    }

}
