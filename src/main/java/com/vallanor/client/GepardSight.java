package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.CannonAirDefence;
import com.vallanor.entity.DerivatsiyaEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.network.StrelaCommandPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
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
 * Gun-sight overlay for the operator of a cannon air-defence vehicle: a centre cross, a pipper on
 * the gun's bore line, brackets and a lead mark on the locked target, brackets and lead marks on
 * other contacts in view, and the radar scope. On the Pantsir it also marks the missile target and
 * shows a readiness line. The Skynex draws its own sight instead.
 *
 * <p>Client-side input: the attack hold is edge-sent to the server as a fire-hold command, a use
 * tap on the Pantsir sends a missile launch command, and the player's own attack (and, on the
 * Pantsir, use) input is swallowed so it doesn't swing or break blocks.
 */
public final class GepardSight {
    private GepardSight() {
    }

    private static final int RING = 0xE0_E8F0F6, SHADOW = 0x70_000000;
    private static final int PIPPER = 0xFF_35C7FF;
    private static final int LEAD_FAINT = 0xB0_FFB347;
    private static final int MISSILE = 0xFF_7CFF8A;
    /**
     * Other contacts: those within this range and this half-cone (degrees) around the view
     * direction get brackets and a lead mark, at most this many.
     */
    private static final double OTHERS_RANGE = 2000.0, OTHERS_CONE = 32.0;
    private static final int OTHERS_MOST = 6;

