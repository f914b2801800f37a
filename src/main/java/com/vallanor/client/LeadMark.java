package com.vallanor.client;

import com.vallanor.client.map.MapIcons;
import com.vallanor.entity.Ballistics;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The marker held on a moving target's predicted position - where a round fired this
 * instant meets it. The intercept time comes from
 * {@link Ballistics#interceptTicks(Vec3, Vec3, Vec3, double)} with the round's speed and
 * the target's per-tick velocity.
 */
final class LeadMark {
    private static final int COLOR = 0xFFFFB347;
    /** Colour when the pipper sits on the mark. */
    private static final int ON = 0xFF5BD68A;
    /** Colour when the intercept lies beyond reach. */
    private static final int FAR = 0xFF9AA7B4;

    private static final float MAIN = 13.0F;
    private static final float OTHER = 10.0F;
    private static final float HALO = 17.0F;
    private static final float DOT = 3.5F;
    private static final float TEXT = 0.6F;
    private static final int DOT_STEP = 4;
    private static final int ON_MARK = 5;

    /** Whether lead marks are drawn at all. */
    static boolean shown = true;

    private LeadMark() {
    }

    /**
     * The mark alone, in the default colour. Nothing is drawn when there is no intercept.
     */
    static void draw(GuiGraphics g, Camera camera, Entity target, float partialTick, Vec3 gun, double speed) {
        draw(g, camera, target, partialTick, gun, speed, COLOR);
    }

    /** The mark alone, in the given colour. */
    static void draw(GuiGraphics g, Camera camera, Entity target, float partialTick,
                     Vec3 gun, double speed, int color) {
        if (!shown) {
            return;
        }
        Lead lead = lead(g, camera, target, partialTick, gun, speed);
        if (lead == null) {
            return;
        }
        tie(g, lead, color, OTHER);
        MapIcons.draw(g, MapIcons.Icon.LEAD, lead.at()[0] + 0.5F,
                lead.at()[1] + 0.5F, OTHER, 0.0F, color);
    }

    /**
     * The main gun's full mark: the spot - coloured by range and by where the pipper sits -
     * plus the intercept readout.
     */
    static void drawMain(GuiGraphics g, Font font, Camera camera, Entity target, float partialTick,
                         Vec3 gun, double speed, Vec3 gunDir, double reach) {
        if (!shown) {
            return;
        }
        Lead lead = lead(g, camera, target, partialTick, gun, speed);
        if (lead == null) {
            return;
        }
        int[] p = lead.at();
        float x = p[0] + 0.5F;
        float y = p[1] + 0.5F;
        double range = lead.aim().distanceTo(gun);
        boolean far = range > reach;
        // In reach and the pipper within a few pixels of the mark counts as on target.
        int[] pipper = StrelaSight.project(camera, g, gunDir);
        boolean on = !far && pipper != null
                && Math.abs(pipper[0] - p[0]) <= ON_MARK && Math.abs(pipper[1] - p[1]) <= ON_MARK;
        int color = far ? FAR : on ? ON : COLOR;
        tie(g, lead, color, MAIN);
        if (on) {
            MapIcons.draw(g, MapIcons.Icon.GLOW, x, y,
                    24.0F, 0.0F, MapIcons.alpha(ON, 0.3F));
        }
        MapIcons.draw(g, far ? MapIcons.Icon.LEAD_FAR : MapIcons.Icon.LEAD, x, y, MAIN, 0.0F, color);
        if (far) {
            float top = y - 8.5F;
            label(g, font, Component.translatable("hud.vallanor.lead.far"),
                    x, top - 7.0F, color);
        }
        Component info = Component.translatable("hud.vallanor.lead.info",
                String.format(Locale.ROOT, "%.1f", lead.ticks() / 20.0), Math.round(range));
        label(g, font, info, x, y + MAIN * 0.5F + 2.0F, far ? FAR : 0xFFE8F0F6);
    }

    /**
     * Where the round and the target meet, plus the reference points on screen - or null when
     * no intercept exists this instant or the point is off the projection.
     */
    @Nullable
    private static Lead lead(GuiGraphics g, Camera camera, Entity target, float partialTick,
                             Vec3 gun, double speed) {
        Vec3 now = target.getPosition(partialTick).add(0.0, target.getBbHeight() / 2.0F, 0.0);
        Vec3 velocity = target.position().subtract(target.xo, target.yo, target.zo);
        double t = Ballistics.interceptTicks(gun, now, velocity, speed);
        if (t <= 0.0) {
            return null;
        }
        Vec3 aim = now.add(velocity.scale(t));
        Vec3 eye = camera.getPosition();
        int[] p = StrelaSight.project(camera, g, aim.subtract(eye));
        return p == null ? null
                : new Lead(aim, t, p, StrelaSight.project(camera, g, now.subtract(eye)));
    }

    /**
     * A dotted line on screen from the target to the mark, the dots growing more opaque
     * towards the mark and stopping short of it.
     */
    private static void tie(GuiGraphics g, Lead lead, int color, float markSize) {
        int[] t = lead.target();
        int[] p = lead.at();
        if (t == null) {
            return;
        }
        double dx = p[0] - t[0];
        double dy = p[1] - t[1];
        double length = Math.sqrt(dx * dx + dy * dy);
        double end = length - markSize * 0.45;
        double step = Math.max(DOT_STEP, end / 40.0);
        for (double s = step; s < end; s += step) {
            float k = (float) (s / end);
            MapIcons.draw(g, MapIcons.Icon.LEAD_DOT,
                    (float) (t[0] + 0.5 + dx * s / length),
                    (float) (t[1] + 0.5 + dy * s / length),
                    DOT, 0.0F, MapIcons.alpha(color, 0.3F + 0.7F * k));
        }
    }

    private static void label(GuiGraphics g, Font font, Component text,
                              float cx, float y, int color) {
        int w = font.width(text);
        g.pose().pushPose();
        g.pose().translate(cx, y, 0.0F);
        g.pose().scale(TEXT, TEXT, 1.0F);
        int x = -w / 2;
        g.fill(x - 3, -2, x + w + 2, 9, 0x80000000);
        g.drawString(font, text, x, 0, color, false);
        g.pose().popPose();
    }

    private record Lead(Vec3 aim, double ticks, int[] at, @Nullable int[] target) {
    }
}
