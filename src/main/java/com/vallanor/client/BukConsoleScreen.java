/*
 * Client-side BUK console: a tick listener opens the screen when the local player operates a
 * BukEntity, accept() stores the server's latest picture and a short per-track trail of returns,
 * and render draws a radar scope and an instrument column from that shared static state. The
 * screen changes nothing locally; clicks, keys and buttons send a BukOrderPayload holding a track
 * id, -1 or the launch order, and the result shows up in a later picture's picked() and ordered().
 * Layout fields are set in init and render. Each frame, scope() rebuilds the glyph hit list and
 * side() rebuilds the row hit list, and mouseClicked resolves clicks against whatever the last
 * frame drew. Velocity estimates come from the stored trails, so speeds and lead lines depend on
 * packet arrival times.
 */
package com.vallanor.client;

import com.vallanor.entity.BukEntity;
import com.vallanor.entity.BukM3Entity;
import com.vallanor.entity.SamVehicle;
import com.vallanor.network.BukConsolePayload;
import com.vallanor.network.BukOrderPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The BUK console: a radar scope, a launch checklist and the target list.
 */
public class BukConsoleScreen extends Screen {

    /**
     * Width of the instrument column at the right edge; the scope fills the rest, and the hover
     * card is clamped so it stays left of it.
     */
    private static final int SIDE_W = 194;
    /**
     * Height of one target-list row, used both to lay rows out in side() and to hit-test them in
     * mouseClicked, so the two agree.
     */
    private static final int ROW = 11;
    private static final int OWN = 0xFF7FE0FF;
    private static final int FOREIGN = 0xFFFF6A55;
    private static final int IGNORED = 0xFF4F7A55;
    private static final int TAKEN = 0xFFFFD447;
    /**
     * picture() treats anything older than this as absent, so the scope loses its sweep and the
     * checklist fails if updates stop arriving.
     */
    private static final long STALE_MILLIS = 2500;
    /**
     * One full sweep turn: angle = (now mod 3000) / 3000 * 360, so 750 ms into a turn gives 90
     * degrees.
     */
    private static final long SWEEP_MILLIS = 3000;
    /** How long a blip keeps glowing after the sweep passes, in ms. */
    private static final float AFTERGLOW = 2400;
    /** How far ahead of the returns the extrapolated heading is drawn. */
    private static final float LEAD_SECONDS = 10F;
    /**
     * Cursor reach for hovering or clicking a glyph, compared as a squared distance (169) to avoid
     * a square root.
     */
    private static final float PICK_RADIUS = 13F;
    /**
     * Most returns kept per track; velocity spans the oldest to the newest of these.
     */
    private static final int PLOTS = 4;
    /** The picture the server last sent. */
    @Nullable
    private static BukConsolePayload picture;
    /**
     * Client wall-clock time of the last picture; also the timestamp written into every trail
     * entry.
     */
    private static long received;

    /**
     * Recent returns per track, in world space and client time.
     */
    private static final Map<Integer, Deque<double[]>> PLOTTED = new HashMap<>();
    /** Whether the player was seated on the previous tick. */
    private static boolean seated;
    /**
     * The vehicle this screen was opened for; tick() compares seat() against it by identity.
     */
    private final BukEntity buk;
    /**
     * Per-track phosphor store fed from the sweep each frame; blip positions and brightness on the
     * scope come from it, not straight from the tracks.
     */
    private final CrtKit.Phosphor glow = new CrtKit.Phosphor();

    /**
     * Panel bounds, set in init from the screen size.
     */
    private int x0, y0, x1, y1;
    /**
     * Scope centre and radius, recomputed on every render; sx, sy and mouseClicked use the values
     * from the last frame.
     */
    private float cx, cy, r;
    /** {sx, sy, track id} for picking a glyph with the cursor. */
    private final List<float[]> marks = new ArrayList<>();
    /** {top y, track id} per listed row for picking from the target list. */
    private final List<int[]> rows = new ArrayList<>();
    /**
     * Left edge and width of the list text, stored by side() for row hit-testing.
     */
    private int listX, listW;
    /**
     * Kept so side() can set its enabled state and label every frame and launch() can check it.
     */
    private CrtKit.Button launchButton;

    public BukConsoleScreen(BukEntity buk) {
        super(Component.translatable("screen.vallanor.buk.title"));
        this.buk = buk;
    }

