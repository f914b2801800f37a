/*
 * Draws the Strela-10 operator's sight as a GUI layer and reroutes the local player's input while
 * they crew one. Every handler registered in register starts from seat(), and each does nothing
 * while seat() returns null, so vanilla behaviour is then left alone. tone() beeps on each client
 * tick while a target exists. render reads the target, lock progress, launch direction, ammo and
 * turret angles from the entity every frame, and an attack click sends a FIRE command to the
 * server. The static shape helpers and project only draw or compute from their arguments.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.BukEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.network.StrelaCommandPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Strela-10 sight overlay (client): a ring with cross-hairs, the launch-direction
 * pipper, a lock-progress arc, target brackets with slant range, ammo pips and
 * bearing/elevation readouts. While seated, the vanilla crosshair and hand are
 * hidden and an attack click fires instead of hitting anything.
 */
public final class StrelaSight {
    private static final int RING = 0xE0E8F0F6;
    private static final int SHADOW = 0x70000000;
    private static final int PIPPER = 0xFF35C7FF;
    /**
     * Ring radius in GUI pixels; the lock arc, the locked label, the ammo pips and the readouts
     * are offset from it, while the cross-hair arm span of 19 to 24 is fixed and sits just inside
     * it.
     */
    private static final int RING_R = 26;

    private StrelaSight() {}

