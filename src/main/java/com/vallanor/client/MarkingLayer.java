package com.vallanor.client;

import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.Markable;
import com.vallanor.entity.Marking;
import com.vallanor.entity.Markings;
import com.vallanor.entity.Su24mEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws vehicle markings, and the one being placed, over the bones of a GeckoLib model. */
public class MarkingLayer<T extends Entity & GeoAnimatable> extends GeoRenderLayer<T> {

    /** A sign with its picture and its vertex data per bone, eight floats a vertex. */
    private record Laid(Marking sign, MarkingTextures.Picture picture, Map<String, float[]> byBone) {}

    /** Laid-out signs per model and skin, at most 256 each. */
    private static final Map<ModelSurfaces, Map<Marking, Laid>> LAID = new WeakHashMap<>();
    /** Markings shown in place of a vehicle's own. */
    private static final Map<Entity, Markings> PREVIEW = new WeakHashMap<>();
    /** When each settling preview gives way at the latest. */
    private static final Map<Entity, Long> SETTLING = new WeakHashMap<>();
    /** The vehicle whose bone poses, model and skin are recorded. */
    private static @Nullable Entity captured;
    /** The bone poses of the captured vehicle, by bone name. */
    static final Map<String, Matrix4f> POSES = new HashMap<>();
    /** The model the captured vehicle was last drawn with, and its skin. */
    static @Nullable BakedGeoModel capturedModel;
    static @Nullable ResourceLocation capturedTexture;

    /** The sign being placed, drawn translucent on {@code ghostOn}. */
    private static @Nullable Marking ghost;
    private static @Nullable Entity ghostOn;

    public MarkingLayer(GeoRenderer<T> renderer) { super(renderer); }

    /** Shows the given markings in place of the vehicle's own; {@code null} drops the preview. */
    static void preview(Entity vehicle, @Nullable Markings markings) {
        // A new preview drops any pending settle deadline, so an earlier settle cannot end it.
        SETTLING.remove(vehicle);
        if (markings == null) PREVIEW.remove(vehicle);
        else PREVIEW.put(vehicle, markings);
    }

    /** Sets the sign being placed and the vehicle it is shown on; a {@code null} sign clears it. */
    static void ghost(@Nullable Entity vehicle, @Nullable Marking sign) {
        // The vehicle is kept only together with a sign, so a cleared ghost never leaves a stale
        // vehicle behind.
        ghostOn = sign == null ? null : vehicle;
        ghost = sign;
    }

    /** Starts recording poses, model and skin of the given vehicle; {@code null} stops it. */
    public static void capture(@Nullable Entity vehicle) { captured = vehicle; POSES.clear(); capturedModel = null; capturedTexture = null; }

    /** The model last rendered for the captured vehicle. */
    public static @Nullable BakedGeoModel capturedModel() { return capturedModel; }

    /**
     * The skin last rendered for the captured vehicle; null until it is drawn again after capture.
     */
    public static @Nullable ResourceLocation capturedTexture() { return capturedTexture; }

    /** The surfaces the captured vehicle was last drawn with, or {@code null} if it has not been yet. */
    static @Nullable ModelSurfaces capturedSurfaces() {
        // Null until preRender has recorded a model for the captured vehicle.
        return capturedModel == null ? null : ModelSurfaces.of(capturedModel, capturedTexture);
    }

