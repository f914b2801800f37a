package com.vallanor.client;

import com.vallanor.client.map.MapDraw;
import com.vallanor.client.map.MapIcons;
import com.vallanor.client.map.TabletMapView;
import com.vallanor.entity.Artillery;
import com.vallanor.item.MissionPlan;
import com.vallanor.network.FireMissionPayload;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The fire panel for an {@link Artillery} piece, shown while the player rides it. A map on
 * which the target is placed, with the minimum and maximum range rings and the spread of the
 * rounds about the point of aim, beside a side panel with the load, the salvo and the target.
 */
public class FirePanelScreen extends Screen {

    private static final int BAR = 22;
    private static final int SIDE = 186;
    private static final int PANEL = 0xFF080C10;
    private static final int LINE = 0xFF1E2B38;
    private static final int CELL = 0xFF101820;
    private static final int CARD = 0xFF0D141B;
    private static final int RANGE_RING = 0x90FF5A4F; // maximum range: where it can reach
    private static final int NEAR_RING = 0x60FFC24A; // minimum range: the blind zone around the piece
    private static final int SPREAD_RING = 0xC0FFC24A;
    private static final int BAD = 0xFFFF5A4F;
    private static final int EMPTY = 0xFF2A3440;
    private static final int HE = 0xFFECB630, CLUSTER = 0xFF56BEE6;
    /** Tops of the load, salvo and target blocks of the side panel, below the bar. */
    private static final int LOAD_Y = 8;
    private static final int SALVO_Y = 92;
    private static final int TARGET_Y = 176;
    private static final int PIPS = 12;

    /** Recent falls as {x, z, time in ms}, newest last. */
    private static final ArrayDeque<double[]> FALLS = new ArrayDeque<>();
    /** How long a fall stays marked on the map. */
    private static final long FALLS_SHOWN = 120_000L;
    private static final int FALL = 0xFFFF5A4F;

    /** The line from the piece to the near edge of the spread. */
    private static final int LINE_OF_FIRE = 0x60FFC24A;
    /** Fill of the spread about the point of aim. */
    private static final int PATCH = 0x30FFC24A;
    /** Fill and rim of the area a zone salvo is sprayed over. */
    private static final int AREA_FILL = 0x2456BEE6;
    private static final int AREA_RING = 0xC056BEE6;

    /**
     * Plans are keyed by entity id and held statically, so a gun's target, salvo and zone survive
     * closing and reopening the panel until forget() clears them.
     */
    private static final Map<Integer, BlockPos> TARGET = new HashMap<>();
    private static final Map<Integer, Integer> SALVO = new HashMap<>();
    /** Whether each gun's plan is sprayed over an area rather than laid at the point. */
    private static final Map<Integer, Boolean> ZONE = new HashMap<>();
    /** Each gun's chosen step along {@link Artillery#AREAS}. */
    private static final Map<Integer, Integer> AREA = new HashMap<>();
    private final Entity vehicle;
    private final Artillery gun;
    private final TabletMapView map;
    private final double[] laptopView;
    private TabletWidgets.Button fire;
    private TabletWidgets.Stepper zoneWidth;
    private boolean closed;

    /**
     * The panel is authored in its own small pixel space; {@link #k} scales that space to the
     * real screen.
     */
    private float k = 1f;

