package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Mq9Entity;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.PilotedMunition;
import com.vallanor.mission.ClientTracks;
import com.vallanor.network.CarryReleasePayload;
import com.vallanor.network.TrackPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Spectator camera view through an Orion drone's sensor: a zoomable
 * first-person lens steered by the mouse, a third-person chase orbit around
 * the drone, and the reticle and flight HUD drawn over it.
 */
public final class OrionCameraView {
    /**
     * Field of view in degrees for each zoom step, widest first. The HUD shows magnification as
     * ZOOM[0] / ZOOM[zoom], so step 5 reads 70 / 3 = 23.3.
     */
    private static final float[] ZOOM = {70F, 40F, 22F, 12F, 6F, 3F};
    private static final int TEXT = 0xFFE8F0F6, DIM = 0xB0E8F0F6;
    private static final int SHADOW = 0x70000000;
    private static final int TARGET = 0xFFFF5A4F;
    /**
     * Length in blocks of the rays cast along the sensor axis, both for re-aiming and for the
     * range readout.
     */
    private static final double RANGE = 1500;

    private static int zoom;
    private static Vec3 aim = Vec3.ZERO;
    private static float yaw, pitch;     // the sensor axis
    private static float lastPlayerYaw;
    @Nullable
    private static OrionEntity watched;
    /** The drone requested to be spectated once it appears. -1 = nothing pending. */
    private static int pending = -1;
    /** Ticks left before a pending request lapses. */
    private static int pendingTicks;

    /** Third-person orbit around the drone: yaw, pitch and boom distance. */
    private static float chaseYaw, chasePitch = 15F;
    private static float chaseDistance = 18F;

    /** Ask for a particular aircraft and spectate it once it exists. */
    public static void request(int drone) {
        pending = drone;
        // A request lapses after 200 client ticks, which is 10 seconds at 20 ticks per second.
        pendingTicks = 200;
    }