    /** Places each given sign on its spot of the model: the side sign on the left, mirrored, then front, rear and top. */
    public static Markings laidOut(BakedGeoModel model, @Nullable ResourceLocation texture,
                                   @Nullable Marking sides, @Nullable Marking front, @Nullable Marking rear,
                                   @Nullable Marking top) {
        ModelSurfaces surfaces = ModelSurfaces.of(model, texture);
        List<Marking> signs = new ArrayList<>();
        // The two arrays run in parallel. Index 0 is the side sign, the only one mirrored.
        Marking[] keep = {sides, front, rear, top};
        ModelSurfaces.Side[] side = {ModelSurfaces.Side.LEFT, ModelSurfaces.Side.FRONT, ModelSurfaces.Side.REAR,
                ModelSurfaces.Side.TOP};
        for (int i = 0; i < keep.length; i++) {
            // A sign is dropped when it is null or the model has no spot on that side. Otherwise
            // it is capped at the spot's size.
            ModelSurfaces.Spot spot = keep[i] == null ? null : surfaces.spot(side[i]);
            if (spot != null) signs.add(keep[i].at(spot.middle().x, spot.middle().y, spot.middle().z,
                    spot.normal().x, spot.normal().y, spot.normal().z)
                    .withSize(Math.min(keep[i].size(), spot.size())).withMirrored(i == 0));
        }
        // Empty when no sign found a spot.
        return new Markings(signs);
    }

    /** Forgets all laid signs, pictures and surfaces; the sheets are loaded again on the next sign. */
    static void clear() {
        // Laid signs go first, because they hold pictures whose textures are released next.
        LAID.clear();
        MarkingTextures.clear();
        ModelSurfaces.clear();
    }

    /** Forgets the laid signs only. */
    static void forgetLaid() { LAID.clear(); }

    /** Lets the preview end once the vehicle's own markings equal it, or after three seconds at the latest. */
    static void settle(Entity vehicle) { if (PREVIEW.containsKey(vehicle)) SETTLING.put(vehicle, Util.getMillis() + 3000L); }

    /** Whether markings are drawn on this entity: not in thermal view and not on wrecks. */
    private static boolean painted(Entity entity) {
        if (ThermalSight.on()) return false;
        if (entity instanceof GroundVehicle v && v.isWreck()) return false;
        return !(entity instanceof Su24mEntity jet && jet.isWreck());
    }

    /** The previewed markings if there are any, else the entity's own. */
    static Markings shown(Entity entity) {
        // A non-Markable entity shows nothing of its own.
        Markings own = entity instanceof Markable m ? m.markings() : Markings.EMPTY;
        Markings preview = PREVIEW.get(entity);
        if (preview == null) return own;
        Long until = SETTLING.get(entity);
        // An unsettled preview stays. A settling one stays until it equals the vehicle's own or
        // the deadline passes; settled at t, it ends by t + 3000 ms even if still different.
        if (until == null || (!preview.equals(own) && Util.getMillis() <= until)) return preview;
        PREVIEW.remove(entity);
        SETTLING.remove(entity);
        return own;
    }

    /** The bone carrying the most of this sign, or {@code null} if it lands on none. */
    static @Nullable String boneOf(ModelSurfaces surfaces, Marking sign) {
        // Compares float counts, eight per vertex. A tie keeps the bone met first, and a sign with
        // no vertices gives null.
        String best = null;
        int most = 0;
        for (var e : laid(surfaces, sign).byBone().entrySet()) if (e.getValue().length > most) {
            most = e.getValue().length; best = e.getKey();
        }
        return best;
    }

