package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Marking;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * A model's faces at rest, flattened once into float arrays, used to pick points on the model,
 * to lay markings over it and to find open spots for markings on each side.
 */
final class ModelSurfaces {

    /** Which texels of a texture are opaque — used to throw clear parts of faces away. */
    private static final class Mask {

        final int width;
        final int height;
        /** null ⇒ nothing to discard; every texel is paint. */
        @Nullable
        final BitSet opaque;

        Mask(int width, int height, @Nullable BitSet opaque) {
            this.width = width;
            this.height = height;
            this.opaque = opaque;
        }

        boolean at(float u, float v) {
            if (opaque == null) {
                return true;
            }
            int x = Math.floorMod((int) Math.floor(u * width), width);
            int y = Math.floorMod((int) Math.floor(v * height), height);
            return opaque.get(y * width + x);
        }

        static Mask of(@Nullable ResourceLocation texture) {
            if (texture == null) {
                return new Mask(1, 1, null);
            }
            try (var in = Minecraft.getInstance().getResourceManager().open(texture);
                 var image = NativeImage.read(in)) {
                var bits = new BitSet(image.getWidth() * image.getHeight());
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        if ((image.getPixelRGBA(x, y) >>> 24) >= 128) {
                            bits.set(y * image.getWidth() + x);
                        }
                    }
                }
                return new Mask(image.getWidth(), image.getHeight(), bits);
            } catch (Exception e) {
                VallaNor.LOGGER.warn("Markings: could not read {} for its clear texels", texture, e);
                // Fail open: treat every texel as paint.
                return new Mask(1, 1, null);
            }
        }
    }

    /** One quad face, its corners and UVs flattened into {@code float} arrays. */
    static final class Face {
        final Bone bone;
        final float[] local = new float[12]; // bone space
        final float[] rest = new float[12];  // model space at rest, in blocks
        final float[] uv = new float[8];
        final Vector3f localNormal;
        /** The normal at rest, in model space. */
        final Vector3f normal;
        final float minX, minY, minZ, maxX, maxY, maxZ;
        /** Texel counts along the edges from corner 0 to corner 1 and from corner 0 to corner 3. */
        final int along1;
        final int along3;

        Face(Bone bone, float[] local, float[] rest, float[] uv, Vector3f localNormal,
             Vector3f normal, Mask mask) {
            this.bone = bone;
            System.arraycopy(local, 0, this.local, 0, 12);
            System.arraycopy(rest, 0, this.rest, 0, 12);
            System.arraycopy(uv, 0, this.uv, 0, 8);
            this.localNormal = localNormal;
            this.normal = normal;
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
            float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                x0 = Math.min(x0, rest[i * 3]);     y0 = Math.min(y0, rest[i * 3 + 1]);
                z0 = Math.min(z0, rest[i * 3 + 2]); x1 = Math.max(x1, rest[i * 3]);
                y1 = Math.max(y1, rest[i * 3 + 1]); z1 = Math.max(z1, rest[i * 3 + 2]);
            }
            this.minX = x0; this.minY = y0; this.minZ = z0;
            this.maxX = x1; this.maxY = y1; this.maxZ = z1;
            this.along1 = Math.max(1, Math.round(Math.abs(uv[2] - uv[0]) * mask.width
                    + Math.abs(uv[3] - uv[1]) * mask.height));
            this.along3 = Math.max(1, Math.round(Math.abs(uv[6] - uv[0]) * mask.width
                    + Math.abs(uv[7] - uv[1]) * mask.height));
        }

        /** Projects a point onto the edges from corner 0 to corners 1 and 3 of the given corner
         *  array, writing the fractions along each edge into {@code out}. */
        void st(float[] frame, float px, float py, float pz, float[] out) {
            float ax = frame[0], ay = frame[1], az = frame[2];
            float e1x = frame[3] - ax,  e1y = frame[4] - ay,  e1z = frame[5] - az;
            float e3x = frame[9] - ax,  e3y = frame[10] - ay, e3z = frame[11] - az;
            float dx = px - ax, dy = py - ay, dz = pz - az;
            out[0] = (dx * e1x + dy * e1y + dz * e1z) / (e1x * e1x + e1y * e1y + e1z * e1z);
            out[1] = (dx * e3x + dy * e3y + dz * e3z) / (e3x * e3x + e3y * e3y + e3z * e3z);
        }

        boolean painted(Mask mask, float s, float t) {
            float u = uv[0] + s * (uv[2] - uv[0]) + t * (uv[6] - uv[0]);
            float v = uv[1] + s * (uv[3] - uv[1]) + t * (uv[7] - uv[1]);
            return mask.at(u, v);
        }

        boolean texel(Mask mask, int i, int j) {
            return painted(mask, (i + 0.5f) / along1, (j + 0.5f) / along3);
        }

        /** The point at (s, t) on the given corner array, written to {@code out} at {@code offset}. */
        static void at(float[] frame, float s, float t, float[] out, int offset) {
            for (int k = 0; k < 3; k++) {
                out[offset + k] = frame[k] + s * (frame[3 + k] - frame[k]) + t * (frame[9 + k] - frame[k]);
            }
        }
    }

    /** One bone's transform at rest, plus its inverse. */
    static final class Bone {
        final String name;
        final Matrix4f rest;
        final Matrix4f back;
        final List<Face> faces = new ArrayList<>();
        /** Skipped when looking for a spot: wheels, tracks, antennas, rockets and the like. */
        final boolean shunned;

        Bone(String name, Matrix4f rest) {
            this.name = name;
            this.rest = rest;
            this.back = new Matrix4f(rest).invert();
            String n = name.toLowerCase(Locale.ROOT);
            this.shunned = n.contains("wheel") || n.contains("track") || n.contains("sprocket")
                    || n.contains("idler") || n.contains("roller") || n.contains("tyre") || n.contains("tire")
                    || n.contains("antenna") || n.contains("rocket") || n.contains("missile")
                    || n.contains("cap_") || n.contains("fx_");
        }
    }

    /** Net bones never take markings. */
    private static boolean leftOut(String bone) {
        return bone.equals("camo_net") || bone.equals("fob_net");
    }

    private static final Map<BakedGeoModel, Map<ResourceLocation, ModelSurfaces>> CACHE = new WeakHashMap<>();

    /** Cache key used when there is no texture. Surfaces are cached per model and texture,
     *  since the texture decides which texels count as paint. */
    private static final ResourceLocation NO_TEXTURE = VallaNor.id("none");

    final Map<String, Bone> bones = new HashMap<>();
    final List<Face> faces = new ArrayList<>();
    private final Mask mask;
    /** Bounds of all faces at rest, in blocks; all zero for a model without faces. */
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

    /** Floats per emitted vertex: three of position, two of UV, three of normal. */
    static final int STRIDE = 8;

    /** Smallest dot of a face's normal with a sign's normal for the face to take the sign. */
    private static final float TAKES = 0.35f;
    /** How far a decal is lifted off its face along the normal, in blocks. */
    private static final float LIFT = 0.003f;
    private static final int C = 6;
    /** Grid cell size when searching a side for a spot, in blocks. */
    private static final float CELL = 0.03125f;
    /** Smallest spot side, in pixels. */
    private static final float SMALLEST = 7f;

    static ModelSurfaces of(BakedGeoModel model, @Nullable ResourceLocation texture) {
        return CACHE.computeIfAbsent(model, k -> new HashMap<>())
                .computeIfAbsent(texture == null ? NO_TEXTURE : texture,
                        t -> new ModelSurfaces(model, texture));
    }

    /** Drops every cached surface set. */
    static void clear() {
        CACHE.clear();
    }

    private ModelSurfaces(BakedGeoModel model, @Nullable ResourceLocation texture) {
        this.mask = Mask.of(texture);
        for (GeoBone bone : model.topLevelBones()) {
            walk(bone, new Matrix4f());
        }
        if (faces.isEmpty()) {
            minX = minY = minZ = maxX = maxY = maxZ = 0;
        }
    }

    private void walk(GeoBone geo, Matrix4f parent) {
        if (leftOut(geo.getName())) {
            return;
        }
        Matrix4f m = new Matrix4f(parent);
        float px = geo.getPivotX() / 16f, py = geo.getPivotY() / 16f, pz = geo.getPivotZ() / 16f;

        // The bind pose, so animation never moves the surfaces.
        BoneSnapshot bind = geo.getInitialSnapshot();
        float rx = bind != null ? bind.getRotX() : geo.getRotX();
        float ry = bind != null ? bind.getRotY() : geo.getRotY();
        float rz = bind != null ? bind.getRotZ() : geo.getRotZ();
        m.translate(px, py, pz);
        if (rx != 0 || ry != 0 || rz != 0) {
            m.rotate(new Quaternionf().rotationZYX(rz, ry, rx));
        }
        m.translate(-px, -py, -pz);

        Bone bone = new Bone(geo.getName(), m);
        bones.put(bone.name, bone);

        float[] local = new float[12];
        float[] rest = new float[12];
        float[] uv = new float[8];
        Vector4f v = new Vector4f();
        for (GeoCube cube : geo.getCubes()) {
            Vec3 pivot = cube.pivot();
            Vec3 rot = cube.rotation();
            // The cube's own rotation, about the cube's pivot in bone space.
            Matrix4f c = new Matrix4f()
                    .translate((float) pivot.x / 16, (float) pivot.y / 16, (float) pivot.z / 16)
                    .rotateZ((float) rot.z).rotateY((float) rot.y).rotateX((float) rot.x)
                    .translate((float) -pivot.x / 16, (float) -pivot.y / 16, (float) -pivot.z / 16);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null || quad.vertices().length != 4) {
                    continue;
                }
                GeoVertex[] vs = quad.vertices();
                for (int i = 0; i < 4; i++) {
                    Vector3f p = vs[i].position();
                    c.transform(v.set(p.x(), p.y(), p.z(), 1f));
                    local[i * 3] = v.x; local[i * 3 + 1] = v.y; local[i * 3 + 2] = v.z;
                    m.transform(v);
                    rest[i * 3] = v.x; rest[i * 3 + 1] = v.y; rest[i * 3 + 2] = v.z;
                    uv[i * 2] = vs[i].texU(); uv[i * 2 + 1] = vs[i].texV();
                }
                // Drop quads that have no area.
                Vector3f el1 = new Vector3f(local[3] - local[0], local[4] - local[1], local[5] - local[2]);
                Vector3f el3 = new Vector3f(local[9] - local[0], local[10] - local[1], local[11] - local[2]);
                if (el1.lengthSquared() < 1e-9f || el3.lengthSquared() < 1e-9f
                        || new Vector3f(el1).cross(el3).length() < 1e-7f) {
                    continue;
                }
                // The normal in bone space, turned with the cube, and the same normal at rest.
                Vector3f ln = c.transformDirection(new Vector3f(quad.normal())).normalize();
                Vector3f n = m.transformDirection(new Vector3f(ln)).normalize();
                Face face = new Face(bone, local, rest, uv, ln, n, mask);
                bone.faces.add(face);
                faces.add(face);
                minX = Math.min(minX, face.minX); minY = Math.min(minY, face.minY); minZ = Math.min(minZ, face.minZ);
                maxX = Math.max(maxX, face.maxX); maxY = Math.max(maxY, face.maxY); maxZ = Math.max(maxZ, face.maxZ);
            }
        }
        for (GeoBone child : geo.getChildBones()) {
            walk(child, m);
        }
    }

    // ── picking ───────────────────────────────────────────────────────────

    /** Where a ray met a face, with the hit point in the face's bone space. */
    record Hit(Face face, float t, Vector3f local) {

        /** The hit point at rest, in pixel units. */
        Vector3f restPixels() {
            return face.bone.rest.transformPosition(new Vector3f(local)).mul(16f);
        }
    }

    /**
     * The nearest painted face the ray hits, testing each posed bone's faces in that bone's
     * own space. Faces turned away from the ray are skipped.
     */
    @Nullable
    Hit pick(Map<String, Matrix4f> poses, Vector3f origin, Vector3f dir) {
        Hit best = null;
        Vector3f o = new Vector3f();
        Vector3f d = new Vector3f();
        float[] st = new float[2];
        for (var e : poses.entrySet()) {
            Bone bone = bones.get(e.getKey());
            if (bone == null || bone.faces.isEmpty()) {
                continue;
            }
            Matrix4f inv = new Matrix4f(e.getValue()).invert();
            inv.transformPosition(origin, o);
            inv.transformDirection(dir, d);
            for (Face f : bone.faces) {
                // A face we are looking at faces us, and the ray is heading into it.
                if (f.localNormal.dot(d) >= 0) {
                    continue;
                }
                // The quad as two triangles: {0,1,2} and {0,2,3}.
                float t = Math.min(triangle(f.local, 0, 1, 2, o, d), triangle(f.local, 0, 2, 3, o, d));
                if (t >= (best == null ? Float.MAX_VALUE : best.t)) {
                    continue;
                }
                Vector3f at = new Vector3f(d).mul(t).add(o);
                f.st(f.local, at.x, at.y, at.z, st);
                // A clear texel is not a surface.
                if (f.painted(mask, st[0], st[1])) {
                    best = new Hit(f, t, at);
                }
            }
        }
        return best;
    }

    /** Möller–Trumbore. Distance along the ray in multiples of the direction's own length, or
     *  {@link Float#MAX_VALUE} on a miss or behind the eye. */
    private static float triangle(float[] q, int a, int b, int c, Vector3f o, Vector3f d) {
        float ax = q[a * 3], ay = q[a * 3 + 1], az = q[a * 3 + 2];
        float e1x = q[b * 3] - ax, e1y = q[b * 3 + 1] - ay, e1z = q[b * 3 + 2] - az;
        float e2x = q[c * 3] - ax, e2y = q[c * 3 + 1] - ay, e2z = q[c * 3 + 2] - az;
        float px = d.y * e2z - d.z * e2y, py = d.z * e2x - d.x * e2z, pz = d.x * e2y - d.y * e2x;
        float det = e1x * px + e1y * py + e1z * pz;
        if (Math.abs(det) < 1e-12f) {
            return Float.MAX_VALUE;
        }
        float inv = 1f / det;
        float tx = o.x - ax, ty = o.y - ay, tz = o.z - az;
        float u = (tx * px + ty * py + tz * pz) * inv;
        if (u < 0 || u > 1) {
            return Float.MAX_VALUE;
        }
        float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
        float v = (d.x * qx + d.y * qy + d.z * qz) * inv;
        if (v < 0 || u + v > 1) {
            return Float.MAX_VALUE;
        }
        float t = (e2x * qx + e2y * qy + e2z * qz) * inv;
        return t > 1e-6f ? t : Float.MAX_VALUE;
    }

    // ── painting ──────────────────────────────────────────────────────────

    /** The box one sign occupies, in blocks. {@code width} is already multiplied by the
     *  texture's aspect; {@code depth} reaches both ways along the normal. */
    record Frame(Vector3f middle, Vector3f normal, Vector3f up, Vector3f right,
                 float height, float width, float depth) {
    }

    static Frame frame(Marking sign, float aspect) {
        Vector3f n = new Vector3f(sign.nx(), sign.ny(), sign.nz()).normalize();
        Vector3f ref = Math.abs(n.y) < 0.85f ? new Vector3f(0, 1, 0) : new Vector3f(0, 0, -1);
        Vector3f up = ref.sub(new Vector3f(n).mul(ref.dot(n))).normalize();
        if (sign.rot() != 0) {
            up.rotateAxis(-sign.rot() * (float) Math.PI / 180f, n.x, n.y, n.z);
        }
        Vector3f right = new Vector3f(up).cross(n).normalize();
        float h = sign.size() / 16f;
        return new Frame(new Vector3f(sign.x(), sign.y(), sign.z()).div(16f), n, up, right, h, h * aspect,
                Math.max(1.5f, 0.3f * sign.size()) / 16f);
    }

    /**
     * Lays a sign over whatever faces it covers, plus its mirror image when the sign is
     * mirrored and stands off the centre line. Returns the decal vertices per bone, in bone
     * space, {@link #STRIDE} floats each, four vertices per quad.
     */
    Map<String, float[]> paint(Marking sign, float aspect) {
        Map<String, FloatList> out = new HashMap<>();
        lay(frame(sign, aspect), out);
        if (sign.mirrored() && Math.abs(sign.x()) > 1.5f) {
            lay(frame(sign.twin(), aspect), out);
        }
        Map<String, float[]> done = new HashMap<>();
        out.forEach((bone, list) -> done.put(bone, list.toArray()));
        return done;
    }

    private void lay(Frame f, Map<String, FloatList> out) {
        // Bounds of the sign's box, to skip faces that cannot touch it.
        float bx0 = Float.MAX_VALUE, by0 = Float.MAX_VALUE, bz0 = Float.MAX_VALUE;
        float bx1 = -Float.MAX_VALUE, by1 = -Float.MAX_VALUE, bz1 = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            Vector3f c = new Vector3f(f.middle)
                    .add(new Vector3f(f.right).mul((i & 1) == 0 ? -f.width / 2f : f.width / 2f))
                    .add(new Vector3f(f.up).mul((i & 2) == 0 ? -f.height / 2f : f.height / 2f))
                    .add(new Vector3f(f.normal).mul((i & 4) == 0 ? -f.depth : f.depth));
            bx0 = Math.min(bx0, c.x); by0 = Math.min(by0, c.y); bz0 = Math.min(bz0, c.z);
            bx1 = Math.max(bx1, c.x); by1 = Math.max(by1, c.y); bz1 = Math.max(bz1, c.z);
        }
        float[] poly = new float[72];
        float[] next = new float[72];
        float[] st = new float[2];
        float[] p = new float[3];
        for (Face face : faces) {
            if (face.maxX < bx0 || face.minX > bx1 || face.maxY < by0 || face.minY > by1
                    || face.maxZ < bz0 || face.minZ > bz1 || face.normal.dot(f.normal) < TAKES) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                corner(poly, i, f, face.rest[i * 3], face.rest[i * 3 + 1], face.rest[i * 3 + 2],
                        face.local[i * 3], face.local[i * 3 + 1], face.local[i * 3 + 2]);
            }
            int n = clipToSign(poly, 4, next, f);
            if (n < 3) {
                continue;
            }
            // The texel range the clipped polygon covers.
            float s0 = Float.MAX_VALUE, s1 = -Float.MAX_VALUE, t0 = Float.MAX_VALUE, t1 = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                face.st(face.local, poly[i * 6 + 3], poly[i * 6 + 4], poly[i * 6 + 5], st);
                s0 = Math.min(s0, st[0]); s1 = Math.max(s1, st[0]);
                t0 = Math.min(t0, st[1]); t1 = Math.max(t1, st[1]);
            }
            int i0 = clamp((int) Math.floor(s0 * face.along1 + 0.0001f), face.along1);
            int i1 = clamp((int) Math.ceil(s1 * face.along1 - 0.0001f) - 1, face.along1);
            int j0 = clamp((int) Math.floor(t0 * face.along3 + 0.0001f), face.along3);
            int j1 = clamp((int) Math.ceil(t1 * face.along3 - 0.0001f) - 1, face.along3);
            int painted = 0;
            int total = (i1 - i0 + 1) * (j1 - j0 + 1);
            for (int j = j0; j <= j1; j++) {
                for (int i = i0; i <= i1; i++) {
                    if (face.texel(mask, i, j)) {
                        painted++;
                    }
                }
            }
            if (painted == 0) {
                continue;
            }
            FloatList list = out.computeIfAbsent(face.bone.name, k -> new FloatList());
            if (painted == total) {
                emit(list, poly, n, f, face.localNormal);
                continue;
            }
            // Partly clear: emit one strip per run of painted texels in each row.
            for (int j = j0; j <= j1; j++) {
                int i = i0;
                while (i <= i1) {
                    if (!face.texel(mask, i, j)) {
                        i++;
                        continue;
                    }
                    int start = i;
                    while (i <= i1 && face.texel(mask, i, j)) {
                        i++;
                    }
                    float sa = (float) start / face.along1;
                    float sb = (float) i / face.along1;
                    float ta = (float) j / face.along3;
                    float tb = (float) (j + 1) / face.along3;
                    float[][] stc = {{sa, ta}, {sb, ta}, {sb, tb}, {sa, tb}};
                    float[] l = new float[3];
                    for (int k = 0; k < 4; k++) {
                        Face.at(face.rest, stc[k][0], stc[k][1], p, 0);
                        Face.at(face.local, stc[k][0], stc[k][1], l, 0);
                        corner(poly, k, f, p[0], p[1], p[2], l[0], l[1], l[2]);
                    }
                    int m = clipToSign(poly, 4, next, f);
                    if (m >= 3) {
                        emit(list, poly, m, f, face.localNormal);
                    }
                }
            }
        }
    }

    private static int clamp(int i, int n) {
        return Math.max(0, Math.min(n - 1, i));
    }

    /** Writes a corner as six floats: its position in the sign's frame (right, up, normal),
     *  then its bone-space position. */
    private static void corner(float[] poly, int i, Frame f, float rx, float ry, float rz,
                               float lx, float ly, float lz) {
        float dx = rx - f.middle.x, dy = ry - f.middle.y, dz = rz - f.middle.z;
        poly[i * 6] = dx * f.right.x + dy * f.right.y + dz * f.right.z;
        poly[i * 6 + 1] = dx * f.up.x + dy * f.up.y + dz * f.up.z;
        poly[i * 6 + 2] = dx * f.normal.x + dy * f.normal.y + dz * f.normal.z;
        poly[i * 6 + 3] = lx;
        poly[i * 6 + 4] = ly;
        poly[i * 6 + 5] = lz;
    }

    /** Clips the polygon against all six planes of the sign's box; the result ends in {@code poly}. */
    private static int clipToSign(float[] poly, int n, float[] next, Frame f) {
        n = clip(poly, n, next, 0, -f.width / 2f, 1);
        n = clip(next, n, poly, 0, f.width / 2f, -1);
        n = clip(poly, n, next, 1, -f.height / 2f, 1);
        n = clip(next, n, poly, 1, f.height / 2f, -1);
        n = clip(poly, n, next, 2, -f.depth, 1);
        return clip(next, n, poly, 2, f.depth, -1);
    }

    /** Emits a convex polygon as a fan of quads. */
    private static void emit(FloatList list, float[] poly, int n, Frame f, Vector3f ln) {
        for (int i = 1; i + 1 < n; i += 2) {
            emitCorner(list, poly, 0, f, ln);
            emitCorner(list, poly, i, f, ln);
            emitCorner(list, poly, i + 1, f, ln);
            emitCorner(list, poly, Math.min(i + 2, n - 1), f, ln);
        }
    }

    private static void emitCorner(FloatList list, float[] poly, int i, Frame f, Vector3f ln) {
        float u = poly[i * 6] / f.width + 0.5f;
        float v = 0.5f - poly[i * 6 + 1] / f.height;
        list.add(poly[i * 6 + 3] + ln.x * LIFT, poly[i * 6 + 4] + ln.y * LIFT, poly[i * 6 + 5] + ln.z * LIFT,
                u, v, ln.x, ln.y, ln.z);
    }

    /** Sutherland–Hodgman against one plane, keeping the side where
     *  {@code (coordinate - at) * side >= 0}; at most twelve corners are kept. */
    private static int clip(float[] in, int n, float[] out, int axis, float at, int side) {
        int m = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float a = (in[i * 6 + axis] - at) * side;
            float b = (in[j * 6 + axis] - at) * side;
            if (a >= 0 && m < 12) {
                System.arraycopy(in, i * 6, out, m++ * 6, 6);
            }
            if ((a >= 0) != (b >= 0) && m < 12) {
                float t = a / (a - b);
                for (int k = 0; k < 6; k++) {
                    out[m * 6 + k] = in[i * 6 + k] + (in[j * 6 + k] - in[i * 6 + k]) * t;
                }
                m++;
            }
        }
        return m;
    }

    /** A growable float array. */
    static final class FloatList {
        private float[] data = new float[64];
        private int size;

        void add(float... values) {
            if (size + values.length > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
            }
            System.arraycopy(values, 0, data, size, values.length);
            size += values.length;
        }

        float[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }

    // ── spots ─────────────────────────────────────────────────────────────

    /** A side of the model, as the axis it looks along and the direction it faces. */
    enum Side {
        LEFT(0, -1),
        RIGHT(0, 1),
        FRONT(2, -1),
        REAR(2, 1),
        TOP(1, 1);

        final int axis;
        final int sign;

        Side(int axis, int sign) {
            this.axis = axis;
            this.sign = sign;
        }
    }

    /** A place for a sign: its middle in pixels, the face normal there and the sign size in pixels. */
    record Spot(Vector3f middle, Vector3f normal, float size) {
    }

    /**
     * The best open square on a side. The side is projected onto a grid of {@link #CELL}-sized
     * cells, each cell keeping the painted face nearest the viewer; cells whose face looks
     * toward the viewer and is not shunned are labelled by the face's plane, and the largest
     * square of one plane wins, favouring squares near the middle and, except on top, higher up.
     */
    @Nullable
    Spot spot(Side side) {
        int ax = side.axis;            // depth
        int a1 = ax == 0 ? 2 : 0;      // across
        int a2 = ax == 1 ? 2 : 1;      // along
        float lo1 = min(a1), lo2 = min(a2);
        int w = (int) Math.ceil((max(a1) - lo1) / CELL) + 1;
        int h = (int) Math.ceil((max(a2) - lo2) / CELL) + 1;
        if (w <= 1 || h <= 1 || (long) w * h > 4_000_000) {
            return null;
        }
        float[] depth = new float[w * h];
        int[] owner = new int[w * h];
        Arrays.fill(depth, Float.NaN);
        Arrays.fill(owner, -1);
        Vector3f toViewer = new Vector3f();
        toViewer.setComponent(ax, side.sign);
        float[] st = new float[2];
        float[] pt = new float[3];
        for (int fi = 0; fi < faces.size(); fi++) {
            Face f = faces.get(fi);
            float nAx = f.normal.get(ax);
            if (Math.abs(nAx) < 0.05f) {
                continue;
            }
            float k = f.normal.x * f.rest[0] + f.normal.y * f.rest[1] + f.normal.z * f.rest[2];
            float c1min = Float.MAX_VALUE, c1max = -Float.MAX_VALUE;
            float c2min = Float.MAX_VALUE, c2max = -Float.MAX_VALUE;
            float[] p1 = new float[4];
            float[] p2 = new float[4];
            for (int i = 0; i < 4; i++) {
                p1[i] = f.rest[i * 3 + a1];
                p2[i] = f.rest[i * 3 + a2];
                c1min = Math.min(c1min, p1[i]); c1max = Math.max(c1max, p1[i]);
                c2min = Math.min(c2min, p2[i]); c2max = Math.max(c2max, p2[i]);
            }
            int i0 = Math.max(0, (int) Math.ceil((c1min - lo1) / CELL - 0.5f));
            int i1 = Math.min(w - 1, (int) Math.floor((c1max - lo1) / CELL - 0.5f));
            int j0 = Math.max(0, (int) Math.ceil((c2min - lo2) / CELL - 0.5f));
            int j1 = Math.min(h - 1, (int) Math.floor((c2max - lo2) / CELL - 0.5f));
            for (int i = i0; i <= i1; i++) {
                float c1 = lo1 + (i + 0.5f) * CELL;
                for (int j = j0; j <= j1; j++) {
                    float c2 = lo2 + (j + 0.5f) * CELL;
                    if (!inside(p1, p2, c1, c2)) {
                        continue;
                    }
                    // Depth of the face's plane at the cell centre.
                    float d = (k - f.normal.get(a1) * c1 - f.normal.get(a2) * c2) / nAx;
                    int cell = j * w + i;
                    if (Float.isNaN(depth[cell]) || !(d * side.sign <= depth[cell] * side.sign)) {
                        pt[a1] = c1;
                        pt[a2] = c2;
                        pt[ax] = d;
                        f.st(f.rest, pt[0], pt[1], pt[2], st);
                        if (f.painted(mask, st[0], st[1])) {
                            depth[cell] = d;
                            owner[cell] = fi;
                        }
                    }
                }
            }
        }

        // Label each usable cell by its face's quantised plane; 0 means unusable.
        long[] plane = new long[w * h];
        for (int cell = 0; cell < plane.length; cell++) {
            int fi = owner[cell];
            if (fi < 0) {
                continue;
            }
            Face f = faces.get(fi);
            float facing = f.normal.dot(toViewer);
            if (f.bone.shunned || facing < (side == Side.TOP ? 0.9f : 0.55f)) {
                continue;
            }
            long qx = Math.round(f.normal.x * 20f);
            long qy = Math.round(f.normal.y * 20f);
            long qz = Math.round(f.normal.z * 20f);
            long qk = Math.round((f.normal.x * f.rest[0] + f.normal.y * f.rest[1] + f.normal.z * f.rest[2]) * 64f);
            plane[cell] = 1L + ((qx + 32L) | (qy + 32L) << 6 | (qz + 32L) << 12 | (qk + 1048576L) << 18);
        }

        // Largest square of one plane ending at each cell.
        int[] sq = new int[w * h];
        int bestCell = -1;
        float bestScore = 0f;
        float mid1 = (min(a1) + max(a1)) / 2f;
        float span1 = Math.max(max(a1) - min(a1), 0.001f);
        float span2 = Math.max(max(a2) - min(a2), 0.001f);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int cell = j * w + i;
                if (plane[cell] == 0L) {
                    continue;
                }
                int s = 1;
                if (i > 0 && j > 0) {
                    long p = plane[cell];
                    int left = plane[cell - 1] == p ? sq[cell - 1] : 0;
                    int down = plane[cell - w] == p ? sq[cell - w] : 0;
                    int diag = plane[cell - w - 1] == p ? sq[cell - w - 1] : 0;
                    s = 1 + Math.min(left, Math.min(down, diag));
                }
                sq[cell] = s;
                float c1 = lo1 + (i + 1 - s / 2f) * CELL;
                float c2 = lo2 + (j + 1 - s / 2f) * CELL;
                // Knocked down for being off to one side, up for being high on the side.
                float off = Math.abs(c1 - mid1) / span1;
                float high = side == Side.TOP ? 0 : (c2 - min(a2)) / span2;
                float score = s * (1 - 0.35f * off) * (1 + 0.15f * high);
                if (score > bestScore) {
                    bestScore = score;
                    bestCell = cell;
                }
            }
        }
        if (bestCell < 0) {
            return null;
        }
        int s = sq[bestCell];
        int bi = bestCell % w;
        int bj = bestCell / w;
        float sidePx = s * CELL * 16f;
        if (sidePx < SMALLEST) {
            return null;
        }
        float c1 = lo1 + (bi + 1 - s / 2f) * CELL;
        float c2 = lo2 + (bj + 1 - s / 2f) * CELL;
        // Take depth and normal from the cell under the square's middle, if it has a face.
        int middleCell = (int) Math.floor((c2 - lo2) / CELL) * w + (int) Math.floor((c1 - lo1) / CELL);
        if (middleCell < 0 || middleCell >= owner.length || owner[middleCell] < 0) {
            middleCell = bestCell;
        }
        Face f = faces.get(owner[middleCell]);
        Vector3f middle = new Vector3f();
        middle.setComponent(a1, c1);
        middle.setComponent(a2, c2);
        middle.setComponent(ax, depth[middleCell]);
        return new Spot(middle.mul(16f), new Vector3f(f.normal),
                Math.min(sidePx * 0.72f, side == Side.TOP ? 26f : 18f));
    }

    private float min(int a) { return a == 0 ? minX : a == 1 ? minY : minZ; }
    private float max(int a) { return a == 0 ? maxX : a == 1 ? maxY : maxZ; }

    /** Whether (x, y) lies inside the convex quad given by its corners' coordinates. */
    private static boolean inside(float[] p1, float[] p2, float x, float y) {
        boolean pos = false, neg = false;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) & 3;
            float cross = (p1[j] - p1[i]) * (y - p2[i]) - (p2[j] - p2[i]) * (x - p1[i]);
            if (cross > 1e-9f) {
                pos = true;
            } else if (cross < -1e-9f) {
                neg = true;
            }
            if (pos && neg) {
                return false;
            }
        }
        return true;
    }

}
