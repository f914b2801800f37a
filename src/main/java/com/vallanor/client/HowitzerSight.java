package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.network.StrelaCommandPayload;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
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
 * Laying sight for the commander of a howitzer: a crosshair, the pipper
 * where the barrel's line is projected, a readout of elevation, azimuth,
 * range and rounds, and the fire trigger on the attack key.
 */
public final class HowitzerSight {

    /**
     * Colours are ARGB, with the alpha in the top byte.
     */
    private static final int RING = 0xE0E8F0F6;
    private static final int SHADOW = 0x70000000;
    private static final int PIPPER = 0xFF35C7FF;

    /** Where the eye sits over the trunnion, and how far back of it, in blocks. */
    private static final double ABOVE = 0.8;
    private static final double BEHIND = 0.9;

    /**
     * The last trigger state sent, so a packet goes out only when the state changes and not every
     * tick.
     */
    private static boolean triggerSent;

    private HowitzerSight() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.CROSSHAIR,
                        VallaNor.id("howitzer_sight"), HowitzerSight::render));
        NeoForge.EVENT_BUS.addListener(
                (RenderGuiLayerEvent.Pre e) -> {
                    // no vanilla crosshair while seated: the sight replaces it
                    if (seat() != null && e.getName().equals(VanillaGuiLayers.CROSSHAIR))
                        e.setCanceled(true);
                });
        // no hand or held item drawn while seated
        NeoForge.EVENT_BUS.addListener(
                (RenderHandEvent e) -> {
                    if (seat() != null) e.setCanceled(true);
                });
        // the attack key does not swing or attack while seated
        NeoForge.EVENT_BUS.addListener(
                (InputEvent.InteractionKeyMappingTriggered e) -> {
                    // Swinging is suppressed as well as cancelling, so no arm swing plays either.
                    if (seat() != null && e.isAttack()) {
                        e.setCanceled(true);
                        e.setSwingHand(false);
                    }
                });
        // the trigger is the attack key, held: edge-detect it every tick
        NeoForge.EVENT_BUS.addListener(
                (ClientTickEvent.Post e) -> trigger());
    }

    @Nullable
    private static HowitzerEntity seat() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        // Only the commander of an intact gun counts as seated. Other passengers, and anyone on a
        // wreck, keep the normal HUD and controls.
        return player.getVehicle() instanceof HowitzerEntity
                h && !h.isWreck() && h.commander() == player ? h : null;
    }

    /**
     * Tells the server whenever the held state of the attack key changes.
     */
    private static void trigger() {
        Minecraft mc = Minecraft.getInstance();
        HowitzerEntity h = seat();
        // An open screen counts as released, so opening a menu with the key held lets go of the
        // trigger.
        boolean down = h != null && mc.screen == null
                && mc.options.keyAttack.isDown();
        if (down != triggerSent) {
            triggerSent = down;
            // With no seat the state resets to released without a packet, since there is no entity
            // id to send.
            if (h != null) PacketDistributor.sendToServer(new StrelaCommandPayload(
                    h.getId(), StrelaCommandPayload.FIRE, (byte) (down ? 1 : 0)));
        }
    }

    /**
     * In first person while seated, moves the eye behind and above the
     * trunnion along the turret's bearing; otherwise returns the given
     * position unchanged.
     */
    public static Vec3 eye(Vec3 placed, float partialTick) {
        HowitzerEntity h = seat();
        if (h == null || !Minecraft.getInstance().options.getCameraType().isFirstPerson())
            return placed;
        // Trunnion is based on the tick position. Adding this offset moves it to the
        // frame-interpolated position, so the eye does not jitter between ticks.
        Vec3 drawn = h.getPosition(partialTick).subtract(h.position());
        float bearing = h.getViewYRot(partialTick) + h.turretShown(partialTick);
        // A pitch of 0 keeps the step-back horizontal: 0.9 blocks back along the bearing, then 0.8
        // up.
        return h.trunnion().add(drawn)
                .add(Vec3.directionFromRotation(0, bearing).scale(-BEHIND))
                .add(0, ABOVE, 0);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        HowitzerEntity h = seat();
        if (h == null || mc.options.hideGui) return;
        Font font = mc.font;
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        Camera camera =
                mc.gameRenderer.getMainCamera();

        // crosshair: a shadow pass offset by one pixel, then the ring
        for (int pass = 0; pass < 2; pass++) {
            int o = pass == 0 ? 1 : 0;
            int c = pass == 0 ? SHADOW : RING;
            // Each arm is 6 px long with a 3 px gap either side of the centre pixel, drawn last as
            // a dot.
            g.fill(cx - 9 + o, cy + o, cx - 3 + o, cy + 1 + o, c);
            g.fill(cx + 4 + o, cy + o, cx + 10 + o, cy + 1 + o, c);
            g.fill(cx + o, cy - 9 + o, cx + 1 + o, cy - 3 + o, c);
            g.fill(cx + o, cy + 4 + o, cx + 1 + o, cy + 10 + o, c);
            g.fill(cx + o, cy + o, cx + 1 + o, cy + 1 + o, c);
        }
        // the pipper: the gun's direction projected onto the screen
        int[] pipper = StrelaSight.project(camera, g, h.gunDirection());
        // Null from project means no pipper is drawn this frame.
        if (pipper != null) {
            int px = pipper[0], py = pipper[1];
            // A 5 px box from -2 is centred on the projected pixel.
            StrelaSight.box(g, px - 2, py - 2, 5, PIPPER);
        }

        float elevation = h.gunPitch();
        // Shows bearing + 180 wrapped into 0..359: a bearing of -90 reads "090" and 180 reads
        // "000".
        int azimuth = Math.floorMod(Math.round(h.bearing() + 180), 360);
        double v = h.muzzleVelocity();
        // flat-ground range estimate from muzzle velocity and elevation
        double range2d = elevation <= 0 ? 0
                : v * v * Mth.sin(2 * elevation * Mth.DEG_TO_RAD) / 0.2;
        Component laid = Component.translatable("screen.vallanor.gun_sight.laid",
                String.format(Locale.ROOT, "%.1f", elevation), String.format(Locale.ROOT, "%03d", azimuth), Math.round(range2d));

        Component rounds = Component.translatable("screen.vallanor.gun_sight.rounds",
                h.rounds(), h.capacity());
        // the hint follows the state the piece is actually in
        String hint = h.rounds() <= 0 ? "empty"
                : switch (h.stance()) {
                    case STOWED -> "deploy";
                    case DEPLOYING -> "deploying";
                    case DEPLOYED -> "fire";
                    case STOWING -> "stowing";
                };
        Component prompt = Component.translatable(
                "screen.vallanor.gun_sight." + hint);

        int y = cy + 40;
        g.drawString(font, laid, cx - font.width(laid) / 2, y, 0xFFD6DEE8, true);
        g.drawString(font, rounds, cx - font.width(rounds) / 2, y + 11,
                h.rounds() > 0 ? 0xFFD6DEE8 : 0xFFFFB347, true);
        // The "fire" prompt is grey, and every other prompt is amber.
        int promptColor = "fire".equals(hint) ? 0xFF7F8C9A : 0xFFFFB347;
        g.drawString(font, prompt, cx - font.width(prompt) / 2, y + 22,
                promptColor, true);
    }

}
