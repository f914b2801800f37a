/*
 * Client-side console for the seated SKYNEX operator. A tick listener sends an aim-hold flag to
 * the gun while the camera is out of first person, and turns presses of the jacks key into
 * deploy/stow commands, or into a radar-scope toggle when the player rides a radar truck. A
 * GUI-layer listener hides the listed vanilla HUD layers while the operator views the monitor.
 * sight paints the monitor back to front: tinted glass, reticle, projected pipper and target
 * marks, then header, compass, radar scope, elevation scale, status panels and a stowed warning,
 * with the bezel sprite last. The static holdSent is the only state kept between ticks.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.network.StrelaCommandPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The SKYNEX operator console: the jacks key, the aim-mode flag sent to the gun, and the
 * first-person fire-control monitor with its sight, compass, elevation scale, target line and magazine.
 */
public final class SkynexPc {

    /**
     * Registered on the mod bus in register with G as the default key; its queued clicks are
     * drained once per client tick.
     */
    public static final KeyMapping KEY = new KeyMapping("key.vallanor.jacks",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.vallanor");

    /**
     * Stretched over the whole GUI in bezel, which runs last so the frame covers anything drawn
     * past the screen area.
     */
    private static final ResourceLocation BEZEL_SPRITE = VallaNor.id("pc/bezel");
    /** Side/top bezel width and bottom fascia height of the monitor frame. */
    static final int BEZEL = 10, FOOT = 16;

    /**
     * Opaque ARGB palette; BACK is the one translucent panel backdrop, at alpha 0x90.
     */
    private static final int LIT = 0xFFFFFFFF;
    private static final int SOFT = 0xFFB4B8BE;
    private static final int DIM = 0xFF5C6066;
    private static final int DEEP = 0xFF16181B;
    private static final int AMBER = 0xFFFFAA00;
    private static final int RED = 0xFFFF5555;
    private static final int BACK = 0x90000000;

    /** Vanilla HUD layers hidden while the operator looks at the monitor. */
    private static final Set<ResourceLocation> HIDDEN = Set.of(
            VanillaGuiLayers.HOTBAR, VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH,
            VanillaGuiLayers.JUMP_METER);

    /** Range of the elevation scale in degrees. */
    private static final int MIN_ELEVATION = -10, MAX_ELEVATION = 85;
    /** Last aim-hold flag sent to the gun (set while the operator is out of first person). */
    private static boolean holdSent;

    private SkynexPc() {
    }

    /**
     * Must be given the mod event bus so the key mapping is registered; the tick and render
     * listeners go on the game bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(KEY));
        //The aim-hold flag is pushed to the gun only when it changes; it is cleared once the player leaves the seat.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft mc = Minecraft.getInstance();
            SkynexEntity aboard = seat();
            // hold is true only while seated as operator with a third-person camera.
            boolean hold = aboard != null && !mc.options.getCameraType().isFirstPerson();
            // A payload goes out only while seated and only on a change: switching to third person
            // sends HOLD 1 once, and later ticks see hold equal to holdSent and send nothing.
            if (aboard != null && hold != holdSent) PacketDistributor.sendToServer(
                    new StrelaCommandPayload(aboard.getId(), StrelaCommandPayload.HOLD, (byte) (hold ? 1 : 0)));
            // Leaving the seat resets holdSent without a payload, so boarding again in third
            // person sends HOLD 1 afresh.
            holdSent = aboard != null && hold;
            // Every queued press is handled, and seat() is checked again for each one; presses are
            // ignored while any screen is open.
            while (KEY.consumeClick()) {
                SkynexEntity skynex = seat();
                if (skynex != null && mc.screen == null) jacks(skynex);
                else if (mc.screen == null && mc.player != null && mc.player.getVehicle() instanceof RadarTruckEntity radar
                        && !radar.isWreck()) RadarClient.toggle(radar); //the same key outside a SKYNEX toggles the radar truck's scope
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
            // Only the listed layers are cancelled, and only for a non-PANTSIR operator in first
            // person.
            if (computer() != null && atMonitor() && HIDDEN.contains(event.getName())) event.setCanceled(true);
        });
    }

    /** Deploys the jacks (only when standing still) or stows them again. */
    private static void jacks(SkynexEntity skynex) {
        // A stowed vehicle moving faster than 0.01 only gets a hint, with a separate message for a
        // PANTSIR; a deploy command sends 1 and a stow command 0, and any stance other than STOWED
        // or DEPLOYED does nothing.
        var stance = skynex.stance();
        if (stance == SkynexEntity.Stance.STOWED && Math.abs(skynex.groundSpeed()) > 0.01)
            ClientHooks.hint(skynex instanceof PantsirEntity
                    ? Component.translatable("hud.vallanor.pantsir.stop_first") : tr("stop_first"));
        else if (stance == SkynexEntity.Stance.STOWED || stance == SkynexEntity.Stance.DEPLOYED)
            PacketDistributor.sendToServer(new StrelaCommandPayload(skynex.getId(),
                    StrelaCommandPayload.DEPLOY, (byte) (stance == SkynexEntity.Stance.STOWED ? 1 : 0)));
    }

    /**
     * A first-person camera is what counts as looking at the monitor; the vehicle type is not
     * checked here.
     */
    static boolean atMonitor() {
        return Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    @Nullable
    static SkynexEntity seat() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Null unless the vehicle is an intact SKYNEX whose operator is this player, so passengers
        // get no console.
        return player != null && player.getVehicle() instanceof SkynexEntity s
                && !s.isWreck() && s.operator() == player ? s : null;
    }

    /** The operator's seat, unless it is a PANTSIR, which does not use this console. */
    @Nullable
    static SkynexEntity computer() {
        SkynexEntity s = seat();
        return s instanceof PantsirEntity ? null : s;
    }

    /** Draws the whole monitor. */
    static void sight(GuiGraphics g, Minecraft mc, SkynexEntity skynex, float pt) {
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        // Screen area inside the frame; for a 427x240 GUI it is 10..417 by 10..224, centred at
        // (213, 117).
        int x0 = BEZEL, y0 = BEZEL, x1 = w - BEZEL, y1 = h - FOOT;
        int cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
        Camera camera = mc.gameRenderer.getMainCamera();

        glass(g, x0, y0, x1, y1, 0x08FFFFFF);
        reticle(g, cx, cy);
        // The gun-direction pipper is drawn only when project returns a point.
        int[] pipper = StrelaSight.project(camera, g, skynex.gunDirection());
        if (pipper != null) StrelaSight.box(g, pipper[0] - 2, pipper[1] - 2, 5, LIT);
        GuidedMunition target = skynex.currentTarget();
        if (target != null) {
            // Aims at the middle of the target's box at the partial tick, and projects it relative
            // to the camera position.
            Vec3 at = target.getPosition(pt).add(0.0, target.getBbHeight() / 2.0F, 0.0);
            int[] p = StrelaSight.project(camera, g, at.subtract(camera.getPosition()));
            if (p != null) StrelaSight.corners(g, p[0], p[1], 7, 3, RED);
            // The lead mark is drawn only while a target is held.
            LeadMark.drawMain(g, mc.font, camera, target, pt, skynex.trunnion(), 58.0, skynex.gunDirection(), 1000.0);
        }

        // Header bar 17 pixels tall with a 1-pixel divider below it.
        g.fill(x0, y0, x1, y0 + 17, BACK);
        g.fill(x0, y0 + 17, x1, y0 + 18, DIM);
        g.drawString(font, skynex.computerName(), x0 + 4, y0 + 5, LIT, false);
        // The stance chip sits 5 pixels after the computer name and stays amber until the jacks
        // are deployed.
        chip(g, font, x0 + 4 + font.width(skynex.computerName()) + 5, y0 + 3, stance(skynex),
                skynex.deployed() ? LIT : AMBER);
        // Minecraft yaw 0 faces south, so adding 180 and wrapping gives a bearing where 0 reads
        // north.
        compass(g, cx, y0 + 2, Mth.wrapDegrees(mc.player.getViewYRot(pt) + 180.0F));
        // The translation moves the radar scope into the top-left corner; popPose restores the
        // transform for the later elements.
        g.pose().pushPose();
        g.pose().translate(x0 - 4, y0 + 14, 0.0F);
        RadarScope.draw(g, mc, skynex, pt, RadarScope.WHITE);
        g.pose().popPose();
        // Corner marks framing the radar scope, 84 pixels on a side.
        brackets(g, x0 + 2, y0 + 20, x0 + 86, y0 + 104, DIM);
        elevation(g, x1 - 26, cy, skynex.gunPitch());
        // Both panels sit 30 pixels above the bottom edge, the target line at the left and the
        // magazine right-aligned.
        target(g, font, skynex, x0 + 4, y1 - 30);
        magazine(g, font, skynex, x1 - 4, y1 - 30);
        if (skynex.stance() == SkynexEntity.Stance.STOWED) {
            //Blinking reminder to deploy the jacks before firing.
            Component warn = tr("deploy_first", Boarding.keyName(KEY));
            // 7 pixels of padding on each side of the warning text.
            int ww = font.width(warn) + 14;
            int wx = cx - ww / 2, wy = y0 + 26;
            // Toggles every 500 ms, switching the outline between bright and dark amber.
            boolean on = Util.getMillis() / 500 % 2 == 0;
            g.fill(wx, wy, wx + ww, wy + 15, 0xB0201000);
            outline(g, wx, wy, ww, 15, on ? AMBER : 0xFF7A5200);
            g.drawString(font, warn, wx + 7, wy + 4, AMBER, false);
        }
        // The frame goes on last so it covers the edges of everything below.
        bezel(g, font, w, h, skynex);
    }

    /** Fixed centre reticle: corner brackets, a broken cross and tick marks, drawn with a drop shadow. */
    private static void reticle(GuiGraphics g, int cx, int cy) {
        // Pass 0 draws everything 1 pixel down-right in translucent black as a shadow; pass 1
        // draws the same shapes in white on top.
        for (int pass = 0; pass < 2; pass++) {
            int o = pass == 0 ? 1 : 0;
            int c = pass == 0 ? 0xA0000000 : LIT;
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    // Brackets sit at ±20 x and ±16 y; bx - sx*6 points each arm inward, so for sx
                    // = -1 the arm spans cx-20 to cx-14.
                    int bx = cx + sx * 20, by = cy + sy * 16;
                    g.fill(Math.min(bx, bx - sx * 6) + o, by + o, Math.max(bx, bx - sx * 6) + 1 + o, by + 1 + o, c);
                    g.fill(bx + o, Math.min(by, by - sy * 5) + o, bx + 1 + o, Math.max(by, by - sy * 5) + 1 + o, c);
                }
            }
            // The cross arms leave a gap around the centre, e.g. the left arm runs from cx-12 to
            // cx-4.
            g.fill(cx - 12 + o, cy + o, cx - 3 + o, cy + 1 + o, c);
            g.fill(cx + 4 + o, cy + o, cx + 13 + o, cy + 1 + o, c);
            g.fill(cx + o, cy - 9 + o, cx + 1 + o, cy - 3 + o, c);
            g.fill(cx + o, cy + 4 + o, cx + 1 + o, cy + 10 + o, c);
            // Ticks at 6, 9 and 12 pixels from the centre hang below the horizontal arms.
            for (int t = 6; t <= 12; t += 3) {
                g.fill(cx - t + o, cy + 1 + o, cx - t + 1 + o, cy + 3 + o, c);
                g.fill(cx + t + o, cy + 1 + o, cx + t + 1 + o, cy + 3 + o, c);
            }
            g.fill(cx + o, cy + o, cx + 1 + o, cy + 1 + o, c);
        }
    }

    /** Heading tape: a tick every 5°, a label every 30°, and the rounded bearing in a box below. */
    private static void compass(GuiGraphics g, int cx, int y, float bearing) {
        // One pixel per degree, so the tape spans ±70° around the bearing.
        int half = 70;
        g.fill(cx - half - 1, y, cx + half + 2, y + 13, DEEP);
        int from = (int) Math.floor(bearing) - half, to = (int) Math.ceil(bearing) + half;
        // Starts at the multiple of 5 at or below from; floorMod keeps this right for negatives,
        // e.g. from = -73 gives -75.
        for (int d = from - Math.floorMod(from, 5); d <= to; d += 5) {
            // Offsets use the unrounded bearing so the tape scrolls smoothly.
            int x = cx + Math.round(d - bearing);
            if (x < cx - half || x > cx + half) continue;
            // Wraps the running degree into 0..359, so -30 is labelled 330.
            int deg = Math.floorMod(d, 360);
            boolean big = deg % 15 == 0;
            g.fill(x, y + 13 - (big ? 4 : 2), x + 1, y + 13, big ? LIT : SOFT);
            if (deg % 30 == 0) {
                String label = deg == 0 ? "N"
                        : deg == 90 ? "E" : deg == 180 ? "S" : deg == 270 ? "W" : Integer.toString(deg);
                PixelFont.draw(g, label, x - PixelFont.width(label) / 2, y + 2, deg % 90 == 0 ? LIT : SOFT);
            }
        }
        g.fill(cx, y + 13, cx + 1, y + 16, LIT);
        g.fill(cx - 1, y + 14, cx + 2, y + 15, LIT);
        // Rounding comes before the wrap, so 359.6 becomes 360 and reads 000.
        String figures = String.format(Locale.ROOT, "%03d", Math.floorMod(Math.round(bearing), 360));
        int bw = PixelFont.width(figures) + 6;
        g.fill(cx - bw / 2, y + 16, cx - bw / 2 + bw, y + 24, BACK);
        outline(g, cx - bw / 2, y + 16, bw, 8, LIT);
        PixelFont.draw(g, figures, cx - bw / 2 + 3, y + 18, LIT);
    }

    // ---------------------------------------------------------------- glass

    private static void glass(GuiGraphics g, int x0, int y0, int x1, int y1, int tint) {
        g.fill(x0, y0, x1, y1, tint);
        // Darkens every other row as scan lines; the gradients then shade the top and bottom 24
        // pixels.
        for (int y = y0; y < y1; y += 2) g.fill(x0, y, x1, y + 1, 0x16000000);
        g.fillGradient(x0, y0, x1, y0 + 24, 0x50000000, 0x00000000);
        g.fillGradient(x0, y1 - 24, x1, y1, 0x00000000, 0x60000000);
    }

    /** The monitor frame sprite, the nameplate on the fascia and the status lights. */
    private static void bezel(GuiGraphics g, Font font, int w, int h, SkynexEntity skynex) {
        g.blitSprite(BEZEL_SPRITE, 0, 0, w, h);
        // The nameplate sits 4 pixels into the bottom fascia.
        int px = 16, py = h - FOOT + 4;
        int pw = font.width("SKYNEX FCS") + 10;
        g.fill(px, py, px + pw, py + 10, 0xFF8E9386);
        g.fill(px, py, px + pw, py + 1, 0xFFC0C5B6);
        g.fill(px, py + 9, px + pw, py + 10, 0xFF50554A);
        g.fill(px - 1, py, px, py + 10, 0xFF1A1C17);
        g.fill(px + pw, py, px + pw + 1, py + 10, 0xFF1A1C17);
        g.drawString(font, "SKYNEX FCS", px + 5, py + 1, 0xFF2A2D25, false);
        // Lights only while deployed with the attack key held, blinking every 120 ms.
        boolean firing = skynex.deployed() && Minecraft.getInstance().options.keyAttack.isDown()
                && Util.getMillis() / 120 % 2 == 0;
        // Lights are laid out right to left, each inst call returning the right edge for the next.
        int lx = w - BEZEL - 8;
        lx = inst(g, lx, h - FOOT + 6, "FIRE", firing, RED);
        lx = inst(g, lx, h - FOOT + 6, "ARM", skynex.deployed(), AMBER);
        inst(g, lx, h - FOOT + 6, "PWR", true, LIT);
    }

    /** The target line: the current target's name and distance, or a blinking search notice. */
    private static void target(GuiGraphics g, Font font, SkynexEntity skynex, int x, int y) {
        GuidedMunition target = skynex.currentTarget();
        Component line = target == null ? tr("searching")
                : tr("target_line", target.getDisplayName(), Math.round(target.distanceTo(skynex)));
        // At least 110 pixels wide, growing with the text.
        int bw = Math.max(110, font.width(line) + 10);
        g.fill(x, y, x + bw, y + 26, BACK);
        outline(g, x, y, bw, 26, target != null ? RED : DIM);
        g.fill(x, y, x + bw, y + 9, target != null ? 0xFF3A0E0E : DEEP);
        PixelFont.draw(g, "TARGET", x + 4, y + 2, target != null ? RED : SOFT);
        // With no target the search text alternates between dim and soft every 400 ms.
        boolean blink = target == null && Util.getMillis() / 400 % 2 == 0;
        g.drawString(font, line, x + 5, y + 13, target != null ? RED : blink ? DIM : SOFT, false);
    }

    /** The magazine: a 16-cell fill bar plus the round count, or the reload countdown. */
    private static void magazine(GuiGraphics g, Font font, SkynexEntity skynex, int right, int y) {
        // Counts as reloading only while the magazine is empty and the countdown is still above
        // zero.
        boolean reloading = skynex.reloadSeconds() > 0 && skynex.ammo() <= 0;
        // Amber at a quarter or less, using integer division: with 40 rounds maximum, 10 or fewer
        // turn it amber.
        int color = reloading || skynex.ammo() <= skynex.maxAmmo() / 4 ? AMBER : LIT;
        Component figures = reloading
                ? tr("reloading", skynex.reloadSeconds())
                : tr("rounds", skynex.ammo(), skynex.maxAmmo());
        // Width is 16 four-pixel cells plus 12 pixels of padding plus the text, and the box is
        // right-aligned to right.
        int cells = 16, bw = cells * 4 + 12 + font.width(figures), x = right - bw;
        g.fill(x, y, right, y + 26, BACK);
        outline(g, x, y, bw, 26, color == AMBER ? AMBER : DIM);
        g.fill(x, y, right, y + 9, DEEP);
        PixelFont.draw(g, "AMMO", x + 4, y + 2, color == AMBER ? AMBER : SOFT);
        // Rounding up keeps one cell lit for any remaining rounds: 1 of 40 gives ceil(0.4) = 1.
        int full = reloading ? 0 : Mth.ceil((float) (cells * skynex.ammo()) / skynex.maxAmmo());
        for (int i = 0; i < cells; i++) {
            g.fill(x + 4 + i * 4, y + 13, x + 7 + i * 4, y + 21,
                    (i < full) ? color : 0xFF2A2C30);
        }
        g.drawString(font, figures, x + 8 + cells * 4, y + 13, color, false);
    }

    // ---------------------------------------------------------------- drawing

    /** Small labelled box, filled with a darkened shade of its colour. */
    private static void chip(GuiGraphics g, Font font, int x, int y, Component text, int color) {
        int w = font.width(text) + 8;
        // Each channel keeps only its low six bits, so AMBER fills with 0x3F2A00.
        g.fill(x, y, x + w, y + 11, 0xFF000000 | color & 0x00FFFFFF & 0x3F3F3F);
        outline(g, x, y, w, 11, color);
        g.drawString(font, text, x + 4, y + 2, color, false);
    }

    /** A status light with its label to the left; returns the right edge for the next light. */
    private static int inst(GuiGraphics g, int right, int y, String name, boolean on, int color) {
        int lx = right - 4;
        // A lit light gets a 1-pixel halo at alpha 0x40 and, below, a white highlight pixel.
        if (on) g.fill(lx - 1, y - 1, lx + 5, y + 5, (color & 0x00FFFFFF) | 0x40000000);
        g.fill(lx, y, lx + 4, y + 4, 0xFF0E0F0C);
        g.fill(lx + 1, y + 1, lx + 3, y + 3, on ? color : 0xFF2B2E27);
        if (on) g.fill(lx + 1, y + 1, lx + 2, y + 2, 0xFFFFFFFF);
        int nx = lx - 3 - PixelFont.width(name);
        PixelFont.draw(g, name, nx, y, 0xFF8E9386);
        // Leaves an 8-pixel gap before the next light's lamp.
        return nx - 8;
    }

    private static void brackets(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Each entry holds a corner and the signs that point its arms inward; each arm covers 5
        // pixels including the corner.
        for (int[] c : new int[][]{{x0, y0, 1, 1}, {x1, y0, -1, 1}, {x0, y1, 1, -1}, {x1, y1, -1, -1}}) {
            int x = c[0], y = c[1];
            g.fill(Math.min(x, x + c[2] * 4), y, Math.max(x, x + c[2] * 4) + 1, y + 1, color);
            g.fill(x, Math.min(y, y + c[3] * 4), x + 1, Math.max(y, y + c[3] * 4) + 1, color);
        }
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // A 1-pixel border drawn inside the rectangle, covering x..x+w-1 and y..y+h-1.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** Elevation scale scrolling around the gun's current pitch, which is marked at the centre and boxed as a number. */
    private static void elevation(GuiGraphics g, int x, int cy, float pitch) {
        // Two pixels per degree over ±48 pixels, so about ±24° of the -10..85 range is visible at
        // once.
        int half = 48;
        float pxPerDeg = 2.0f;
        g.fill(x - 1, cy - half - 1, x + 22, cy + half + 2, 0x70000000);
        for (int deg = MIN_ELEVATION; deg <= MAX_ELEVATION; deg += 5) {
            // Higher degrees sit above the centre: at pitch 20 the 30° tick is drawn at cy-20.
            int y = cy - Math.round((deg - pitch) * pxPerDeg);
            if (y < cy - half || y > cy + half) continue;
            // Every 15° is major and labelled, so 0, 15 … 75 get numbers while -10 and 85 do not.
            boolean major = deg % 15 == 0;
            g.fill(x, y, x + (major ? 5 : 3), y + 1, major ? LIT : SOFT);
            if (major) PixelFont.draw(g, Integer.toString(deg), x + 7, y - 2, SOFT);
        }
        g.fill(x - 1, cy - half - 1, x, cy + half + 2, DIM);
        g.fill(x - 4, cy, x - 1, cy + 1, LIT); //the current pitch mark
        g.fill(x - 3, cy - 1, x - 2, cy + 2, LIT);
        // The rounded pitch is boxed to the left of the centre mark.
        String figures = Integer.toString(Math.round(pitch));
        int bw = PixelFont.width(figures) + 6;
        g.fill(x - 6 - bw, cy - 4, x - 6, cy + 5, BACK);
        outline(g, x - 6 - bw, cy - 4, bw, 9, LIT);
        PixelFont.draw(g, figures, x - 6 - bw + 3, cy - 2, LIT);
    }

    private static Component stance(SkynexEntity skynex) {
        // The key comes from the lowercased enum name, e.g. STOWED gives
        // pc.vallanor.skynex.stance.stowed.
        return tr("stance." + skynex.stance().name().toLowerCase(Locale.ROOT));
    }

    static Component tr(String key, Object... args) {
        // Prefixes every console key with pc.vallanor.skynex and passes args through as format
        // arguments.
        return Component.translatable("pc.vallanor.skynex." + key, args);
    }
}
