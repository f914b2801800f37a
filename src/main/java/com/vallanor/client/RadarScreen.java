/*
 * Full-screen console for a deployed radar truck, kept open only while the player rides it: a
 * north-up plan display on the left and an instrument deck SIDE_W wide on the right. Each frame,
 * render pulls the latest blip list for this truck from RadarClient and records the blips in a
 * CrtKit.Phosphor while the antenna is up. It then draws only the positions and glow the phosphor
 * reports. The same pass finds the nearest non-own contact, which the deck describes. tick closes
 * the screen when the player leaves or the truck is gone or wrecked, and keeps the antenna
 * button's label and enabled state in step with the truck's stance.
 */
package com.vallanor.client;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.network.RadarScopePayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Deployed radar truck, styled as a mobile command console: the PPI sits
 * left and a deck of panels (status lamps, indicator readouts, nearest
 * contact, antenna switch) sits right.
 *
 * The scope renders the server-streamed blips ({@link RadarScopePayload})
 * through a phosphor afterglow, so contacts fade between sweeps.
 */
public class RadarScreen extends Screen {
    /**
     * Width of the instrument deck; the scope gets the remaining width and the seam is drawn at
     * the deck's left edge.
     */
    private static final int SIDE_W = 156;
    /**
     * Fade time passed to the phosphor's glow for each blip; blips with a glow below 0.02 are not
     * drawn.
     */
    private static final float AFTERGLOW = 2600f;

    private final RadarTruckEntity radar;
    /**
     * Holds last-seen positions per blip id across frames; render calls begin, see, forget and
     * then at/glow in that order.
     */
    private final CrtKit.Phosphor phosphor = new CrtKit.Phosphor();
    /**
     * Frame bounds, set in init from the current screen size.
     */
    private int x0, y0, x1, y1;
    private CrtKit.Button antenna;

    public RadarScreen(RadarTruckEntity radar) {
        super(Component.translatable("screen.vallanor.radar.title"));
        this.radar = radar;
    }

    @Override
    protected void init() {
        x0 = 6;
        y0 = 5;
        x1 = width - 6;
        y1 = height - 5;
        int sx = x1 - SIDE_W + 8;
        // Sits at the bottom of the deck; pressing it asks RadarClient to toggle the antenna, and
        // tick sets its label.
        antenna = addRenderableWidget(new CrtKit.Button(sx, y1 - 38, SIDE_W - 16, 16,
                Component.empty(), () -> RadarClient.toggle(radar)));
        // Must run after the button exists, since tick writes to it; it also sets the label before
        // the first frame and closes at once if the player is no longer aboard.
        tick();
    }

    @Override
    public void tick() {
        // Close when the crew leaves, the entity despawns, or the truck is
        // wrecked.
        if (minecraft.player == null || minecraft.player.getVehicle() != radar
                || radar.isRemoved() || radar.isWreck()) {
            onClose();
            return;
        }
        var stance = radar.stance();
        // Offers folding while the antenna is up and raising otherwise; the button is enabled only
        // in UP or STOWED.
        antenna.setMessage(Component.translatable(stance == RadarTruckEntity.Stance.UP
                ? "screen.vallanor.radar.fold" : "screen.vallanor.radar.raise"));
        antenna.active = stance == RadarTruckEntity.Stance.UP
                || stance == RadarTruckEntity.Stance.STOWED;
    }