    private FirePanelScreen(Entity vehicle) {
        // The vehicle must be an Artillery; the casts here and below fail for any other entity.
        super(Component.translatable("screen.vallanor.fire_panel." + ((Artillery) vehicle).panelName() + ".title"));
        this.vehicle = vehicle;
        this.gun = (Artillery) vehicle;
        // Remember the shared map view so it can be put back when the panel closes.
        this.laptopView = TabletMapView.saveView();
        this.map = new TabletMapView(
                () -> MissionPlan.EMPTY.withTarget(Optional.ofNullable(TARGET.get(vehicle.getId()))),
                p -> {
                    if (p.target().isPresent()) TARGET.put(vehicle.getId(), p.target().get());
                    else TARGET.remove(vehicle.getId());
                });
        map.setStart(() -> Optional.of(vehicle.position()));
        map.centerOn(vehicle.blockPosition());
        map.setTool(TabletMapView.Tool.TARGET);
        map.setOverlay(this::overlay);
        map.hideOwn();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Author in the small space and scale up to the real screen, capped at a GUI scale of 2.
        // The screen size is re-divided by the same factor so the layout below works in the
        // space the widgets are in.
        double guiScale = minecraft.getWindow().getGuiScale();
        // Above GUI scale 2 everything is drawn at an effective scale of 2. At GUI scale 4, k is
        // 0.5, so a screen 480 wide becomes 960 authored units, drawn back into 480 by the pose
        // scale in render.
        k = guiScale > 2f ? (float) (2.0 / guiScale) : 1f;
        // Rounded up so the authored space still covers the whole screen once multiplied by k.
        width = Mth.ceil(width / k);
        height = Mth.ceil(height / k);
        map.setScissorScale(k);

        // The map fills everything left of the side panel and below the bar.
        map.setBounds(0, BAR, width - SIDE, height - BAR);

        int x0 = width - SIDE + 8, w = SIDE - 16;
        int half = (w - 4) / 2;
        // The fire button sits on a 4-pixel gap above the 18-high row of stand-down and back.
        fire = addRenderableWidget(new TabletWidgets.Button(x0, height - 8 - 18 - 4 - 26, w, 26,
                tr("fire"), this::fire).danger());
        addRenderableWidget(new TabletWidgets.Button(x0, height - 8 - 18, half, 18,
                tr("stand_down"), this::standDown));
        addRenderableWidget(new TabletWidgets.Button(x0 + half + 4, height - 8 - 18, w - half - 4, 18,
                tr("back"), this::onClose));

        // The plan: how many rounds go at the target; the digit keys also set it.
        addRenderableWidget(new TabletWidgets.Stepper(x0, 128, w, 13, own("salvo"),
                this::salvo, v -> SALVO.put(vehicle.getId(), v),
                1, () -> Math.max(1, Math.min(gun.maxSalvo(), gun.rounds())), 1, n -> Component.literal(Integer.toString(n))));

        // Ranging at the point or spraying over an area, and the width of the area.
        addRenderableWidget(new TabletWidgets.Button(x0, 156, half, 14, tr("mode.ranging"),
                () -> ZONE.put(vehicle.getId(), false)).selected(() -> !zone()));
        addRenderableWidget(new TabletWidgets.Button(x0 + half + 4, 156, w - half - 4, 14, tr("mode.zone"),
                () -> ZONE.put(vehicle.getId(), true)).selected(this::zone));
        zoneWidth = addRenderableWidget(new TabletWidgets.Stepper(x0, 174, w, 13, tr("zone"),
                this::zoneStep, s -> AREA.put(vehicle.getId(), s), 0, () -> Artillery.AREAS.length - 1, 1,
                FirePanelScreen::areaName));
        zoneWidth.visible = zone();
    }

    /** Whether fire is to be spread over an area rather than laid at the point. */
    private boolean zone() {
        return ZONE.getOrDefault(vehicle.getId(), false);
    }

    /** The step on {@link Artillery#AREAS} the area is chosen at. */
    private int zoneStep() {
        // Clamped on every read so a stored or default step outside AREAS cannot index past it.
        return Mth.clamp(AREA.getOrDefault(vehicle.getId(), Artillery.DEFAULT_AREA_STEP), 0, Artillery.AREAS.length - 1);
    }

    /** The radius the fire is to be sprayed over; zero when ranging at the point. */
    private int area() {
        return zone() ? Artillery.AREAS[zoneStep()] : 0;
    }

