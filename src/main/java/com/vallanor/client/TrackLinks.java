package com.vallanor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Caterpillar track drawn as a chain of links running over a set of rollers.
 *
 * <p>The loop is built from each roller's centre and radius, adjacent rollers joined by their outer
 * tangents, and the links are then walked along that loop so they turn over at the rollers.
 */
final class TrackLinks {

    /** Distance, in blocks, inside which {@link #near} reports the pose as close to the camera. */
    private static final float NEAR = 48.0f;

    private TrackLinks() {
    }

    /** One roller: its centre in the drawn frame and its radius. */
    record Wheel(double z, double y, double r) {}

    /**
     * The surface of one kind of belt.
     *
     * <p>{@code pitch} is the length of a link measured along the belt. The tread and side UV rectangles
     * are given in texels of a {@code texWidth} by {@code texHeight} texture.
     */
    record Skin(
            double thick,
            double pitch,
            int texWidth,
            int texHeight,
            float treadU0,
            float treadV0,
            float treadU1,
            float treadV1,
            float sideU0,
            float sideV0,
            float sideU1,
            float sideV1) {
    }

    /** A running point of the belt loop. {@code nz,ny} is where the tread faces. */
    private record Point(double z, double y, double nz, double ny) {
    }

    /** Build the belt's loop, walking the rollers once around in list order. */
    static List<Point> path(List<Wheel> wheels) {
        int n = wheels.size();
        double[][] out = new double[n][2];
        double[][] in = new double[n][2];
        for (int i = 0; i < n; i++) {
            Wheel a = wheels.get(i);
            Wheel b = wheels.get((i + 1) % n);
            double dz = b.z() - a.z();
            double dy = b.y() - a.y();
            double len = Math.sqrt(dz * dz + dy * dy);
            double ux = dz / len;
            double uy = dy / len;
            double px = uy;
            double py = -ux;
            double c = Mth.clamp((a.r() - b.r()) / len, -1.0, 1.0);
            double s = Math.sqrt(1.0 - c * c);
            double nz = c * ux + s * px;
            double ny = c * uy + s * py;
            out[i] = new double[] {nz, ny};
            in[(i + 1) % n] = new double[] {nz, ny};
        }

        List<Point> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Wheel w = wheels.get(i);
            // Round this roller's face, entering on the belt and leaving on it again.
            double a0 = Math.atan2(in[i][1], in[i][0]);
            double a1 = Math.atan2(out[i][1], out[i][0]);
            double sweep = a1 - a0;
            while (sweep < 0) {
                sweep += Math.PI * 2;
            }
            if (sweep > Math.PI * 1.5) {
                sweep = 0; // the belt does not wrap this roller
            }
            int steps = Math.max(1, (int) Math.ceil(sweep * w.r()));
            for (int k = 0; k <= steps; k++) {
                double a = a0 + sweep * k / steps;
                points.add(new Point(
                        w.z() + Math.cos(a) * w.r(), w.y() + Math.sin(a) * w.r(), Math.cos(a), Math.sin(a)));
            }
            Wheel b = wheels.get((i + 1) % n);
            double sz = w.z() + out[i][0] * w.r();
            double sy = w.y() + out[i][1] * w.r();
            double ez = b.z() + out[i][0] * b.r();
            double ey = b.y() + out[i][1] * b.r();
            int runs = (int) Math.ceil(Math.hypot(ez - sz, ey - sy));
            for (int k = 1; k < runs; k++) {
                double t = (double) k / runs;
                points.add(new Point(sz + (ez - sz) * t, sy + (ey - sy) * t, out[i][0], out[i][1]));
            }
        }
        return points;
    }

    /**
     * Draw the belt. {@code x0..x1} is the strip's width; {@code run} how far the links have travelled.
     */
    static void draw(PoseStack pose, VertexConsumer buffer, Skin skin, List<Wheel> wheels,
            float x0, float x1, double run, int light, int overlay) {
        List<Point> points = path(wheels);
        int n = points.size();

        // Distance along the loop of each stored point.
        double[] at = new double[n + 1];
        for (int i = 1; i <= n; i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i % n);
            at[i] = at[i - 1] + Math.hypot(b.z() - a.z(), b.y() - a.y());
        }
        double length = at[n];
        int links = Math.max(8, (int) Math.round(length / skin.pitch()));
        double pitch = length / links;
        double offset = ((run % pitch) + pitch) % pitch;

        Matrix4f m = pose.last().pose();
        Matrix3f nm = pose.last().normal();

        int seg = 0;
        for (int k = 0; k < links; k++) {
            double s = offset + k * pitch;
            while (seg < n - 1 && at[seg + 1] < s) {
                seg++;
            }
            Point a = points.get(seg);
            Point b = points.get((seg + 1) % n);
            double t = (s - at[seg]) / Math.max(1.0e-6, at[seg + 1] - at[seg]);
            // Interpolate position and tread normal along the rounded loop.
            double z = Mth.lerp(t, a.z(), b.z());
            double y = Mth.lerp(t, a.y(), b.y());
            double nz = Mth.lerp(t, a.nz(), b.nz());
            double ny = Mth.lerp(t, a.ny(), b.ny());
            double nl = Math.hypot(nz, ny);
            nz /= nl;
            ny /= nl;
            double tz = -ny;
            double ty = nz;

            // Every other link is shaded slightly darker, so the belt visibly moves.
            int colour = (k & 1) == 0 ? 0xFFFFFFFF : 0xFFC8C8C8;
            double thick = skin.thick();
            // The link plate, then a narrower raised lug on its outside.
            link(m, nm, buffer, skin, x0, x1, z, y, tz, ty, nz, ny, pitch * 0.42, thick * 0.5, colour, light,
                    overlay);
            link(m, nm, buffer, skin, x0 + 0.5f, x1 - 0.5f, z + nz * thick * 0.55, y + ny * thick * 0.55,
                    tz, ty, nz, ny, pitch * 0.14, Math.min(0.45, thick * 0.2), 0xFF9A9A9A, light, overlay);
        }
    }

    /** One link: a box with the tread texture on its outer and inner faces and the side texture elsewhere. */
    private static void link(Matrix4f m, Matrix3f nm, VertexConsumer buffer, Skin skin,
            float x0, float x1, double z, double y, double tz, double ty, double nz, double ny,
            double half, double h, int colour, int light, int overlay) {
        // Four corners in the drawn plane: along the belt and across its thickness.
        double[][] c = new double[4][];
        int idx = 0;
        for (int along = -1; along <= 1; along += 2) {
            for (int across = -1; across <= 1; across += 2) {
                c[idx++] = new double[] {
                        z + tz * half * along + nz * h * across, y + ty * half * along + ny * h * across
                };
            }
        }

        // Texel coordinates to 0..1 UVs.
        float tw = skin.texWidth();
        float th = skin.texHeight();
        float tu0 = skin.treadU0() / tw;
        float tu1 = skin.treadU1() / tw;
        float tv0 = skin.treadV0() / th;
        float tv1 = skin.treadV1() / th;
        float su0 = skin.sideU0() / tw;
        float su1 = skin.sideU1() / tw;
        float sv0 = skin.sideV0() / th;
        float sv1 = skin.sideV1() / th;

        // Outside, inside, the two sides, then the two ends.
        face(m, nm, buffer, colour, light, overlay, (float) nz, (float) ny, 0, new float[] {x0, x1, x1, x0},
                new double[][] {c[1], c[1], c[3], c[3]}, tu0, tv0, tu1, tv1);
        face(m, nm, buffer, colour, light, overlay, (float) -nz, (float) -ny, 0, new float[] {x0, x0, x1, x1},
                new double[][] {c[0], c[2], c[2], c[0]}, tu0, tv0, tu1, tv1);
        face(m, nm, buffer, colour, light, overlay, 0, 0, 1, new float[] {x1, x1, x1, x1},
                new double[][] {c[0], c[1], c[3], c[2]}, su0, sv0, su1, sv1);
        face(m, nm, buffer, colour, light, overlay, 0, 0, -1, new float[] {x0, x0, x0, x0},
                new double[][] {c[0], c[2], c[3], c[1]}, su0, sv0, su1, sv1);
        face(m, nm, buffer, colour, light, overlay, (float) tz, (float) ty, 0, new float[] {x0, x1, x1, x0},
                new double[][] {c[2], c[2], c[3], c[3]}, su0, sv0, su1, sv1);
        face(m, nm, buffer, colour, light, overlay, (float) -tz, (float) -ty, 0, new float[] {x0, x0, x1, x1},
                new double[][] {c[0], c[1], c[1], c[0]}, su0, sv0, su1, sv1);
    }

    private static void face(Matrix4f m, Matrix3f nm, VertexConsumer buffer, int colour, int light,
            int overlay, float nz, float ny, float nx,
            float[] xs, double[][] zy, float u0, float v0, float u1, float v1) {
        Vector3f n = nm.transform(new Vector3f(nx, ny, nz));
        float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        Vector4f p = new Vector4f();
        for (int i = 0; i < 4; i++) {
            // Pixels to block units.
            m.transform(p.set(xs[i] / 16.0f, (float) zy[i][1] / 16.0f, (float) zy[i][0] / 16.0f, 1.0f));
            buffer.addVertex(p.x(), p.y(), p.z(), colour, uv[i][0], uv[i][1], overlay, light,
                    n.x(), n.y(), n.z());
        }
    }

    /** True when the pose's origin lies within {@link #NEAR} blocks of the camera. */
    public static boolean near(PoseStack poseStack) {
        Matrix4f m = poseStack.last().pose();
        return m.m30() * m.m30() + m.m31() * m.m31() + m.m32() * m.m32() < NEAR * NEAR;
    }

}