    private boolean kasta() {
        // Selects the deck nameplate.
        return radar.kind == ArmyTruckEntity.Kind.KAMAZ_KASTA;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        CrtKit.panel(g, x0, y0, x1, y1);
        // Bolted seam between the scope and the instrument deck.
        g.fill(x1 - SIDE_W, y0 + 4, x1 - SIDE_W + 1, y1 - 4, 0xFF2C362A);
        g.fill(x1 - SIDE_W + 1, y0 + 4, x1 - SIDE_W + 2, y1 - 4, 0xFF687A62);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Blips for this truck's entity id, as last received from the server.
        List<RadarScopePayload.Blip> blips = RadarClient.scopeOf(radar.getId());
        boolean up = radar.radarUp();
        double range = radar.range();

        // ===== the scope ==============================================
        float cx = (x0 + x1 - SIDE_W) / 2f;
        float cy = (y0 + y1) / 2f;
        // Largest radius that leaves 31 units of margin both vertically and horizontally, never
        // below 24; e.g. a 480 by 270 screen gives min(99, 125) = 99.
        float radius = Math.max(24f, Math.min((y1 - y0) / 2f - 23f - 8f, (x1 - SIDE_W - x0) / 2f - 23f - 8f));
        CrtKit.tube(g, font, cx, cy, radius);
        CrtKit.graticule(g, cx, cy, radius, 4);
        for (int i = 1; i < 4; i++) {
            // Range labels at a quarter, a half and three quarters of the radius, in km with one
            // decimal and printed up the north axis; range 4000 reads 1.0, 2.0, 3.0.
            String km = String.format(Locale.ROOT, "%.1f", range * i / 4.0 / 1000.0);
            CrtKit.glassText(g, font, Component.literal(km), Math.round(cx) + 3, Math.round(cy - radius * i / 4f) + 2, 0.45f);
        }
        // Antenna yaw is added to the hull yaw and shifted by 180, turning yaw (0 = south) into a
        // compass bearing (0 = north) that matches the per-blip bearing below.
        float sweep = Mth.wrapDegrees(radar.getYRot() + radar.antennaYaw(partialTick) + 180f);
        long now = System.currentTimeMillis();
        // The grain seed changes every 90 ms.
        CrtKit.grain(g, cx, cy, radius, (int) (now / 90));
        if (up) {
            CrtKit.sweep(g, cx, cy, radius, sweep, 300f);
            phosphor.begin(sweep);
        } else {
            // NaN tells the phosphor there is no sweep while the antenna is down.
            phosphor.begin(Float.NaN);
        }

        double k = radius / range;
        RadarScopePayload.Blip nearest = null;
        double bestD = Double.MAX_VALUE;
        for (RadarScopePayload.Blip b : blips) {
            // Horizontal offset from the truck; the nearest search uses squared distance, so no
            // root is taken per blip.
            double dx = b.x() - radar.getX(), dz = b.z() - radar.getZ();
            if (up) {
                // Bearing clockwise from north (-Z).
                float bearing = (float) Math.toDegrees(Math.atan2(dx, -dz));
                // Blips are recorded only while radiating, so with the antenna down nothing new is
                // seen.
                phosphor.see(b.id(), bearing, b.x(), b.y(), b.z());
            }
            double d2 = dx * dx + dz * dz;
            // Own units are plotted but never chosen as nearest; on a tie the earlier blip is
            // kept.
            if (!b.own() && d2 < bestD) {
                bestD = d2;
                nearest = b;
            }
        }
        phosphor.forget(8000L);
        for (RadarScopePayload.Blip b : blips) {
            // The position is the one the phosphor stored, not the live blip; with the antenna
            // down glow is 0, so every blip is skipped.
            double[] p = phosphor.at(b.id());
            float glow = up ? phosphor.glow(b.id(), AFTERGLOW) : 0f;
            if (p == null || glow < 0.02f) {
                continue;
            }
            // North-up map with no rotation: east is right and south (+Z) is down, scaled by
            // radius / range; at range 4000 and radius 99, a contact 2000 blocks east sits 49.5 px
            // right of the centre.
            float bx = (float) (cx + (p[0] - radar.getX()) * k);
            float by = (float) (cy + (p[2] - radar.getZ()) * k);
            // Points outside the tube circle are not drawn.
            if (Mth.square(bx - cx) + Mth.square(by - cy) > radius * radius) {
                continue;
            }
            // The nearest contact gets a pale yellow tint, and the label brightens with glow from
            // 0.25 to 0.85.
            CrtKit.blip(g, cx, cy, bx, by, glow, b.own(),
                    b == nearest ? 0xFFFFF2B0 : 0xFFB4FFBE);
            CrtKit.glassText(g, font, Component.translatable("screen.vallanor.tablet.short." + b.type()),
                    Math.round(bx) + 6, Math.round(by) - 4, 0.25f + 0.60f * glow);
        }
        CrtKit.glass(g, cx, cy, radius);
        if (!up) {
            var stance = radar.stance();
            // Shows the stance name over the dark scope; stance STOWED, for example, uses the key
            // ending in state.stowed.
            Component state = Component.translatable("screen.vallanor.radar.state." + stance.name().toLowerCase(Locale.ROOT));
            CrtKit.glassText(g, font, state, Math.round(cx) - font.width(state) / 2, Math.round(cy) - 4, 0.9f);
        }

        // ===== the instrument deck ====================================
        int sx = x1 - SIDE_W + 10, sw = SIDE_W - 20, ty = y0 + 10;
        CrtKit.plate(g, font, Component.translatable(kasta()
                ? "screen.vallanor.console.radar.kasta" : "screen.vallanor.console.radar.trml"), sx, ty - 1, sw);
        ty += 22;
        var stance = radar.stance();
        // Any stance other than UP or STOWED counts as the antenna in motion.
        boolean moving = stance != RadarTruckEntity.Stance.UP && stance != RadarTruckEntity.Stance.STOWED;
        long contacts = blips.stream().filter(b -> !b.own()).count();
        // Shared blink that toggles every 350 ms.
        boolean blink = now / 350 % 2 == 0;
        int cols = sx + sw / 6;
        CrtKit.lamp(g, font, cols, ty, 0xFF5CFF6E, up,
                Component.translatable("screen.vallanor.crt.radiate"));
        CrtKit.lamp(g, font, cols + sw / 3, ty, 0xFFFFD447, moving && blink,
                Component.translatable("screen.vallanor.crt.antenna"));
        // When any non-own blip exists, the target lamp blinks while radiating and stays lit while
        // the antenna is down.
        CrtKit.lamp(g, font, cols + 2 * sw / 3, ty, 0xFFFF4A3A, contacts > 0 && (blink || !up),
                Component.translatable("screen.vallanor.crt.targets"));
        ty += 26;

        CrtKit.heading(g, font, Component.translatable("screen.vallanor.crt.indicator"), sx, ty, sw);
        ty += 12;
        CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.scale"),
                String.format(Locale.ROOT, "%.1f", range / 1000.0), sx, ty, sw, 46, 0xFFFFA43B);
        ty += 14;
        CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.count"),
                blips.size() + "/" + contacts, sx, ty, sw, 46, contacts > 0 ? 0xFFFF4A3A : 0xFFFFA43B);
        ty += 14;
        if (minecraft.level != null) {
            // Shifts day time by 6000 so tick 0 reads 06:00; minutes are the remainder scaled to
            // 60, e.g. t = 13500 shows 13:30.
            long t = (minecraft.level.getDayTime() + 6000L) % 24000L;
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.time"),
                    String.format(Locale.ROOT, "%02d:%02d", t / 1000, t % 1000 * 60 / 1000),
                    sx, ty, sw, 46, 0xFFFFA43B);
        }
        ty += 20;

        CrtKit.heading(g, font, Component.translatable("screen.vallanor.crt.nearest"), sx, ty, sw);
        ty += 12;
        if (nearest != null) {
            double dx = nearest.x() - radar.getX(), dz = nearest.z() - radar.getZ();
            // Compass azimuth rounded and folded into 0..359, e.g. -90 becomes 270, then printed
            // as three digits.
            int az = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(dx, -dz))), 360);
            CrtKit.engraved(g, font, Component.translatable(
                    "screen.vallanor.tablet.short." + nearest.type()), sx, ty, 0xFFE6DFC4);
            ty += 12;
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.azimuth"),
                    String.format(Locale.ROOT, "%03d", az), sx, ty, sw, 46, 0xFFFFA43B);
            ty += 14;
            // Range in km, from the squared distance kept by the nearest search.
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.range"),
                    String.format(Locale.ROOT, "%.2f", Math.sqrt(bestD) / 1000.0), sx, ty, sw, 46, 0xFFFFA43B);
            ty += 14;
            // Height is the absolute Y of the contact, not its height relative to the truck.
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.height"),
                    Long.toString(Math.round(nearest.y())), sx, ty, sw, 46, 0xFFFFA43B);
        } else {
            // Dimmed placeholder in the azimuth slot when there is no non-own contact.
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.azimuth"), "---", sx, ty + 12, sw, 46, 0xFF5A3A14);
        }

        Component close = Component.translatable("screen.vallanor.radar.close");
        CrtKit.engraved(g, font, close, sx, y1 - 16, 0xFFB4AE95);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the console is open.
        return false;
    }
}