    /** The label for a step along the area sizes. */
    public static Component areaName(int i) {
        return tr("metres", Artillery.AREAS[Mth.clamp(i, 0, Artillery.AREAS.length - 1)]);
    }

    /** Draws the circle a zone's fire is sprayed within: a fill with a rim over it. */
    public static void drawZone(GuiGraphics g, float cx, float cy, double r) {
        fillEllipse(g, cx, cy, 1, 0, r, r, AREA_FILL);
        ellipse(g, cx, cy, 1, 0, r, r, AREA_RING);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.vallanor.fire_panel." + key, args);
    }

    private Component own(String key, Object... args) {
        return tr(gun.panelName() + "." + key, args);
    }

    private int salvo() {
        // With nothing stored, the salvo defaults to the most the piece allows. It is then clamped
        // to between 1 and the smaller of maxSalvo and rounds, and never drops below 1 even with
        // no rounds. With maxSalvo 8, rounds 3 and 6 stored, it gives 3.
        int n = SALVO.getOrDefault(vehicle.getId(), gun.maxSalvo());
        return Mth.clamp(n, 1, Math.max(1, Math.min(gun.maxSalvo(), gun.rounds())));
    }

    /** Distance from the piece to a point on the ground, in blocks. */
    private double far(BlockPos t) {
        // Measured to the block's centre, hence the 0.5, and only across the ground, ignoring
        // height.
        return Math.hypot(t.getX() + 0.5 - vehicle.getX(), t.getZ() + 0.5 - vehicle.getZ());
    }

    /** Whether the point lies in the band the piece can reach: outside the blind zone, within the reach. */
    private boolean inReach(BlockPos t) {
        double d = far(t);
        // Both ends are inclusive: a point exactly at the minimum or maximum range counts as in
        // reach.
        return d >= gun.minRange() && d <= gun.maxRange();
    }

    /** Fire is available only with a target in reach, rounds left, and the piece not loading. */
    private boolean ready() {
        BlockPos t = TARGET.get(vehicle.getId());
        return t != null && inReach(t) && gun.rounds() > 0 && !gun.loading();
    }

    /**
     * Fire the plan: {@link #salvo()} rounds at the marked point, or spread over a radius of it
     * when the panel is in zone mode.
     */
    private void fire() {
        // Checked again because Enter and the button can fire between ticks, while the button's
        // active flag is only refreshed in tick().
        if (!ready()) return;
        PacketDistributor.sendToServer(new FireMissionPayload(vehicle.getId(),
                Optional.of(TARGET.get(vehicle.getId())), salvo(), area()));
        onClose();
    }

    /** Sends an empty mission, clearing the plan. */
    private void standDown() {
        // Does not clear the local target or close the panel.
        PacketDistributor.sendToServer(new FireMissionPayload(vehicle.getId(), Optional.empty(), 0, 0));
    }

    @Override
    public void tick() {
        // The panel closes once the player is off this vehicle or the piece is wrecked.
        if (minecraft.player == null || minecraft.player.getVehicle() != vehicle || gun.isWreck()) {
            onClose();
            return;
        }
        fire.active = ready();
        // Refreshed every tick because the plus and minus keys can switch zone mode without
        // touching the buttons.
        zoneWidth.visible = zone();
    }

    @Override
    public void removed() {
        // Restore the saved view only once, keeping the current scale.
        if (!closed) { closed = true; TabletMapView.restoreView(new double[]{laptopView[0], laptopView[1], TabletMapView.scale()}); }
        super.removed();
    }

    /**
     * Empty, so nothing is drawn behind the panel; the map, bar and side panel cover the screen
     * between them.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Clears every remembered plan and fall mark. */
    static void forget() {
        TARGET.clear();
        SALVO.clear();
        ZONE.clear();
        AREA.clear();
        FALLS.clear();
    }

