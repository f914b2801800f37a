/*
 * Simulates a spring-damped body for a hull entity, with heave (the hull's tracked Y), pitch and
 * roll, each carrying its own velocity. It is driven by gravity, the caller's accel and lateral
 * inputs, and forces from a set of contact points. Each tick samples the block collision shapes
 * under every contact into ground, integrates forces over four substeps, and then records each
 * contact's clamped spring travel. Previous-tick heave, pitch and roll are kept so rendering can
 * interpolate. The body sleeps once it settles and wakes on movement, input, a ground change, a
 * kick, a sag change or a roll set after start.
 */
package com.vallanor.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class Suspension {

    private static final double GRAVITY = 0.08;

    private static final int SUBSTEPS = 4;
    /**
     * Total spring rate, shared among the wheels. Together with GRAVITY it fixes staticSag at 0.08
     * / 0.36 ≈ 0.222.
     */
    private static final double STIFFNESS = 0.36;
    private static final double DAMPING = 0.63;

    /**
     * Rate of the bump stop past BUMP, and of unsprung contacts once they sink below ground; for
     * hulls that roll it also caps roll speed.
     */
    private static final double HARD = 0.25;
    private static final double HARD_DAMPING = 0.12;

    /**
     * Compression past which the bump stop adds force; it also bounds every reported travel.
     */
    public static final double BUMP = 0.21875;
    public static final double DROOP = 0.21875;

    public static final double MASS_HEIGHT = 1.2;

    /**
     * Scales the accel and lateral inputs into pitch and roll torques.
     */
    private static final double INERTIA_GAIN = 2.5;

    /**
     * Share of the tipping limit that lateral force may reach when steadyInTurns is set.
     */
    private static final double TIP_SHARE = 0.6;

    /**
     * A point in hull space: right and forward from the origin, lift upward. Sprung contacts push
     * through the spring; others push only once they sink below ground. A reach above zero samples
     * a wheel arc of that radius, and body marks a hull edge.
     */
    public record Contact(double right, double forward, double lift, boolean sprung, double reach, boolean body) {

        public Contact(double right, double forward, double lift, boolean sprung) {
            this(right, forward, lift, sprung, 0, false);
        }

        public Contact(double right, double forward, double lift, boolean sprung, double reach) {
            this(right, forward, lift, sprung, reach, false);
        }

        /** An unsprung hull-edge contact that only bears load once the hull
         *  rolls past {@link #EDGES_DOWN}. */
        public static Contact edge(double right, double forward, double lift) {
            return new Contact(right, forward, lift, false, 0, true);
        }
    }

    /**
     * Roll beyond which body contacts take part in the force loop.
     */
    private static final double EDGES_DOWN = Math.toRadians(25);
    private static final double EDGE_REACH = 0.4;
    /**
     * Caps how far above a sunk body contact its found surface may be taken in one sample.
     */
    private static final double SUNK_LIFT = 0.5;
    /**
     * surface climbs SUNK_DEPTH + 1 = 4 blocks before giving up.
     */
    private static final int SUNK_DEPTH = 3;
    private static final double MAX_TILT = Math.toRadians(45);
    private static final double AIR_DAMPING = 0.985;

    /**
     * Fractions of a wheel's reach sampled ahead and behind its centre; the centre itself is
     * sampled separately.
     */
    private static final double[] WHEEL_ARC = {-0.9, -0.75, -0.5, -0.25, 0.25, 0.5, 0.75, 0.9};

    /**
     * Height above a contact at which the downward ground search starts.
     */
    public static final double REACH = 1.2;

    private final Contact[] contacts;
    public final boolean rolls;
    public final double massHeight;
    private final double halfTrack;
    private boolean steadyInTurns;

    private final double wheelStiffness;
    private final double wheelDamping;

    private final double staticSag;
    private final double pitchInertia;
    private final double rollInertia;

    private final double massRight;
    private final double massForward;

    /**
     * Ground top found under each contact in the last sample, or NaN when nothing was found or the
     * contact is walled.
     */
    private final double[] ground;

    /**
     * True where the ground search started inside a block and no arc sample found ground instead.
     */
    private final boolean[] wall;
    /**
     * Per-contact compression in [-BUMP, BUMP]: -BUMP when hanging, 0 for unsprung contacts.
     */
    public final double[] travel;
    private final double[] sag;

    public double heave;

    /**
     * The O fields hold the values from before the current tick and serve as lerp starts.
     */
    public double heaveO;
    public double pitch;

    public double pitchO;
    public double roll;

    public double rollO;
    private double vHeave;

    private double vPitch;
    private double vRoll;

    private boolean started;
    private boolean asleep;
    private boolean grounded;
    private boolean rests;
    /**
     * Roll set before the first tick, applied when tick initialises.
     */
    private double startRoll;

    /**
     * Position and yaw from the last tick, compared to detect movement.
     */
    private double lastX;

    private double lastZ;
    private float lastYaw;

    public Suspension(Contact[] contacts, double length, double width, double height) {
        this(contacts, length, width, height, false);
    }

    public Suspension(Contact[] contacts, double length, double width, double height, boolean rolls) {
        this(contacts, length, width, height, rolls, MASS_HEIGHT);
    }

    /**
     * @param massHeight the pivot axis's height above the hull, used as the
     *     lever arm for pitch and roll.
     */
    public Suspension(Contact[] contacts, double length, double width, double height, boolean rolls, double massHeight) {
        this.contacts = contacts;
        this.rolls = rolls;
        this.massHeight = massHeight;
        int wheels = 0;
        double right = 0, forward = 0;
        for (Contact c : contacts) {
            if (c.sprung() && !c.body()) {
                wheels++;
                right += c.right();
                forward += c.forward();
            }
        }

        // The mean wheel position stands in for the centre of mass; gravity acting there adds
        // pitch and roll torque.
        this.massRight = right / wheels;
        this.massForward = forward / wheels;

        double half = 0;
        for (Contact c : contacts) {
            if (c.sprung() && !c.body()) half = Math.max(half, Math.abs(c.right()));
        }
        // Widest wheel offset, used as the tipping lever in steadyInTurns.
        this.halfTrack = half;
        // Dividing by the wheel count keeps the total stiffness and damping the same for any
        // number of wheels.
        this.wheelStiffness = STIFFNESS / wheels;
        this.wheelDamping = DAMPING / wheels;
        // With every wheel at squeeze 0, the springs sum to STIFFNESS * staticSag = GRAVITY, so
        // that is the rest pose. With four wheels, each gives 0.09 * 0.222 = 0.02.
        this.staticSag = GRAVITY / STIFFNESS;
        // Box moment of inertia per unit mass; length 3 and height 1 give (9 + 1) / 12 ≈ 0.833.
        this.pitchInertia = (length * length + height * height) / 12.0;

        this.rollInertia = (width * width + height * height) / 12.0;

        this.ground = new double[contacts.length];

        this.wall = new boolean[contacts.length];
        this.travel = new double[contacts.length];
        this.sag = new double[contacts.length];
    }

    public Suspension steadyInTurns() {
        this.steadyInTurns = true;
        return this;
    }

    /**
     * An extra squash of one corner's spring; changing it wakes the
     * suspension.
     */
    public void sag(int contact, double by) {
        // Repeating the same value leaves a sleeping suspension asleep.
        if (sag[contact] != by) {
            sag[contact] = by;
            asleep = false;
        }
    }

    public boolean started() {
        return started;
    }

    public boolean grounded() {
        return grounded;
    }

    /**
     * Offset from the mean position of the standing sprung contacts to that
     * of the hanging ones (no ground found, not walled), as
     * { right, forward }, or null unless some hang and some stand.
     */
    @Nullable
    public double[] overhang() {
        double sinR = Math.sin(roll), cosR = Math.cos(roll);
        double hr = 0, hf = 0, sr = 0, sf = 0;
        int hanging = 0, standing = 0;
        for (int i = 0; i < contacts.length; i++) {
            Contact c = contacts[i];
            if (!c.sprung() || c.body()) continue;
            double right = across(c, sinR, cosR);
            // Walled contacts join neither group.
            if (wall[i]) continue;
            if (Double.isNaN(ground[i])) {
                hr += right;
                hf += c.forward();
                hanging++;
            } else {
                sr += right;
                sf += c.forward();
                standing++;
            }
        }
        if (hanging == 0 || standing == 0) return null;
        return new double[] { hr / hanging - sr / standing, hf / hanging - sf / standing };
    }

    public boolean rests() {
        return rests;
    }

    public void setRoll(double roll) {
        // Before the first tick, tick's reset would overwrite roll, so the value is parked in
        // startRoll. After start, rollO is set as well so rendering does not sweep.
        if (!started) {
            startRoll = roll;
        } else {
            this.rollO = this.roll = roll;
            vRoll = 0;
            asleep = false;
        }
    }

    private double across(Contact c, double sinR, double cosR) {
        // For hulls that roll, the contact turns about the pivot at massHeight, so its lift below
        // the pivot swings sideways; otherwise only right is foreshortened.
        return rolls ? c.right() * cosR - (c.lift() - massHeight) * sinR : c.right() * cosR;
    }

    private double height(Contact c, double sinR, double cosR) {
        return rolls
                ? c.right() * sinR + (c.lift() - massHeight) * cosR + massHeight
                : c.right() * sinR + c.lift();
    }

    public float pitchDegrees(float partialTick) {
        return (float) Math.toDegrees(Mth.lerp(partialTick, pitchO, pitch));
    }

    public float rollDegrees(float partialTick) {
        return (float) Math.toDegrees(Mth.lerp(partialTick, rollO, roll));
    }

    public void kick(float bearing, double strength) {
        // Bearing 0 puts all of strength into pitch speed and 90 puts all of it into roll speed;
        // angles between split it by cosine and sine.
        float b = bearing * Mth.DEG_TO_RAD;
        vPitch += strength * Mth.cos(b);
        vRoll += strength * Mth.sin(b);
        asleep = false;
    }

    public void tick(Entity hull, double accel, double lateral, boolean authoritative) {
        // Saved before any reset, so a reset sets the O fields again to avoid lerping across it.
        heaveO = heave;
        pitchO = pitch;
        rollO = roll;

        double y = hull.getY();
        // On the first tick, or when the entity is more than 2.5 away from heave, the state
        // restarts level at the entity's Y with any parked roll.
        if (!started || Math.abs(heave - y) > 2.5) {
            heaveO = heave = y;
            vRoll = vPitch = vHeave = 0;
            pitchO = pitch = 0;
            rollO = roll = startRoll;
            startRoll = 0;
            started = true;
            asleep = false;
        } else if (authoritative && Math.abs(heave - y) > 1.0e-4) {
            heaveO = heave = y;
            vHeave = 0;
            asleep = false;
        }

        boolean moved = hull.getX() != lastX
                || hull.getZ() != lastZ
                || hull.getYRot() != lastYaw;
        lastX = hull.getX();
        lastZ = hull.getZ();
        lastYaw = hull.getYRot();

        // While asleep and idle, ground is resampled only every tenth tick, so block changes under
        // a parked hull are noticed within ten ticks.
        if (asleep && !moved
                && accel == 0 && lateral == 0 && hull.tickCount % 10 != 0) return;

        boolean groundChanged = sample(hull);
        if (asleep && !moved && !groundChanged
                && accel == 0 && lateral == 0) return;
        asleep = false;

        double dt = 1.0 / SUBSTEPS;

        // Four substeps of dt 0.25 each keep the stiff bump stop from overshooting in a single
        // tick.
        for (int step = 0; step < SUBSTEPS; step++) {
            grounded = false;
            rests = false;
            double sinP = Math.sin(pitch), cosP = Math.cos(pitch);
            double sinR = Math.sin(roll), cosR = Math.cos(roll);
            boolean edgesDown = Math.abs(roll) > EDGES_DOWN;

            // accel tips the nose through the pivot height. Gravity at an off-centre mass point
            // adds torque toward that side.
            double force = -GRAVITY, torquePitch = accel * massHeight * INERTIA_GAIN
                    - GRAVITY * massForward * cosP, side = lateral * INERTIA_GAIN;
            if (rolls && steadyInTurns) {
                double lean = Math.abs(roll);
                // This is the lateral force whose torque about the outer wheel equals gravity's.
                // For halfTrack 1, massHeight 1.2 and no lean, hold = 0.08 / 1.2 ≈ 0.067, so side
                // is capped at about 0.04.
                double hold = GRAVITY
                        * (halfTrack * Math.cos(lean) - massHeight * Math.sin(lean)) / massHeight;
                // Past the tipping lean, hold turns negative and no lateral force is allowed.
                double most = Math.max(0, TIP_SHARE * hold);
                side = Mth.clamp(side, -most, most);
            }
            double torqueRoll = side * massHeight - GRAVITY * massRight * cosR;

            for (int i = 0; i < contacts.length; i++) {
                if (Double.isNaN(ground[i])) continue;
                Contact c = contacts[i];
                if (c.body() && !edgesDown) continue;

                double across = across(c, sinR, cosR);
                double base = heave + c.forward() * sinP
                        + height(c, sinR, cosR);
                // Positive squeeze means the contact sits below its ground target, which sag
                // lowers further.
                double squeeze = ground[i] - sag[i] - base;
                // Vertical speed of the contact point, used for damping.
                double rate = vHeave + c.forward() * cosP * vPitch
                        + across * vRoll;
                double f = 0;
                if (c.sprung()) {
                    // The spring stays in contact until it has extended staticSag past zero. At
                    // squeeze 0.3 with four wheels and rate 0: 0.09 * 0.522 + 0.25 * 0.081 ≈
                    // 0.067.
                    if (squeeze > -staticSag) {
                        f = wheelStiffness * (squeeze + staticSag) - wheelDamping * rate;
                    }
                    if (squeeze > BUMP) {
                        f += HARD * (squeeze - BUMP) - HARD_DAMPING * rate;
                    }
                } else if (squeeze > 0) {
                    f = HARD * squeeze - HARD_DAMPING * rate;
                }
                // Ground only pushes, so a damping term cannot pull the hull down.
                f = Math.max(0, f);
                rests |= f > 0;

                // Edge contacts alone make the hull rest but not grounded.
                grounded |= f > 0 && !c.body();
                force += f;
                torquePitch += f * c.forward() * cosP;
                torqueRoll += f * across;
            }

            // Velocity is updated before position (semi-implicit Euler).
            vHeave += force * dt;
            vPitch += torquePitch / pitchInertia * dt;
            vRoll += torqueRoll / rollInertia * dt;
            // With no contact bearing load, rotation slowly fades.
            if (!rests) {
                vPitch *= AIR_DAMPING;
                vRoll *= AIR_DAMPING;
            }
            vHeave = Mth.clamp(vHeave, -2, 0.35);
            vPitch = Mth.clamp(vPitch, -0.09, 0.09);
            vRoll = rolls ? Mth.clamp(vRoll, -HARD, HARD) : Mth.clamp(vRoll, -0.09, 0.09);
            heave += vHeave * dt;
            pitch += vPitch * dt;
            roll += vRoll * dt;

            if (Math.abs(pitch) > MAX_TILT) {
                pitch = Math.copySign(MAX_TILT, pitch);
                vPitch = 0;
            }
            if (rolls) {
                // Hulls that roll may turn over fully; roll is wrapped into [-π, π) instead of
                // being clamped.
                roll = Mth.wrapDegrees(Math.toDegrees(roll)) * Mth.DEG_TO_RAD;
            } else if (Math.abs(roll) > MAX_TILT) {
                roll = Math.copySign(MAX_TILT, roll);
                vRoll = 0;
            }
        }

        // The non-authoritative side keeps heave within 1.3 of the entity's Y.
        if (!authoritative && (heave < y - 1.3 || heave > y + 1.3)) {
            heave = Mth.clamp(heave, y - 1.3, y + 1.3);
            vHeave = 0;
        }

        double sinP = Math.sin(pitch), sinR = Math.sin(roll), cosR = Math.cos(roll);
        for (int i = 0; i < contacts.length; i++) {
            Contact c = contacts[i];
            double base = heave + c.forward() * sinP + height(c, sinR, cosR);
            travel[i] = !c.sprung()
                    ? 0
                    : Double.isNaN(ground[i])
                            ? -BUMP
                            : Mth.clamp(ground[i] - sag[i] - base, -BUMP, BUMP);
        }

        // Sleeping needs a stationary hull, near-zero speeds, and heave changed by less than 1e-4
        // over this tick.
        asleep = !moved
                && Math.abs(vHeave) < 2.0e-4 && Math.abs(vPitch) < 5.0e-5 && Math.abs(vRoll) < 5.0e-5
                && Math.abs(heave - heaveO) < 1.0e-4;
    }

    /**
     * Whether at least three quarters of the sprung contacts find ground no
     * more than {@code below} under the hull.
     */
    public boolean standsOn(Entity hull, double below) {
        float yaw = hull.getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int wheels = 0, planted = 0;
        for (Contact c : contacts) {
            if (!c.sprung()) continue;
            wheels++;
            // (fx, fz) is the forward vector, and right maps to (-fz, fx). Pitch and roll are
            // ignored here.
            double x = hull.getX() - fz * c.right() + fx * c.forward();
            double z = hull.getZ() + fx * c.right() + fz * c.forward();
            double g = top(hull.level(), cursor,
                    Mth.floor(x), Mth.floor(z), hull.getY(), REACH);
            if (!Double.isNaN(g) && g != Double.POSITIVE_INFINITY && g >= hull.getY() - below)
                planted++;
        }
        // With four sprung contacts, three must be planted.
        return planted * 4 >= wheels * 3;
    }

    private boolean sample(Entity hull) {
        Level level = hull.level();
        float yaw = hull.getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double sinP = Math.sin(pitch), sinR = Math.sin(roll), cosR = Math.cos(roll);
        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < contacts.length; i++) {
            Contact c = contacts[i];
            // Only hulls that roll move the sampled point sideways by roll.
            double right = rolls ? across(c, sinR, cosR) : c.right();
            double x = hull.getX() - fz * right + fx * c.forward();
            double z = hull.getZ() + fx * right + fz * c.forward();
            double at = heave + c.forward() * sinP +
                    (rolls ? height(c, sinR, cosR)
                            : c.right() * sinR);
            // Body contacts search from a lower start (EDGE_REACH), so ledges above the hull edge
            // are not taken as ground.
            double g = top(level, cursor, Mth.floor(x), Mth.floor(z), at,
                    c.body() ? EDGE_REACH : REACH);

            boolean walled = g == Double.POSITIVE_INFINITY;
            if (walled) g = Double.NaN;

            // A body contact buried in blocks is pushed toward the surface above it, at most
            // SUNK_LIFT per sample.
            if (c.body() && Double.isNaN(g)) {
                double out = surface(level, cursor, Mth.floor(x), Mth.floor(z), at);
                if (!Double.isNaN(out)) g = Math.min(out, at + SUNK_LIFT);
            }

            if (c.reach() > 0) {
                double r = c.reach();
                for (double k : WHEEL_ARC) {
                    double d = k * r;
                    double sx = x + fx * d, sz = z + fz * d;
                    double edge = top(level, cursor,
                            Mth.floor(sx), Mth.floor(sz), at, REACH);
                    if (!Double.isNaN(edge) && edge != Double.POSITIVE_INFINITY) {
                        // Lowers the sample by the circle's drop at that offset. With r 0.5 and k
                        // 0.5, d = 0.25 and the drop is 0.5 - √0.1875 ≈ 0.067.
                        edge -= r - Math.sqrt(r * r - d * d);
                        g = Double.isNaN(g) ? edge : Math.max(g, edge);
                    }
                }
            }
            // An arc hit clears the wall, so only contacts with nothing found stay walled.
            wall[i] = walled && Double.isNaN(g);
            // Double.compare treats NaN as equal to NaN, so a contact that stays hanging counts as
            // unchanged.
            if (Double.compare(g, ground[i]) != 0) {
                changed = true;
                ground[i] = g;
            }
        }
        return changed;
    }

    private static double surface(Level level, BlockPos.MutableBlockPos cursor,
            int x, int z, double at) {
        // Climbs from the block containing at. It returns NaN if that block is empty, the top of
        // the first block that is not full height, or the top of the column below the first empty
        // block.
        int y = Mth.floor(at);
        double top = Double.NaN;

        for (int up = 0; up <= SUNK_DEPTH; up++, y++) {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (shape.isEmpty()) return top;
            top = y + shape.max(Direction.Axis.Y);
            if (shape.max(Direction.Axis.Y) < 1.0) return top;
        }
        return Double.NaN;
    }

    /**
     * Top of the first solid block within five blocks down from
     * {@code at + reach}: NaN if none, positive infinity if that top lies
     * above {@code at + reach}.
     */
    private static double top(Level level, BlockPos.MutableBlockPos cursor,
            int x, int z, double at, double reach) {
        // For at 64.3 and reach 1.2 the search starts at block 65. A full block there has top 66 >
        // 65.5, which means walled, while a half-height block gives 65.5.
        int from = Mth.floor(at + reach);
        for (int y = from; y > from - 5; y--) {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (!shape.isEmpty()) {
                double top = y + shape.max(Direction.Axis.Y);
                return top > at + reach ? Double.POSITIVE_INFINITY : top;
            }
        }
        return Double.NaN;
    }
}