    /** The sign laid out on these surfaces, made once and then cached. */
    static Laid laid(ModelSurfaces surfaces, Marking sign) {
        // Access order makes this least-recently-used per model and skin: adding a 257th sign
        // evicts the one untouched longest. The outer map is weak, so a cache goes with its
        // surfaces.
        Map<Marking, Laid> bySign = LAID.computeIfAbsent(surfaces, k -> new LinkedHashMap<>(16, .75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Marking, Laid> eldest) { return size() > 256; }
        });
        Laid laid = bySign.get(sign);
        if (laid == null) {
            // Making a picture can empty LAID when the picture cache is full. This sign then goes
            // only into the map fetched above.
            MarkingTextures.Picture picture = MarkingTextures.picture(sign.text(), sign.frame(), sign.color());
            laid = new Laid(sign, picture, surfaces.paint(sign, picture.aspect()));
            bySign.put(sign, laid);
        }
        return laid;
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                          @Nullable RenderType renderType, MultiBufferSource bufferSource,
                          @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // This layer serves every entity of its renderer, so last frame's state is dropped before
        // anything can return early.
        drawing = null;
        ghostLaid = null;
        posed.clear();
        paintedBones.clear();
        // In thermal view and on wrecks nothing is drawn, and the captured vehicle's poses, model
        // and skin are not updated either.
        if (!painted(animatable)) return;
        ResourceLocation texture = getRenderer().getTextureLocation(animatable);
        // Cleared each frame so bones hidden now keep no old pose.
        if (animatable == captured) { POSES.clear(); capturedModel = bakedModel; capturedTexture = texture; }
        ModelSurfaces surfaces = ModelSurfaces.of(bakedModel, texture);
        // The ghost's bones are posed even when the vehicle has no markings of its own.
        if (animatable == ghostOn && ghost != null) {
            ghostLaid = laid(surfaces, ghost);
            paintedBones.addAll(ghostLaid.byBone().keySet());
        }
        Markings markings = shown(animatable);
        // With no markings, drawing stays null, but a ghost may still be drawn.
        if (markings.isEmpty()) return;
        List<Laid> list = new ArrayList<>(markings.signs().size());
        for (Marking sign : markings.signs()) {
            Laid laid = laid(surfaces, sign);
            list.add(laid);
            paintedBones.addAll(laid.byBone().keySet());
        }
        drawing = list;
    }

    /** Records the pose of each bone that carries paint, and of every bone of the captured vehicle. */
    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // A hidden bone gets no pose, so no paint on it is drawn.
        if (bone.isHidden()) return;
        // Copied, because the stack's matrices change as later bones are rendered.
        if (animatable == captured) POSES.put(bone.getName(), new Matrix4f(poseStack.last().pose()));
        if (paintedBones.contains(bone.getName())) {
            posed.add(new Posed(bone.getName(), new Matrix4f(poseStack.last().pose()),
                    new Matrix3f(poseStack.last().normal())));
        }
    }

    /** A bone's pose as it was rendered this frame. */
    private record Posed(String bone, Matrix4f pose, Matrix3f normal) {}

    /**
     * Filled by renderForBone between preRender and render, emptied after drawing.
     */
    private final List<Posed> posed = new ArrayList<>();

    /** The signs to draw this frame, the sign being placed, and the bones they lie on. */
    private @Nullable List<Laid> drawing;
    private @Nullable Laid ghostLaid;
    private final Set<String> paintedBones = new HashSet<>();

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType, MultiBufferSource bufferSource,
                       @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Empty when no painted bone was visible this frame.
        if (posed.isEmpty()) return;
        for (Posed bone : posed) {
            // -1 is opaque white, leaving the picture's colours as they are. The ghost's 0x9a
            // alpha is 154 of 255.
            if (drawing != null) for (Laid laid : drawing) draw(laid, laid.picture().type(), -1, bone, bufferSource, packedLight, packedOverlay);
            // the sign being placed, in translucent white
            if (ghostLaid != null) draw(ghostLaid, ghostLaid.picture().ghost(), 0x9affffff, bone, bufferSource, packedLight, packedOverlay);
        }
        // Cleared so the next entity drawn cannot reuse these poses.
        posed.clear();
    }

    /**
     * Each vertex is position (0 to 2), texture u and v (3 to 4) and normal (5 to 7). Positions go
     * through the bone's pose, normals through its normal matrix.
     */
    private static void draw(Laid laid, RenderType type, int argb, Posed bone,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        float[] corners = laid.byBone().get(bone.bone());
        if (corners == null) return;   // none of this sign lies on this bone
        Vector4f p = new Vector4f();
        Vector3f n = new Vector3f();
        VertexConsumer out = bufferSource.getBuffer(type);
        for (int i = 0; i < corners.length; i += ModelSurfaces.STRIDE) {
            bone.pose().transform(p.set(corners[i], corners[i + 1], corners[i + 2], 1));
            bone.normal().transform(n.set(corners[i + 5], corners[i + 6], corners[i + 7]));
            out.addVertex(p.x(), p.y(), p.z(), argb, corners[i + 3], corners[i + 4],
                    packedOverlay, packedLight, n.x(), n.y(), n.z());
        }
    }
}