    /**
     * Marks a round's fall, keeping at most the newest 400.
     *
     * @param x the impact's x coordinate
     * @param z the impact's z coordinate
     */
    static void fallMark(double x, double z) {
        FALLS.addLast(new double[]{x, z, System.currentTimeMillis()});
        // Bounds the queue; the oldest mark is dropped first.
        while (FALLS.size() > 400) {
            FALLS.removeFirst();
        }
    }

    /**
     * The board: the gun's reach, the spread for the range to the target, the zone when one is
     * chosen, and the recent falls.
     */
    private void overlay(GuiGraphics g, TabletMapView v) {
        double s = TabletMapView.scale();
        double cx = v.screenX(vehicle.getX()), cy = v.screenY(vehicle.getZ());
        ring(g, cx, cy, gun.maxRange() * s, RANGE_RING);
        ring(g, cx, cy, gun.minRange() * s, NEAR_RING);

        BlockPos t = TARGET.get(vehicle.getId());
        if (t != null) {
            double tx = v.screenX(t.getX() + 0.5), ty = v.screenY(t.getZ() + 0.5);
            double len = Math.hypot(tx - cx, ty - cy);
            // When the target sits on the piece's own screen point there is no direction, so the
            // axis falls back to (0, 1) instead of dividing by zero.
            double ux = len < 1e-6 ? 0 : (tx - cx) / len;
            double uy = len < 1e-6 ? 1 : (ty - cy) / len;
            // The spread is oriented along the line of fire, with a minimum on-screen size.
            double[] spread = gun.spread(far(t));
            // Floors of 9 and 5 authored pixels keep a small spread visible at a far zoom.
            double along = Math.max(9, spread[0] * s), across = Math.max(5, spread[1] * s);
            // The line stops at the near edge of the spread, along minus the axis, so it does not
            // cross the patch.
            MapDraw.line(g, (int) cx, (int) cy, (int) (tx - ux * along), (int) (ty - uy * along), 0, LINE_OF_FIRE);
            if (zone()) drawZone(g, (float) tx, (float) ty, area() * s);
            fillEllipse(g, tx, ty, ux, uy, along, across, PATCH);
            ellipse(g, tx, ty, ux, uy, along, across, inReach(t) ? SPREAD_RING : BAD);
        }

        // Recent impacts as small crosses, fading out with age.
        long now = System.currentTimeMillis();
        for (double[] f : FALLS) {
            // Age runs from 0 at the fall to 1 at FALLS_SHOWN; older marks are skipped here but
            // stay in FALLS until pushed out or forgotten.
            float age = (now - (long) f[2]) / (float) FALLS_SHOWN;
            if (age >= 1f) continue;
            int x = (int) v.screenX(f[0]), y = (int) v.screenY(f[1]);
            // Alpha falls as 1 minus age squared, so a mark stays nearly solid at first and fades
            // faster later. At 60 s, age is 0.5 and alpha is round(255 × 0.75) = 191.
            int a = Math.round(255 * (1f - age * age));
            int d = a << 24 | 0xFF5A4F;
            MapDraw.line(g, x - 2, y - 2, x + 2, y + 2, 0, d);
            MapDraw.line(g, x - 2, y + 2, x + 2, y - 2, 0, d);
        }
    }

