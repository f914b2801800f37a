/*
 * Plans a flat path from a start point through any via points to an end point that keeps outside
 * circular zones, each zone widened by a small margin. route splits the trip into legs and asks
 * leg for each; leg drops zones that hold either end of the leg, returns no turns when the
 * straight line is clear, and otherwise builds a twelve-point ring around each remaining zone. It
 * then runs a shortest-path search over those ring points, linking only pairs joined by a clear
 * segment. clear tests a segment against every zone by its closest approach to each zone centre.
 */
package com.vallanor.mission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class Detour {
    public record Point(double x, double z) {
        double distanceTo(Point o) {
            return Math.hypot(x - o.x, z - o.z);
        }
    }

    public record Zone(double x, double z, double radius) {
        boolean holds(Point p) {
            // A point counts as inside when it is closer than 1.06 radii, so a point exactly on
            // the radius is still inside.
            return Math.hypot(p.x() - x, p.z() - z) < radius * CLEAR;
        }
    }

    private static final double CLEAR = 1.06;
    /**
     * Ring points sit farther out than CLEAR so that ring edges pass outside the margin that clear
     * checks.
     */
    private static final double TURNS = 1.12;
    private static final int SIDES = 12;

    private Detour() {}

    /** The path from {@code from} through {@code via} to {@code to}, going around every zone. */
    @Nullable
    public static List<Point> route(Point from, List<Point> via, Point to, List<Zone> zones) {
        List<Point> points = new ArrayList<>();
        points.add(from);
        points.addAll(via);
        points.add(to);

        List<Point> out = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            List<Point> turns = leg(points.get(i), points.get(i + 1), zones);
            if (turns == null) {
                return null;
            }
            out.addAll(turns);
            // Each via point goes in after its leg's turns; from and to are never added, so the
            // result holds only the via points and turns, and an empty list means a straight run.
            if (i + 2 < points.size()) {
                out.add(points.get(i + 1));
            }
        }
        return out;
    }

    /** Turn points of the shortest way from a to b around the zones that hold neither end; null if none exists. */
    @Nullable
    static List<Point> leg(Point a, Point b, List<Zone> zones) {
        // A zone holding a leg's start or end could never be left or entered, so it is ignored for
        // that leg only.
        List<Zone> avoid = zones.stream().filter(zone -> !zone.holds(a) && !zone.holds(b)).toList();
        if (clear(a, b, avoid)) {
            return List.of();
        }

        List<Point> nodes = new ArrayList<>(List.of(a, b));
        for (Zone z : avoid) {
            // Dividing by cos(π/12) puts each ring edge's midpoint at radius × 1.12, outside the
            // 1.06 margin; the vertices sit at about radius × 1.159.
            double r = z.radius() * TURNS / Math.cos(Math.PI / SIDES);
            for (int k = 0; k < SIDES; k++) {
                double t = 2 * Math.PI * k / SIDES;
                Point p = new Point(z.x() + Math.cos(t) * r, z.z() + Math.sin(t) * r);
                // Ring points inside another avoided zone are dropped, since no path may stop
                // there.
                if (avoid.stream().noneMatch(other -> other.holds(p))) {
                    nodes.add(p);
                }
            }
        }

        int n = nodes.size();
        double[] dist = new double[n];
        int[] prev = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        // Dijkstra from node 0, which is a; node 1 is b, and the search stops once b is the
        // nearest unsettled node.
        dist[0] = 0;
        for (;;) {
            int u = -1;
            for (int i = 0; i < n; i++) {
                if (!done[i] && dist[i] < Double.MAX_VALUE && (u < 0 || dist[i] < dist[u])) {
                    u = i;
                }
            }
            if (u < 0 || u == 1) {
                break;
            }
            done[u] = true;
            for (int v = 0; v < n; v++) {
                double d = dist[u] + nodes.get(u).distanceTo(nodes.get(v));
                // An edge exists only where the segment between the two nodes is clear of every
                // avoided zone.
                if (!done[v] && d < dist[v] && clear(nodes.get(u), nodes.get(v), avoid)) {
                    dist[v] = d;
                    prev[v] = u;
                }
            }
        }
        // b was never reached, so the zones wall it off and the whole route fails.
        if (prev[1] < 0) {
            return null;
        }

        LinkedList<Point> turns = new LinkedList<>();
        // Walks back from b's predecessor and stops at index 0, so neither a nor b is among the
        // returned turns.
        for (int v = prev[1]; v > 0; v = prev[v]) {
            turns.addFirst(nodes.get(v));
        }
        return turns;
    }

    private static boolean clear(Point a, Point b, List<Zone> zones) {
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        double len2 = dx * dx + dz * dz;
        for (Zone z : zones) {
            // t is the zone centre projected onto the segment and clamped to [0, 1], giving the
            // nearest segment point; when a equals b the segment is the point a.
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((z.x() - a.x()) * dx + (z.z() - a.z()) * dz) / len2));
            double px = a.x() + dx * t - z.x();
            double pz = a.z() + dz * t - z.z();
            // The 1e-6 slack lets a segment that just grazes the margin, such as a ring edge,
            // still count as clear.
            if (px * px + pz * pz < z.radius() * CLEAR * z.radius() * CLEAR - 1e-6) {
                return false;
            }
        }
        return true;
    }
}
