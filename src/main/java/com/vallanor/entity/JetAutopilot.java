package com.vallanor.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Su-24's autopilot.  It doesn't fly the aeroplane itself: each tick it works
 * out where the jet should head, how it should pitch and how much throttle to
 * give, and hands that to {@link Su24mEntity}.
 *
 * <p>A STRIKE flies the route, launches at the target from range, then flies home
 * and lands.  A FLY mission flies the route, orbits the target for a while, then
 * flies home and lands.
 */
public final class JetAutopilot {
    /** Radius of the loiter orbit around the target. */
    private static final double ORBIT = 350;
    /** FLY's loiter time over the target: five minutes. */
    private static final int FLY_LOITER = 20 * 60 * 5;
    /** "Arrived" at a waypoint/the target. */
    private static final double WAYPOINT = 160;
    /** Within this of home the jet lands. */
    private static final double HOME_RADIUS = 180;
    /** Launch once the target is within this range. */
    private static final double LAUNCH_RANGE = 5000;
    /** A Strela within THREAT_SEEN gets decoys; within THREAT_NEAR, a break turn. */
    private static final double THREAT_SEEN = 1200;
    private static final double THREAT_NEAR = 450;
    private static final float BREAK = 1.0f;
    /** Cruise used when none is given. */
    private static final double DEFAULT_CRUISE = 4.444444444444445;
    /** Ticks between launches. */
    private static final int LAUNCH_GAP = 30;
    /** Largest heading error, in degrees, at which a launch is made. */
    private static final float LAUNCH_OFF = 20;

    public enum Phase { ROUTE, ATTACK, HOME, LOITER }

    /**
     * What the jet was launched with.  STRIKE: out, launch, home.  FLY: out, orbit
     * the target for the loiter time, home.
     */
    public enum Mission { STRIKE, FLY }

    /** The jet's owner, persisted so a reload keeps it. */
    @Nullable
    final UUID owner;
    /** Optional corridor flown out to the target. */
    private final List<Vec3> route;
    /** Strike aim point / centre of the loiter orbit. */
    private Vec3 target;
    /** Where the jet returns to land. */
    private final Vec3 home;
    private final int altitude;
    private final double cruise;

    private Phase phase;
    private int leg;
    /** Ticks until the next launch is allowed. */
    private int launchGap;
    private final Mission mission;
    /** FLY only: ticks left over the target before heading home. */
    private int loiterLeft;

    JetAutopilot(@Nullable UUID owner, List<Vec3> route, Vec3 target, Vec3 home,
                 int altitude, double cruise, Mission mission) {
        this.mission = mission;
        this.loiterLeft = mission == Mission.FLY ? FLY_LOITER : 0;
        this.cruise = cruise > 0 ? cruise : DEFAULT_CRUISE;
        this.owner = owner;
        this.route = List.copyOf(route);
        this.target = target;
        this.home = home;
        this.altitude = altitude;
        this.phase = route.isEmpty() ? onTarget() : Phase.ROUTE;
    }

    /** The phase that begins once the route is behind: a FLY mission loiters,
     *  a strike attacks. */
    private Phase onTarget() {
        return mission == Mission.FLY ? Phase.LOITER : Phase.ATTACK;
    }

    /** Send the jet to a spot: near home it goes home, anywhere else it orbits
     *  the spot with no loiter countdown. */
    void goTo(Vec3 spot) {
        target = spot;
        leg = route.size(); // don't finish a corridor the player just overrode
        phase = Math.hypot(spot.x - home.x, spot.z - home.z) < HOME_RADIUS * 1.5
                ? Phase.HOME : Phase.LOITER;
        loiterLeft = 0;
    }

    /** Launch one missile at this point, unless the jet is empty or the point
     *  is too close. */
    boolean fireAt(Su24mEntity jet, Vec3 spot) {
        if (jet.missiles() == 0 || Math.hypot(spot.x - jet.getX(), spot.z - jet.getZ()) < 150) return false;
        jet.autoLaunch(spot, owner);
        return true;
    }

    public Phase phase() { return phase; }

    Vec3 home() { return home; }

    private Vec3 goal() {
        return switch (phase) {
            case ROUTE -> route.get(Math.min(leg, route.size() - 1));
            case ATTACK -> target;
            case HOME -> home;
            case LOITER -> this.target;
        };
    }