    /**
     * A filled ellipse: {@code ux, uy} the unit axis along which {@code along} is measured,
     * {@code across} measured perpendicular to it. Drawn as a fan of quads from the centre.
     */
    private static void fillEllipse(GuiGraphics g, double cx, double cy, double ux, double uy, double along, double across, int c) {
        int n = 48;
        float px = 0, py = 0;
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n, f = Math.cos(a) * along, w = Math.sin(a) * across;
            // Rotates the point: f lies along (ux, uy) and w along the perpendicular (-uy, ux).
            float x = (float) (cx + ux * f - uy * w), y = (float) (cy + uy * f + ux * w);
            // The last two corners are the same point, so each quad is a triangle of the fan from
            // the centre.
            if (i > 0) Geom.quad(g, (float) cx, (float) cy, px, py, x, y, x, y, c, c, c, c);
            px = x;
            py = y;
        }
    }

    private static void ring(GuiGraphics g, double cx, double cy, double r, int color) {
        ellipse(g, cx, cy, 1, 0, r, r, color);
    }

    private static void ellipse(GuiGraphics g, double cx, double cy, double ux, double uy, double along, double across, int color) {
        int n = 96, px = 0, py = 0;
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n, f = Math.cos(a) * along, w = Math.sin(a) * across;
            int x = (int) (cx + ux * f - uy * w), y = (int) (cy + uy * f + ux * w);
            if (i > 0) MapDraw.line(g, px, py, x, y, 0, color);
            px = x;
            py = y;
        }
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float partialTick) {
        // The pose scale below shrinks drawing by k, so the pointer is divided by k to match.
        int mouseX = (int) (realMouseX / k), mouseY = (int) (realMouseY / k);
        g.pose().pushPose();
        g.pose().scale(k, k, 1);

        map.render(g, mouseX, mouseY, partialTick);

        g.fill(0, 0, width, BAR, PANEL);
        g.fill(0, BAR - 1, width, BAR, LINE);
        g.drawString(font, title, 8, 7, 0xFFD6DEE8, false);
        Component hint = tr("hint");
        // The hint is shown only when there is room for it beside the title.
        if (8 + font.width(title) + 16 + font.width(hint) < width - 8) {
            g.drawString(font, hint, width - 8 - font.width(hint), 7, 0xFF7F8C9A, false);
        }

        int px = width - SIDE, x0 = px + 8, x1 = width - 8;
        g.fill(px, BAR, width, height, PANEL);
        g.fill(px, BAR, px + 1, height, LINE);

        String ammo = gun.ammoKey();
        int y = LOAD_Y + 22;
        // What is loaded, and how many rounds.
        header(g, own("block_load"), x0, x1, y);
        // Every key other than "cluster", null included, takes the HE colour.
        int ammoColour = "cluster".equals(ammo) ? CLUSTER : HE;
        if (gun.loading()) {
            g.drawString(font, tr("loading"), x0, y + 14, 0xFFFFB347, false);
        } else if (ammo == null) {
            g.drawString(font, own("empty"), x0, y + 14, 0xFFFFB347, false);
        } else {
            Component nature = own("ammo_long." + ammo);
            g.fill(x0, y + 12, x0 + font.width(nature) + 8, y + 24, ammoColour);
            g.drawString(font, nature, x0 + 4, y + 14, 0xFF101418, false);
        }

        if (!gun.loading()) {
            Component count = tr("count", gun.rounds(), gun.capacity());
            g.drawString(font, count, x1 - font.width(count), y + 14,
                    gun.rounds() > 0 ? 0xFFD6DEE8 : 0xFFFFB347, false);
        }
        drawLoad(g, x0, x1, y + 30, ammoColour);

        y = SALVO_Y + 22;
        header(g, tr("block.salvo"), x0, x1, y);
        // Only the first PIPS rounds of a salvo get a pip.
        int pips = Math.min(PIPS, gun.maxSalvo());
        // Pip width shares the column less the 3-pixel gaps. With a width of 170 and 12 pips it is
        // (170 − 33) / 12 = 11.
        int n = salvo(), pip = (x1 - x0 - (pips - 1) * 3) / pips;
        for (int i = 0; i < pips; i++) {
            int bx = x0 + i * (pip + 3), by = y + 32;
            // Bright for rounds in the salvo, muted for other rounds loaded, dark for empty capacity.
            g.fill(bx, by, bx + pip, by + 4,
                    i < n && i < gun.rounds() ? 0xFF35C7FF : i < gun.rounds() ? 0xFF3A4A5A : EMPTY);
        }
        if (!zone()) {
            g.drawString(font, tr("ranging_hint", 40), x0, y + 62, 0xFF7F8C9A, false);
        }

        // The point of aim and what fire at it would be.
        y = TARGET_Y + 22;
        header(g, tr("block.target"), x0, x1, y);
        BlockPos t = TARGET.get(vehicle.getId());
        g.fill(x0, y + 12, x1, y + 62, CARD);
        if (t == null) {
            g.drawString(font, tr("no_target"), x0 + 5, y + 18, 0xFF7F8C9A, false);
            g.drawString(font, tr("no_target_hint"), x0 + 5, y + 30, 0xFF7F8C9A, false);
        } else {
            boolean reach = inReach(t);
            g.drawString(font, tr("coords", t.getX(), t.getZ()), x0 + 5, y + 17,
                    reach ? 0xFFD6DEE8 : BAD, false);
            row(g, tr("range"), reach
                    ? tr("metres", (int) Math.round(far(t)))
                    : tr("out_of_reach", (int) Math.round(far(t))), x0 + 5, x1 - 5, y + 29,
                    reach ? 0xFF35C7FF : BAD);
            row(g, tr("flight_label"), tr("seconds", (int) Math.round(gun.flightSeconds(far(t)))),
                    x0 + 5, x1 - 5, y + 40, 0xFFD6DEE8);
            double[] spread = gun.spread(far(t));
            // A round spread shows one figure, the radius. Otherwise the two figures are the full
            // lengths along and across, twice each half-axis.
            Component sizes = spread[0] == spread[1]
                    ? tr("metres", (int) Math.round(spread[0]))
                    : tr("spread_size", (int) Math.round(2 * spread[0]), (int) Math.round(2 * spread[1]));
            row(g, tr("spread_label"), sizes, x0 + 5, x1 - 5, y + 51, 0xFFD6DEE8);
        }

        // The piece's stance: a dot and a word.
        int sy = height - 8 - 18 - 4 - 26 - 16;
        // Green when stowed and ready to fire, grey when stowed but not ready, amber while not
        // stowed.
        int dot = gun.stowed() ? (ready() ? 0xFF3BD16F : 0xFF7F8C9A) : 0xFFFFB347;
        MapIcons.draw(g, MapIcons.Icon.LEAD_DOT, x0 + 4, sy + 4, 8f, 0f, dot);
        g.drawString(font, tr("stance." + gun.stanceKey()), x0 + 12, sy,
                gun.stowed() ? 0xFFD6DEE8 : 0xFFFFB347, false);

        super.render(g, mouseX, mouseY, partialTick);
        g.pose().popPose();
    }

    /**
     * The load, one cell per slot in the piece's columns; a loaded cell takes the colour of
     * its ammunition.
     */
    private void drawLoad(GuiGraphics g, int x0, int x1, int y, int color) {
        int cols = Math.max(1, gun.slotColumns());
        // Rows round up. Ten slots in four columns make three rows.
        int rows = (gun.capacity() + cols - 1) / cols;
        // The box widens by 40 when there are more than four columns.
        int w = 96 + (cols > 4 ? 40 : 0), h = 48;
        int left = x0 + (x1 - x0 - w) / 2, top = y;
        g.fill(left, top, left + w, top + h, CELL);
        frame(g, left, top, left + w, top + h, LINE);
        float cw = (w - 8f) / cols, ch = (h - 8f) / rows;
        for (int slot = 0; slot < gun.capacity(); slot++) {
            // Cell centres: slots fill each row left to right, then move down a row.
            float cx = left + 4 + cw * (slot % cols + .5f), cy = top + 4 + ch * (slot / cols + .5f);
            boolean full = gun.loaded(slot);
            // Up to twelve slots are drawn as rings; more as a row of tubes with their tops showing.
            if (gun.capacity() <= 12) {
                float d = Math.min(cw, ch) * .85f;
                MapIcons.draw(g, MapIcons.Icon.RING, cx, cy, d, 0f, full ? color : EMPTY);
                if (full) MapIcons.draw(g, MapIcons.Icon.LEAD_DOT, cx, cy, d * .55f, 0f, color);
            } else {
                // Floors keep a tube at least 2 wide and 4 tall when many slots shrink the cells.
                int cellW = Math.max(2, Math.round(cw * .45f)), cellH = Math.max(4, Math.round(ch * .7f));
                int bx = Math.round(cx - cellW / 2f), by = Math.round(cy - cellH / 2f);
                g.fill(bx, by + 2, bx + cellW, by + cellH, full ? color : EMPTY);
                g.fill(bx + 1, by, bx + cellW - 1, by + 2, full ? 0xFFB8BFC6 : EMPTY);
            }
        }
    }

    private void header(GuiGraphics g, Component name, int x0, int x1, int y) {
        g.drawString(font, name, x0, y, 0xFF5F7A93, false);
        int lx = x0 + font.width(name) + 5;
        g.fill(lx, y + 4, x1, y + 5, LINE);
    }

    private void row(GuiGraphics g, Component label, Component value, int x0, int x1, int y, int color) {
        g.drawString(font, label, x0, y, 0xFF7F8C9A, false);
        g.drawString(font, value, x1 - font.width(value), y, color, false);
    }

    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        g.fill(x0, y0, x1, y0 + 1, color);
        g.fill(x0, y1 - 1, x1, y1, color);
        g.fill(x0, y0, x0 + 1, y1, color);
        g.fill(x1 - 1, y0, x1, y1, color);
    }

    // Pointer events arrive in real pixels; everything below is in the authored space, so scale
    // them down first.

    @Override
    public boolean mouseClicked(double rx, double ry, int button) {
        double mouseX = rx / k, mouseY = ry / k;
        // Widgets get the click first, and the map takes it only when no widget does.
        return super.mouseClicked(mouseX, mouseY, button) || map.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double rx, double ry) {
        super.mouseMoved(rx / k, ry / k);
    }

    @Override
    public boolean mouseDragged(double rx, double ry, int button, double rdx, double rdy) {
        double mouseX = rx / k, mouseY = ry / k, dx = rdx / k, dy = rdy / k;
        // Drags go to the map first, so panning is not taken by a widget.
        return map.mouseDragged(mouseX, mouseY, button, dx, dy)
                || super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double rx, double ry, int button) {
        double mouseX = rx / k, mouseY = ry / k;
        return map.mouseReleased(mouseX, mouseY, button) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double rx, double ry, double scrollX, double scrollY) {
        double mouseX = rx / k, mouseY = ry / k;
        return map.mouseScrolled(mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Digit keys set the salvo directly: 1 to 9, and 0 for ten.
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) {
            // Only the upper bound is applied on entry; salvo() applies the rest on every read.
            // Key 7 with maxSalvo 4 stores 4.
            int n = key == GLFW.GLFW_KEY_0 ? 10 : key - GLFW.GLFW_KEY_0;
            SALVO.put(vehicle.getId(), Math.min(n, gun.maxSalvo()));
            return true;
        }
        // Minus and plus step the zone width along Artillery.AREAS, switching to zone mode.
        if (key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT
                || key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD) {
            // Stepping past either end stays at that end.
            int s = zoneStep() + (key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT ? -1 : 1);
            ZONE.put(vehicle.getId(), true);
            AREA.put(vehicle.getId(), Mth.clamp(s, 0, Artillery.AREAS.length - 1));
            return true;
        }
        // Without a ready shot, Enter falls through to the default handling.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && ready()) {
            fire();
            return true;
        }
        // The same key that opens the panel closes it.
        if (FirePanelClient.KEY.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    static void open(Entity vehicle) {
        Minecraft.getInstance().setScreen(new FirePanelScreen(vehicle));
    }
}
