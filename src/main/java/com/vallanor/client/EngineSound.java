package com.vallanor.client;

import com.vallanor.entity.BanderolEntity;
import com.vallanor.entity.Fp5Entity;
import com.vallanor.entity.Geran4Entity;
import com.vallanor.entity.Geran5Entity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.HornetEntity;
import com.vallanor.entity.LancetEntity;
import com.vallanor.entity.Mq9Entity;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.StormShadowEntity;
import com.vallanor.entity.TaurusEntity;
import com.vallanor.registry.ModSounds;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * One layer of a drone's engine sound, played from where the drone was when the sound now reaching
 * the listener left it. The radial speed is taken from that heard position, so the Doppler shift
 * follows from the delay itself.
 *
 * The layers cross-fade on range: a near and a far layer, plus a whistle heard only close by.
 */
public class EngineSound extends AbstractTickableSoundInstance {
    private static final double WHISTLE_RANGE = 180.0;

    /**
     * This is a ring buffer of the last 140 tick positions. It covers at most 7 seconds of sound
     * delay.
     */
    private static final int HISTORY = 140;

    private enum Layer { NEAR, FAR, WHISTLE, JET }

    private GuidedMunition munition;
    private final Layer layer;
    private final Vec3[] history = new Vec3[HISTORY];
    private int age;
    private double lastDistance = -1;
    private float doppler = 1f;
    private float tone = 1f;
    private double reach = 1.0;
    private float loudness = 1f;
    private boolean cruise;
    private boolean passed;
    private boolean early;

