package com.vallanor.client;

import com.vallanor.client.light.DynamicLights;
import com.vallanor.registry.ModParticles;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Fires left burning on the ground after a strike. Each burns for a while, its halo and ground
 * glow fading as it dies down.
 */
public final class GroundFires {
    private static final int MAX = 16;
    private static final double SEEN = 640.0;
    private static final float ARCING = 0.3F;

    private static final class Fire {
        Vec3 at;
        final float size;
        final int life;
        /** Height it was started at; the ground glow is drawn there. */
        final double ground;
        int age;
        /** Whether the flames are in line of sight of the listener; the halo is hidden otherwise. */
        boolean seen;
        /** Light actually given off: fades over the last stretch of its life, with a flicker. */
        float burn;
        /** Ticks left in which electric arcs may flash at {@link #arcAt}. */
        int arcs;
        Vec3 arcAt;

        Fire(Vec3 at, float size, int life) {
            this.at = at;
            this.size = size;
            this.life = life;
            this.ground = at.y;
        }
    }

    private static final List<Fire> fires = new ArrayList<>();

    private GroundFires() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
                halos(e.getCamera(), e.getModelViewMatrix());
            }
        });
    }

    /** Additive, double-sided, and writing no depth. */
    private static final RenderType POOL = RenderType.create("vallanor_fire_pool",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    private static final int POOL_SEGMENTS = 28;
    /** Ring radii of the ground glow, as fractions of its radius. */
    private static final double[] POOL_RINGS = {0, 0.15, 0.30, 0.45, 0.60, 0.75, 0.90, 1.0};

    /** Draws the halo and smoke haze over each visible fire, then the glowing ground under each. */
    private static void halos(Camera camera, Matrix4f viewMatrix) {
        if (fires.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = camera.getPosition();
        Vec3 left = new Vec3(camera.getLeftVector());
        Vec3 up = new Vec3(camera.getUpVector());
        float night = 0.4f + 0.6f * SkyGlow.night(1f);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(POOL);
        Matrix4f m = BlastFlash.inView(viewMatrix);

        // The halo over the flames.
        for (Fire f : fires) {
            Vec3 c = f.at.add(0, 0.9 + 0.5 * f.size, 0).subtract(cam);
            double d = c.length();
            if (!f.seen || f.burn < 0.02f || d < 3.0 || d > SEEN) continue;
            double radius = 1.8 + 1.6 * f.size;
            radius *= 0.9 + 0.2 * f.burn; // and shrinks as the fire dies down
            float a = Math.min(0.60f, 0.5f * f.burn * night);
            SkyGlow.oval(vc, m, c, left.scale(radius * 1.15), up.scale(radius), 255, 168, 70, a);
            // A paler, wider haze higher above it.
            Vec3 haze = f.at.add(0, 3.0f + 3.0f * f.size, 0).subtract(cam);
            double hr = 6.0f + 6.0f * f.size;
            hr *= 0.9 + 0.2 * f.burn;
            SkyGlow.oval(vc, m, haze, left.scale(hr * 1.2), up.scale(hr), 255, 140, 55,
                    Math.min(0.30f, 0.22f * f.burn * night));
        }
        buffers.endBatch(POOL);

        // The glowing ground, stronger when the sky is dark.
        VertexConsumer pool = buffers.getBuffer(POOL);
        float dark = 0.12f + 0.88f * SkyGlow.night(1f);
        for (Fire f : fires) {
            Vec3 c = new Vec3(f.at.x, f.ground + 0.06, f.at.z).subtract(cam);
            if (f.burn < 0.02f || c.lengthSqr() > SEEN * SEEN) continue;
            double radius = 13.0f + 12.0f * f.size;
            radius *= 0.85 + 0.25 * f.burn;
            pool(pool, m, c, radius, Math.min(0.60f, 0.52f * f.burn * dark));
        }
        buffers.endBatch(POOL);
    }

    /** The ground glow as a flat disc of rings, fading outward from the centre. */
    private static void pool(VertexConsumer vc, Matrix4f m, Vec3 centre, double radius, float a) {
        // A gaussian falloff, shifted so it reaches zero at the rim.
        double floor = Math.exp(-3.5);
        int[] alpha = new int[POOL_RINGS.length];
        int[] green = new int[POOL_RINGS.length];
        for (int j = 0; j < POOL_RINGS.length; j++) {
            double t = POOL_RINGS[j];
            alpha[j] = (int) Math.round(255 * a * Math.max(0, (Math.exp(-3.5 * t * t) - floor) / (1 - floor)));
            // Yellower at the centre, redder towards the edge.
            green[j] = (int) Math.round(Mth.lerp(t, 175, 95));
        }
        for (int i = 0; i < POOL_SEGMENTS; i++) {
            double t0 = Mth.TWO_PI * i / POOL_SEGMENTS;
            double t1 = Mth.TWO_PI * (i + 1) / POOL_SEGMENTS;
            double c0 = Math.cos(t0), s0 = Math.sin(t0);
            double c1 = Math.cos(t1), s1 = Math.sin(t1);
            for (int j = 0; j + 1 < POOL_RINGS.length; j++) {
                double ra = POOL_RINGS[j] * radius;
                double rb = POOL_RINGS[j + 1] * radius;
                poolVertex(vc, m, centre, c0 * ra, s0 * ra, green[j], alpha[j]);
                poolVertex(vc, m, centre, c0 * rb, s0 * rb, green[j + 1], alpha[j + 1]);
                poolVertex(vc, m, centre, c1 * rb, s1 * rb, green[j + 1], alpha[j + 1]);
                if (j > 0) { // the innermost ring is a fan of the centre
                    poolVertex(vc, m, centre, c0 * ra, s0 * ra, green[j], alpha[j]);
                    poolVertex(vc, m, centre, c1 * rb, s1 * rb, green[j + 1], alpha[j + 1]);
                    poolVertex(vc, m, centre, c1 * ra, s1 * ra, green[j], alpha[j]);
                }
            }
        }
    }

    private static void poolVertex(VertexConsumer vc, Matrix4f m, Vec3 centre, double dx, double dz,
                                   int green, int alpha) {
        vc.addVertex(m, (float) (centre.x + dx), (float) centre.y, (float) (centre.z + dz))
                .setColor(255, green, 40, alpha);
    }

    public static void start(Vec3 ground, float power) {
        // Some fires throw electric arcs.
        start(ground, power, RandomSource.create().nextFloat() < ARCING);
    }

    public static void start(Vec3 ground, float power, boolean arcing) {
        RandomSource r = RandomSource.create();
        // Fire size scales with the blast power.
        float size = Mth.clamp(power / 6f, 0.5f, 1.6f);
        // At the cap, the oldest fire makes way.
        if (fires.size() >= MAX) fires.remove(0);
        Fire f = new Fire(ground, size, Math.round((260 + r.nextInt(200)) * (0.7f + 0.3f * size)));
        if (arcing) {
            f.arcs = 60 + r.nextInt(120); // arcs over the fire's first few seconds
            f.arcAt = ground.add(r.nextGaussian() * 2.5, 0.6 + r.nextDouble() * 2.5, r.nextGaussian() * 2.5);
        }
        fires.add(f);
    }

    /** One arc: a flash, a burst of electric sparks, and a few sparks flung off it, with a flash of light. */
    private static void arc(Level level, Vec3 at, RandomSource r) {
        Vec3 p = at.add(r.nextGaussian() * 0.3, r.nextGaussian() * 0.2, r.nextGaussian() * 0.3);
        level.addAlwaysVisibleParticle(ModParticles.FLASH.get(), true, p.x, p.y, p.z,
                0.5 + r.nextDouble() * 0.7, 0.0, 0.0);
        for (int i = 0; i < 6 + r.nextInt(8); i++) {
            level.addAlwaysVisibleParticle(ParticleTypes.ELECTRIC_SPARK, true, p.x, p.y, p.z,
                    r.nextGaussian() * 0.25, r.nextGaussian() * 0.25 + 0.1, r.nextGaussian() * 0.25);
        }
        for (int i = 0; i < 3; i++) {
            level.addAlwaysVisibleParticle(ModParticles.SPARK.get(), true, p.x, p.y, p.z,
                    r.nextGaussian() * 0.15, 0.1 + r.nextDouble() * 0.15, r.nextGaussian() * 0.15);
        }
        DynamicLights.flash(p, 12, 2);
    }

    private static Level was;

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != was) { // leaving the world: the fires belong to it
            fires.clear();
            was = mc.level;
        }
        if (mc.level == null || mc.isPaused()) return;
        Level level = mc.level;
        RandomSource r = level.random;
        // Seen and heard from the sound listener's position.
        Vec3 eye = ClientSounds.listener();
        Iterator<Fire> it = fires.iterator();
        while (it.hasNext()) {
            Fire f = it.next();
            if (++f.age >= f.life) {
                it.remove();
                continue;
            }
            // Every half second, settle the fire onto the floor below it, at most six blocks down,
            // in loaded chunks only.
            if (f.age % 10 == 1 && level.isLoaded(BlockPos.containing(f.at))) {
                BlockPos.MutableBlockPos pos = BlockPos.containing(f.at).mutable();
                for (int i = 0; i < 6 && level.getBlockState(pos.below()).isAir(); i++) pos.move(0, -1, 0);
                f.at = new Vec3(f.at.x, pos.getY(), f.at.z);
            }
            // Dying down over the final stretch.
            float fade = f.age < f.life * 0.55f ? 1f : 1f - (f.age - f.life * 0.55f) / (f.life * 0.45f);
            float k = f.size * fade;
            // Its light flickers with the flames and fades with them.
            f.burn = fade * (0.8f + 0.2f * r.nextFloat());
            SkyGlow.burn(f.at, k);
            if (eye.distanceToSqr(f.at) > SEEN * SEEN) continue;
            // Re-check now and then whether the flames are in line of sight.
            if (f.age % 5 == 1) {
                Vec3 flames = f.at.add(0, 0.8, 0);
                BlockHitResult hit = level.clip(new ClipContext(eye, flames,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
                f.seen = hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(flames) < 2.5;
            }
            // Light the surroundings.
            DynamicLights.glow(f.at.add(0, 1.0, 0), Math.round(8 + 6 * fade));
            // The bed of fireballs.
            double spread = 0.8 + 1.1 * f.size;
            for (int i = 0, n = 2 + Math.round(3 * k); i < n; i++) {
                Vec3 p = f.at.add(r.nextGaussian() * spread * 0.5, r.nextDouble() * 0.5, r.nextGaussian() * spread * 0.5);
                level.addAlwaysVisibleParticle(ModParticles.FIREBALL.get(), true, p.x, p.y, p.z,
                        r.nextGaussian() * 0.012, 0.08 + r.nextDouble() * 0.1 * fade, r.nextGaussian() * 0.012);
            }
            // Flames leaping up out of the bed, fewer as it dies.
            if (r.nextFloat() < 0.60f * fade) {
                Vec3 p = f.at.add(r.nextGaussian() * spread * 0.3, 0.4, r.nextGaussian() * spread * 0.3);
                level.addAlwaysVisibleParticle(ModParticles.FLAME_JET.get(), true, p.x, p.y, p.z,
                        r.nextGaussian() * 0.01, 0.2 + r.nextDouble() * 0.15, r.nextGaussian() * 0.01);
            }
            // Electric arcs over the fire's first seconds.
            if (f.arcs > 0) {
                f.arcs--;
                if (r.nextFloat() < 0.2f) arc(level, f.arcAt, r);
            }
            // The smoke column: one puff, sometimes two in a bigger fire.
            for (int i = 0; i < 1 + (r.nextFloat() < 0.6f * k ? 1 : 0); i++) {
                Vec3 p = f.at.add(r.nextGaussian() * spread * 0.4, 0.8 + r.nextDouble() * 0.8, r.nextGaussian() * spread * 0.4);
                level.addAlwaysVisibleParticle(ModParticles.FIRE_SMOKE.get(), true, p.x, p.y, p.z,
                        0.015 + r.nextGaussian() * 0.01, (0.25 + r.nextDouble() * 0.2) * (0.5 + 0.5 * fade), r.nextGaussian() * 0.01);
            }
            // Crackling, when within 48 blocks.
            if (r.nextInt(30) == 0 && eye.distanceToSqr(f.at) < 48.0 * 48) {
                level.playLocalSound(f.at.x, f.at.y, f.at.z, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS,
                        1.6f + k, 0.6f + r.nextFloat() * 0.3f, false);
            }
        }
    }
}
