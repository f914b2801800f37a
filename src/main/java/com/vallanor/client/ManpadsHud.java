package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.item.ManpadsItem;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The MANPADS sight, drawn over the crosshair: a ring at the seeker's cone, the
 * search / locking / locked status with a lock progress bar, or a hint to raise
 * the launcher while it is not yet at the shoulder.
 */
public final class ManpadsHud {

    private static final int RING = 0xB0D6DEE8;
    private static final int HELD = 0xE0FFB347;
    private static final int LOCKED = 0xF0FF5A4F;
    private static final int HINT = 0xA0D6DEE8;

    private ManpadsHud() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                        VallaNor.id("manpads_sight"), ManpadsHud::render));
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.options.hideGui) {
            return;
        }
        ManpadsItem item = ManpadsItem.held(player);
        if (item == null) {
            return;
        }

        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        float up = ManpadsClient.raised(delta.getGameTimeDeltaPartialTick(false));
        ManpadsItem.Seeker seeker = ManpadsClient.seeker();
        // The reticle appears only once the launcher is at least 90% raised and a seeker exists.
        if (up < 0.90F || seeker == null) {
            // Not raised yet: a hint for how to raise it, no reticle.
            Component hint = Component.translatable("hud.vallanor.manpads.raise",
                    mc.options.keyUse.getTranslatedKeyMessage());
            g.drawString(mc.font, hint, cx - mc.font.width(hint) / 2,
                    g.guiHeight() - 62, HINT, true);
            return;
        }

        // A negative target means nothing is held.
        boolean held = seeker.target() >= 0;
        boolean locked = seeker.locked();
        // Half of the scaled FOV in radians; the ring radius in pixels follows from
        // the cone's tangent against it over half the frame height.
        double fov = mc.options.fov().get() * 0.8D * Mth.DEG_TO_RAD / 2.0;
        // Example: FOV 70 gives a 28° half-angle (tan ≈ 0.532), and a 5° cone (tan ≈ 0.0875) on a
        // 240 px high frame gives a radius of 120 × 0.0875 / 0.532 ≈ 20 px.
        int r = (int) Math.round(g.guiHeight() / 2.0 * Math.tan(item.kind.cone * Mth.DEG_TO_RAD) / Math.tan(fov));
        int colour = locked ? LOCKED : held ? HELD : RING;

        // The ring marks this seeker's cone.
        for (int i = 0; i < 64; i++) {
            double a = Math.PI * 2 * i / 64;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, colour);
        }

        Component text;
        if (locked) {
            text = Component.translatable("hud.vallanor.manpads.locked",
                    mc.options.keyAttack.getTranslatedKeyMessage());
        } else if (held) {
            text = Component.translatable("hud.vallanor.manpads.locking",
                    String.format(Locale.ROOT, "%.1f",
                            Math.max(0, ManpadsItem.LOCK_TICKS - seeker.ticks()) / 20.0F));
        } else {
            text = Component.translatable("hud.vallanor.manpads.search");
        }
        // The status text sits 24 px above the ring, so it moves as the cone size changes.
        int ty = cy - r - 24;
        g.drawString(mc.font, text, cx - mc.font.width(text) / 2, ty, colour, true);

        if (held && !locked) {
            int w = 60;
            // The float cast avoids integer division, and the clamp keeps the fill within the 60
            // px bar.
            int f = Math.round(w * Math.min(1.0F, seeker.ticks() / (float) ManpadsItem.LOCK_TICKS));
            // The backing is one pixel larger on every side than the 2 px fill drawn below it.
            g.fill(cx - w / 2 - 1, ty + 11, cx + w / 2 + 1, ty + 15, 0xA0000000);
            g.fill(cx - w / 2, ty + 12, cx - w / 2 + f, ty + 14, HELD);
        }
    }
}