    /**
     * One autopilot tick → {@code {targetYaw, targetPitch, targetThrottle}}, or
     * {@code null} when the jet has just landed itself and the entity should
     * stand down.
     */
    @Nullable
    float[] steer(Su24mEntity jet) {
        ServerLevel level = (ServerLevel) jet.level();
        Vec3 at = jet.position();
        if (launchGap > 0) launchGap--;

        // --- Advance the phase off where we are.
        Vec3 goal = goal();
        double dx = goal.x - at.x, dz = goal.z - at.z;
        double flat = Math.sqrt(dx * dx + dz * dz);

        switch (phase) {
            case ROUTE -> { if (flat < WAYPOINT && ++leg >= route.size()) phase = onTarget(); }
            case ATTACK -> {
                float off = Mth.wrapDegrees(bearing(dx, dz) - jet.getYRot());
                if (jet.missiles() == 0) {
                    if (flat < WAYPOINT) phase = Phase.HOME;
                } else if (flat < 240) {
                    // Over the target with missiles left: turn for home.
                    phase = Phase.HOME;
                } else if (flat < LAUNCH_RANGE && Math.abs(off) < LAUNCH_OFF && launchGap == 0) {
                    jet.autoLaunch(target, owner);
                    launchGap = LAUNCH_GAP;
                    if (jet.missiles() == 0) phase = Phase.HOME;
                }
            }
            case HOME -> {
                if (flat < HOME_RADIUS) {
                    jet.landHome(owner);
                    return null;
                }
            }
            case LOITER -> {
                // Count down only while near the target; when it runs out, go home.
                if (loiterLeft > 0 && flat < 560 && --loiterLeft == 0) phase = Phase.HOME;
            }
        }

        // --- Heading: straight at the goal, or around the orbit when loitering.
        goal = goal();
        float yaw = bearing(goal.x - at.x, goal.z - at.z);
        double ox = at.x - target.x, oz = at.z - target.z;
        double round = Math.sqrt(ox * ox + oz * oz);
        if (phase == Phase.LOITER && round < 560) {
            // Tangent to the circle, corrected toward the orbit radius.
            yaw = bearing(ox, oz) + 90 + (float) Mth.clamp((round - ORBIT) / ORBIT * 60, -60, 60);
        }

        // --- Throttle: hold cruise speed.
        float throttle = Mth.clamp(
                Su24mEntity.throttleFor(cruise) + (float) (cruise - jet.airspeed()) * 0.4f, 0.15f, 1);

        // --- Defence: a Strela in the air.  Drop the decoys, and if it is close,
        //     turn square to its bearing at full throttle.
        StrelaMissileEntity threat = threat(level, jet);
        if (threat != null) {
            if (threat.heatSeeking()) jet.flareKey = true;
            else jet.chaffKey = true;
            Vec3 from = at.subtract(threat.position());
            if (from.lengthSqr() < THREAT_NEAR * THREAT_NEAR) {
                // Break to whichever side needs the smaller turn.
                float away = bearing(from.x, from.z);
                float left = away + 90, right = away - 90;
                yaw = Math.abs(Mth.wrapDegrees(left - jet.getYRot()))
                        < Math.abs(Mth.wrapDegrees(right - jet.getYRot())) ? left : right;
                throttle = 1;
            }
        }

        // --- Altitude: hold it above the highest ground under the jet and ahead
        //     of the nose, so the jet climbs a ridge instead of flying into it.
        Vec3 fwd = Vec3.directionFromRotation(0, jet.getYRot());
        double ground = Math.max(groundAt(level, at),
                Math.max(groundAt(level, at.add(fwd.scale(80))), groundAt(level, at.add(fwd.scale(180)))));
        double dy = ground + altitude - at.y;
        float pitch = (float) Mth.clamp(-dy * 0.5, -16, 14);

        return new float[]{yaw, pitch, throttle};
    }

    /** The nearest Strela that's flying at us, if any is close enough to matter. */
    @Nullable
    private static StrelaMissileEntity threat(ServerLevel level, Su24mEntity jet) {
        StrelaMissileEntity nearest = null;
        double best = THREAT_SEEN * THREAT_SEEN;
        for (StrelaMissileEntity m : level.getEntities(EntityTypeTest.forClass(StrelaMissileEntity.class),
                e -> e.targetId() == jet.getId())) {
            double d = m.distanceToSqr(jet);
            if (d < best) {
                best = d;
                nearest = m;
            }
        }
        return nearest;
    }

    private static double groundAt(ServerLevel level, Vec3 p) {
        BlockPos b = BlockPos.containing(p);
        return level.hasChunkAt(b) ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, b.getX(), b.getZ())
                : Double.NEGATIVE_INFINITY;
    }

    private static float bearing(double dx, double dz) {
        return (float) (Mth.atan2(-dx, dz) * 57.2957763671875);
    }

    // --- persistence ---

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putUUID("Owner", owner);
        ListTag points = new ListTag();
        for (Vec3 p : route) {
            CompoundTag t = new CompoundTag();
            t.putDouble("X", p.x);
            t.putDouble("Z", p.z);
            points.add(t);
        }
        tag.put("Route", points);
        put(tag, "Target", target);
        put(tag, "Home", home);
        tag.putInt("Altitude", altitude);
        tag.putDouble("Cruise", cruise);
        tag.putInt("Phase", phase.ordinal());
        tag.putInt("Leg", leg);
        tag.putInt("Mission", mission.ordinal());
        tag.putInt("LoiterLeft", loiterLeft);
        return tag;
    }

    static JetAutopilot load(CompoundTag tag) {
        List<Vec3> route = new ArrayList<>();
        ListTag points = tag.getList("Route", 10);
        for (int i = 0; i < points.size(); i++) {
            CompoundTag t = points.getCompound(i);
            route.add(new Vec3(t.getDouble("X"), 0, t.getDouble("Z")));
        }
        JetAutopilot a = new JetAutopilot(tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                route, get(tag, "Target"), get(tag, "Home"), tag.getInt("Altitude"),
                // tags with no speed get the default cruise
                tag.getDouble("Cruise"),
                // ... and tags with no mission are strikes
                Mission.values()[Mth.clamp(tag.getInt("Mission"), 0, Mission.values().length - 1)]);
        a.loiterLeft = tag.getInt("LoiterLeft");
        a.phase = Phase.values()[Mth.clamp(tag.getInt("Phase"), 0, Phase.values().length - 1)];
        a.leg = tag.getInt("Leg");
        if (a.phase == Phase.ROUTE && a.leg >= route.size()) a.phase = a.onTarget();
        return a;
    }

    private static void put(CompoundTag tag, String key, Vec3 p) {
        tag.putDouble(key + "X", p.x);
        tag.putDouble(key + "Y", p.y);
        tag.putDouble(key + "Z", p.z);
    }

    private static Vec3 get(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }
}