    /** Last fire-hold state sent — edge detection for the attack hold. */
    private static boolean triggerSent;
    /** Last use-key state handled — edge detection for missile launch taps. */
    private static boolean useHeld;

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAbove(VanillaGuiLayers.CROSSHAIR, VallaNor.id("gepard_sight"), GepardSight::render));

        // The optic is OUR reticle: no vanilla crosshair or messages over the sight.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
            // The seat check comes first, so these layers draw normally whenever the player is not
            // operating a gun.
            if (seat() != null && (event.getName().equals(VanillaGuiLayers.CROSSHAIR)
                    || event.getName().equals(VanillaGuiLayers.OVERLAY_MESSAGE))) {
                event.setCanceled(true);
            }
        });
        // Hide the player's hand while in the operator's seat.
        NeoForge.EVENT_BUS.addListener((RenderHandEvent event) -> {
            if (seat() != null) {
                event.setCanceled(true);
            }
        });

        // Swallow the player's own attack input while in the operator's seat, and the use input
        // on the Pantsir, where use is the missile launch tap.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            CannonAirDefence gun = seat();
            // Attack is always swallowed in the seat. Use is swallowed only on the Pantsir, so
            // other guns keep the normal use input.
            if (gun != null && (event.isAttack() || (event.isUseItem() && gun instanceof PantsirEntity))) {
                event.setCanceled(true);
                // Without this the cancelled input would still swing the arm.
                event.setSwingHand(false);
            }
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> trigger());
    }

    private static @Nullable CannonAirDefence seat() {
        LocalPlayer player = Minecraft.getInstance().player;
        // The sight, input capture and hidden hand apply only to the operator of a gun that is not
        // a wreck; passengers and other riders keep the normal HUD and controls.
        return player != null && player.getVehicle() instanceof CannonAirDefence gun
                && !gun.isWreck() && gun.operator() == player ? gun : null;
    }

    /**
     * Edge-send the attack hold (command FIRE, fire hold) and, on the Pantsir, send a use tap as
     * command MISSILE (missile launch).
     */
    private static void trigger() {
        Minecraft mc = Minecraft.getInstance();
        CannonAirDefence gepard = seat();
        // Opening a screen counts as a release: down becomes false, and a FIRE 0 is sent while
        // still seated.
        boolean down = gepard != null && mc.screen == null && mc.options.keyAttack.isDown();
        // A command goes out only when the hold state changes, not on every tick it stays held.
        if (down != triggerSent) {
            triggerSent = down;
            if (gepard != null) {
                PacketDistributor.sendToServer(new StrelaCommandPayload(gepard.entity().getId(),
                        StrelaCommandPayload.FIRE, (byte) (down ? 1 : 0)));
            }
        }
        boolean use = gepard instanceof PantsirEntity && mc.screen == null && mc.options.keyUse.isDown();
        // Only the press edge sends MISSILE, so holding use launches once. A new tap needs a
        // release first.
        if (use && !useHeld) {
            PacketDistributor.sendToServer(new StrelaCommandPayload(gepard.entity().getId(),
                    StrelaCommandPayload.MISSILE, (byte) 0));
        }
        // This is updated on every tick, even out of the seat, so getting back in with use held
        // does not count as a tap.
        useHeld = use;
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        CannonAirDefence gepard = seat();
        if (gepard == null || mc.options.hideGui) return;
        // A Pantsir always falls through to this sight, even when it is also a SkynexEntity.
        if (gepard instanceof SkynexEntity skynex && !(gepard instanceof PantsirEntity)) {
            // The Skynex draws its own sight, and only while at its monitor.
            if (SkynexPc.atMonitor()) {
                SkynexPc.sight(g, mc, skynex, delta.getGameTimeDeltaPartialTick(true));
            }
            return;
        }
        Font font = mc.font;
        float pt = delta.getGameTimeDeltaPartialTick(true);
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        Camera camera = mc.gameRenderer.getMainCamera();

        // Centre cross (shadow pass, then ring colour), then the pipper on the gun's bore line.
        for (int pass = 0; pass < 2; pass++) {
            // The shadow pass is offset one pixel down and right and drawn first, so the ring
            // colour lands on top of it.
            int o = pass == 0 ? 1 : 0;
            int c = pass == 0 ? SHADOW : RING;
            // Each arm is 6 px long, from 3 to 9 px off centre, which leaves a gap around the 1 px
            // centre dot.
            g.fill(cx - 9 + o, cy + o, cx - 3 + o, cy + 1 + o, c);
            g.fill(cx + 4 + o, cy + o, cx + 10 + o, cy + 1 + o, c);
            g.fill(cx + o, cy - 9 + o, cx + 1 + o, cy - 3 + o, c);
            g.fill(cx + o, cy + 4 + o, cx + 1 + o, cy + 10 + o, c);
            g.fill(cx + o, cy + o, cx + 1 + o, cy + 1 + o, c);
        }
        int[] pipper = StrelaSight.project(camera, g, gepard.gunDirection());
        if (pipper != null) StrelaSight.box(g, pipper[0] - 2, pipper[1] - 2, 5, PIPPER);

        // LOCK: corner brackets on the locked target + its lead mark.
        GuidedMunition target = gepard.currentTarget();
        if (target != null) {
            // Aim at mid-height of the bounding box, not at its base.
            Vec3 at = target.getPosition(pt).add(0, target.getBbHeight() / 2.0, 0);
            int[] p = StrelaSight.project(camera, g, at.subtract(camera.getPosition()));
            // The brackets are skipped when the point does not project, but the lead mark below is
            // still drawn.
            if (p != null) StrelaSight.corners(g, p[0], p[1], 6, 2, 0xFF_FF5A4F);
            LeadMark.drawMain(g, font, camera, target, pt, gepard.trunnion(),
                    roundSpeed(gepard), gepard.gunDirection(), reach(gepard));
        }

        othersLed(g, mc, camera, gepard, target, pt);
        RadarScope.draw(g, mc, gepard, pt);

        // Pantsir: missile target mark + status line.
        if (gepard instanceof PantsirEntity pantsir) missiles(g, mc, camera, pantsir, pt, cx, cy);
    }

    /** Pantsir-only target diamond and readiness line. */
    private static void missiles(GuiGraphics g, Minecraft mc, Camera camera,
                                 PantsirEntity pantsir, float pt, int cx, int cy) {
        // Candidates: far-tracked drones plus rendered munitions and Su-24Ms; the Pantsir picks
        // its sight target from them.
        java.util.List<Entity> seen = new java.util.ArrayList<>(com.vallanor.client.FarDrones.drones());
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof GuidedMunition || entity instanceof com.vallanor.entity.Su24mEntity)
                seen.add(entity);
        }
        // A target is picked only with the radar deployed and at least one missile left. Otherwise
        // the status line explains why.
        Entity target = pantsir.deployed() && pantsir.missiles() > 0
                ? pantsir.sightTarget(seen) : null;
        if (target != null) {
            Vec3 at = target.getPosition(pt).add(0, target.getBbHeight() / 2.0, 0);
            int[] p = StrelaSight.project(camera, g, at.subtract(camera.getPosition()));
            if (p != null) {
                diamond(g, p[0], p[1], 11, MISSILE);
                g.drawString(mc.font, Component.translatable("hud.vallanor.pantsir.mark",
                                String.format(java.util.Locale.ROOT, "%.1f",
                                        at.distanceTo(pantsir.trunnion()) / 1000.0)),
                        p[0] + 14, p[1] - 4, MISSILE, true);
            }
        }
        Component status;
        int statusColor;
        // The checks run in priority order: radar down, then empty, then no target, then ready.
        if (!pantsir.deployed()) {
            status = Component.translatable("hud.vallanor.pantsir.radar_down",
                    SkynexPc.KEY.getTranslatedKeyMessage());
            statusColor = 0xFF_FFB347;
        } else if (pantsir.missiles() <= 0) {
            status = Component.translatable("hud.vallanor.pantsir.empty");
            statusColor = 0xFF_FF5A4F;
        } else if (target == null) {
            status = Component.translatable("hud.vallanor.pantsir.no_target");
            statusColor = 0xFF_7F8C9A;
        } else {
            status = Component.translatable("hud.vallanor.pantsir.ready",
                    mc.options.keyUse.getTranslatedKeyMessage());
            statusColor = MISSILE;
        }
        // This sits 22 px below centre, clear of the cross arms, which reach 10 px.
        g.drawCenteredString(mc.font, status, cx, cy + 22, statusColor);
    }

    private static void diamond(GuiGraphics g, int x, int y, int r, int color) {
        // This is a diamond outline: each step puts four points with |dx| + |dy| = r. At i = 0 and
        // i = r the pairs repeat the same pixel.
        for (int i = 0; i <= r; i++) {
            int j = r - i;
            g.fill(x - i, y - j, x - i + 1, y - j + 1, color);
            g.fill(x + i, y - j, x + i + 1, y - j + 1, color);
            g.fill(x - i, y + j, x - i + 1, y + j + 1, color);
            g.fill(x + i, y + j, x + i + 1, y + j + 1, color);
        }
    }

    /** Round speed used for the lead solution. */
    private static double roundSpeed(CannonAirDefence gun) {
        // The Derivatsiya uses 50, every other gun 58.
        return gun instanceof DerivatsiyaEntity ? 50 : 58;
    }

    /** Gun reach passed to the main lead mark. */
    private static double reach(CannonAirDefence gun) {
        return gun instanceof DerivatsiyaEntity ? 1200 : 1000;
    }

    /**
     * Brackets up to {@link #OTHERS_MOST} other flying contacts in the view cone, nearest the
     * view axis first, each with a lead mark; with nothing locked the first gets the full lead
     * mark, the rest a faint one.
     */
    private static void othersLed(GuiGraphics g, Minecraft mc, Camera camera, CannonAirDefence gun,
                                  @Nullable GuidedMunition target, float pt) {
        Vec3 eye = camera.getPosition();
        Vec3 look = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        // The cone is kept as a cosine, so the test is a dot-product comparison: cos 32° ≈ 0.848.
        double cone = Math.cos(OTHERS_CONE * Mth.DEG_TO_RAD);
        // Contacts from the far-tracked drone list plus the rendered entities.
        java.util.List<GuidedMunition> seen = new java.util.ArrayList<>();
        java.util.List<GuidedMunition> all = new java.util.ArrayList<>(com.vallanor.client.FarDrones.drones());
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof GuidedMunition m) all.add(m);
        }
        for (GuidedMunition m : all) {
            // Skips the locked target, which already has its own marks, and anything not flying or
            // falling.
            if (m == target || !m.isFlying() || m.getState() == GuidedMunition.State.FALLING) continue;
            Vec3 to = m.getPosition(pt).subtract(eye);
            double range = to.length();
            // The lower bound of 4 drops contacts right at the camera. dot/range is the cosine of
            // the angle off the view axis.
            if (range > 4 && range < OTHERS_RANGE && to.dot(look) / range > cone) seen.add(m);
        }
        // Sorting on the negated cosine puts the contact closest to the view axis first.
        seen.sort(java.util.Comparator.comparingDouble((GuidedMunition m) ->
                -m.getPosition(pt).subtract(eye).normalize().dot(look)));
        for (int i = 0; i < Math.min(OTHERS_MOST, seen.size()); i++) {
            GuidedMunition m = seen.get(i);
            // The full mark goes only to the first contact and only with no lock; with a lock
            // every other contact gets the faint mark.
            boolean first = i == 0 && target == null;
            Vec3 at = m.getPosition(pt).add(0, m.getBbHeight() / 2.0, 0);
            int[] p = StrelaSight.project(camera, g, at.subtract(eye));
            if (p != null) {
                StrelaSight.corners(g, p[0], p[1],
                        first ? 6 : 5, 2, first ? 0xFF_FF5A4F : 0xA0_FF5A4F);
            }
            // With nothing locked, the contact nearest the view axis gets the full lead mark;
            // everything else stays compact.
            if (first) {
                LeadMark.drawMain(g, mc.font, camera, m, pt, gun.trunnion(), roundSpeed(gun),
                        gun.gunDirection(), reach(gun));
            } else {
                LeadMark.draw(g, camera, m, pt, gun.trunnion(), roundSpeed(gun), LEAD_FAINT);
            }
        }
    }

}