    private OrionCameraView() { }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.CROSSHAIR, VallaNor.id("orion_camera"),
                        OrionCameraView::render));
        NeoForge.EVENT_BUS.addListener(OrionCameraView::angles);
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> {
            if (active() && !chasing()) e.setFOV(ZOOM[zoom]);
        });
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent e) -> {
            if (!active() || Minecraft.getInstance().screen != null) return;
            if (chasing())
                chaseDistance = Mth.clamp(chaseDistance + (e.getScrollDeltaY() > 0 ? -2 : 2), 8F, 48F);
            else
                zoom = Mth.clamp(zoom + (e.getScrollDeltaY() > 0 ? 1 : -1), 0, ZOOM.length - 1);
            // Cancelled so the wheel does not also scroll the hotbar.
            e.setCanceled(true);
        });
        // Chase view: the boom length set with the wheel.
        NeoForge.EVENT_BUS.addListener((CalculateDetachedCameraDistanceEvent e) -> {
            if (active() && chasing()) e.setDistance(chaseDistance);
        });
        // Game actions must not reach the spectating player while the camera
        // is active. Attack releases the carried munition at the aim point
        // (first person only); use opens the strike screen.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
            if (!active()) return;
            e.setCanceled(true);
            e.setSwingHand(false);
            Entity cam = Minecraft.getInstance().getCameraEntity();
            if (!(cam instanceof OrionEntity o)) {
                return;
            }
            if (e.isAttack() && o.carried() != null && !chasing()) {
                PacketDistributor.sendToServer(
                        new CarryReleasePayload(
                                o.getId(), aim.x, aim.y, aim.z,
                                OrionStrikeScreen.altitude()));
            } else if (e.isUseItem() && Minecraft.getInstance().screen == null) {
                OrionStrikeScreen.open(o);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            // Hide every vanilla HUD layer except chat.
            if (active()
                    && e.getName().getNamespace().equals("minecraft")
                    && !e.getName().equals(VanillaGuiLayers.CHAT))
                e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            if (!active()) watched = null;
            var mc = Minecraft.getInstance();
            // Front third person is turned back into first person, so toggling perspective only
            // alternates between the lens and the rear chase view.
            if (active() && mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT)
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Holds the watched drone's id while chasing and -1 otherwise. The camera entity is
            // non-null here because active() checked it.
            OrionEntity.chased = active() && chasing() ? mc.getCameraEntity().getId() : -1;
            // Keep the spectating player at the drone's position.
            if (active()) {
                Entity cam = mc.getCameraEntity();
                mc.player.moveTo(cam.getX(), cam.getY(), cam.getZ());
            }
            // Spectate the requested drone once it is loaded near the player,
            // until the request lapses.
            if (pending >= 0) {
                // The short-circuit means the countdown only runs while nothing is active and a
                // level and player exist. Any of the earlier conditions drops the request at once.
                if (active() || mc.level == null || mc.player == null || --pendingTicks <= 0)
                    pending = -1;
                else if (mc.player.isSpectator() && mc.getCameraEntity() == mc.player
                        && mc.level.getEntity(pending) instanceof GuidedMunition d
                        && (d instanceof OrionEntity || d instanceof PilotedMunition)
                        && d.distanceTo(mc.player) < 100)
                    mc.setCameraEntity(d);
            }
        });
    }

    static Vec3 aim() { return aim; }

    /** Any third-person camera type is the chase view. */
    static boolean chasing() {
        return !Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /** First-person view through the optics (chase orbits instead). */
    public static boolean throughLens() {
        return active() && !chasing();
    }

    public static boolean active() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.player.isSpectator()
                && mc.getCameraEntity() instanceof OrionEntity;
    }

    /**
     * Runs each time a different drone becomes the camera. Zoom and chase yaw reset, while chase
     * pitch and boom distance carry over.
     */
    private static void begin(OrionEntity o, LocalPlayer player) {
        watched = o;
        zoom = 0;
        chaseYaw = 0F;
        var track = track(o);
        Level level = o.level();
        // Block coordinates shifted right by 4 give the chunk. With the chunk unloaded, the ground
        // is assumed to lie 120 blocks below the drone.
        int ground = level.hasChunk(o.getBlockX() >> 4, o.getBlockZ() >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                o.getBlockX(), o.getBlockZ())
                : (int) o.getY() - 120;
        // The height above ground is floored at 20 so the aim offset below never collapses onto
        // the drone.
        double alt = Math.max(20, o.getY() - ground);
        var fix = track != null ? target(o, track) : null;
        // The track target is used only if it lies horizontally within 2.5 times the altitude. At
        // 80 blocks up that is 200 blocks.
        if (fix != null && Math.hypot(fix.x - o.getX(), fix.z - o.getZ()) < alt * 2.5) {
            aim = fix;
        } else {
            // No track target within reach of the lens: aim ahead of the
            // nose at ground level.
            var fwd = o.forward().multiply(1, 0, 1).normalize().scale(alt);
            // The point is one altitude ahead horizontally and one altitude down, so the lens
            // starts looking roughly 45 degrees below the horizon.
            aim = new Vec3(o.getX() + fwd.x, ground, o.getZ() + fwd.z);
        }
        // Mouse deltas start from the player's current rotation.
        lastPlayerYaw = player.getYRot();
        // Pitch is zeroed so the next frame reads the player's pitch as a pure mouse delta.
        player.setXRot(0f);
    }

    private static void angles(ViewportEvent.ComputeCameraAngles event) {
        var mc = Minecraft.getInstance();
        if (!active()) return;
        var o = (OrionEntity) mc.getCameraEntity();
        var player = mc.player;
        if (watched != o) begin(o, player);
        if (chasing()) {
            // Mouse orbits the drone; the orbit angles are handed to the entity.
            chaseYaw = Mth.wrapDegrees(chaseYaw
                    + Mth.wrapDegrees(player.getYRot() - lastPlayerYaw));
            // The player's pitch was zeroed on the previous frame, so its value now is this
            // frame's mouse movement.
            chasePitch = Mth.clamp(chasePitch + player.getXRot(), -20F, 75F);
            lastPlayerYaw = player.getYRot();
            player.setXRot(0F);
            OrionEntity.chaseYaw = chaseYaw;
            OrionEntity.chasePitch = chasePitch;
            event.setRoll(0F);
            return;
        }
        var from = event.getCamera().getPosition();
        var rel = aim.subtract(from);
        // The sensor axis is recomposed from the aim point, then steered with
        // the player's mouse deltas, scaled down with the zoom. Pitch stays
        // between the horizon and straight down.
        yaw = (float) (Mth.atan2(-rel.x, rel.z) * Mth.RAD_TO_DEG);
        pitch = (float) (-Mth.atan2(rel.y, Math.hypot(rel.x, rel.z)) * Mth.RAD_TO_DEG);
        // Mouse sensitivity shrinks with the field of view. At 12 degrees the gain is 12 / 70 ≈
        // 0.17.
        float gain = ZOOM[zoom] / ZOOM[0];
        float dYaw = Mth.wrapDegrees(player.getYRot() - lastPlayerYaw) * gain;
        float dPitch = player.getXRot() * gain;
        lastPlayerYaw = player.getYRot();
        player.setXRot(0f);
        if (dYaw != 0 || dPitch != 0) {
            // Re-aim at the terrain along the new axis; on a miss keep the
            // previous distance.
            yaw += dYaw;
            // Clamped from the horizon (0) to straight down (90).
            pitch = Mth.clamp(pitch + dPitch, 0f, 90f);
            var dir = Vec3.directionFromRotation(pitch, yaw);
            BlockHitResult hit = mc.level.clip(new ClipContext(from,
                    from.add(dir.scale(RANGE)),
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.ANY,
                    CollisionContext.empty()));
            // On a miss the aim point stays at the same distance from the camera as before, along
            // the new axis.
            aim = hit.getType() == HitResult.Type.MISS
                    ? from.add(dir.scale(rel.length())) : hit.getLocation();
        }
        event.setYaw(yaw);
        event.setPitch(pitch);
        event.setRoll(0f);
    }

    @Nullable
    private static TrackPayload.Track track(OrionEntity o) {
        for (var t : ClientTracks.tracks()) if (t.id() == o.getId()) return t;
        return null;
    }

    private static Vec3 target(OrionEntity o,
            TrackPayload.Track t) {
        Level level = o.level();
        int x = Mth.floor(t.targetX()), z = Mth.floor(t.targetZ());
        // With the chunk unloaded, the target is assumed to be 45 blocks below the drone.
        double ty = level.hasChunk(x >> 4, z >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z)
                : o.getY() - 45;
        return new Vec3(t.targetX(), ty, t.targetZ());
    }

    private static void render(GuiGraphics g, DeltaTracker tick) {
        var mc = Minecraft.getInstance();
        if (!active() || mc.options.hideGui) return;
        var o = (OrionEntity) mc.getCameraEntity();
        Font font = mc.font;
        JamNoise.draw(g, font, o.linkJam());
        Camera cam = mc.gameRenderer.getMainCamera();
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        // Reticle and frame, drawn as a shadow pass then a text pass; hidden
        // in chase.
        boolean chase = chasing();
        // In chase the pass count is 0, so no reticle is drawn. Pass 0 is the shadow, offset by
        // one pixel.
        for (int passes = chase ? 0 : 2, s = 0; s < passes; s++) {
            int off = s == 0 ? 1 : 0, c = s == 0 ? SHADOW : TEXT;
            g.fill(cx - 22 + off, cy + off, cx - 6 + off, cy + 1 + off, c);
            g.fill(cx + 6 + off, cy + off, cx + 22 + off, cy + 1 + off, c);
            g.fill(cx + off, cy - 22 + off, cx + 1 + off, cy - 6 + off, c);
            g.fill(cx + off, cy + 6 + off, cx + 1 + off, cy + 22 + off, c);
            g.renderOutline(cx - 3 + off, cy - 3 + off, 7, 7, c);
            // Corner brackets of the sensor frame.
            int w = g.guiWidth() * 3 / 10, hgt = g.guiHeight() * 3 / 10, arm = 14;
            for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
                int x = cx + sx * w + off, y = cy + sy * hgt + off;
                // Min and max keep each fill rectangle ordered whichever way the bracket arm
                // points. Arms run 14 pixels from each corner toward the centre.
                g.fill(Math.min(x, x - sx * arm), y, Math.max(x, x - sx * arm) + 1, y + 1, c);
                g.fill(x, Math.min(y, y - sy * arm), x + 1, Math.max(y, y - sy * arm) + 1, c);
            }
        }
        // The target mark: project the track's target through the camera
        // and the zoom; nothing is drawn when it is behind the camera.
        var track = track(o);
        if (track != null && !chase) {
            var rel = target(o, track).subtract(cam.getPosition());
            int[] scr = project(cam, g, rel);
            if (scr != null) {
                int s = 6;
                // Draws a diamond outline of radius 6, with two pixels per column at ±(6 - |i|).
                for (int i = -s; i <= s; i++) {
                    int r = s - Math.abs(i);
                    g.fill(scr[0] + i, scr[1] - r, scr[0] + i + 1, scr[1] - r + 1, TARGET);
                    g.fill(scr[0] + i, scr[1] + r, scr[0] + i + 1, scr[1] + r + 1, TARGET);
                }
                g.drawString(font, Component.translatable("hud.vallanor.camera.target"),
                        scr[0] + 9, scr[1] - 4, TARGET, true);
            }
        }
        // Height above ground, ground speed and course.
        Level level = o.level();
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                o.getBlockX(), o.getBlockZ());
        var v = o.getDeltaMovement();
        // Blocks per tick times 20 gives blocks per second, and times 3.6 gives km/h. For example,
        // 1 block per tick is 72 km/h.
        int kmh = (int) Math.round(Math.hypot(v.x, v.z) * 20 * 3.6);
        // Adding 180 turns the entity's yaw into a compass course with north at 000. floorMod
        // keeps negative yaws within 0 to 359.
        int course = Math.floorMod(Math.round(o.getYRot()) + 180, 360);
        g.drawString(font, Component.translatable(o instanceof Mq9Entity
                        ? "hud.vallanor.camera.title.mq9" : "hud.vallanor.camera.title"),
                8, 8, TEXT, true);
        g.drawString(font, Component.translatable("hud.vallanor.camera.flight",
                        (int) (o.getY() - ground), kmh, String.format("%03d", course)),
                8, 20, DIM, true);
        // Lens zoom and where the sensor points, first person only.
        int look = Math.floorMod(Math.round(yaw) + 180, 360);
        var zoomLabel = Component.translatable("hud.vallanor.camera.zoom",
                String.format("%.1f", ZOOM[0] / ZOOM[zoom]));
        var bearing = Component.translatable("hud.vallanor.camera.look",
                String.format("%03d", look), Math.round(pitch));
        if (!chase) {
            g.drawString(font, zoomLabel, g.guiWidth() - 8 - font.width(zoomLabel), 8, TEXT, true);
            g.drawString(font, bearing, g.guiWidth() - 8 - font.width(bearing), 20, DIM, true);
        }
        // Range to where the sensor axis meets terrain.
        var from = cam.getPosition();
        // The range ray reuses the sensor angles from the last camera update.
        var dir = Vec3.directionFromRotation(pitch, yaw);
        BlockHitResult hit = level.clip(new ClipContext(
                from, from.add(dir.scale(RANGE)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.ANY,
                CollisionContext.empty()));
        var note = hit.getType() == HitResult.Type.MISS
                ? Component.translatable("hud.vallanor.camera.no_range")
                : Component.translatable("hud.vallanor.camera.range",
                        (int) Math.round(hit.getLocation().distanceTo(from)),
                        hit.getBlockPos().getX(), hit.getBlockPos().getZ());
        if (!chase) g.drawString(font, note, 8, g.guiHeight() - 20, TEXT, true);

        // Controls block: the chase camera gets mouse orbit + wheel distance,
        // the first-person lens gets wheel zoom, drop and thermal rows; both
        // views share the map, perspective and exit rows.
        var carried = o.carried();
        List<SeatKeys.Row> rows = new ArrayList<>();
        if (chase) {
            rows.add(new SeatKeys.Row(key("mouse_key").getString(), key("orbit")));
            rows.add(new SeatKeys.Row(key("wheel_key").getString(), key("distance")));
            rows.add(SeatKeys.row(mc.options.keyUse,
                    key(carried != null ? "strike_map" : "course_map")));
            rows.add(SeatKeys.row(mc.options.keyTogglePerspective, key("camera")));
        } else {
            rows.add(new SeatKeys.Row(key("wheel_key").getString(), key("zoom")));
            if (carried != null)
                rows.add(SeatKeys.row(mc.options.keyAttack, key("drop")));
            rows.add(SeatKeys.row(mc.options.keyUse,
                    key(carried != null ? "strike_map" : "course_map")));
            rows.add(SeatKeys.row(ThermalSight.KEY, key("thermal")));
            rows.add(SeatKeys.row(mc.options.keyTogglePerspective, key("chase")));
        }
        rows.add(SeatKeys.row(mc.options.keyShift, key("exit")));
        // The carry line is placed 12 pixels above the y that the key column returns.
        int top = SeatKeys.column(g, font, rows, g.guiWidth() - 6, g.guiHeight() - 6);
        // The carried munition, how many are left and the release altitude.
        if (carried != null) {
            var drop = Component.translatable("hud.vallanor.camera.carry",
                    Component.translatable("screen.vallanor.tablet.short."
                            + MunitionTypes.of(carried).id),
                    o.carriedCount(), OrionStrikeScreen.altitude());
            g.drawString(font, drop, g.guiWidth() - 6 - font.width(drop),
                    top - 12, TARGET, true);
        }
    }

    private static Component key(String name) {
        return Component.translatable("hud.vallanor.keys." + name);
    }

    /** Projects a camera-relative offset onto the screen through the current
     *  zoom; null when it lies behind the camera. */
    @Nullable
    private static int[] project(Camera cam, GuiGraphics g,
            Vec3 rel) {
        // The rotations bring the offset into camera space, where +z is the viewing direction.
        // Anything closer than 0.05 along that axis counts as behind.
        var view = rel.yRot(cam.getYRot() * Mth.DEG_TO_RAD)
                .xRot(cam.getXRot() * Mth.DEG_TO_RAD);
        if (view.z < 0.05) return null;
        // The focal length in GUI pixels comes from the vertical field of view set for the current
        // zoom. With a 240-pixel height at 70 degrees it is 120 / tan 35° ≈ 171.
        double focal = (g.guiHeight() / 2.0) / Math.tan(Math.toRadians(ZOOM[zoom]) / 2);
        // GUI y grows downward, so the vertical offset is subtracted from the centre.
        return new int[]{(int) Math.round(g.guiWidth() / 2.0 - view.x / view.z * focal),
                (int) Math.round(g.guiHeight() / 2.0 - view.y / view.z * focal)};
    }
}