    private EngineSound(GuidedMunition munition, Layer layer, SoundEvent sound) {
        super(sound, SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.munition = munition;
        this.layer = layer;
        this.looping = true;
        this.delay = 0;
        // No attenuation is applied, because tick() computes all the distance loss itself.
        this.attenuation = Attenuation.NONE;
        // The starting volume matches the floor set in tick().
        this.volume = 0.001f;
        this.pitch = 1f;
        // The current position is used only until the first tick places the sound at its delayed
        // position.
        this.x = munition.getX();
        this.y = munition.getY();
        this.z = munition.getZ();
    }

    /** Start the engine layers for a drone, choosing them by its type, or keep its existing ones playing. */
    static void keepPlaying(GuidedMunition munition) {
        if (!munition.engineRunning()) return;
        // Layers already running: every 10 ticks, restart any the sound manager has dropped.
        if (munition.clientEngineSound instanceof EngineSound[] layers && !layers[0].isStopped()) {
            if (munition.tickCount % 10 == 0) {
                var manager = Minecraft.getInstance().getSoundManager();
                for (var layer : layers) if (!layer.isStopped() && !manager.isActive(layer)) manager.play(layer);
            }
            return;
        }
        if (FarDrones.handBack(munition)) return;
        EngineSound[] layers;
        if (munition instanceof BanderolEntity || munition instanceof StormShadowEntity
                || munition instanceof TaurusEntity || munition instanceof Fp5Entity) {
            // All four share the cruise engine sounds; only the tone differs.
            layers = jet(munition, ModSounds.CRUISE_ENGINE.get(), ModSounds.CRUISE_ENGINE_FAR.get(),
                    ModSounds.CRUISE_ENGINE_WHISTLE.get());
            for (var layer : layers) {
                layer.tone = munition instanceof BanderolEntity ? 1f
                        : munition instanceof StormShadowEntity ? 0.94f
                        : munition instanceof TaurusEntity ? 0.90f : 0.84f;
                layer.cruise = true; // gets the flyby sound and the engine fade around it
            }
        } else if (munition instanceof Geran4Entity || munition instanceof Geran5Entity) {
            layers = jet(munition, ModSounds.GERAN4_ENGINE.get(), ModSounds.GERAN4_ENGINE_FAR.get(),
                    ModSounds.GERAN4_ENGINE_WHISTLE.get());
        } else if (munition instanceof Mq9Entity) {
            layers = new EngineSound[]{
                    new EngineSound(munition, Layer.NEAR, ModSounds.GERAN_ENGINE.get()),
                    new EngineSound(munition, Layer.FAR, ModSounds.GERAN_ENGINE_FAR.get()),
                    new EngineSound(munition, Layer.WHISTLE, ModSounds.GERAN4_ENGINE_WHISTLE.get())};
            layers[0].tone = layers[1].tone = 0.66f;
            layers[2].tone = 0.8f;
        } else if (munition instanceof HornetEntity || munition instanceof LancetEntity) {
            layers = layered(munition, ModSounds.HORNET_ENGINE.get(), ModSounds.HORNET_ENGINE_FAR.get());
            for (var layer : layers) {
                // Small engines: the range is scaled down so they fade out much sooner.
                layer.reach = 0.18;
                layer.loudness = 0.30f;
                // The Lancet is pitched a little higher.
                layer.tone = munition instanceof LancetEntity ? 1.15f : 1f;
            }
        } else if (munition instanceof OrionEntity) {
            layers = layered(munition, ModSounds.GERAN_ENGINE.get(), ModSounds.GERAN_ENGINE_FAR.get());
            for (var layer : layers)
                layer.tone = 0.78f;   // pitched down from the Geran engine
        } else if (munition.jetEngine()) {
            layers = new EngineSound[]{new EngineSound(munition, Layer.JET, SoundEvents.ELYTRA_FLYING)};
        } else {
            layers = layered(munition, ModSounds.GERAN_ENGINE.get(), ModSounds.GERAN_ENGINE_FAR.get());
        }
        munition.clientEngineSound = layers;
        for (var layer : layers) Minecraft.getInstance().getSoundManager().play(layer);
    }

    /**
     * Point the playing layers of one drone at another, which owns them from then on. Returns false if
     * the first drone has no layers still playing.
     */
    static boolean handOver(GuidedMunition from, GuidedMunition to) {
        if (!(from.clientEngineSound instanceof EngineSound[] layers) || layers.length == 0
                || layers[0].isStopped()) return false;
        for (var layer : layers) layer.munition = to;
        // Carry a running flyby fade over, shifted to the new drone's tick count.
        var foldAt = FLYBY_AT.remove(from);
        // Shifting by the tick-count difference keeps "since" in tick() unchanged after the
        // handover.
        if (foldAt != null) FLYBY_AT.put(to, foldAt + to.tickCount - from.tickCount);
        to.clientEngineSound = layers;
        from.clientEngineSound = null;
        return true;
    }

    /** A long roll-off, not an inverse square. */
    private static float falloff(double far) {
        // The result is capped at 1 for far up to 10. For example, far 1060 gives (70/1120)^0.75 =
        // 0.125.
        return (float) Math.min(1, Math.pow(70 / (60 + far), 0.75));
    }

    /** A near and a far layer. */
    private static EngineSound[] layered(GuidedMunition munition, SoundEvent near, SoundEvent far) {
        return new EngineSound[]{
                new EngineSound(munition, Layer.NEAR, near),
                new EngineSound(munition, Layer.FAR, far)};
    }

    /** Predict the closest approach along the current velocity, and play the flyby sound when the pass
     *  will be heard soon enough and near enough. */
    private void flyby(Vec3 ear, Vec3 now) {
        var v = munition.getDeltaMovement();
        var rel = now.subtract(ear);
        double vv = v.lengthSqr();
        if (vv < 1) return;
        // The velocity is in blocks per tick, so t comes out in ticks.
        double t = -rel.dot(v) / vv;           // ticks from now until closest
        // Setting passed stops this layer from checking for a flyby again.
        if (t < 0) { passed = true; return; }  // the closest point is behind us
        double closest = rel.add(v.scale(t)).length();
        if (closest >= FLYBY_RANGE) return;
        // When the pass will be heard: the time to the closest point plus the sound's travel time.
        double heardIn = t + closest / ClientSounds.SPEED_OF_SOUND * 20;
        // FLYBY_LEAD is 30 ticks. A pass predicted further off only marks early and is checked
        // again next tick.
        if (heardIn > FLYBY_LEAD) { early = true; return; }
        passed = true;
        // Only a pass that was first seen further ahead gets the flyby sound.
        if (!early) return;
        FLYBY_AT.put(munition, munition.tickCount);
        // A dead-on pass gives 1.7. A pass at 55 blocks gives about 0.81, and one at the range
        // edge gives 0.2.
        float vol = (float) Math.pow(1 - closest / FLYBY_RANGE, 1.3) * 1.5f + 0.2f;
        var flyby = new Flyby(this, vol, tone);
        Minecraft.getInstance().getSoundManager().queueTickingSound(flyby);
    }

    public void tick() {
        if (munition.isRemoved() || !munition.isFlying()) { stop(); return; }

        var now = munition.position();
        // The slot is written before age is incremented, so age always counts the stored
        // positions.
        history[age % HISTORY] = now;
        age++;

        var ear = ClientSounds.listener();
        double d = ear.distanceTo(now);
        // The sound now arriving left the drone this many ticks ago, at the speed of sound.
        var heard = ClientSounds.heardAt(history, age, d / ClientSounds.SPEED_OF_SOUND * 20);
        x = heard.x;
        y = heard.y;
        z = heard.z;

        double dh = ear.distanceTo(heard);
        // A lastDistance of -1 marks the first tick, which has no earlier distance to measure
        // speed from.
        if (lastDistance >= 0) {
            // A receding drone gives a positive radial speed and a target below 1, so its pitch
            // drops.
            double radial = (dh - lastDistance) * 20; // blocks/s (per tick -> per second)
            float target = (float) (ClientSounds.SPEED_OF_SOUND / (ClientSounds.SPEED_OF_SOUND + radial));
            // Clamped and smoothed toward the target shift.
            doppler += (Mth.clamp(target, 0.84f, 1.18f) - doppler) * 0.15f;
        }
        lastDistance = dh;

        // Pitch by flight state: higher in the launch and the dive, wavering while falling.
        float rate = switch (munition.getState()) {
            case LAUNCH -> 1.06f;
            case DIVE -> 1.16f;
            case FALLING -> 0.92f + 0.08f * Mth.sin(age * 0.45f);
            default -> 1f;
        };
        // The jet layer is raised by half, and every pitch ends between 0.5 and 2.
        pitch = Mth.clamp(doppler * rate * tone * (layer == Layer.JET ? 1.5f : 1f), 0.5f, 2f);

        // The volume ramps up over the first 10 ticks. For example, age 5 gives half.
        float fadeIn = Math.min(1f, age / 10f);
        // Reach below 1 stretches distance, so every range here shrinks with it. At reach 0.18,
        // 100 blocks counts as about 556, and the 1800 cutoff falls near 324 blocks.
        double far = dh / reach;
        // The cutoff fades the layer linearly from full at far 1100 to silent at far 1800. For
        // example, far 1450 gives half.
        float carry = falloff(far) * (float) Mth.clamp(1 - (far - 1100) / 700, 0, 1);
        // Equal-power cross-fade from the near to the far layer.
        double turn = ClientSounds.smooth(far, 60, 520) * Math.PI / 2;
        float gain = switch (layer) {
            case NEAR -> carry * (float) Math.cos(turn);
            case FAR -> carry * 0.9f * (float) Math.sin(turn);
            case WHISTLE -> {
                // The whistle uses the real distance, not the reach-scaled one. It falls
                // quadratically, to 0.25 at 90 blocks and to nothing beyond 180.
                float turning = (float) Math.pow(Mth.clamp(1 - dh / WHISTLE_RANGE, 0, 1), 2.0);
                yield turning * falloff(far);
            }
            // The jet layer is silent beyond 650 blocks.
            case JET -> (float) Math.pow(Mth.clamp(1 - dh / 650.0, 0, 1), 1.6) * falloff(far);
        };
        // Silent while the camera is the drone itself.
        if (Minecraft.getInstance().getCameraEntity() == munition) {
            gain = 0;
        } else if (cruise) {
            // Only the near layer looks for a flyby, so each drone starts at most one.
            if (layer == Layer.NEAR && !passed) flyby(ear, now);
            var foldAt = FLYBY_AT.get(munition);
            // The far layer is never ducked, so the distant engine carries through the flyby.
            if (foldAt != null && layer != Layer.FAR) {
                float since = munition.tickCount - foldAt;
                // Ducked during the flyby sound, then brought back up.
                gain *= since < 32 ? 0.35f
                        : Mth.clamp(0.35f + 0.65f * (since - FLYBY_LENGTH + 16) / 20, 0.35f, 1f);
            }
        }
        // A small floor keeps every layer from going fully silent.
        volume = Math.max(0.001f, gain * fadeIn * loudness);
    }

    /** How close the pass must come to get the flyby sound. */
    private static final double FLYBY_RANGE = 110;
    private static final int FLYBY_LEAD = 30;
    /** The flyby sound's length in ticks. */
    private static final int FLYBY_LENGTH = 48;
    // The tick at which each drone's flyby started. Weak keys, so discarded drones drop out.
    private static final Map<GuidedMunition, Integer> FLYBY_AT = new WeakHashMap<>();

    /** The one-shot flyby sound, following the engine's heard position until the drone is removed. */
    private static final class Flyby extends AbstractTickableSoundInstance {
        private final EngineSound source;

        Flyby(EngineSound source, float volume, float pitch) {
            super(ModSounds.CRUISE_FLYBY.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
            this.source = source;
            this.looping = false;
            this.delay = 0;
            this.attenuation = Attenuation.NONE;
            this.volume = volume;
            this.pitch = pitch;
            follow();
        }

        private void follow() {
            x = source.getX();
            y = source.getY();
            z = source.getZ();
        }

        @Override
        public void tick() {
            // Removal of the drone is the only early stop. Otherwise the one-shot sound simply
            // runs out.
            if (source.munition.isRemoved()) { stop(); return; }
            follow();
        }
    }

    /** A near, a far and a whistle layer. */
    private static EngineSound[] jet(GuidedMunition munition, SoundEvent engine, SoundEvent farEngine, SoundEvent whistle) {
        return new EngineSound[]{
                new EngineSound(munition, Layer.NEAR, engine),
                new EngineSound(munition, Layer.FAR, farEngine),
                new EngineSound(munition, Layer.WHISTLE, whistle)};
    }
}