    /** Opens the console when the operator takes the seat or presses use while seated. */
    public static void register() {
        // Runs after every client tick. It opens the console either on the first tick the player
        // is found operating a BUK or when use is clicked while seated with no other screen open.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            var mc = Minecraft.getInstance();
            BukEntity buk = seat();
            boolean edge = false;
            // Use clicks are drained only while no screen is open; looping until none remain makes
            // several queued clicks count as one press.
            if (buk != null && mc.screen == null) {
                while (mc.options.keyUse.consumeClick()) edge = true;
            }
            // Because seated stays true while riding, closing the console keeps it closed until
            // use is pressed again.
            if (buk != null && mc.screen == null && (edge || !seated)) {
                mc.setScreen(new BukConsoleScreen(buk));
            }
            // Stored after the check so the next tick compares against this tick's state.
            seated = buk != null;
        });
    }

    /**
     * The BUK the local player rides, but only if it is not a wreck and the player is its
     * operator; null in every other case, including no player.
     */
    @Nullable
    static BukEntity seat() {
        var p = Minecraft.getInstance().player;
        return p != null && p.getVehicle() instanceof BukEntity b && !b.isWreck() && b.operator() == p ? b : null;
    }

    /**
     * Keeps the picture and appends each track's position with the arrival time, dropping the
     * oldest so at most PLOTS remain per track.
     */
    public static void accept(BukConsolePayload p) {
        picture = p;
        received = System.currentTimeMillis();
        for (BukConsolePayload.Track t : p.tracks()) {
            Deque<double[]> trail = PLOTTED.computeIfAbsent(t.id(), i -> new ArrayDeque<>());
            trail.addLast(new double[]{t.x(), t.y(), t.z(), received});
            while (trail.size() > PLOTS) trail.removeFirst();
        }
        // Drops trails whose newest return is over 5000 ms old, so a track that reappears later
        // starts fresh instead of averaging across the gap.
        PLOTTED.values().removeIf(plots -> received - plots.peekLast()[3] > 5000);
    }

    /**
     * Returns the picture only if it was built for this vehicle's entity id and is younger than
     * STALE_MILLIS; null means no radar and no target downstream.
     */
    @Nullable
    private BukConsolePayload picture() {
        return picture != null && picture.buk() == buk.getId()
                && System.currentTimeMillis() - received < STALE_MILLIS ? picture : null;
    }

    @Override
    protected void init() {
        x0 = 6;
        y0 = 5;
        x1 = width - 6;
        y1 = height - 5;
        // The instrument column starts 10 px right of the divider and is 20 px narrower than
        // SIDE_W (194 gives 174).
        int sx = x1 - SIDE_W + 10;
        int sw = SIDE_W - 20;
        // Two buttons side by side with a 4 px gap; a width of 174 gives 85 each.
        int half = (sw - 4) / 2;
        // Fixed offset below the panel top, while side() spaces its plate and checklist with its
        // own increments, so changing either layout can make the button overlap the checklist.
        int sy = y0 + 9 + 19 + 11 + 48 + 15 + 3;
        // side() enables this only when every checklist condition holds and no launch is already
        // ordered.
        launchButton = addRenderableWidget(new CrtKit.Button(
                sx + 3, sy, sw - 50, 18, Component.translatable("screen.vallanor.buk.launch"),
                this::launch).guard());
        addRenderableWidget(new CrtKit.Button(
                sx, y1 - 28, half, 14, Component.translatable("screen.vallanor.buk.nearest"),
                this::pickNearest));
        // Sends -1, the same value that right-click on the scope and the X, Backspace and Delete
        // keys send; the screen also uses -1 to mean no pick.
        addRenderableWidget(new CrtKit.Button(
                sx + half + 4, y1 - 28, half, 14, Component.translatable("screen.vallanor.buk.cancel"),
                () -> order(-1)).red());
    }

    @Override
    public void tick() {
        // Close once the player is no longer operating this vehicle.
        if (seat() != buk) onClose();
    }

    /**
     * Sends this vehicle's entity id with a track id, -1 or ORDER_LAUNCH. Nothing changes on the
     * client until a later picture reflects the order.
     */
    private void order(int track) {
        PacketDistributor.sendToServer(new BukOrderPayload(buk.getId(), track));
    }

    /** Foreign threats first, then own tracks, then tracks the BUK can't take; nearest first within each. */
    private List<BukConsolePayload.Track> tracks(@Nullable BukConsolePayload p) {
        // Works on a copy so sorting leaves the payload's list alone; a null picture yields an
        // empty list.
        var list = p == null ? new ArrayList<BukConsolePayload.Track>()
                : new ArrayList<>(p.tracks());
        // Rank 0 is takeable foreign, 1 is takeable own, and 2 is any track the BUK can't take,
        // whoever owns it; ties go by horizontal distance, so a takeable foreign track at 8 km
        // comes before a takeable own one at 1 km.
        list.sort(Comparator
                .comparingInt((BukConsolePayload.Track t) -> !t.takes() ? 2 : t.own() ? 1 : 0)
                .thenComparingDouble(this::distance));
        return list;
    }

    /**
     * Only takeable foreign tracks count, so Space and Tab never pick own tracks; those can be
     * picked only by clicking.
     */
    private static boolean threat(BukConsolePayload.Track t) {
        return t.takes() && !t.own();
    }

    /** Velocity in m/s between the oldest and newest stored returns; zero until there are two. */
    private static double[] velocity(BukConsolePayload.Track t) {
        // Missing or single-entry trails give zero velocity, so new tracks show no lead line and
        // zero speed.
        Deque<double[]> plots = PLOTTED.get(t.id());
        if (plots == null || plots.size() < 2) return new double[3];
        double[] a = plots.peekFirst(), b = plots.peekLast();
        // Times are client arrival times, so packet spacing sets the scale; x going from 100 to
        // 160 across returns 1500 ms apart gives 40 m/s.
        double dt = (b[3] - a[3]) / 1000;
        // Returns closer than 50 ms give zero instead of a huge rate from near-identical
        // timestamps.
        if (dt < 0.05) return new double[3];
        return new double[]{(b[0] - a[0]) / dt, (b[1] - a[1]) / dt, (b[2] - a[2]) / dt};
    }

    /**
     * Horizontal distance from the vehicle; used for sorting, the range readout and list text, not
     * for the envelope check.
     */
    private double distance(BukConsolePayload.Track t) {
        return Math.hypot(t.x() - buk.getX(), t.z() - buk.getZ());
    }

    /**
     * Three-dimensional distance from a point 2 blocks above the vehicle's origin; the envelope,
     * MIN_RANGE and the checklist all use this one.
     */
    private double slant(BukConsolePayload.Track t) {
        return Math.sqrt(Mth.square(t.x() - buk.getX())
                + Mth.square(t.y() - buk.getY() - 2)
                + Mth.square(t.z() - buk.getZ()));
    }

    /* ---- world -> scope ----------------------------------------------- */

    private float sx(double wx) {
        // Scales a world offset so searchRange lands on the rim; with range 8000 and r 100, a
        // point 2000 east maps to cx + 25.
        return (float) (cx + (wx - buk.getX()) * r / buk.searchRange());
    }

    /**
     * World z maps straight to screen y, so negative z (north) is up on the scope.
     */
    private float sy(double wz) {
        return (float) (cy + (wz - buk.getZ()) * r / buk.searchRange());
    }

    /* ---- rendering ---------------------------------------------------- */

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The panel and a two-pixel bevelled divider are drawn under everything else.
        super.renderBackground(g, mouseX, mouseY, partial);
        CrtKit.panel(g, x0, y0, x1, y1);
        // Divider between scope and instruments.
        g.fill(x1 - SIDE_W, y0 + 4, x1 - SIDE_W + 1, y1 - 4, CrtKit.PAINT_LO);
        g.fill(x1 - SIDE_W + 1, y0 + 4, x1 - SIDE_W + 2, y1 - 4, CrtKit.PAINT_HI);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // super.render draws the background and widgets first; the scope and instruments are
        // painted after them.
        super.render(g, mouseX, mouseY, partial);
        BukConsolePayload p = picture();
        List<BukConsolePayload.Track> tracks = tracks(p);
        // The link needs at least one radar in the picture; without it there is no sweep and the
        // first checklist row fails.
        boolean linked = p != null && p.radars() > 0;
        // -1 stands for no pick when there is no picture.
        int picked = p == null ? -1 : p.picked();
        List<BukConsolePayload.Missile> missiles = p == null ? List.of() : p.missiles();

        cx = (x0 + x1 - SIDE_W) / 2F;
        cy = (y0 + y1) / 2F;
        // The radius is the smaller half-extent of the scope area minus a 31 px margin, but at
        // least 24; a 400 by 300 area gives min(119, 169) = 119.
        r = Math.max(24, Math.min((y1 - y0) / 2F - 23 - 8, (x1 - SIDE_W - x0) / 2F - 23 - 8));

        // The hovered track is drawn last so its card sits above the instrument column.
        BukConsolePayload.Track hovered = scope(g, tracks, missiles, picked, linked, mouseX, mouseY);
        side(g, p, tracks, missiles, picked, linked, mouseX, mouseY);
        if (hovered != null) card(g, hovered, mouseX + 12, mouseY + 6);
    }

    /** The radar. Returns the track under the cursor, if any. */
    @Nullable
    private BukConsolePayload.Track scope(GuiGraphics g, List<BukConsolePayload.Track> tracks,
                                          List<BukConsolePayload.Missile> missiles, int picked,
                                          boolean linked, int mouseX, int mouseY) {
        double range = buk.searchRange();
        double engage = buk.engageRange();
        // Engagement radius on the same scale as sx; engage 4000 of a range of 8000 with r 120
        // gives 60 px.
        float er = (float) (engage / range * r);
        long now = System.currentTimeMillis();

        CrtKit.tube(g, font, cx, cy, r);
        // Rings every 2 km beyond 6 km of search range, every 1 km otherwise.
        int rings = range > 6000 ? (int) Math.round(range / 2000) : (int) Math.round(range / 1000);
        // At least two rings; Math.round rounds halves up, so 5000 gives 5 rings and 9000 gives
        // round(4.5) = 5.
        CrtKit.graticule(g, cx, cy, r, Math.max(2, rings));
        // Engagement envelope: inside it the battery is allowed to fire.
        Geom.ring(g, cx, cy, er, 1.6F, 160, CrtKit.phos(0.55F));
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale.
        String km = String.format(java.util.Locale.ROOT, "%.1f", engage / 1000);
        Component zone = Component.translatable("screen.vallanor.buk.zone", km);
        CrtKit.glassText(g, font, zone, Math.round(cx - font.width(zone) / 2F),
                Math.round(cy + er) - 11, 0.6F);
        // The grain seed changes every 90 ms.
        CrtKit.grain(g, cx, cy, r, (int) (now / 90));

        // Sweep and afterglow.
        float angle = linked ? (now % SWEEP_MILLIS) / (float) SWEEP_MILLIS * 360F : Float.NaN;
        if (linked) CrtKit.sweep(g, cx, cy, r, angle, 300F);
        // Without a link the phosphor gets NaN instead of a sweep angle.
        glow.begin(linked ? angle : Float.NaN);
        for (BukConsolePayload.Track t : tracks) {
            // Bearing clockwise from north: atan2(dx, -dz) is 0 for a target at negative z and 90
            // for one at positive x.
            glow.see(t.id(), (float) Math.toDegrees(Math.atan2(t.x() - buk.getX(), -(t.z() - buk.getZ()))),
                    t.x(), t.y(), t.z());
        }
        glow.forget(8000);

        // Where the turret is pointed: hull yaw plus turret yaw.
        float turret = (buk.getYRot() + buk.turretYaw()) * Mth.DEG_TO_RAD;
        // Minecraft yaw 0 faces +z, which points down on this scope, so the 12 px pointer runs
        // along (-sin, cos).
        Geom.line(g, cx, cy, cx - Mth.sin(turret) * 12, cy + Mth.cos(turret) * 12, 1F,
                CrtKit.phos(0.7F), CrtKit.phos(0.05F));
        Geom.disc(g, cx, cy, 2.4F, CrtKit.PHOSPHOR);

        // Rebuilt every frame; mouseClicked picks from the latest list.
        marks.clear();
        BukConsolePayload.Track hovered = null;
        float best = PICK_RADIUS * PICK_RADIUS;
        BukConsolePayload.Track pickedTrack = null;
        for (BukConsolePayload.Track t : tracks) {
            // Looked up before the skips below, so the pick is found even when it has no phosphor
            // position or lies off the scope.
            if (t.id() == picked) pickedTrack = t;
            double[] s = glow.at(t.id());
            // Tracks with no phosphor position are neither drawn nor pickable.
            if (s == null) continue;
            float tx = sx(s[0]), ty = sy(s[2]);
            // Glyphs beyond the rim are skipped both here and when drawing.
            if (Mth.square(tx - cx) + Mth.square(ty - cy) > r * r) continue;
            marks.add(new float[]{tx, ty, t.id()});
            float d = Mth.square(mouseX - tx) + Mth.square(mouseY - ty);
            // The nearest glyph within PICK_RADIUS wins the hover.
            if (d < best) {
                best = d;
                hovered = t;
            }
        }

        // Bearing line from the station to the picked target.
        if (pickedTrack != null && glow.at(picked) != null) {
            double[] s = glow.at(picked);
            Geom.line(g, cx, cy, sx(s[0]), sy(s[2]), 1F, 0x30FFD447, 0xA0FFD447);
        }

        for (BukConsolePayload.Track t : tracks) {
            double[] s = glow.at(t.id());
            if (s == null) continue;
            float tx = sx(s[0]), ty = sy(s[2]);
            if (Mth.square(tx - cx) + Mth.square(ty - cy) > r * r) continue;
            // Unlinked blips draw at full brightness instead of fading between sweeps.
            float brightness = linked ? glow.glow(t.id(), AFTERGLOW) : 1F;
            double[] v = velocity(t);
            // Horizontal speed above 2 m/s (squared, 4); slower tracks get no lead line.
            boolean moving = v[0] * v[0] + v[2] * v[2] > 4;
            // Extrapolated track, drawn ahead of the blip.
            if (t.takes() && moving) {
                // The tip is where the target would be after LEAD_SECONDS at its current velocity;
                // 50 m/s east puts it 500 blocks ahead.
                Geom.line(g, tx, ty,
                        sx(s[0] + v[0] * LEAD_SECONDS), sy(s[2] + v[2] * LEAD_SECONDS), 1F,
                        CrtKit.phos(0.25F + 0.40F * brightness), CrtKit.phos(0.04F));
            }
            // The pick always uses the TAKEN color; tracks the BUK can't take get a fixed dimmer
            // color, and the rest use the phosphor color.
            int color = t.id() == picked ? TAKEN : !t.takes() ? 0xFF6FB57A : CrtKit.PHOSPHOR;
            CrtKit.blip(g, cx, cy, tx, ty, t.takes() ? brightness : brightness * 0.5F, t.own(), color);
            if (t.id() == picked) {
                // Four ticks, 90 degrees apart at radius 10 and 0.6 rad long each, turn once every
                // 2000 ms around the picked blip.
                float spin = (now % 2000) / 2000F * (float) (Math.PI * 2);
                for (int k = 0; k < 4; k++) {
                    float a = spin + k * (float) (Math.PI / 2);
                    Geom.line(g, tx + Mth.cos(a) * 10, ty + Mth.sin(a) * 10,
                            tx + Mth.cos(a + 0.6F) * 10, ty + Mth.sin(a + 0.6F) * 10, 1.5F,
                            TAKEN, TAKEN);
                }
                g.drawString(font, Component.translatable("screen.vallanor.tablet.short." + t.type()),
                        Math.round(tx) + 13, Math.round(ty) - 4, TAKEN, false);
            } else if (t == hovered) {
                // Hover corners are drawn only when the hovered track is not the pick.
                StrelaSight.corners(g, Math.round(tx), Math.round(ty), 8, 3, 0xFFE4FFE8);
            }
        }

        // Missiles in flight, each with a line to its target.
        for (BukConsolePayload.Missile m : missiles) {
            // Missiles use their live coordinates, not the phosphor store, so they move smoothly
            // between sweeps.
            float mx = sx(m.x()), my = sy(m.z());
            if (Mth.square(mx - cx) + Mth.square(my - cy) > r * r) continue;
            // The line to the target is drawn only when the target track has a phosphor position.
            double[] target = glow.at(m.target());
            if (target != null) {
                Geom.line(g, mx, my, sx(target[0]), sy(target[2]), 1F,
                        m.own() ? 0x80FFF6D0 : 0x50B4FFBE, 0x10B4FFBE);
            }
            Geom.disc(g, mx, my, m.own() ? 3.4F : 2.6F, m.own() ? 0x50FFF6D0 : 0x3AB4FFBE);
            Geom.disc(g, mx, my, m.own() ? 1.7F : 1.3F, m.own() ? 0xFFFFF6D0 : CrtKit.PHOSPHOR);
        }

        CrtKit.glass(g, cx, cy, r);
        if (!linked) {
            Component none = Component.translatable("screen.vallanor.buk.no_radar");
            CrtKit.glassText(g, font, none, Math.round(cx) - font.width(none) / 2, Math.round(cy) - 4, 0.95F);
        }
        return hovered;
    }

    /** The instruments: the checklist, the magazine, the target readout and the target list. */
    private void side(GuiGraphics g, @Nullable BukConsolePayload p, List<BukConsolePayload.Track> tracks,
                      List<BukConsolePayload.Missile> missiles, int picked, boolean linked, int mouseX, int mouseY) {
        int sx = x1 - SIDE_W + 10;
        int sw = SIDE_W - 20;
        int y = y0 + 9;
        Component name = Component.translatable(buk instanceof BukM3Entity
                ? "entity.vallanor.buk_m3" : "entity.vallanor.buk");
        CrtKit.plate(g, font, name, sx, y, sw);
        y += 19;

        BukConsolePayload.Track target = null;
        for (BukConsolePayload.Track t : tracks) if (t.id() == picked) target = t;
        // Acquired needs a radar link and the picked track present in the current picture.
        boolean acquired = linked && target != null;
        // Cleared needs the slant range between MIN_RANGE and engageRange, both ends inclusive.
        boolean cleared = acquired && slant(target) <= buk.engageRange() && slant(target) >= BukEntity.MIN_RANGE;
        // Ready needs the launcher stage UP and at least one missile.
        boolean ready = buk.stage() == SamVehicle.Stage.UP && buk.ammo() > 0;

        // ---- the checklist --------------------------------------------
        CrtKit.heading(g, font, Component.translatable("screen.vallanor.buk.steps"), sx, y, sw);
        y += 11;
        // blocked threads through the rows: the first unmet row shows its reason in amber and sets
        // it, and later unmet rows are greyed without reasons.
        boolean blocked = false;
        blocked = step(g, sx, y, linked, Component.translatable("screen.vallanor.buk.step.radar"),
                Component.translatable("screen.vallanor.buk.step.radar_hint", 1500), blocked);
        y += 12;
        Component trackName = target == null ? Component.translatable("screen.vallanor.buk.step.target_none")
                : Component.translatable("screen.vallanor.buk.step.target",
                Component.translatable("screen.vallanor.tablet.short." + target.type()));
        // A pick that exists (picked >= 0) but isn't acquired reads as lost; no pick shows the
        // hint instead.
        blocked = step(g, sx, y, acquired, trackName,
                Component.translatable(picked >= 0 ? "screen.vallanor.buk.step.lost"
                        : "screen.vallanor.buk.step.target_hint"), blocked);
        y += 12;
        // Below MIN_RANGE this row says the target is too near; otherwise it gives the km beyond
        // the envelope, so slant 7300 with engage 6000 shows 1.3, and no target shows 0.0.
        Component zoneMsg = target != null && slant(target) < BukEntity.MIN_RANGE
                ? Component.translatable("screen.vallanor.buk.step.zone_near")
                : Component.translatable("screen.vallanor.buk.step.zone_far",
                String.format(java.util.Locale.ROOT, "%.1f",
                        target == null ? 0.0 : Math.max(0, slant(target) - buk.engageRange()) / 1000));
        blocked = step(g, sx, y, cleared, Component.translatable("screen.vallanor.buk.step.zone"),
                zoneMsg, blocked);
        y += 12;
        Component armMsg = buk.ammo() <= 0 ? Component.translatable("screen.vallanor.buk.step.empty")
                : Component.translatable("screen.vallanor.buk.step.raising");
        // The return value is dropped because no row follows.
        step(g, sx, y, ready, Component.translatable("screen.vallanor.buk.step.ready"), armMsg, blocked);
        y += 15;

        // ---- fire --------------------------------------------------------
        boolean armed = acquired && cleared && ready;
        // While the server reports a launch ordered, the button is disabled and relabelled even if
        // every condition holds.
        boolean lit = p != null && p.ordered();
        launchButton.active = armed && !lit;
        launchButton.setMessage(Component.translatable(lit ? "screen.vallanor.buk.launch_ordered"
                : "screen.vallanor.buk.launch"));

        // Magazine lamps, three to a row.
        int magLeft = sx + sw - 36;
        // Three lamps per row, lit while i < ammo; a maxAmmo of 4 gives a row of three and a row
        // of one.
        for (int i = 0; i < buk.maxAmmo(); i++) {
            int col = i % 3, row = i / 3;
            CrtKit.lamp(g, magLeft + 4 + col * 12, y + 4 + row * 10, 2.8F, CrtKit.GREEN_LAMP, i < buk.ammo());
        }
        // The reload countdown appears only while it is positive.
        if (buk.reloadSeconds() > 0) {
            Component t = Component.translatable("screen.vallanor.buk.seconds", buk.reloadSeconds());
            CrtKit.engraved(g, font, t, sx + sw - 18 - font.width(t) / 2, y + 23, CrtKit.ENGRAVE_DIM);
        }
        y += 34;

        // ---- target readout -----------------------------------------------
        int half = (sw - 4) / 2;
        if (target != null) {
            double[] v = velocity(target);
            // Speed in m/s times 3.6 gives km/h, climb rate included.
            long speed = Math.round(Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) * 3.6);
            // floorMod keeps the bearing in 0 to 359: -90 becomes 270, and 359.6 rounded to 360
            // becomes 000.
            int bearing = Math.floorMod(Math.round((float) Math.toDegrees(
                    Math.atan2(target.x() - buk.getX(), -(target.z() - buk.getZ())))), 360);
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.azimuth_short"),
                    String.format(java.util.Locale.ROOT, "%03d", bearing), sx, y, half, 30, CrtKit.AMBER);
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.range_short"),
                    String.format(java.util.Locale.ROOT, "%.1f", distance(target) / 1000),
                    sx + half + 4, y, half, 34, cleared ? CrtKit.AMBER : TAKEN);
            // Height is relative to the vehicle's origin, rounded to whole blocks.
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.height_short"),
                    Long.toString(Math.round(target.y() - buk.getY())), sx, y + 13, half, 34, CrtKit.AMBER);
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.speed_short"),
                    Long.toString(speed), sx + half + 4, y + 13, half, 34, CrtKit.AMBER);
        } else {
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.azimuth_short"),
                    "---", sx, y, half, 30, 0xFF5A3A14);
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.range_short"),
                    "--.-", sx + half + 4, y, half, 34, 0xFF5A3A14);
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.height_short"),
                    "----", sx, y + 13, half, 34, 0xFF5A3A14);
            CrtKit.readout(g, font, Component.translatable("screen.vallanor.crt.speed_short"),
                    "----", sx + half + 4, y + 13, half, 34, 0xFF5A3A14);
        }
        y += 30;

        // ---- the target list -----------------------------------------------
        CrtKit.heading(g, font,
                Component.translatable("screen.vallanor.buk.targets", tracks.size()), sx, y, sw);
        y += 11;
        int listBottom = y1 - 34;
        CrtKit.inset(g, sx, y, sx + sw, listBottom, CrtKit.GLASS);
        listX = sx + 3;
        listW = sw - 6;
        rows.clear();
        int ly = y + 3;
        for (BukConsolePayload.Track t : tracks) {
            // Rows stop once the next would pass listBottom - 2; tracks past that are neither
            // listed nor clickable in the list, though the heading still counts all of them.
            if (ly + ROW > listBottom - 2) break;
            // The hover highlight applies only to takeable rows, and the pick's highlight takes
            // precedence over it.
            boolean hot = mouseX >= sx && mouseX < sx + sw && mouseY >= ly - 1 && mouseY < ly + ROW - 1;
            if (t.id() == picked) {
                g.fill(sx + 1, ly - 1, sx + sw - 1, ly + ROW - 1, 0x40FFD447);
            } else if (hot && t.takes()) {
                g.fill(sx + 1, ly - 1, sx + sw - 1, ly + ROW - 1, CrtKit.phos(0.15F));
            }
            float tint = !t.takes() ? 0.35F : 0.9F;
            Component kind = Component.translatable("screen.vallanor.tablet.short." + t.type());
            // ◇ marks own tracks and ◆ foreign ones.
            CrtKit.glassText(g, font, Component.literal(t.own() ? "◇ " : "◆ ").append(kind), listX, ly, tint);
            Component right = t.takes() ? Component.translatable("screen.vallanor.buk.track",
                    String.format(java.util.Locale.ROOT, "%.1f", distance(t) / 1000),
                    Math.round(t.y() - buk.getY()))
                    : Component.translatable("screen.vallanor.buk.not_for_buk");
            // Only the upper bound is checked here, so targets too close still show bright.
            boolean inEnvelope = t.takes() && slant(t) <= buk.engageRange();
            CrtKit.glassText(g, font, right, listX + listW - font.width(right), ly,
                    !t.takes() ? 0.35F : inEnvelope ? 1F : 0.6F);
            // Top y and track id for mouseClicked; every listed row is clickable, takeable or not.
            rows.add(new int[]{ly, t.id()});
            ly += ROW;
        }
        // A single dash stands in for an empty list.
        if (tracks.isEmpty()) {
            CrtKit.glassText(g, font, Component.literal("—"), listX, ly, 0.5F);
        }
        CrtKit.engraved(g, font, Component.translatable("screen.vallanor.buk.hint"),
                sx, y1 - 12, CrtKit.ENGRAVE_DIM);
    }

    /** One checklist row; returns whether this or an earlier row is still unmet. */
    private boolean step(GuiGraphics g, int x, int y, boolean done, Component name,
                         Component reason, boolean greyed) {
        int color = done ? CrtKit.GREEN_LAMP : CrtKit.RED_LAMP;
        // The lamp stays unlit only for an unmet row after the first blocked one.
        CrtKit.lamp(g, x + 4, y + 4, 2.8F, color, done || !greyed);
        if (done) {
            CrtKit.engraved(g, font, name, x + 13, y, CrtKit.ENGRAVE);
        } else if (greyed) {
            CrtKit.engraved(g, font, name, x + 13, y, 0xFF838A78);
        } else {
            g.drawString(font, reason, x + 13, y, CrtKit.AMBER, false);
            // This row becomes the first unmet one, so every later row is greyed.
            return true;
        }
        return greyed;
    }

    private void launch() {
        // Re-checks the button state because Enter reaches this path without the button, so the
        // keyboard can't skip the checklist.
        if (launchButton.active) order(BukEntity.ORDER_LAUNCH);
    }

    /**
     * The card is as wide as its longer line plus 10 px.
     */
    private void card(GuiGraphics g, BukConsolePayload.Track t, int x, int y) {
        Component kind = Component.translatable("screen.vallanor.tablet.short." + t.type());
        Component info;
        if (t.takes()) {
            double[] v = velocity(t);
            long speed = Math.round(Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) * 3.6);
            info = Component.translatable("screen.vallanor.buk.card",
                    String.format(java.util.Locale.ROOT, "%.1f", distance(t) / 1000),
                    Math.round(t.y() - buk.getY()), speed);
        } else {
            info = Component.translatable("screen.vallanor.buk.not_for_buk");
        }
        int w = Math.max(font.width(kind), font.width(info)) + 10;
        // x is clamped so the card stops short of the instrument column; y is not clamped.
        x = Math.min(x, x1 - SIDE_W - w - 4);
        g.fill(x, y, x + w, y + 24, 0xE0041007);
        g.fill(x, y, x + 1, y + 24, CrtKit.phos(0.8F));
        CrtKit.glassText(g, font, kind, x + 5, y + 3, 1F);
        CrtKit.glassText(g, font, info, x + 5, y + 13, 0.75F);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so the buttons win over the scope and list beneath them.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // The scope accepts clicks up to 4 px beyond the rim.
        boolean inScope = Mth.square(mouseX - cx) + Mth.square(mouseY - cy) <= Mth.square(r + 4);
        // Right-click inside the scope clears the pick; other buttons besides left are ignored.
        if (button == 1 && inScope) {
            order(-1);
            return true;
        }
        if (button != 0) return false;
        float[] best = null;
        double bd = PICK_RADIUS * PICK_RADIUS;
        // Uses the glyph positions from the last frame; the nearest within PICK_RADIUS is ordered.
        for (float[] m : marks) {
            double d = Mth.square(mouseX - m[0]) + Mth.square(mouseY - m[1]);
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        if (best != null) {
            order((int) best[2]);
            return true;
        }
        // A row spans the full inset width, listX - 3 to listX + listW + 3, and its drawn height.
        for (int[] row : rows) {
            if (mouseX >= listX - 3 && mouseX < listX + listW + 3
                    && mouseY >= row[0] - 1 && mouseY < row[0] + ROW - 1) {
                order(row[1]);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Keys handled here are consumed; anything else, Escape included, falls through to the
        // default handling.
        switch (key) {
            case GLFW.GLFW_KEY_SPACE -> {
                pickNearest();
                return true;
            }
            case GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                order(-1);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                launch();
                return true;
            }
            case GLFW.GLFW_KEY_TAB -> {
                pickNext();
                return true;
            }
            default -> {
                return super.keyPressed(key, scan, modifiers);
            }
        }
    }

    private void pickNearest() {
        // Among threats in distance order, this takes the first one inside the envelope by slant
        // range, else the nearest threat; with no threats nothing is sent.
        var list = tracks(picture()).stream().filter(BukConsoleScreen::threat).toList();
        list.stream().filter(t -> slant(t) <= buk.engageRange()).findFirst()
                .or(() -> list.stream().findFirst())
                .ifPresent(t -> order(t.id()));
    }

    private void pickNext() {
        BukConsolePayload p = picture();
        var list = tracks(p).stream().filter(BukConsoleScreen::threat).toList();
        if (list.isEmpty()) return;
        int at = -1;
        // at stays -1 when the current pick is not a threat, so the order goes to the first
        // threat; from the last it wraps to index 0, so with three threats, 2 becomes 0.
        for (int i = 0; i < list.size(); i++) if (p != null && list.get(i).id() == p.picked()) at = i;
        order(list.get((at + 1) % list.size()).id());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
