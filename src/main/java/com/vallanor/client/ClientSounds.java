package com.vallanor.client;

import com.vallanor.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side "sound has to travel" scheduler for combat sounds.
 *
 * <p>Each sound reaches the ear after the time sound takes to cross the distance
 * ({@link #SPEED_OF_SOUND}, converted to ticks), so a distant gun is heard after it is seen.
 * Most sounds are played as a near layer and a far layer, crossfaded by distance.
 *
 * <p>Purely cosmetic and client-only: nothing here touches server state.
 */
public final class ClientSounds {

    /** Blocks per second. */
    public static final double SPEED_OF_SOUND = 343.0;
    /**
     * At most this many cannon sounds may begin in any one tick.  The budget is shared by every gun,
     * and within 60 blocks a cannon is always heard.
     */
    private static final int ROUNDS_PER_TICK = 24;

    private static int roundsThisTick;
    private ClientSounds() {}

    /** The camera position — where the sound is heard, and how far it had to travel. */
    public static Vec3 listener() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /** A sound waiting for the tick it is heard on. */
    private record Pending(long ticks, SoundInstance sound) {}

    /** The latest round from a gun, and the tick a round from it was last heard. */
    private record Burst(long started, double x, double y, double z, GunSounds sounds, long heard) {}

    /**
     * A gun's near and far shot and tail sounds, how many ticks without firing end a burst, and how
     * far it carries.  The tails may be {@code null}.
     */
    public record GunSounds(Supplier<SoundEvent> shot,
            Supplier<SoundEvent> shotFar,
            Supplier<SoundEvent> tail,
            Supplier<SoundEvent> tailFar, int quiet, double range) {}

    /** Shot and tail layers, heard out to 700 blocks. */
    public static final GunSounds CANNON_35 = new GunSounds(ModSounds.CANNON_SHOT, ModSounds.CANNON_SHOT_FAR, ModSounds.CANNON_TAIL, ModSounds.CANNON_TAIL_FAR, 3, 700);
    /** Skynex: shot layers only, no tail. */
    public static final GunSounds CANNON_SKYNEX = new GunSounds(ModSounds.SKYNEX_SHOT, ModSounds.SKYNEX_SHOT_FAR, null, null, 3, 700);
    /** Derivatsiya: shot layers only, no tail, heard further out than the others. */
    public static final GunSounds CANNON_57 = new GunSounds(ModSounds.DERIVATSIYA_SHOT, ModSounds.DERIVATSIYA_SHOT_FAR, null, null, 16, 900);

    /** Sounds queued by travel time, fired once their delay has elapsed. */
    private static final List<Pending> queue = new ArrayList<>();

    /**
     * The latest burst from each gun.  The rate limit judges the time since a round was last
     * <em>heard</em>, not since any round fired.
     */
    private static final Map<Object, Burst> firing = new HashMap<>();

    /** Game ticks, the scheduler's only clock.  Incremented in onClientTick. */
    private static long ticks;

    /** Airbursts let through per tick beyond 80 blocks. */
    private static final int BURSTS_PER_TICK = 3;
    private static int burstsThisTick;

    /** Impacts and splashes let through per tick (impacts within 40 blocks always pass). */
    private static final int IMPACTS_PER_TICK = 3;
    private static int impactsThisTick;

    /** Advance the clock and release whatever has finished travelling. */
    public static void onClientTick() {
        ticks++;
        roundsThisTick = 0;
        burstsThisTick = 0;
        impactsThisTick = 0;
        // A gun that has been quiet long enough ends its burst and plays its tail.
        Iterator<Burst> it = firing.values().iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            if (ticks - b.started() >= b.sounds().quiet()) {
                it.remove();
                if (b.sounds().tail() != null) cannonTail(b.x(), b.y(), b.z(), b.sounds());
            }
        }
        Iterator<Pending> p = queue.iterator();
        while (p.hasNext()) {
            Pending s = p.next();
            if (ticks >= s.ticks()) {
                p.remove();
                Minecraft.getInstance().getSoundManager().play(s.sound());
            }
        }
    }

    /** Drop pending sounds and tracked bursts. */
    public static void clear() {
        queue.clear();
        firing.clear();
    }

    /** A world explosion: a close layer and a far layer, delayed by the sound's travel time. */
    public static void explosion(double x, double y, double z, float power) {
        blast(ModSounds.EXPLOSION.get(), 0.92f, 0.12f, x, y, z, power);
    }

    /** A shell explosion: as {@link #explosion}, with the shell's own close sound. */
    public static void shellBlast(double x, double y, double z, float power) {
        blast(ModSounds.SHELL_EXPLOSION.get(), 0.95f, 0.10f, x, y, z, power);
    }

    /**
     * The position {@code lag} ticks behind the newest entry of a ring buffer of positions that has
     * had {@code age} entries written.  Interpolates between entries and clamps to the oldest kept.
     */
    static Vec3 heardAt(Vec3[] route, int age, double lag) {
        int len = route.length;
        int avail = Math.min(age, len) - 1;   // real samples behind the newest
        lag = Mth.clamp(lag, 0.0, avail);
        int whole = (int) lag;
        double frac = lag - whole;
        Vec3 newer = route[Math.floorMod(age - 1 - whole, len)];
        // At the oldest sample: clamp, no extrapolation.
        return frac <= 0.0 || whole >= avail ? newer
                : newer.lerp(route[Math.floorMod(age - 2 - whole, len)], frac);
    }

    /**
     * Two layers:
     * <ol>
     *   <li>{@code close} — the near sound.</li>
     *   <li>{@code EXPLOSION_FAR} — the distant boom, lower the further away it is.</li>
     * </ol>
     * Both are delayed by the sound's travel time.
     */
    private static void blast(SoundEvent close, float closePitch, float closeSpread,
                              double x, double y, double z, float power) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        // Power scales the distances: a bigger blast carries further.
        float big = Mth.clamp(power / 6f, 0.7f, 1.4f);
        RandomSource rng = RandomSource.create();

        // --- geometry ---
        // Falloff with distance, cut off entirely about 3200 blocks per unit size out.
        double prop = Math.min(1.0, Math.pow((30f + 150f * big) / (dist + 150f * big), 0.55));
        double atten = Mth.clamp(1.0 - (dist - 2200f * big) / (1000f * big), 0, 1);
        double energy = prop * atten;
        // Equal-power crossfade from the close layer to the far one between 80 and 450 blocks.
        double azim = smooth(dist, 80, 450) * Math.PI / 2;
        float closeV = (float) (energy * Math.cos(azim));
        float farV = (float) (energy * 0.95 * Math.sin(azim));
        float farPitch = (float) (0.88 - 0.14 * smooth(dist, 400, 2200));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);

        // --- close layer ---
        if (closeV > 0.010f)
            schedule(lag, positional(close, closeV, closePitch + rng.nextFloat() * closeSpread, x, y, z));

        // --- far layer ---
        if (farV > 0.010f) {
            schedule(lag, positional(ModSounds.EXPLOSION_FAR.get(), farV, farPitch + rng.nextFloat() * 0.06f, x, y, z));
        }
    }

    /**
     * A shell bursting in the air, heard from wherever it burst: a near and a far layer, reaching
     * further the bigger the burst.  Rate-limited beyond 80 blocks.
     */
    public static void airburst(double x, double y, double z, float size) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        if (burstsThisTick >= BURSTS_PER_TICK && dist > 80) return;
        burstsThisTick++;
        RandomSource rng = RandomSource.create();
        // The near layer decays fast, the far one fades in beyond 110 blocks and reaches further.
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / (520f * size), 0, 1), 1.3);
        float far = (float) (0.75 * smooth(dist, 110, 300) * Mth.clamp(1.0 - (dist - 300) / (1100f * size), 0, 1));
        float tone = (float) Math.pow(size, -0.35);        // a bigger burst booms lower
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);   // travel time in ticks
        if (near > 0.010f)
            schedule(lag, positional(ModSounds.AIRBURST.get(), near, tone * (0.92f + rng.nextFloat() * 0.16f), x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(ModSounds.AIRBURST_FAR.get(), far, tone * (0.90f + rng.nextFloat() * 0.12f), x, y, z));
    }

    /**
     * A round hitting something — a metallic ping on a hull, a thud with the struck block's own
     * break sound, and a blast for an explosive round.  {@code null} or air skips the block thud.
     */
    public static void impact(double x, double y, double z, float caliber, boolean armored,
                              boolean explosive, @Nullable BlockState struck) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        if (impactsThisTick >= IMPACTS_PER_TICK && dist > 40) return;
        impactsThisTick++;
        RandomSource rng = RandomSource.create();
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (explosive) {
            // the airburst layers, quieter, shorter-reaching and a little higher
            float near = 0.75f * (float) Math.pow(Mth.clamp(1.0 - dist / (380f * caliber), 0, 1), 1.3);
            float far = (float) (0.5 * smooth(dist, 90, 220) * Mth.clamp(1.0 - (dist - 220) / (700f * caliber), 0, 1));
            float tone = (float) Math.pow(caliber, -0.35) * 1.08f;
            if (near > 0.010f)
                schedule(lag, positional(ModSounds.AIRBURST.get(), near, tone * (0.92f + rng.nextFloat() * 0.16f), x, y, z));
            if (far > 0.010f)
                schedule(lag, positional(ModSounds.AIRBURST_FAR.get(), far, tone * (0.90f + rng.nextFloat() * 0.12f), x, y, z));
        }
        // the hit itself, only heard up close
        float g = (float) Math.pow(Mth.clamp(1.0 - dist / (90 * Math.max(0.6, caliber)), 0, 1), 1.5);
        if (g > 0.010f) {
            if (armored) {
                schedule(lag, positional(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, g * (explosive ? 0.6f : 0.4f),
                        (explosive ? 1.2f : 1.6f) + rng.nextFloat() * 0.3f, x, y, z));
            } else if (struck != null && !struck.isAir()) {
                SoundType sty = struck.getSoundType();
                schedule(lag, positional(sty.getBreakSound(), g * 0.8f,
                        sty.getPitch() * (0.5f + rng.nextFloat() * 0.15f), x, y, z));
            }
        }
    }

    /** A round striking the water. */
    public static void splash(double x, double y, double z, float caliber) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        float g = (float) Math.pow(Mth.clamp(1.0 - dist / (80f * caliber), 0, 1), 1.5);
        if (g > 0.010f && impactsThisTick++ < IMPACTS_PER_TICK)
            schedule(Math.round(dist / SPEED_OF_SOUND * 20),
                    positional(SoundEvents.GENERIC_SPLASH, g * 0.7f, 1.2f + RandomSource.create().nextFloat() * 0.4f, x, y, z));
    }

    /** A drone launch, heard from wherever it left the ground. */
    public static void droneLaunch(double x, double y, double z) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        RandomSource rng = RandomSource.create();
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / 600.0, 0, 1), 1.2);
        float far = (float) (0.7 * smooth(dist, 240, 460) * Mth.clamp(1.0 - (dist - 460) / 520.0, 0, 1));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional(ModSounds.DRONE_LAUNCH.get(), near, 0.95f + rng.nextFloat() * 0.10f, x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(ModSounds.DRONE_LAUNCH_FAR.get(), far, 0.95f + rng.nextFloat() * 0.08f, x, y, z));
    }

    /** A HIMARS rocket launch, heard from further out than the smaller launches. */
    public static void himarsLaunch(double x, double y, double z) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        RandomSource rng = RandomSource.create();
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / 900.0, 0, 1), 1.1);
        float far = (float) (0.9 * smooth(dist, 200, 500) * Mth.clamp(1.0 - (dist - 500) / 1400.0, 0, 1));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional(ModSounds.HIMARS_LAUNCH.get(), near, 0.95f + rng.nextFloat() * 0.10f, x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(ModSounds.HIMARS_LAUNCH_FAR.get(), far, 0.95f + rng.nextFloat() * 0.08f, x, y, z));
    }

    /** A howitzer shot, heard from wherever the piece stands.  {@code tone} shifts its pitch. */
    public static void howitzer(double x, double y, double z, float tone) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        RandomSource rng = RandomSource.create();
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / 1100.0, 0, 1), 1.1);
        float far = (float) (0.9 * smooth(dist, 300, 650) * Mth.clamp(1.0 - (dist - 650) / 1300.0, 0, 1));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional(ModSounds.HOWITZER_SHOT.get(), near, tone * (0.97f + rng.nextFloat() * 0.06f), x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(ModSounds.HOWITZER_SHOT_FAR.get(), far, tone * (0.96f + rng.nextFloat() * 0.06f), x, y, z));
    }

    /** A Roland or Tor missile launch, heard from where it left the launcher. */
    public static void samLaunch(boolean roland, double x, double y, double z) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        RandomSource rng = RandomSource.create();
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / 900.0, 0, 1), 1.2);
        float far = (float) (0.8 * smooth(dist, 260, 560) * Mth.clamp(1.0 - (dist - 560) / 900.0, 0, 1));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional((roland ? ModSounds.ROLAND_LAUNCH : ModSounds.TOR_LAUNCH).get(),
                    near, 0.96f + rng.nextFloat() * 0.08f, x, y, z));
        if (far > 0.010f)
            schedule(lag, positional((roland ? ModSounds.ROLAND_LAUNCH_FAR : ModSounds.TOR_LAUNCH_FAR).get(),
                    far, 0.95f + rng.nextFloat() * 0.06f, x, y, z));
    }

    /** A Stinger leaving its tube. */
    public static void stingerLaunch(double x, double y, double z) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        RandomSource rng = RandomSource.create();
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / 650.0, 0, 1), 1.2);
        float far = (float) (0.75 * smooth(dist, 220, 460) * Mth.clamp(1.0 - (dist - 460) / 560.0, 0, 1));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional(ModSounds.STINGER_LAUNCH.get(), near, 0.96f + rng.nextFloat() * 0.08f, x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(ModSounds.STINGER_LAUNCH_FAR.get(), far, 0.95f + rng.nextFloat() * 0.06f, x, y, z));
    }

    /** A Strela missile launch, heard from where the missile left the ground. */
    public static void launch(double x, double y, double z) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        RandomSource rng = RandomSource.create();
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / 600.0, 0, 1), 1.2);
        float far = (float) (0.7 * smooth(dist, 240, 460) * Mth.clamp(1.0 - (dist - 460) / 520.0, 0, 1));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional(ModSounds.STRELA_LAUNCH.get(), near, 0.96f + rng.nextFloat() * 0.08f, x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(ModSounds.STRELA_LAUNCH_FAR.get(), far, 0.95f, x, y, z));
    }

    /**
     * A cannon round leaving the bore, with the {@link #CANNON_35} sounds.  Rate-limited per gun:
     * within 120 blocks every tick's round is heard, beyond that only one every second tick, beyond
     * 300 blocks one every third — and only while the per-tick budget has room, unless the gun is
     * within 60 blocks.
     */
    public static void cannon(Object gun, double x, double y, double z) {
        cannon(gun, x, y, z, CANNON_35);
    }

    /** As {@link #cannon(Object, double, double, double)}, but with the given gun's sounds. */
    public static void cannon(Object gun, double x, double y, double z, GunSounds g) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        Burst last = firing.get(gun);
        // Minimum ticks between heard rounds from one gun, longer the further away it is.
        int every = dist < 120 ? 1 : dist < 300 ? 2 : 3;
        // The rate limit judges what was *heard*, not every round fired.
        boolean due = last == null || ticks - last.heard() >= every;
        boolean heard = due && (roundsThisTick < ROUNDS_PER_TICK || dist < 60);
        // The burst is tracked whether or not it's heard.
        firing.put(gun, new Burst(ticks, x, y, z, g, heard ? ticks : last == null ? ticks - every : last.heard()));
        if (!heard) return;
        roundsThisTick++;
        RandomSource rng = RandomSource.create();
        double range = g.range();
        float near = (float) Math.pow(Mth.clamp(1.0 - dist / range, 0, 1), 1.2);
        float far = (float) (0.6 * smooth(dist, range * .23, range * .62) * Mth.clamp(1.0 - (dist - range * .62) / (range * 1.23), 0, 1));
        // travel time in ticks
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional(g.shot().get(), near, 0.95f + rng.nextFloat() * 0.10f, x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(g.shotFar().get(), far, 0.92f + rng.nextFloat() * 0.08f, x, y, z));
    }

    /**
     * The tail played after a gun falls silent, with the same falloff as its shot, scaled by
     * {@link RoomAcoustics#openAir()}.
     */
    private static void cannonTail(double x, double y, double z, GunSounds g) {
        Vec3 ear = listener();
        double dist = ear.distanceTo(new Vec3(x, y, z));
        RandomSource rng = RandomSource.create();
        double range = g.range();
        float outdoor = RoomAcoustics.openAir();
        float near = outdoor * (float) Math.pow(Mth.clamp(1.0 - dist / range, 0, 1), 1.2);
        float far = outdoor * (float) (0.6 * smooth(dist, range * .23, range * .62) * Mth.clamp(1.0 - (dist - range * .62) / (range * 1.23), 0, 1));
        long lag = Math.round(dist / SPEED_OF_SOUND * 20);
        if (near > 0.010f)
            schedule(lag, positional(g.tail().get(), near, 0.97f + rng.nextFloat() * 0.06f, x, y, z));
        if (far > 0.010f)
            schedule(lag, positional(g.tailFar().get(), far, 0.96f + rng.nextFloat() * 0.06f, x, y, z));
    }


    private static void schedule(long delayTicks, SoundInstance s) {
        if (delayTicks <= 0) Minecraft.getInstance().getSoundManager().play(s);
        else queue.add(new Pending(ticks + delayTicks, s));
    }

    /** Positional one-shot at the source, with no built-in distance attenuation. */
    private static SoundInstance positional(SoundEvent ev, float vol, float pitch, double x, double y, double z) {
        return new SimpleSoundInstance(ev.getLocation(), SoundSource.HOSTILE, vol, pitch,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, x, y, z, false);
    }

    /** Smoothstep of {@code v} from {@code a} (0) to {@code b} (1). */
    static double smooth(double v, double a, double b) {
        double t = Mth.clamp((v - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
