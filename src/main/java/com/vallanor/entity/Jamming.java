package com.vallanor.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Registry of jamming sources and the queries drones use to measure them.
///
/// Placed sources register themselves; held beams are refreshed per player.
/// Two effects:
/// - LINK: `link` returns the worst link degradation 0..1 over all active
///   sources within `HORIZON` x their link reach.
/// - GNSS: `gnss` returns the worst navigation degradation 0..1 over all
///   active sources within their GNSS reach.
/// Both are maxima over individual sources, not sums.
public final class Jamming {

    /// A jamming source.
    public interface Jammer {
        Level jamLevel();

        Vec3 jamOrigin();

        boolean jamming();

        double linkReach();

        double gnssReach();

        /// Unit beam direction of a directional jammer, or null for an
        /// omnidirectional one.
        @Nullable
        default Vec3 beam() {
            return null;
        }

        /// Cosine of the beam half-angle; only used when `beam()` is
        /// non-null. A point with `dot(toPoint, beam) >= beamCos` is inside
        /// the cone.
        default double beamCos() {
            return -1d;
        }

        /// The owner's uuid, or null if the source belongs to nobody.
        @Nullable
        default UUID jamOwner() {
            return null;
        }

        /// Kind tag of the source, or "".
        default String jamKind() {
            return "";
        }

        /// Placement yaw in degrees.
        default float jamYaw() {
            return 0;
        }
    }

    /// Distance assumed to the station when none is given.
    public static final double REFERENCE = 300.0;
    /**
     * Link degradation from which the link counts as lost; `lostRadius` is derived from it.
     */
    public static final float LOST = 0.7f;
    public static final float NOISY = 0.25f;
    /// Sources farther than this many link reaches are ignored.
    private static final double HORIZON = 2.0;

    /// Placed sources register and deregister themselves.
    private static final Set<Jammer> PLACED = Collections.newSetFromMap(new WeakHashMap<>());
    /// One held beam per player; expires unless refreshed.
    private static final Map<Player, Beam> HELD = new WeakHashMap<>();

    /// A held directional beam; jams until game time `until`.
    private record Beam(Level jamLevel, Vec3 jamOrigin, Vec3 beam, double linkReach, double gnssReach,
            double beamCos, long until) implements Jammer {
        @Override
        public boolean jamming() {
            // Inclusive, so a beam set at time t still jams at t + 3.
            return jamLevel.getGameTime() <= until;
        }
    }

    private Jamming() {
    }

    public static void add(Jammer source) {
        PLACED.add(source);
    }

    public static void remove(Jammer source) {
        PLACED.remove(source);
    }

    /// Set or refresh the player's held beam; it stays active for 3 ticks
    /// unless refreshed again. `beamWidth` is the half-angle in degrees.
    public static void held(Player player, Vec3 origin, Vec3 beam, double linkReach, double gnssReach,
            double beamWidth) {
        // The direction is normalized here because `covers` divides only by the distance to the
        // point.
        HELD.put(player, new Beam(player.level(), origin, beam.normalize(), linkReach, gnssReach,
                Math.cos(beamWidth * Mth.DEG_TO_RAD), player.level().getGameTime() + 3));
    }

    /// Whether the player's held beam is currently active.
    public static boolean holding(Player player) {
        Beam beam = HELD.get(player);
        return beam != null && beam.jamming();
    }

    /// Link degradation at this point, 0..1. `station` -- the other end of
    /// the link; null uses the reference distance. `hardness` scales how
    /// strongly the jamming applies.
    public static double link(Level level, Vec3 point, @Nullable Vec3 station, double hardness) {
        // Link length has a floor of 8 blocks and the source distance a floor of 1, so the ratio
        // stays finite.
        double linkLength = station == null ? REFERENCE : Math.max(8d, station.distanceTo(point));
        double worst = 0d;
        for (Jammer jammer : active(level)) {
            double reach = jammer.linkReach();
            double distance = Math.max(1d, jammer.jamOrigin().distanceTo(point));
            // Sources with no link reach, or farther than twice their reach, are skipped.
            if (reach <= 0 || distance > HORIZON * reach || !covers(jammer, point)) {
                continue;
            }
            // At reference link length and hardness 1, with reach 90 and distance 90: ratio 1,
            // silencing (1 − 0.5) / 1.5 ≈ 0.33; at distance 45: ratio 4, clamped to 1. A longer
            // link raises the ratio quadratically.
            double ratio = Mth.square((linkLength * reach) / (REFERENCE * distance)) * hardness;
            double silencing = Mth.clamp((ratio - 0.5d) / 1.5d, 0d, 1d);
            worst = Math.max(worst, silencing);
        }
        return worst;
    }

    /// Radius around a source with the given link reach at which the link
    /// is considered lost.
    public static double lostRadius(double linkReach) {
        // Silencing reaches LOST when ratio = 0.5 + 1.5 × 0.7 = 1.55, computed in float; at
        // reference length and hardness 1, the ratio is (reach / d)², so d = reach / √1.55.
        return linkReach / Math.sqrt(1.5499999821186066d);
    }

    /// A snapshot of the placed sources in the level, active or not.
    public static List<Jammer> placed(Level level) {
        List<Jammer> out = new ArrayList<>();
        // Iterates a copy so add/remove during the loop cannot break iteration.
        for (Jammer jammer : List.copyOf(PLACED)) {
            if (jammer.jamLevel() == level) {
                out.add(jammer);
            }
        }
        return out;
    }

    /// GNSS degradation 0..1; full degradation within 70 % of the reach,
    /// fading linearly to zero at the reach.
    public static double gnss(Level level, Vec3 point) {
        double worst = 0d;
        for (Jammer jammer : active(level)) {
            double reach = jammer.gnssReach();
            if (reach <= 0 || !covers(jammer, point)) {
                continue;
            }
            double distance = jammer.jamOrigin().distanceTo(point);
            // Reach 650: full degradation up to 455 blocks; at 552.5 it is (650 − 552.5) / 195 =
            // 0.5.
            worst = Math.max(worst, Mth.clamp((reach - distance) / (reach * 0.3d), 0d, 1d));
        }
        return worst;
    }

    /// Is the point inside the source's directional cone? Omnidirectional
    /// sources cover everything; a point on top of the source always
    /// counts.
    private static boolean covers(Jammer jammer, Vec3 point) {
        Vec3 beam = jammer.beam();
        if (beam == null) {
            return true;
        }
        Vec3 to = point.subtract(jammer.jamOrigin());
        double length = to.length();
        // Default beamCos of −1 admits every direction.
        return length < 0.001d || to.dot(beam) / length >= jammer.beamCos();
    }

    private static List<Jammer> active(Level level) {
        List<Jammer> out = new ArrayList<>();
        for (Jammer jammer : List.copyOf(PLACED)) {
            if (jammer.jamLevel() == level && jammer.jamming()) {
                out.add(jammer);
            }
        }
        // Drop beams that expired more than 100 ticks ago, then add the
        // active ones in this level.
        HELD.values().removeIf(b -> !b.jamming() && b.jamLevel().getGameTime() > b.until() + 100);
        for (Beam beam : HELD.values()) {
            if (beam.jamLevel() == level && beam.jamming()) {
                out.add(beam);
            }
        }
        return out;
    }
}