    /**
     * Takes the mod event bus for the layer registration; the other listeners go on the NeoForge
     * game bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(
                VanillaGuiLayers.CROSSHAIR, VallaNor.id("strela_sight"), StrelaSight::render));
        // while seated, hide the vanilla crosshair and overlay message
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
            // Cancelling only the Pre event of these two vanilla layers keeps the stock crosshair
            // and the action-bar message from drawing over the sight; every other layer still
            // renders.
            if (seat() != null && (event.getName().equals(VanillaGuiLayers.CROSSHAIR)
                    || event.getName().equals(VanillaGuiLayers.OVERLAY_MESSAGE))) {
                event.setCanceled(true);
            }
        });
        // and the first-person hand
        NeoForge.EVENT_BUS.addListener((RenderHandEvent event) -> {
            if (seat() != null) event.setCanceled(true);
        });
        // an attack click fires instead of hitting whatever the crosshair rests on
        NeoForge.EVENT_BUS.addListener(
                (InputEvent.InteractionKeyMappingTriggered event) -> {
            Strela10Entity strela = seat();
            if (strela == null || !event.isAttack()) return;
            // Cancelling stops the vanilla attack and setSwingHand(false) suppresses the arm
            // swing, so the click only becomes a FIRE request carrying the value 1.
            event.setCanceled(true);
            event.setSwingHand(false);
            PacketDistributor.sendToServer(
                    new StrelaCommandPayload(strela.getId(), StrelaCommandPayload.FIRE, (byte) 1));
        });
        // lock and acquisition tones
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tone());
    }

    @Nullable
    private static Strela10Entity seat() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Because of the operator check, a rider who is not the vehicle's operator gets neither
        // the sight nor the fire click; BukEntity instances are refused even though they pass the
        // Strela10Entity test.
        return player != null && player.getVehicle() instanceof Strela10Entity strela
                && !strela.isWreck() && strela.operator() == player && !(strela instanceof BukEntity)
                ? strela : null;
    }

    private static void tone() {
        Strela10Entity strela = seat();
        if (strela == null || strela.currentTarget() == null) return;
        boolean locked = strela.locked();
        // Locked: a beep every 2 ticks at pitch 1.9; tracking: every 5 ticks at pitch 1.2, both at
        // volume 0.25. At 20 ticks a second that is 10 and 4 beeps a second, timed by the
        // vehicle's tickCount.
        int period = locked ? 2 : 5;
        if (strela.tickCount % period != 0) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_BIT.value(), locked ? 1.9F : 1.2F, 0.25F));
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Strela10Entity strela = seat();
        // The hide-GUI toggle suppresses the whole sight, not just the vanilla HUD.
        if (strela == null || mc.options.hideGui) return;
        Font font = mc.font;
        float pt = delta.getGameTimeDeltaPartialTick(true);
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        Camera camera = mc.gameRenderer.getMainCamera();
        GuidedMunition target = strela.currentTarget();
        boolean locked = target != null && strela.locked();
        // Red once locked, amber while the lock builds; shared by the arc, the target marker and
        // the range.
        int lockColor = locked ? 0xFFFF5A4F : 0xFFFFB347;

        // ring (shadowed), gapped cross-hairs, and center post
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 draws everything in translucent black one pixel down-right and pass 1 draws
            // the real colour over it, giving a drop shadow.
            int o = pass == 0 ? 1 : 0, c = pass == 0 ? SHADOW : RING;
            arc(g, cx + o, cy + o, RING_R, 0f, 1f, c, true);
            for (int i = 0; i < 4; i++) {
                double a = Math.PI * i / 2;
                // i = 0..3 gives 0, 90, 180 and 270 degrees, so (dx, dy) rounds to one-pixel steps
                // right, down, left and up; each arm spans 19 to 24 px, leaving a gap round the
                // centre dot and stopping short of the ring.
                int dx = (int) Math.round(Math.cos(a)), dy = (int) Math.round(Math.sin(a));
                for (int k = 19; k <= 24; k++) g.fill(cx + o + dx * k, cy + o + dy * k,
                        cx + o + dx * k + 1, cy + o + dy * k + 1, c);
            }
            g.fill(cx + o, cy + o, cx + o + 1, cy + o + 1, c);
        }

        // lock progress arc just outside the ring
        if (target != null) arc(g, cx, cy, RING_R + 3, 0f, strela.lockProgress(), lockColor, false);

        // launch-direction pipper; hidden when behind the camera
        int[] pipper = project(camera, g, strela.launchDirection());
        if (pipper != null) box(g, pipper[0] - 3, pipper[1] - 3, 7, PIPPER);

        // target: diamond when locked, otherwise corner brackets that close in as the lock builds
        if (target != null) {
            // Aims at the middle of the target's bounding-box height at its interpolated position,
            // then makes it camera-relative for project.
            Vec3 at = target.getPosition(pt).add(0, target.getBbHeight() / 2, 0);
            int[] p = project(camera, g, at.subtract(camera.getPosition()));
            if (p != null) {
                if (locked) diamond(g, p[0], p[1], 9, lockColor);
                else corners(g, p[0], p[1], 8 + (int) ((1f - strela.lockProgress()) * 10), 3, lockColor);
                // Slant range is measured from the camera, not the launcher, and truncated to
                // whole blocks.
                int slant = (int) at.distanceTo(camera.getPosition());
                g.drawString(font, Integer.toString(slant), p[0] + 13, p[1] - 4, lockColor, true);
            }
            // The locked label sits outside the projection check, so it still shows when the
            // target is behind the camera.
            if (locked) {
                Component text = Component.translatable("hud.vallanor.strela.locked");
                g.drawString(font, text, cx - font.width(text) / 2, cy + RING_R + 8, 0xFFFF5A4F, true);
            }
        }

        // ammo as upright pips left of the ring
        int ammo = strela.ammo();
        for (int i = 0; i < strela.maxAmmo(); i++) {
            // Pips are 2 px wide on a 4-px pitch, with the last ending 6 px left of the ring; with
            // maxAmmo 4 they start at cx−46, −42, −38 and −34. Loaded rounds fill from the left,
            // so spent ones show as dim pips on the right.
            int x = cx - RING_R - 4 - strela.maxAmmo() * 4 + i * 4, y = cy - 5;
            g.fill(x + 1, y + 1, x + 3, y + 11, SHADOW);
            g.fill(x, y, x + 2, y + 10, i < ammo ? 0xFF3BD16F : 0x80525C66);
        }

        // operator readouts right of the ring: turret bearing and launcher elevation
        float bearing = Mth.wrapDegrees(strela.getYRot() + strela.turretYaw() + 180f);
        // wrapDegrees yields [−180, 180); negatives get 360 added and %360 turns a value rounding
        // up to 360 into 000. %03d zero-pads, so 7.6 prints "008".
        String az = String.format("%03d", Math.round((bearing < 0f ? bearing + 360f : bearing)) % 360);
        // %+03d always shows the sign and pads to three characters: 5 prints "+05", −12 prints
        // "−12".
        String el = String.format("%+03d", Math.round(strela.launcherPitch()));
        g.drawString(font, az, cx + RING_R + 8, cy - 9, 0xFFD6DEE8, true);
        g.drawString(font, el, cx + RING_R + 8, cy + 1, 0xFF7F8C9A, true);
    }

    /** Circle swept clockwise from the top between the fractions from and to, optionally gapped at the quarter marks. */
    static void arc(GuiGraphics g, int cx, int cy, int r, float from, float to, int color, boolean gaps) {
        // About 1.5 samples per pixel of circumference, so neighbouring samples overlap instead of
        // leaving holes; r = 26 gives n = 245.
        int n = (int) (2 * Math.PI * r * 1.5);
        // from and to are fractions of a full turn, so to = 1 closes the circle and from == to
        // draws nothing.
        for (int i = (int) (n * from); i < (int) (n * to); i++) {
            double t = (double) i / n;
            // (4t + 0.5) % 1 − 0.5 is the distance in quarter-turns to the nearest quarter mark.
            // Below 0.07, which is t within 0.0175 of 0, 0.25, 0.5 or 0.75, the sample is skipped;
            // at r = 26 that is about 4 samples each side.
            if (gaps && Math.abs((t * 4 + 0.5) % 1 - 0.5) < 0.07) continue;
            double a = t * 2 * Math.PI;
            // x from sin and y from minus cos start at the top and, with GUI y pointing down, run
            // clockwise.
            int x = cx + (int) Math.round(Math.sin(a) * r), y = cy - (int) Math.round(Math.cos(a) * r);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Hollow square outline, one pixel wide, with (x, y) at its top-left.
     */
    static void box(GuiGraphics g, int x, int y, int size, int color) {
        g.fill(x, y, x + size, y + 1, color);
        g.fill(x, y + size - 1, x + size, y + size, color);
        g.fill(x, y, x + 1, y + size, color);
        g.fill(x + size - 1, y, x + size, y + size, color);
    }

    static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        // Plots (±i, ±(r − i)), tracing the outline |dx| + |dy| = r; the four tips get plotted
        // twice.
        for (int i = 0; i <= r; i++) {
            int j = r - i;
            for (int[] p : new int[][]{{cx + i, cy + j}, {cx - i, cy + j}, {cx + i, cy - j}, {cx - i, cy - j}})
                g.fill(p[0], p[1], p[0] + 1, p[1] + 1, color);
        }
    }

    static void corners(GuiGraphics g, int cx, int cy, int r, int arm, int color) {
        for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
            // Each corner sits r pixels out on both axes with its arms running arm pixels back
            // toward the centre; min and max order the fill bounds, and +1 includes the end pixel.
            int x = cx + sx * r, y = cy + sy * r;
            g.fill(Math.min(x, x - sx * arm), y, Math.max(x, x - sx * arm) + 1, y + 1, color);
            g.fill(x, Math.min(y, y - sy * arm), x + 1, Math.max(y, y - sy * arm) + 1, color);
        }
    }

    /** Projects a world offset (from camera) to GUI px with the camera rotation; null behind. */
    @Nullable
    static int[] project(Camera camera, GuiGraphics g, Vec3 relative) {
        // Rotating by camera yaw and then pitch brings the offset into view space, with +z along
        // the view direction.
        Vec3 local = relative.yRot(camera.getYRot() * Mth.DEG_TO_RAD)
                .xRot(camera.getXRot() * Mth.DEG_TO_RAD);
        // Anything less than 0.05 ahead, including everything behind, returns null, which also
        // keeps the later division by local.z away from zero.
        if (local.z < 0.05) return null;
        // Focal length in GUI pixels, using the FOV option as the vertical angle: guiHeight 240
        // and 70° give 120 / tan 35° ≈ 171, so a local x/z of 0.1 lands about 17 px off centre.
        double focal = g.guiHeight() / 2.0 / Math.tan(
                Math.toRadians((int) Minecraft.getInstance().options.fov().get()) / 2);
        return new int[]{
                (int) Math.round(g.guiWidth() / 2.0 - local.x / local.z * focal),
                (int) Math.round(g.guiHeight() / 2.0 - local.y / local.z * focal)};
    }
}
