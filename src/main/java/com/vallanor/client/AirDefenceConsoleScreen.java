/*
 * Client screen for a player seated at a command post's console. It shows the post's air picture
 * on a north-up map you can pan and zoom, and sends the player's orders to the server. A static
 * tick listener from register() opens the screen when the player sits at the console or presses
 * use there. tick() closes it once the player leaves, unless preview is on. Selection is held as
 * ids and keys that tick() clears once the current picture no longer holds them, and placeCard()
 * shows only the card widgets that fit the selection. Input is divided by ui into layout units, to
 * match render(), which draws scaled by ui. Battery aim points, salvo sizes and zone settings sit
 * in static maps keyed by battery key, so a new screen instance reads the same values.
 */
package com.vallanor.client;

import com.vallanor.client.map.MapDraw;
import com.vallanor.client.map.MapIcons;
import com.vallanor.client.map.MapTileCache;
import com.vallanor.client.map.TabletMapView;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.Artillery;
import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.FireRules;
import com.vallanor.entity.Jamming;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.AirDefenceReportPayload;
import com.vallanor.network.AirPicturePayload;
import com.vallanor.network.BatteryOrderPayload;
import com.vallanor.network.CommandPostPayload;
import com.vallanor.network.JetsPayload;
import com.vallanor.network.PostCoursePayload;
import com.vallanor.network.PostJetPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The command post's air-defence console: a north-up map of the post's air
 * picture (scroll to zoom, drag to pan) beside a side panel with fleet modes,
 * fire rules and the card of whatever is selected. Every order is sent with
 * the post's own entity id.
 */
public class AirDefenceConsoleScreen extends Screen {

    /** Click tolerance for blips, in map pixels. */
    private static final int PICK = 9;

    /**
     * Map colours, each used for one role: own blips and group brackets, hostile blips, order
     * lines, radar coverage, stores, and the GNSS jamming zone. BATTERY reuses the order colour.
     */
    private static final int OWN = -13252609;
    private static final int FOREIGN = -42417;
    private static final int ORDER = -19641;
    private static final int RADAR = -10758456;
    private static final int STORE = -1525686;
    private static final int BATTERY = ORDER;
    private static final int JAM = -3703297;
    /** Link-jamming ring colour. */
    private static final int JAM_LINK = -1059016449;
    /** Smallest map zoom, in pixels per block. */
    private static final double MIN_SCALE = 0.01;
    /** Largest map zoom, in pixels per block. */
    private static final double MAX_SCALE = 8.0;
    /** GUI scale above which the layout is done in larger units and drawn scaled down. */
    private static final double MAX_UI_SCALE = 2.0;
    /** Drawing scale from layout units to GUI units; below 1 on large GUI scales. */
    private float ui = 1f;

    /**
     * Fixed screen colours: the map background, grid lines, pill backings, divider rules, the side
     * column and the log box.
     */
    private static final int BG = -16314358;
    private static final int GRID = 584902382;
    private static final int PILL = -804581354;
    private static final int RULE = -13879766;
    private static final int SIDE = -15327979;
    private static final int LOG = -267710442;

    /** Standard button height. */
    private static final int BH = 15;

    /** Side-panel rows, relative to the panel's first row. */
    private static final int RULES_TOP = 51;
    /**
     * Top of the selection card, relative to the panel's first row (mapTop + 6). placeCard() and
     * draw() place every card row and button as an offset from it, so the two must agree.
     */
    private static final int CARD_TOP = 190;
    /**
     * Height of one rule-matrix cell. Rows are spaced BH apart, so the 2 px difference leaves a
     * gap between rows.
     */
    private static final int CELL_H = 13;

    /** Rule-matrix rows; 0 is the missiles row. */
    private static final byte[] TABLE_VEHICLES = {0, 1, 2, 3};

    /** Category icon names, in category order. */
    private static final String[] TYPE_ICON = {
            "geran2", "geran5", "banderol", "orion"};

    /** Map reach around home on first open, in blocks. */
    private static final double HOME_SPAN = 72;

    /** A ground unit this far from home widens the first-open span; beyond it, it doesn't. */
    private static final double HOME_REACH = 160;

    /** Ground-unit glyph size when zoomed in and zoomed out. */
    private static final float VEHICLE_NEAR = 32, VEHICLE_FAR = 20;

    /**
     * The post this console serves. Its entity id tags every payload and selects the air picture,
     * the console log and the report.
     */
    private final CommandPostEntity post;
    /**
     * Ids of own blips in the current group. A still right click on the map sends each of them to
     * the clicked ground through orderGroup().
     */
    private final Set<Integer> group = new HashSet<>();
    /** Selected jets, grouped by a click or the drag box. */
    private final Set<Integer> groupJets = new HashSet<>();
    /** A box drag is in flight; promoted to {@link #boxing} past the threshold. */
    private boolean boxPressed;
    /**
     * Set once a left drag moves more than 4 px (summed over x and y) while neither plotting nor
     * aiming. On release, a set flag groups what is inside the box; an unset flag treats the press
     * as a plain pick.
     */
    private boolean boxing;
    /** Drag box corners, screen px. */
    private double boxX0, boxY0, boxX1, boxY1;
    /** Where a group order just landed, for the ring flash. */
    private double orderX, orderZ;
    /**
     * Time of the last group order in milliseconds, or -1 before any order. drawGroup() animates
     * the ring for 1500 ms after it.
     */
    private long orderAt = -1;
    /** That order was sent with control held. */
    private boolean orderFire;

    /* ------- layout and map view ------- */

    /** Display area inside the frame. */
    private int dx0, dy0, dx1, dy1;
    /**
     * Top edge of the map and of the side column, 14 px below the display top, which leaves room
     * for the status line.
     */
    private int mapTop;
    /** Map field left edge, right of the side column. */
    private int mx0;
    /**
     * Left edge and width of the side panel's content, inset 6 px on each side of the side column.
     */
    private int px, pw;

    /** Map view: world XZ under the centre, and blocks -> pixels. */
    private double camX, camZ;
    /**
     * Map zoom in pixels per block. It starts at -1 so that the first renderBackground() calls
     * home() to centre and fit the view. init() never resets it, so a resize keeps the current
     * zoom.
     */
    private float k = -1f;
    /**
     * Pan state: set on a right or middle press, and dragged becomes true once the cursor moves
     * more than 3 px.
     */
    private boolean pressed, dragged;
    /**
     * The button that began the pan, so only that button's drag moves the map and only its release
     * ends the pan.
     */
    private int panButton = -1;
    /**
     * Where the pan press happened, used to measure the 3 px drag threshold.
     */
    private double pressX, pressY;

    /* ------- selection + orders ------- */

    private int unitId = -1;
    /**
     * Selected blip id, or -1. A valid blip takes over the selection card in placeCard() and
     * draw().
     */
    private int blipId = -1;
    /**
     * Selected radar id, or -1.
     */
    private int radarId = -1;
    /**
     * Selected jammer id, or -1.
     */
    private int jammerId = -1;
    /**
     * Selected depot key. Integer.MIN_VALUE means none, the same value as NO_STORE.
     */
    private int storeKey = Integer.MIN_VALUE;

    /**
     * Sentinel for no selected store, compared against depot keys in store().
     */
    private static final int NO_STORE = Integer.MIN_VALUE;

    /**
     * Selected battery key, or NO_BATTERY. The static constant declared below is initialised
     * before any instance exists, so the forward use is valid.
     */
    private int batteryKey = NO_BATTERY;

    /**
     * Sentinel for no selected battery. It is also the key used in the static battery maps when
     * steppers are touched with nothing selected.
     */
    private static final int NO_BATTERY = Integer.MIN_VALUE;

    /** Battery aim points by battery key. */
    private static final Map<Integer, BlockPos> BATTERY_TARGET = new HashMap<>();

    /** Chosen salvo sizes by battery key. */
    private static final Map<Integer, Integer> BATTERY_SALVO = new HashMap<>();

    /**
     * Zone mode by battery key. A missing entry reads as false, which means ranging mode (see
     * zoneShown()).
     */
    private static final Map<Integer, Boolean> BATTERY_ZONE = new HashMap<>();

    /**
     * Area step by battery key, as an index into Artillery.AREAS. A missing entry reads as
     * Artillery.DEFAULT_AREA_STEP, and the value is clamped to the table on read.
     */
    private static final Map<Integer, Integer> BATTERY_AREA = new HashMap<>();
    /** The next map click sets the selected battery's aim point. */
    private boolean aiming;
    /**
     * Battery card buttons. placeCard() shows them only while a battery is selected and no blip
     * is, and tick() enables fire only when batteryReady() holds.
     */
    private TabletWidgets.Button aim, fire, standDown;
    /**
     * Battery card steppers for the salvo size and the zone area step. Their changes go into the
     * static maps, not to the server.
     */
    private TabletWidgets.Stepper salvo, area;
    /**
     * Pair of buttons that choose ranging or zone fire for the selected battery. The zone button
     * also reveals the area stepper.
     */
    private TabletWidgets.Button rangingMode, zoneMode;
    /** Store reach slider; {@link #reachHeld} while it is dragged, sent on release. */
    private TabletWidgets.Slider storeReach;
    /**
     * True while the reach slider is held, so tick() stops overwriting it with the depot's range
     * until the release sends the new value.
     */
    private boolean reachHeld;

    /**
     * Toggles automatic assignment on the post. tick() rewrites its label each tick from
     * post.autoAssign().
     */
    private TabletWidgets.Button auto;
    /**
     * Re-centres and re-fits the map through home(). It is hidden while the report or the fire
     * matrix covers the map.
     */
    private TabletWidgets.Button home;
    /**
     * One shared deploy/stow button for the selected radar, jammer or unit. tick() sets its label,
     * and placeCard() sets its visibility and row.
     */
    private TabletWidgets.Button deploy;

    /** Report page shown in the map area. */
    private boolean report;

    /**
     * Toggles the report page. tick() swaps its label between the open and close keys.
     */
    private TabletWidgets.Button reportButton;

    /** Per-vehicle fire matrix shown in the map area. */
    private boolean detail;

    /**
     * Toggles the per-vehicle fire matrix in the map area. Opening it closes the report.
     */
    private TabletWidgets.Button detailButton;

    /**
     * Card buttons: designate assigns the selected blip, cancel clears the unit's designation, and
     * course starts or stops laying waypoints for an own blip.
     */
    private TabletWidgets.Button designate, cancel, course;

    /** A course is being laid for the selected own blip. */
    private boolean plotting;

    /** Waypoints laid so far, world XZ, in click order. */
    private final List<double[]> plotted = new ArrayList<>();

    /** Cruise altitude for the selected own blip. */
    private TabletWidgets.Stepper cruiseHeight;

    /** The altitude last asked for, and the blip it was asked for. */
    private int heightAsked = -1, heightFor = -1;

    /**
     * Wall-clock time in milliseconds of the last altitude request, used for heightShown()'s 3000
     * ms hold.
     */
    private long heightAt;

    /** Side-panel layout, computed in init(). */
    private int economyY, tableY, tableLabel, cellW;

    /**
     * Links each rules-matrix button to the vehicle row and category it toggles, so
     * drawRulesTable() can draw check marks and tooltips per cell.
     */
    private record Cell(TabletWidgets.Button button, byte vehicle, FireRules.Category type) {
    }

    /**
     * Rules-matrix cells in row-major order, rebuilt by each init().
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Economy level buttons in FireRules.Economy order. The index also selects the level in
     * drawRulesTable() and the target of showEconomyTip().
     */
    private final List<TabletWidgets.Button> economyButtons = new ArrayList<>();

    /** Mode buttons for the selected unit's card. */
    private final List<TabletWidgets.Button> unitModes = new ArrayList<>();

    /**
     * Whether the player was seated at a console on the previous client tick. It is static because
     * the tick listener outlives every screen instance.
     */
    private static boolean seated;
    /**
     * Static preview switch read by tick(). While it is on, tick() never closes the screen.
     */
    private static boolean preview;

    /**
     * Only stores the post. Layout and widgets are built later in init().
     */
    public AirDefenceConsoleScreen(CommandPostEntity post) {
        super(Component.translatable("screen.vallanor.console.title"));
        this.post = post;
    }

    /**
     * Adds a client post-tick listener to the NeoForge event bus that opens this screen for a
     * player riding a post whose atConsole() accepts them.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            var mc = Minecraft.getInstance();
            // Only a post the player rides and whose atConsole() accepts the player counts. Riding
            // the post in another seat yields null.
            CommandPostEntity post = mc.player == null ? null
                    : mc.player.getVehicle() instanceof CommandPostEntity p && p.atConsole(mc.player) ? p : null;
            if (post != null) {
                // Drain queued use-key clicks; any one of them reopens the console.
                boolean use = false;
                while (mc.options.keyUse.consumeClick()) use = true;
                // Open on first seating, or on a use click while seated.
                if ((!seated || use) && !(mc.screen instanceof AirDefenceConsoleScreen))
                    mc.setScreen(new AirDefenceConsoleScreen(post));
            }
            // Remembered so the screen opens on the tick the player becomes seated, and afterwards
            // only on a use click, rather than reopening every tick after the player closes it.
            seated = post != null;
        });
    }

    /** While on, the screen stays open without the player seated at the console. */
    public static void preview(boolean on) {
        // Static, so it affects every console screen until it is switched off.
        preview = on;
    }

    /** Forces the economy tooltip of button i; -1 for none. */
    public void showEconomyTip(int i) {
        // drawRulesTable() then shows that button's tooltip at the button's corner even without
        // hovering, unless a rules cell is hovered.
        forcedTip = i;
    }

    /**
     * Index into the economy buttons whose tooltip is forced, or -1.
     */
    private int forcedTip = -1;

    /**
     * Top-left of the fire matrix's first cell. drawDetail() saves it each frame so detailClick()
     * can turn a click into a row and column.
     */
    private int detailX, detailY;

    /**
     * Selects a radar by id and clears the unit, blip, store and battery selections.
     */
    public void pickRadar(int radar) {
        storeKey = NO_STORE;
        batteryKey = NO_BATTERY;
        radarId = radar;
        unitId = -1;
        blipId = -1;
    }

    /**
     * Sets the report page directly. Unlike the report button, it leaves the detail matrix flag as
     * it is.
     */
    public void showReport(boolean on) {
        report = on;
    }

    /**
     * Selects a depot by key and clears the unit, blip, radar and jammer selections.
     */
    public void pickStore(int key) {
        storeKey = key;
        unitId = -1;
        blipId = -1;
        radarId = -1;
        jammerId = -1;
    }

    /**
     * Selects a unit and a blip together, clearing store and battery. Either id may be -1.
     */
    public void pick(int unit, int blip) {
        storeKey = NO_STORE;
        batteryKey = NO_BATTERY;
        unitId = unit;
        blipId = blip;
    }

    /**
     * Called when the screen opens and again on resize, so every widget list is cleared and
     * rebuilt here. The map camera and zoom fields are left untouched.
     */
    @Override
    protected void init() {
        // On GUI scales above MAX_UI_SCALE, lay out in larger units and draw
        // scaled down, so the screen keeps the size it has at that scale.
        double guiScale = this.minecraft.getWindow().getGuiScale();
        // Example: at GUI scale 4, ui = 2 / 4 = 0.5, so a 480-unit wide screen is laid out as 960
        // units and drawn at half size, the same layout GUI scale 2 would give.
        ui = guiScale > MAX_UI_SCALE ? (float) (MAX_UI_SCALE / guiScale) : 1f;
        // Width and height are enlarged into layout units here, so every position below is in
        // layout units. render() and the mouse handlers apply ui to convert.
        this.width = Mth.ceil(this.width / ui);
        this.height = Mth.ceil(this.height / ui);
        final int MARGIN = 4;
        final int FRAME = 3;
        // Outer frame edges. The display area sits 7 or 8 px inside them.
        int fx0 = MARGIN, fy0 = FRAME, fx1 = width - MARGIN, fy1 = height - FRAME;
        dx0 = fx0 + 7;
        dy0 = fy0 + 8;
        dx1 = fx1 - 7;
        dy1 = fy1 - 7;
        // The map and side column start 14 px below the display top, under the status line.
        mapTop = dy0 + 14;
        // One side column on the left; the rest belongs to the map.
        int given = Mth.clamp((dx1 - dx0) * 37 / 100, 140, 170);
        // The map starts 1 px right of the side column, where the divider rule is drawn.
        mx0 = dx0 + given + 1;
        px = dx0 + 6;
        pw = given - 12;

        unitModes.clear();
        // First row of panel content. The card and rules rows are offsets from this same mapTop +
        // 6.
        int y = mapTop + 6;
        // Fleet-wide mode buttons.
        int bw = (pw - 8) / 3;
        var unitModeValues = new Strela10Entity.Mode[]{
                Strela10Entity.Mode.OFF, Strela10Entity.Mode.HOSTILE, Strela10Entity.Mode.ALL};
        // Fleet-wide mode buttons send ALL_MODE with the mode ordinal. allIn() lights one only
        // when every unit in the picture already has that mode.
        for (int i = 0; i < unitModeValues.length; i++) {
            var mode = unitModeValues[i];
            addRenderableWidget(new TabletWidgets.Button(px + i * (bw + 4), y + 11,
                    bw, BH, modeLabel(mode),
                    () -> send(CommandPostPayload.ALL_MODE, -1, mode.ordinal()))
                    .selected(() -> allIn(mode)));
        }
        // Sends 0 when auto-assign is on and 1 when it is off. The button's selected state follows
        // the post's synced value, not a local flag.
        auto = addRenderableWidget(new TabletWidgets.Button(px, y + 30, pw, BH,
                Component.empty(),
                () -> send(CommandPostPayload.AUTO, post.autoAssign() ? 0 : 1, 0))
                .selected(post::autoAssign));

        // Categories in enum order. They fix the column order of the matrix, of TYPE_ICON and of
        // the report arrays.
        var types = FireRules.Category.values();
        // The vehicle column fits its own text plus a margin; cells stretch the
        // rest across the panel.
        tableLabel = 0;
        // The label column is as wide as the widest row label plus 6 px.
        for (byte vehicle : TABLE_VEHICLES)
            tableLabel = Math.max(tableLabel,
                    font.width(Component.translatable(ruleRow(vehicle))));
        tableLabel += 6;
        // Shares the remaining width among the categories with 2 px gaps. For example, pw 158,
        // label 60 and four categories give (158 - 60 - 6) / 4 = 23.
        cellW = (pw - tableLabel - 2 * (types.length - 1)) / types.length;

        // Leaves room for the rules header and a CELL_H row of category icons above the first row
        // of cells.
        tableY = y + RULES_TOP + 11 + CELL_H;
        cells.clear();
        economyButtons.clear();

        // Each cell sends the whole rule set with that one vehicle/category pair toggled. Its
        // selected state reads post.rules(), so the grid shows what the server has synced back.
        for (int row = 0; row < TABLE_VEHICLES.length; row++) {
            byte vehicle = TABLE_VEHICLES[row];
            for (int col = 0; col < types.length; col++) {
                var type = types[col];
                var cell = addRenderableWidget(new TabletWidgets.Button(
                        px + tableLabel + col * (cellW + 2), tableY + row * BH,
                        cellW, CELL_H, Component.empty(),
                        () -> PacketDistributor.sendToServer(CommandPostPayload.rules(
                                post.getId(), post.rules().toggled(vehicle, type)))
                ).selected(() -> post.rules().engages(vehicle, type)));
                cells.add(new Cell(cell, vehicle, type));
            }
        }
        // The economy label sits 3 px below the last matrix row, and its buttons sit 10 px lower.
        economyY = tableY + TABLE_VEHICLES.length * BH + 3;
        var levels = FireRules.Economy.values();
        // One button per economy level, sending the rules with that level replaced. The selected
        // button is the one matching the synced economy.
        for (int i = 0; i < levels.length; i++) {
            var level = levels[i];
            economyButtons.add(addRenderableWidget(new TabletWidgets.Button(
                    px + i * (bw + 4), economyY + 10, bw, BH,
                    Component.translatable("screen.vallanor.console.economy."
                            + level.name().toLowerCase(Locale.ROOT)),
                    () -> PacketDistributor.sendToServer(CommandPostPayload.rules(
                            post.getId(), post.rules().withEconomy(level))))
                    .selected(() -> post.rules().economy() == level)));
        }

        // Buttons at the map's top right.
        var centre = Component.translatable("screen.vallanor.console.center");
        // The centre button is as wide as its label plus 16 px and is anchored to the map's
        // top-right corner.
        int hw = font.width(centre) + 16;
        // Anchored 6 px inside the right edge. The report button is placed to its left, and
        // clearBox() centres the clear-sky notice against its x.
        home = addRenderableWidget(new TabletWidgets.Button(dx1 - 6 - hw, mapTop + 6,
                hw, 16, centre, this::home));
        var reportTip = Component.translatable("screen.vallanor.console.report.open");
        var closeTip = Component.translatable("screen.vallanor.console.report.close");
        // Sized to the longer of the open and close labels, so the button keeps its width when
        // tick() swaps the text.
        int rw = Math.max(font.width(reportTip), font.width(closeTip)) + 16;
        // Opening the report turns the detail matrix off, so at most one overlay covers the map.
        reportButton = addRenderableWidget(new TabletWidgets.Button(
                dx1 - 6 - hw - 4 - rw, mapTop + 6, rw, 16,
                reportTip, () -> {
            report = !report;
            detail = false;
        }).selected(() -> report));
        // Placed under the economy buttons. Opening the matrix turns the report off, for the same
        // reason.
        detailButton = addRenderableWidget(new TabletWidgets.Button(
                px, economyY + 10 + BH + 4, pw, BH,
                Component.translatable("screen.vallanor.console.detail.open"),
                () -> {
                    detail = !detail;
                    report = false;
                }).selected(() -> detail));

        // Selection card buttons; placed and shown per frame in placeCard().
        for (var mode : unitModeValues) {
            unitModes.add(addRenderableWidget(new TabletWidgets.Button(0, 0, bw, BH, modeLabel(mode),
                    () -> send(CommandPostPayload.SITE_MODE, unitId, mode.ordinal()))
                    .selected(() -> unit() != null && unit().mode() == mode.ordinal())));
        }
        // Order of precedence: a selected radar, then a jammer, then a unit. For each, it sends 1
        // to raise or switch on and 0 to stow or switch off.
        deploy = addRenderableWidget(new TabletWidgets.Button(0, 0, pw, BH, Component.empty(), () -> {
            var r = radar();
            var j = jammer();
            var u = unit();
            if (r != null) send(CommandPostPayload.DEPLOY, r.id(), r.up() ? 0 : 1);
            else if (j != null) send(CommandPostPayload.DEPLOY, j.id(), j.on() ? 0 : 1);
            else if (u != null)
                send(CommandPostPayload.DEPLOY, u.id(), u.status() == AirPicturePayload.STOWED ? 1 : 0);
        }));
        // Store reach: 32..2560 blocks in steps of 16, sent on release.
        storeReach = addRenderableWidget(new TabletWidgets.Slider(px, 0, pw, 20,
                Component.translatable("screen.vallanor.console.store.reach"), 0.0,
                v -> Component.translatable("gui.vallanor.map.scale", reachOf(v)),
                v -> reachHeld = true, () -> {
            // Releasing clears the hold, so tick() resumes mirroring the depot's range, and sends
            // the reach the slider shows once.
            reachHeld = false;
            send(CommandPostPayload.STORE_REACH, storeKey, reachOf(storeReach.value01()));
        }));
        // Sends DESIGNATE with -1 as the blip to clear the selected unit's designation.
        cancel = addRenderableWidget(new TabletWidgets.Button(0, 0, pw, BH,
                Component.translatable("screen.vallanor.console.unit.cancel"),
                () -> send(CommandPostPayload.DESIGNATE, unitId, -1)));
        // Designates the selected blip. With no unit selected it sends -1 as the unit, which
        // matches the nearest label tick() puts on this button.
        designate = addRenderableWidget(new TabletWidgets.Button(0, 0, pw, BH, Component.empty(), () -> {
            // Does nothing without a selected blip.
            if (blipId < 0) return;
            send(CommandPostPayload.DESIGNATE, unit() != null ? unitId : -1, blipId);
        }));
        // Toggles aim mode. While aim mode is on, pick() hands the next left map click to the
        // battery aim point.
        aim = addRenderableWidget(new TabletWidgets.Button(0, 0, pw, BH,
                Component.translatable("screen.vallanor.console.battery.aim"),
                () -> aiming = !aiming).selected(() -> aiming));
        // Salvo size, capped by the battery's largest salvo and its rounds left.
        salvo = addRenderableWidget(new TabletWidgets.Stepper(0, 0, pw, 14,
                Component.translatable("screen.vallanor.console.battery.salvo"),
                this::salvoShown,
                v -> BATTERY_SALVO.put(batteryKey, v),
                1, () -> {
                    // Salvo ceiling: the lesser of the battery's largest salvo and its rounds
                    // left, but at least 1. For example, maxSalvo 6 with 2 rounds gives 2, and 0
                    // rounds gives 1.
                    var b = battery();
                    return b == null ? 1 : Math.max(1, Math.min(b.maxSalvo(), b.rounds()));
                }, 1,
                v -> Component.literal(Integer.toString(v))));
        // Splits the panel into two buttons with a 4 px gap. The zone button takes the remainder,
        // so odd widths still fill the row.
        int modeW = (pw - 4) / 2;
        // Ranging writes false for the selected battery key. Its selected state is simply the
        // opposite of zoneShown().
        rangingMode = addRenderableWidget(new TabletWidgets.Button(0, 0, modeW, BH,
                Component.translatable("screen.vallanor.fire_panel.mode.ranging"),
                () -> BATTERY_ZONE.put(batteryKey, false)).selected(() -> !zoneShown()));
        // Zone writes true for the key. placeCard() then also shows the area stepper.
        zoneMode = addRenderableWidget(new TabletWidgets.Button(0, 0, pw - modeW - 4, BH,
                Component.translatable("screen.vallanor.fire_panel.mode.zone"),
                () -> BATTERY_ZONE.put(batteryKey, true)).selected(this::zoneShown));
        // Steps through every entry of Artillery.AREAS. The value is an index, and areaShown()
        // turns it into a size.
        area = addRenderableWidget(new TabletWidgets.Stepper(0, 0, pw, 14,
                Component.translatable("screen.vallanor.console.battery.area"),
                this::areaStep,
                v -> BATTERY_AREA.put(batteryKey, v),
                0, () -> Artillery.AREAS.length - 1, 1,
                FirePanelScreen::areaName));
        // Fire and stand down share the row, split like the mode buttons.
        int half = (pw - 4) / 2;
        // Enabled only when tick() finds the selected battery ready. fireBattery() checks
        // readiness again.
        fire = addRenderableWidget(new TabletWidgets.Button(0, 0, half, BH + 3,
                Component.translatable("screen.vallanor.console.battery.fire"),
                this::fireBattery).danger());
        // Sends the battery order with no target and zero salvo and area.
        standDown = addRenderableWidget(new TabletWidgets.Button(0, 0, pw - half - 4, BH + 3,
                Component.translatable("screen.vallanor.console.battery.stand_down"),
                () -> PacketDistributor.sendToServer(new BatteryOrderPayload(
                        post.getId(), batteryKey, Optional.empty(), 0, 0))));
        // Toggling either way discards any waypoints laid so far.
        course = addRenderableWidget(new TabletWidgets.Button(0, 0, pw, BH,
                Component.translatable("screen.vallanor.console.course"), () -> {
            plotting = !plotting;
            plotted.clear();
        }).selected(() -> plotting));
        // Cruise altitude, 50..250 in steps of 5. The asked value is shown for
        // up to three seconds, and only for the blip it was asked for, so the
        // stepper doesn't bounce back before the picture catches up.
        cruiseHeight = addRenderableWidget(new TabletWidgets.Stepper(0, 0, pw, 14,
                Component.translatable("screen.vallanor.console.course.altitude"),
                this::heightShown,
                v -> {
                    // Remembers the request so heightShown() can show it until the picture reports
                    // the new altitude.
                    heightAsked = v;
                    heightFor = blipId;
                    heightAt = System.currentTimeMillis();
                    // Sent at once on every step, with the blip id as the first value.
                    send(CommandPostPayload.ALTITUDE, blipId, v);
                },
                50, () -> 250, 5,
                v -> Component.translatable("gui.vallanor.map.scale", v)));

        // Runs tick() once so labels, enabled states and the reach slider are correct on the very
        // first frame.
        tick();
    }

    /**
     * The key is built from the lower-cased enum name, so renaming a mode changes its translation
     * key.
     */
    private static Component modeLabel(Strela10Entity.Mode mode) {
        return Component.translatable("screen.vallanor.console.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Every CommandPostPayload carries the post id, an action byte and two ints whose meaning
     * depends on the action (a unit, blip or store id, a key, a mode ordinal, a flag or a value).
     */
    private void send(byte action, int a, int b) {
        PacketDistributor.sendToServer(new CommandPostPayload(post.getId(), action, a, b));
    }

    @Nullable
    private AirPicturePayload picture() {
        return ClientAirPicture.of(post.getId());
    }

    /**
     * An empty list without a picture, so loops over units need no null check.
     */
    private List<AirPicturePayload.Unit> units() {
        AirPicturePayload p = picture();
        return p == null ? List.of() : p.units();
    }

    private List<AirPicturePayload.Blip> blips() {
        AirPicturePayload p = picture();
        return p == null ? List.of() : p.blips();
    }

    @Nullable
    private AirPicturePayload.Depot store() {
        AirPicturePayload p = picture();
        return p == null || storeKey == NO_STORE ? null
                : p.depots().stream().filter(d -> d.key() == storeKey).findFirst().orElse(null);
    }

    /** The selected battery in the current picture, or null. */
    @Nullable
    private AirPicturePayload.Battery battery() {
        // Same pattern as store(), over the picture's batteries.
        AirPicturePayload p = picture();
        return p == null || batteryKey == NO_BATTERY ? null
                : p.batteries().stream().filter(b -> b.key() == batteryKey).findFirst().orElse(null);
    }

    /** The salvo as shown — clamped to what the battery can actually fire. */
    private int salvoShown() {
        var b = battery();
        int most = b == null ? 1 : Math.max(1, Math.min(b.maxSalvo(), b.rounds()));
        return Mth.clamp(BATTERY_SALVO.getOrDefault(batteryKey, most), 1, most);
    }

    /**
     * A battery with no entry is in ranging mode.
     */
    private boolean zoneShown() {
        return BATTERY_ZONE.getOrDefault(batteryKey, false);
    }

    /**
     * Clamped on every read, so a step stored under another table length still indexes safely.
     */
    private int areaStep() {
        return Mth.clamp(BATTERY_AREA.getOrDefault(batteryKey, Artillery.DEFAULT_AREA_STEP), 0, Artillery.AREAS.length - 1);
    }

    /**
     * The zone size from Artillery.AREAS at the current step, or 0 in ranging mode. fireBattery()
     * sends this value, and drawMap() scales it by the zoom for the zone overlay.
     */
    private int areaShown() {
        return zoneShown() ? Artillery.AREAS[areaStep()] : 0;
    }

    /**
     * Any kind not listed falls back to the m109 name key.
     */
    private static Component batteryName(byte kind) {
        String id = switch (kind) {
            case AirDefenceSites.AKATSIYA -> "entity.vallanor.akatsiya";
            case AirDefenceSites.PZH2000 -> "entity.vallanor.pzh2000";
            case AirDefenceSites.TORNADO -> "entity.vallanor.tornado";
            case AirDefenceSites.HIMARS -> "entity.vallanor.himars";
            default -> "entity.vallanor.m109";
        };
        return Component.translatable(id);
    }

    /**
     * Flat distance from the battery to the centre of its aim block, ignoring height, or -1
     * without an aim point.
     */
    private double batteryRange(AirPicturePayload.Battery b) {
        BlockPos t = BATTERY_TARGET.get(b.key());
        return t == null ? -1 : Math.hypot(t.getX() + 0.5 - b.x(), t.getZ() + 0.5 - b.z());
    }

    /**
     * Ready means the aim distance lies within minRange..maxRange and at least one round is left.
     * It drives fire.active, the fire click and the aim line colour.
     */
    private boolean batteryReady(AirPicturePayload.Battery b) {
        double far = batteryRange(b);
        return far >= b.minRange() && far <= b.maxRange() && b.rounds() > 0;
    }

    /**
     * Checks readiness again at click time, since the picture may have changed since the last
     * tick.
     */
    private void fireBattery() {
        var b = battery();
        if (b == null || !batteryReady(b)) return;
        PacketDistributor.sendToServer(new BatteryOrderPayload(post.getId(),
                b.key(), Optional.of(BATTERY_TARGET.get(b.key())), salvoShown(), areaShown()));
    }

    /**
     * Slider position to store reach: 32..2560 blocks in steps of 16;
     * {@link #sliderOf} is its inverse.
     */
    private static int reachOf(double v) {
        // Worked values: 0 gives 32; 0.5 gives round(79) = 79 steps, that is 32 + 1264 = 1296; 1
        // gives 158 steps, that is 2560.
        int steps = 158;
        return 32 + (int) Math.round(v * steps) * 16;
    }

    private static double sliderOf(int reach) {
        // 2528 is the full span, 158 steps of 16. For example, 1296 maps back to 0.5.
        return (reach - 32) / 2528.0;
    }

    @Nullable
    private AirPicturePayload.Radar radar() {
        AirPicturePayload p = picture();
        return p == null || radarId < 0 ? null
                : p.radars().stream().filter(r -> r.id() == radarId).findFirst().orElse(null);
    }

    @Nullable
    private AirPicturePayload.Jammer jammer() {
        AirPicturePayload p = picture();
        return p == null || jammerId < 0 ? null
                : p.jammers().stream().filter(j -> j.id() == jammerId).findFirst().orElse(null);
    }

    @Nullable
    private AirPicturePayload.Unit unit() {
        // Search through units(). Without a picture it is empty, so the result is null.
        return units().stream().filter(u -> u.id() == unitId).findFirst().orElse(null);
    }

    @Nullable
    private AirPicturePayload.Blip blip(int id) {
        // Negative ids, including -1 for none, short-circuit to null before the search.
        return id < 0 ? null : blips().stream().filter(b -> b.id() == id).findFirst().orElse(null);
    }

    private boolean allIn(Strela10Entity.Mode mode) {
        List<AirPicturePayload.Unit> units = units();
        // An empty picture counts as not all in any mode, so no fleet button lights with no units.
        return !units.isEmpty() && units.stream().allMatch(u -> u.mode() == mode.ordinal());
    }

    private static Component kindName(AirPicturePayload.Unit u) {
        return Component.translatable(AirDefence.nameKey(u.kind()));
    }

    /** The unit's 1-based position in the picture's unit list. */
    private int number(AirPicturePayload.Unit u) {
        return units().indexOf(u) + 1;
    }

    private Component unitName(AirPicturePayload.Unit u) {
        return Component.translatable("screen.vallanor.console.unit.name",
                kindName(u), number(u));
    }

    private static Component blipName(AirPicturePayload.Blip b) {
        return Component.translatable("screen.vallanor.tablet.short." + b.type());
    }

    /**
     * A wreck or a stowed unit reports that. Otherwise a manned unit shows manned, and an unmanned
     * one shows off or ready from its mode.
     */
    private static Component status(AirPicturePayload.Unit u) {
        String key = switch (u.status()) {
            case AirPicturePayload.WRECK -> "screen.vallanor.console.status.wreck";
            case AirPicturePayload.STOWED -> "screen.vallanor.console.status.stowed";
            default -> u.manned() ? "screen.vallanor.console.status.manned"
                    : u.mode() == Strela10Entity.Mode.OFF.ordinal()
                    ? "screen.vallanor.console.status.off"
                    : "screen.vallanor.console.status.ready";
        };
        return Component.translatable(key);
    }

    /**
     * Runs each client tick and also once from init().
     */
    @Override
    public void tick() {
        LocalPlayer player = minecraft.player;
        // Close once the player is no longer at this console, unless previewing.
        if (!preview && (post.isRemoved() || post.isWreck()
                || player == null || player.getVehicle() != post
                || !post.atConsole(player))) {
            onClose();
            return;
        }
        // Selections are checked only against a present picture, so a pause in updates keeps them.
        if (picture() != null) {
            if (unit() == null) unitId = -1;
            if (blip(blipId) == null) blipId = -1;
            // The blip being plotted must still exist, be own and not be diving.
            var laying = blip(blipId);
            // A diving blip can no longer take a course.
            if (plotting && (laying == null || !laying.own() || laying.diving())) {
                plotting = false;
                plotted.clear();
            }
            // Each remaining selection falls back to none once its object leaves the picture.
            if (radar() == null) radarId = -1;
            if (jammer() == null) jammerId = -1;
            if (store() == null) storeKey = NO_STORE;
            // Losing the battery also ends aim mode, so a later click isn't taken as an aim point.
            if (battery() == null) {
                batteryKey = NO_BATTERY;
                aiming = false;
            }
        }

        // The slider follows the depot's synced range except while it is held.
        var st = store();
        if (st != null && !reachHeld) storeReach.set01(sliderOf(st.range()));
        var bt = battery();
        // Disables fire while the selected battery can't shoot, for example with no aim point, the
        // aim out of range or no rounds left.
        fire.active = bt != null && batteryReady(bt);

        // The label embeds an on or off word from the post's current setting.
        auto.setMessage(Component.translatable("screen.vallanor.console.auto.button",
                Component.translatable(post.autoAssign()
                        ? "screen.vallanor.console.auto.on" : "screen.vallanor.console.auto.off")));
        var u = unit();
        reportButton.setMessage(Component.translatable(report
                ? "screen.vallanor.console.report.close"
                : "screen.vallanor.console.report.open"));
        // Hidden while either overlay is up, since the map beneath is not drawn.
        home.visible = !report && !detail;
        var picked = radar();
        var jam = jammer();
        // A selected radar decides folded by whether it is up; otherwise a stowed unit is folded.
        // A jammer ignores this flag and uses its own on/off labels.
        boolean folded = picked != null ? !picked.up()
                : u != null && u.status() == AirPicturePayload.STOWED;
        deploy.setMessage(jam != null
                ? Component.translatable(jam.on()
                ? "screen.vallanor.console.jammer.off" : "screen.vallanor.console.jammer.on")
                : Component.translatable(folded
                ? "screen.vallanor.console.deploy" : "screen.vallanor.console.stow"));
        // Names the selected unit by number, or falls back to the nearest wording with no unit
        // selected.
        designate.setMessage(u != null
                ? Component.translatable("screen.vallanor.console.designate", number(u))
                : Component.translatable("screen.vallanor.console.designate.nearest"));
    }

    @Override
    public boolean mouseClicked(double realX, double realY, int button) {
        // Events arrive in real GUI coordinates. Dividing by ui puts them in the layout units used
        // by every hit test.
        double mouseX = realX / ui, mouseY = realY / ui;
        // Widgets get the first chance, with already-scaled coordinates.
        boolean widget = super.mouseClicked(mouseX, mouseY, button);
        // A left click on the matrix area that no widget took goes to detailClick().
        if (!widget && detail && button == 0 && onMap((float) mouseX, (float) mouseY, 0))
            detailClick(mouseX, mouseY);
        // While an overlay is up, every click is consumed so nothing reaches map picking.
        if (widget || report || detail) return true;
        if (!onMap((float) mouseX, (float) mouseY, 0)) {
            // Clicks off the map are reported as handled only when they land on the side column.
            return mouseX >= dx0 && mouseX < mx0 && mouseY >= mapTop && mouseY < dy1;
        }
        // Left starts a selection box; its release picks if it never grew.
        if (button == 0) {
            // Left click opens a possible drag box. The pick waits for the release, so a drag can
            // become a group box instead.
            boxPressed = true;
            boxing = false;
            boxX0 = boxX1 = mouseX;
            boxY0 = boxY1 = mouseY;
            return true;
        }
        // Right and middle pan; the release decides what the press meant.
        if (button == GLFW.GLFW_MOUSE_BUTTON_2 || button == GLFW.GLFW_MOUSE_BUTTON_3) {
            // Right or middle press starts a possible pan. The release then decides between a pan
            // and a click.
            pressed = true;
            dragged = false;
            pressX = mouseX;
            pressY = mouseY;
            panButton = button;
            return true;
        }
        // Any other button picks at once.
        return pick(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double realX, double realY, int button, double realDx, double realDy) {
        double mouseX = realX / ui, mouseY = realY / ui;
        double dx = realDx / ui, dy = realDy / ui;
        // Grows the drag box corner as the left button moves.
        if (boxPressed && button == GLFW.GLFW_MOUSE_BUTTON_1) {
            boxX1 = mouseX;
            boxY1 = mouseY;
            // No selection box while plotting or aiming.
            boxing |= !plotting && !aiming && Math.abs(boxX1 - boxX0) + Math.abs(boxY1 - boxY0) > 4;
            // Box drags never fall through to widgets or panning.
            return true;
        }
        // Only the button that started the pan moves the camera.
        if (pressed && button == panButton) {
            // Passing 3 px, summed over x and y, marks the press as a drag, so its release no
            // longer orders or picks.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) dragged = true;
            // Grab the world: the ground slides with the drag.
            camX -= dx / k;
            camZ -= dy / k;
            return true;
        }
        // Drags outside the map gestures go to widgets such as the reach slider.
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double realX, double realY, int button) {
        double mouseX = realX / ui, mouseY = realY / ui;
        // Ends the left gesture: a grown box groups, and anything else is a plain left pick at the
        // release point.
        if (boxPressed && button == GLFW.GLFW_MOUSE_BUTTON_1) {
            boxPressed = false;
            if (boxing) {
                boxing = false;
                // Replaces the current group with what the box covers.
                groupInBox();
            } else {
                // A left press that never grew into a box becomes a left pick at the release
                // point.
                pick(mouseX, mouseY, GLFW.GLFW_MOUSE_BUTTON_1);
            }
            return true;
        }
        // Ends a pan. Only a still right click acts; a still middle click does nothing.
        if (pressed && button == panButton) {
            pressed = false;
            // A still right click orders the group there, or picks; a drag was
            // a pan and keeps the selection untouched.
            if (!dragged && button == GLFW.GLFW_MOUSE_BUTTON_2) {
                // With a group and no plot or aim running, a still right click orders the group.
                // Otherwise it is a right pick, which designates a blip or hands control to plot
                // and aim.
                if (!plotting && !aiming
                        && (!group.isEmpty() || !groupJets.isEmpty())) orderGroup(mouseX, mouseY);
                else pick(mouseX, mouseY, GLFW.GLFW_MOUSE_BUTTON_2);
            }
            return true;
        }
        // Releases that are not part of a box or pan go to widgets, for example to end a slider
        // drag.
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * A map click: plotting and aiming take it first, then blips, ground
     * emitters, batteries, stores, jets and units.
     */
    private boolean pick(double mouseX, double mouseY, int button) {
        // While a course is laid, every click belongs to plot().
        if (plotting) return plot(mouseX, mouseY, button);
        // Aiming owns the map outright — a left click names the aim point, any
        // other click backs out with the old one intact.
        if (aiming && batteryKey != NO_BATTERY) {
            // Only a left click sets a new point; any other click just leaves aim mode.
            if (button == GLFW.GLFW_MOUSE_BUTTON_1) {
                // Converts the click from screen to world coordinates (the inverse of toMap) and
                // stores it at height 0 for the selected battery.
                BATTERY_TARGET.put(batteryKey, BlockPos.containing(
                        camX + (mouseX - viewX()) / k, 0, camZ + (mouseY - viewY()) / k));
            }
            aiming = false;
            return true;
        }
        // The nearest blip takes the click first.
        AirPicturePayload.Blip nearest = null;
        // Blips within PICK px (squared 81) compete, and the closest wins. Blips come first
        // because they sit on top of other symbols.
        double best = PICK * PICK;
        for (var b : blips()) {
            // ClientAirPicture.position() returns x, height and z, so indices 0 and 2 are the map
            // plane.
            var at = ClientAirPicture.position(b);
            float[] s = toMap(at[0], at[2]);
            double d = Mth.square(s[0] - mouseX) + Mth.square(s[1] - mouseY);
            if (d < best) {
                best = d;
                nearest = b;
            }
        }
        if (nearest != null) {
            // Left makes an own blip the group; right designates it to the picked unit.
            if (button == GLFW.GLFW_MOUSE_BUTTON_1 && nearest.own() && !nearest.diving()) {
                // A left click on an own, non-diving blip replaces any group, including jets, with
                // that single blip.
                group.clear();
                groupJets.clear();
                group.add(nearest.id());
            }
            // Picking a blip clears the other map selections but keeps unitId, so a right click
            // can assign this blip to the picked unit.
            blipId = nearest.id();
            radarId = -1;
            jammerId = -1;
            storeKey = NO_STORE;
            batteryKey = NO_BATTERY;
            // A right click also designates straight away, to the selected unit or with -1 when
            // none is selected.
            if (button == GLFW.GLFW_MOUSE_BUTTON_2)
                send(CommandPostPayload.DESIGNATE, unit() != null ? unitId : -1, nearest.id());
            return true;
        }
        // Then jammers, radars, batteries and stores.
        var p = picture();
        // Ground objects use a fixed 11 px radius, and the first hit in the order jammers, radars,
        // batteries, stores wins, not the nearest one.
        if (p != null) {
            for (var j : p.jammers()) {
                float[] s = toMap(j.x(), j.z());
                // Each ground hit clears every other selection kind and returns.
                if (Mth.square(s[0] - mouseX) + Mth.square(s[1] - mouseY) < 11 * 11) {
                    jammerId = j.id();
                    radarId = -1;
                    unitId = -1;
                    blipId = -1;
                    storeKey = NO_STORE;
                    batteryKey = NO_BATTERY;
                    return true;
                }
            }
            for (var r : p.radars()) {
                float[] s = toMap(r.x(), r.z());
                if (Mth.square(s[0] - mouseX) + Mth.square(s[1] - mouseY) < 11 * 11) {
                    radarId = r.id();
                    jammerId = -1;
                    unitId = -1;
                    blipId = -1;
                    storeKey = NO_STORE;
                    batteryKey = NO_BATTERY;
                    return true;
                }
            }
            // Selecting a battery makes its card, envelope and aim line appear.
            for (var bt : p.batteries()) {
                float[] s = toMap(bt.x(), bt.z());
                if (Mth.square(s[0] - mouseX) + Mth.square(s[1] - mouseY) < 11 * 11) {
                    batteryKey = bt.key();
                    storeKey = NO_STORE;
                    unitId = -1;
                    blipId = -1;
                    radarId = -1;
                    jammerId = -1;
                    return true;
                }
            }
            // Selecting a depot lets tick() sync the reach slider from it.
            for (var depot : p.depots()) {
                float[] s = toMap(depot.x(), depot.z());
                if (Mth.square(s[0] - mouseX) + Mth.square(s[1] - mouseY) < 11 * 11) {
                    storeKey = depot.key();
                    batteryKey = NO_BATTERY;
                    unitId = -1;
                    blipId = -1;
                    radarId = -1;
                    jammerId = -1;
                    return true;
                }
            }
        }
        // A left click on a flying jet makes it the group.
        if (button == GLFW.GLFW_MOUSE_BUTTON_1) {
            // Only a left click can group a jet. Jets use a 13 px radius, and only flying ones
            // count.
            for (JetsPayload.Jet j : JetClient.mapJets()) {
                float[] s = toMap(j.x(), j.z());
                if (j.flying() && Mth.square(s[0] - mouseX) + Mth.square(s[1] - mouseY) < 13 * 13) {
                    group.clear();
                    groupJets.clear();
                    groupJets.add(j.id());
                    return true;
                }
            }
        }
        // Nearest unit wins; a left click on nothing clears the selection.
        AirPicturePayload.Unit picked = null;
        // Units compete by distance within 11 px (squared 121), and the closest one wins.
        best = 11 * 11;
        for (var u : units()) {
            float[] s = toMap(u.x(), u.z());
            double d = Mth.square(s[0] - mouseX) + Mth.square(s[1] - mouseY);
            if (d < best) {
                best = d;
                picked = u;
            }
        }
        // A unit hit selects the unit alone, leaving any group as it is.
        if (picked != null) {
            unitId = picked.id();
            blipId = -1;
            radarId = -1;
            jammerId = -1;
            storeKey = NO_STORE;
            batteryKey = NO_BATTERY;
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_1) {
            // A left click on empty map clears the group and every selection. A right click on
            // empty map changes nothing.
            group.clear();
            groupJets.clear();
            unitId = -1;
            blipId = -1;
            radarId = -1;
            jammerId = -1;
            storeKey = NO_STORE;
            batteryKey = NO_BATTERY;
        }
        // Map clicks are always reported as handled.
        return true;
    }

    /**
     * Shift-left adds a waypoint, left sends the course ending at the click,
     * right drops the last waypoint or, with none left, stops plotting.
     */
    private boolean plot(double mouseX, double mouseY, int button) {
        // Converts the click to world XZ with the same formula as pick() and orderGroup().
        var b = blip(blipId);
        double x = camX + (mouseX - viewX()) / k, z = camZ + (mouseY - viewY()) / k;
        // The blip may have vanished since plotting began; the click then only ends plotting.
        if (b == null) {
            plotting = false;
            return true;
        }
        // Right removes the last waypoint, and with none left it stops plotting.
        if (button == GLFW.GLFW_MOUSE_BUTTON_2) {
            // Right backspaces one vertex.
            if (plotted.isEmpty()) plotting = false;
            else plotted.remove(plotted.size() - 1);
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_1 && hasShiftDown()) {
            // At most 16 waypoints.
            if (plotted.size() < 16) plotted.add(new double[]{x, z});
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_1) {
            // Waypoints go out as block positions at height 0 in click order, and the click itself
            // becomes the course's end.
            var road = plotted.stream().map(p -> BlockPos.containing(p[0], 0, p[1])).toList();
            // One payload per course, addressed to the blip through the post.
            PacketDistributor.sendToServer(new PostCoursePayload(
                    post.getId(), b.id(), road, BlockPos.containing(x, 0, z)));
            ConsoleLog.course(post.getId(), b);
            // A sent course ends plotting and clears the waypoint list.
            plotting = false;
            plotted.clear();
        }
        return true;
    }

    /**
     * Every own, non-diving blip and every flying jet inside the drag box
     * becomes the group.
     */
    private void groupInBox() {
        // Normalises the box, so dragging in any direction works.
        double minX = Math.min(boxX0, boxX1), maxX = Math.max(boxX0, boxX1);
        double minY = Math.min(boxY0, boxY1), maxY = Math.max(boxY0, boxY1);
        // The box replaces the group rather than adding to it.
        group.clear();
        groupJets.clear();
        for (var b : blips()) {
            var at = ClientAirPicture.position(b);
            float[] s = toMap(at[0], at[2]);
            // Uses the same position source and map projection as drawing, so what looks inside
            // the box is inside.
            if (b.own() && !b.diving() && s[0] >= minX && s[0] <= maxX
                    && s[1] >= minY && s[1] <= maxY)
                group.add(b.id());
        }
        // Only flying jets can join, matching the single-click rule in pick().
        for (var j : JetClient.mapJets()) {
            float[] s = toMap(j.x(), j.z());
            if (j.flying() && s[0] >= minX && s[0] <= maxX && s[1] >= minY && s[1] <= maxY)
                groupJets.add(j.id());
        }
    }

    /**
     * Sends every grouped blip and jet to the clicked ground; ones that are
     * gone or diving fall out of the group. Control sets the jets' fire flag.
     */
    private void orderGroup(double mouseX, double mouseY) {
        // The clicked world point, floored to a block by BlockPos.containing, is the target for
        // blips and jets alike.
        double x = camX + (mouseX - viewX()) / k, z = camZ + (mouseY - viewY()) / k;
        // Control held at the click sets the fire flag sent with each jet order and colours the
        // flash ring.
        boolean fire = hasControlDown();
        var at = BlockPos.containing(x, 0, z);
        // Collects the grouped blips still in the picture and not diving. Only those receive the
        // course and stay grouped.
        Set<Integer> flying = new HashSet<>();
        for (var b : blips()) {
            // Blips that left the picture or began diving get no order and drop out of the group
            // below.
            if (!group.contains(b.id()) || b.diving()) continue;
            flying.add(b.id());
            PacketDistributor.sendToServer(
                    new PostCoursePayload(post.getId(), b.id(), List.of(), at));
            ConsoleLog.course(post.getId(), b);
        }
        // Prunes the group to the blips that were actually ordered.
        group.retainAll(flying);
        Set<Integer> jets = new HashSet<>();
        for (var j : JetClient.mapJets()) {
            if (!groupJets.contains(j.id()) || !j.flying()) continue;
            // Only jets still listed and flying are ordered, and the rest drop out.
            jets.add(j.id());
            PacketDistributor.sendToServer(
                    new PostJetPayload(post.getId(), j.id(), at, fire));
        }
        groupJets.retainAll(jets);
        // Remembers the order point for the expanding ring drawn by drawGroup().
        orderX = x;
        orderZ = z;
        orderAt = System.currentTimeMillis();
        orderFire = fire;
    }

    /**
     * Brackets on the grouped, a running count, the order flash, and the box.
     */
    private void drawGroup(GuiGraphics g) {
        // Counts brackets drawn, so only group members present in the picture or jet list are
        // counted.
        int n = 0;
        for (var b : blips()) {
            if (!group.contains(b.id())) continue;
            var at = ClientAirPicture.position(b);
            float[] s = toMap(at[0], at[2]);
            // Blips get brackets of size 9, and jets below get larger ones of size 13.
            StrelaSight.corners(g, Math.round(s[0]), Math.round(s[1]), 9, 3, OWN);
            n++;
        }
        for (var j : JetClient.mapJets()) {
            if (!groupJets.contains(j.id())) continue;
            float[] s = toMap(j.x(), j.z());
            StrelaSight.corners(g, Math.round(s[0]), Math.round(s[1]), 13, 4, OWN);
            n++;
        }
        if (boxing) {
            // The box is cast to ints after normalising so its edges line up with whole pixels.
            int bx0 = (int) Math.min(boxX0, boxX1), bx1 = (int) Math.max(boxX0, boxX1);
            int by0 = (int) Math.min(boxY0, boxY1), by1 = (int) Math.max(boxY0, boxY1);
            g.fill(bx0, by0, bx1, by1, 0x2235C7FF);
            g.fill(bx0, by0, bx1, by0 + 1, OWN);
            g.fill(bx0, by1 - 1, bx1, by1, OWN);
            g.fill(bx0, by0, bx0 + 1, by1, OWN);
            g.fill(bx1 - 1, by0, bx1, by1, OWN);
        }
        // With orderAt at -1 the age is huge, and the check below also rejects it.
        long since = System.currentTimeMillis() - orderAt;
        // Over 1500 ms the ring grows from 4 to 18 px and fades out. For example, at 750 ms t is
        // 0.5, the radius is 11 and the alpha is half.
        if (orderAt >= 0 && since < 1500) {
            // A growing, fading ring marks the last group order.
            float[] s = toMap(orderX, orderZ);
            float t = since / 1500f;
            // Colours without alpha: MapIcons.alpha() supplies the fade for the ring, and the dot
            // ORs in full opacity.
            int ring = orderFire ? 0xFF5A4F : 0x35C7FF;
            Geom.ring(g, s[0], s[1], 4 + 14 * t, 1.5f, 32, MapIcons.alpha(ring, 1 - t));
            Geom.disc(g, s[0], s[1], 2, 0xFF000000 | ring);
        }
        // The group count pill sits at the map's top-left corner.
        if (n > 0) {
            Component label = Component.translatable("screen.vallanor.console.group", n);
            int w = font.width(label);
            g.fill(mx0 + 6, mapTop + 6, mx0 + 14 + w, mapTop + 18, PILL);
            g.drawString(font, label, mx0 + 10, mapTop + 8, OWN, false);
        }
    }

    /**
     * The altitude the stepper shows — the asked one for three seconds after
     * asking, else the blip's own, clamped to 50..250.
     */
    private int heightShown() {
        var b = blip(blipId);
        // The asked value wins for 3000 ms, and only while the same blip is selected. For example,
        // asking 120 on blip 7 shows 120 for three seconds, then the blip's reported altitude.
        if (heightFor == blipId && heightAsked >= 0
                && System.currentTimeMillis() - heightAt < 3000)
            return heightAsked;
        // Without a blip the stepper rests at its 50 floor. Otherwise the blip's altitude is
        // rounded and clamped into the stepper's 50..250 range.
        int h = b == null ? 50 : Math.round(b.altitude());
        return Mth.clamp(h, 50, 250);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape first lets go of the group, a plot or aiming before closing.
        if (key == GLFW.GLFW_KEY_ESCAPE && !plotting && !aiming && (!group.isEmpty() || !groupJets.isEmpty())) {
            // The first Escape drops the group, as long as no plot or aim is running.
            group.clear();
            groupJets.clear();
            return true;
        }
        // While plotting, Escape cancels the course and its waypoints.
        if (plotting && key == GLFW.GLFW_KEY_ESCAPE) {
            plotting = false;
            plotted.clear();
            return true;
        }
        // While aiming, Escape leaves aim mode and keeps the old aim point.
        if (aiming && key == GLFW.GLFW_KEY_ESCAPE) {
            aiming = false;
            return true;
        }
        // Only an Escape none of the above consumed reaches the default handling, which closes the
        // screen.
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseScrolled(double realX, double realY, double scrollX, double scrollY) {
        double mouseX = realX / ui, mouseY = realY / ui;
        // Scrolling off the map, over an overlay, or before the first home() is passed on to
        // widgets.
        if (report || detail || !onMap((float) mouseX, (float) mouseY, 0)
                || scrollY == 0 || k <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // Zoom about the cursor: the world point under it stays put.
        double wx = camX + (mouseX - viewX()) / k, wz = camZ + (mouseY - viewY()) / k;
        // Each notch multiplies the zoom by 1.25, clamped to MIN_SCALE..MAX_SCALE. For example,
        // 1.0 zooms to 1.25 on one notch up and to 0.8 on one notch down.
        k = (float) Mth.clamp(k * Math.pow(1.25, scrollY), MIN_SCALE, MAX_SCALE);
        // Re-solves the camera so the world point under the cursor maps back to the same pixel at
        // the new zoom.
        camX = wx - (mouseX - viewX()) / k;
        camZ = wz - (mouseY - viewY()) / k;
        return true;
    }

    /**
     * Centre on the post and zoom to fit the units within {@link #HOME_REACH}.
     */
    private void home() {
        // Centres on the post's current position.
        camX = post.getX();
        camZ = post.getZ();
        // Starts from a 72-block half-span, then widens for nearby units.
        double span = HOME_SPAN;
        for (var u : units()) {
            // Uses the larger of the x and z offsets, since the map is fitted by its shorter side.
            double off = Math.max(Math.abs(u.x() - camX), Math.abs(u.z() - camZ));
            // Only units within 160 blocks widen the view, each with 12 blocks of margin. For
            // example, a unit 100 blocks away gives a span of 112, and one 200 away is ignored.
            if (off < HOME_REACH) span = Math.max(span, off + 12);
        }
        // Half the map's shorter side, minus 24 px, divided by the span. For example, a 400 by 300
        // map gives (150 - 24) / 72 = 1.75 px per block.
        k = (float) Mth.clamp((Math.min(dx1 - mx0, dy1 - mapTop) / 2f - 24) / span, MIN_SCALE, MAX_SCALE);
    }

    /**
     * Map pixels per block.
     */
    private float scale() {
        // Returns the same value as the k field. drawGround() and drawMap() read it into a local
        // of the same name.
        return k;
    }

    private float viewX() {
        // Horizontal centre of the map field, where the camera's world X appears.
        return (mx0 + dx1) / 2f;
    }

    private float viewY() {
        // Vertical centre of the map field, where the camera's world Z appears; north is up.
        return (mapTop + dy1) / 2f;
    }

    /**
     * World XZ -> map pixels.
     */
    private float[] toMap(double x, double z) {
        // Inverse of the screen-to-world formula in pick() and friends: the offset from the camera
        // times the zoom, added to the view centre.
        return new float[]{(float) (viewX() + (x - camX) * k), (float) (viewY() + (z - camZ) * k)};
    }

    private boolean onMap(float x, float y, float pad) {
        // Half-open test. A positive pad shrinks the area, and the negative pads used in drawMap()
        // let symbols just past the edge still draw.
        return x >= mx0 + pad && x < dx1 - pad && y >= mapTop + pad && y < dy1 - pad;
    }

    private boolean onMap(float[] s, float pad) {
        return onMap(s[0], s[1], pad);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Runs before the widgets are drawn in the same frame, which is why placeCard() at the end
        // can still move buttons.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The first frame fits the view, because the layout and units are known by then.
        if (k <= 0) home();
        // The tablet frame, then the display border and fill.
        CrtKit.panel(g, 4, 3, width - 4, height - 3);
        g.fill(dx0 - 1, dy0 - 1, dx1 + 1, dy1 + 1, -16513786);
        g.fill(dx0, dy0, dx1, dy1, BG);
        // Everything the map paints stops at its edge.
        g.enableScissor(Math.round(mx0 * ui), Math.round(mapTop * ui),
                Math.round(dx1 * ui), Math.round(dy1 * ui));
        // The scissor takes real GUI pixels, hence the multiplication by ui. MapDraw.clip() gets
        // the same rectangle in layout units.
        MapDraw.clip(mx0, mapTop, dx1 - mx0, dy1 - mapTop);
        // Only one of the report, the matrix or the map layers fills the map field.
        if (report) {
            drawReport(g);
        } else if (detail) {
            drawDetail(g, mouseX, mouseY);
        } else {
            // Layer order: ground and grid, symbols and labels, the course being plotted, the
            // group overlay, the screen effects, then the scale bar and log on top.
            drawGround(g, picture());
            drawMap(g);
            drawPlot(g, mouseX, mouseY);
            drawGroup(g);
            drawTube(g);
            drawVignette(g);
            drawScale(g);
            drawLog(g);
        }
        // Everything after this line is unclipped, so it paints over map overflow at the edges.
        g.disableScissor();
        // Dark frame around the map, drawn after the scissor is lifted.
        g.fill(mx0 - 3, mapTop - 3, dx1 + 1, mapTop, -15986677);
        g.fill(mx0 - 3, dy1, dx1 + 1, dy1 + 1, -15986677);
        g.fill(mx0 - 3, mapTop, mx0, dy1, -15986677);
        // Top strip and side column.
        g.fill(dx0, dy0, dx1, mapTop, SIDE);
        // Divider rules under the status strip and beside the map, drawn after the strip and
        // column fills so they stay visible.
        g.fill(dx0, mapTop - 1, dx1, mapTop, RULE);
        g.fill(dx0, mapTop, mx0 - 1, dy1, SIDE);
        g.fill(mx0 - 1, mapTop, mx0, dy1, RULE);
        // Rule just above the selection card.
        g.fill(px, mapTop + 6 + CARD_TOP - 7, px + pw, mapTop + 6 + CARD_TOP - 6, RULE);
        // Card widgets are positioned and shown here each frame, before they render.
        placeCard();
    }

    /**
     * Hatching, the cached map tiles, and a labelled coordinate grid.
     */
    private void drawGround(GuiGraphics g, @Nullable AirPicturePayload p) {
        // A whisper of lattice so the black reads as ground, not as no data.
        int c = 0x10FFFFFF;
        for (int d = -(dy1 - mapTop); d < dx1 - mx0; d += 9)
            Geom.line(g, mx0 + d, dy1, mx0 + d + (dy1 - mapTop), mapTop, 1, c, c);

        float k = scale();
        // World bounds of the visible map, found by inverting toMap() at the field edges.
        double minX = camX - (viewX() - mx0) / k, maxX = camX + (dx1 - viewX()) / k;
        double minZ = camZ - (viewY() - mapTop) / k, maxZ = camZ + (dy1 - viewY()) / k;
        // One tile texture covers 512 blocks.
        int r = MapTileCache.REGION_BLOCKS;
        // Blending is enabled only for the tile pass and disabled after it.
        RenderSystem.enableBlend();
        // Walks every tile region the view touches, by floor division. A region with no texture
        // yet is skipped, leaving the hatching visible.
        for (int rx = Mth.floor(minX / r); rx <= Mth.floor(maxX / r); rx++) {
            for (int rz = Mth.floor(minZ / r); rz <= Mth.floor(maxZ / r); rz++) {
                ResourceLocation tex = MapTileCache.texture(rx, rz);
                if (tex == null) continue;
                // Places the region's north-west corner, then scales so each texel covers one
                // block at the current zoom.
                float[] at = toMap((double) rx * r, (double) rz * r);
                g.pose().pushPose();
                g.pose().translate(at[0], at[1], 0);
                g.pose().scale(k, k, 1);
                g.blit(tex, 0, 0, 0, 0, r, r, r, r);
                g.pose().popPose();
            }
        }
        RenderSystem.disableBlend();

        // Grid step doubles from 16 blocks until a cell is at least 60px.
        int step;
        // Doubles the grid step from 16 until a cell spans 60 px, capped at 65536. For example, at
        // 0.5 px per block it stops at 128, because 128 × 0.5 = 64.
        for (step = 16; step * k < 60 && step < 65536; step *= 2) ;

        // Grid labels avoid the same overlay panels that map tags avoid.
        List<int[]> panels = panels(p);
        // Starts on the first multiple of the step at or below the left bound, so lines line up
        // with world coordinates.
        for (double gx = Math.floor(minX / step) * step; gx <= maxX; gx += step) {
            int x = Math.round(toMap(gx, 0)[0]);
            g.fill(x, mapTop, x + 1, dy1, GRID);
            // Labels too close to the left edge are skipped, keeping them clear of the Z labels
            // along that edge.
            if (x > mx0 + 28) label(g, panels, Integer.toString((int) gx),
                    x + 2, mapTop + 3);
        }
        for (double gz = Math.floor(minZ / step) * step; gz <= maxZ; gz += step) {
            int y = Math.round(toMap(0, gz)[1]);
            g.fill(mx0, y, dx1, y + 1, GRID);
            // Top rows are skipped, keeping Z labels clear of the X labels along the top.
            if (y > mapTop + 12) label(g, panels, Integer.toString((int) gz),
                    mx0 + 3, y + 2);
        }
    }

    /**
     * A small grid coordinate on a dark backing; skipped where it would leave
     * the map or overlap a panel.
     */
    private void label(GuiGraphics g, List<int[]> panels, String text, int x, int y) {
        // Drawn at 75% size, so widths are scaled before the bounds test.
        float s = 0.75f;
        int w = (int) Math.ceil(font.width(text) * s) + 3;
        // Labels that would cross the map's left or right edge are dropped rather than cut off.
        if (x < mx0 || x + w > dx1) return;
        // Rectangle overlap test against each panel box, skipping labels that would hide a panel.
        if (panels.stream().anyMatch(r -> x + w > r[0] && x < r[2] && y + 8 > r[1] && y < r[3])) return;
        g.fill(x, y, x + w, y + 8, -1878652402);
        g.pose().pushPose();
        g.pose().translate(x + 1.5f, y + 1, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, text, 0, 0, -4668209, false);
        g.pose().popPose();
    }

    /**
     * Coverage, orders and every map symbol with its label.
     */
    private void drawMap(GuiGraphics g) {
        // Read once and reused, so every layer of this frame draws the same picture.
        var p = picture();
        float k = scale();

        // Coverage first, so contacts paint over it.
        float[] self = toMap(post.getX(), post.getZ());
        // The zone under the selected piece, painted first so everything else
        // sits on top of it.
        var picked = unit();
        // The selected unit's reach zone, drawn first so every other symbol sits above it.
        if (picked != null) {
            var s = toMap(picked.x(), picked.z());
            MapDraw.zone(g, s[0], s[1], picked.reach() * k, unitColor(picked));
            // A dotted line to the blip the unit is engaging, drawn only when that blip differs
            // from its designation, which gets its own order line below.
            var engaged = blip(picked.target());
            if (engaged != null && engaged.id() != picked.designated()) {
                var at = ClientAirPicture.position(engaged);
                var t = toMap(at[0], at[2]);
                MapDraw.dotted(g, Math.round(s[0]), Math.round(s[1]),
                        Math.round(t[0]), Math.round(t[1]), FOREIGN);
            }
        }
        // The store's reach ring.
        var st = store();
        // The selected depot's reach as a ring scaled by the zoom.
        if (st != null) {
            var s = toMap(st.x(), st.z());
            MapDraw.zone(g, s[0], s[1], st.range() * k, STORE);
        }
        // The battery's envelope and its pending aim point.
        var bt = battery();
        // The selected battery's maximum range ring, then its aim line and target.
        if (bt != null) {
            var s = toMap(bt.x(), bt.z());
            MapDraw.zone(g, s[0], s[1], bt.maxRange() * k, BATTERY);
            var t = BATTERY_TARGET.get(bt.key());
            if (t != null) {
                var at = toMap(t.getX() + .5, t.getZ() + .5);
                // The aim line is drawn in the battery colour when the shot is possible, or when
                // rounds are simply out. A bad range turns it red.
                int line = batteryReady(bt) || bt.rounds() <= 0 ? BATTERY : FOREIGN;
                MapDraw.dotted(g, Math.round(s[0]), Math.round(s[1]),
                        Math.round(at[0]), Math.round(at[1]), line);
                // In zone mode, the area size from areaShown() is drawn around the aim point,
                // scaled by the zoom.
                if (zoneShown()) FirePanelScreen.drawZone(g, at[0], at[1], areaShown() * k);
                MapIcons.draw(g, MapIcons.Icon.TARGET, at[0], at[1],
                        16, 0, line);
            }
        }
        // Ground covers — only what's up and emitting.
        if (p != null) {
            // Folded radars draw no coverage.
            for (var r : p.radars()) {
                if (!r.up()) continue;
                float[] s = toMap(r.x(), r.z());
                MapDraw.zone(g, s[0], s[1], r.range() * k, RADAR);
            }
            // Jammers: the GNSS zone and the link-loss ring.
            for (var j : p.jammers()) {
                // Switched-off jammers draw neither ring.
                if (!j.on()) continue;
                float[] s = toMap(j.x(), j.z());
                // GNSS denial is a filled zone, while link loss is an outline at
                // Jamming.lostRadius() of the link value.
                if (j.gnss() > 0) MapDraw.zone(g, s[0], s[1], j.gnss() * k, JAM);
                if (j.link() > 0)
                    MapDraw.circle(g, Math.round(s[0]), Math.round(s[1]),
                            Math.round((float) Jamming.lostRadius(j.link()) * k), JAM_LINK);
            }
            // Ordered tracks: a line from each piece to its designation, so the
            // whole tasking reads at a glance. Behind the dots.
            for (var u : p.units()) {
                // Units without a designation, or whose blip has left the picture, draw no order
                // line.
                var ordered = blip(u.designated());
                if (ordered == null) continue;
                float[] s = toMap(u.x(), u.z());
                var at = ClientAirPicture.position(ordered);
                var to = toMap(at[0], at[2]);
                // A dark casing under the order line.
                Geom.line(g, s[0], s[1], to[0], to[1], 3f,
                        -1341848056, -1341848056);
                // The thin order line sits on the wider dark casing, so it reads over any
                // background.
                Geom.line(g, s[0], s[1], to[0], to[1], 1.4f, ORDER, ORDER);
            }
        }
        // The post itself.
        float vs = vehicleSize();
        // The post's own glyph: a tinted glow under a white top, both turned by the post's yaw.
        MapIcons.draw(g, MapIcons.Icon.KP_TOP_GLOW, self[0], self[1], vs,
                post.getYRot() + 180f, MapIcons.alpha(OWN, .9f));
        MapIcons.draw(g, MapIcons.Icon.KP_TOP, self[0], self[1], vs, post.getYRot() + 180f, 0xFFFFFFFF);
        // The post's caption is centred under the glyph on a dark backing.
        Component kp = Component.translatable("screen.vallanor.console.post");
        int kw = font.width(kp);
        // Starts 1 px below the glyph's bottom edge, which depends on the zoom-scaled glyph size.
        int ky = Math.round(self[1] + vs / 2f) + 1;
        g.fill(Math.round(self[0] - kw / 2f) - 2, ky - 1, Math.round(self[0] + kw / 2f) + 2, ky + 9,
                -1073346034);
        g.drawString(font, kp, Math.round(self[0] - kw / 2f) + 1, ky, OWN, false);

        // Without a picture only the post itself is drawn.
        if (p == null) return;

        // Every label, drawn after every icon. Each is tried around its symbol
        // (right, left, then up and down) until it lands on ground free of
        // panels and the other labels; one that fits nowhere isn't drawn
        // unless it must be.
        List<int[]> tags = new ArrayList<>(panels(p));
        // Labels are deferred as Runnables until every icon is drawn. Each symbol's box is added
        // to tags first, so every label avoids all symbols as well as the labels placed before it.
        List<Runnable> labels = new ArrayList<>();

        // Ground emitters.
        for (var r : p.radars()) {
            // Skipped only when well outside the map, so half-visible symbols still draw.
            float[] s = toMap(r.x(), r.z());
            if (!onMap(s, -8)) continue;
            int c = r.up() ? RADAR : -8418150;
            // Uses the entity's yaw when it is loaded on the client, else 180.
            float yaw = yawOf(r.id()) + 180f;
            MapIcons.Icon side = r.kasta() ? MapIcons.Icon.KASTA_TOP_GLOW : MapIcons.Icon.TRML_TOP_GLOW;
            MapIcons.Icon top = r.kasta() ? MapIcons.Icon.KASTA_TOP : MapIcons.Icon.TRML_TOP;
            MapIcons.draw(g, side, s[0], s[1], vs, yaw, MapIcons.alpha(c, r.up() ? .9f : .5f));
            MapIcons.draw(g, top, s[0], s[1], vs, yaw, 0xFFFFFFFF);
            var name = Component.translatable(r.kasta()
                    ? "screen.vallanor.console.radar.kasta" : "screen.vallanor.console.radar.trml");
            var sub = Component.translatable(r.up()
                    ? "screen.vallanor.console.radar.up" : "screen.vallanor.console.radar.folded");
            // The symbol's box goes into tags now, before any label is placed.
            tags.add(box(s, vs / 2f));
            // Radar labels are not forced, so they drop out when crowded.
            labels.add(() -> tag(g, tags, s, vs / 2f, name, sub, c, false));
        }

        // Jammers after radars.
        for (var j : p.jammers()) {
            float[] s = toMap(j.x(), j.z());
            if (!onMap(s, -8)) continue;
            int c = j.on() ? JAM : -8418150;
            float yaw = yawOf(j.id()) + 180f;
            // Jammer glyphs are scaled per kind from MapIcons, and their box uses that scaled
            // size.
            float size = vs * MapIcons.jammerScale(j.kind());
            var icons = MapIcons.jammer(j.kind());
            // A white ring marks the selected jammer.
            if (j.id() == jammerId)
                MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1], size + 10, 0, 0xFFFFFFFF);
            MapIcons.draw(g, icons[1], s[0], s[1], size, yaw, MapIcons.alpha(c, j.on() ? .9f : .5f));
            MapIcons.draw(g, icons[0], s[0], s[1], size, yaw, 0xFFFFFFFF);
            var jname = Component.translatable("entity.vallanor." + j.kind());
            var sub = Component.translatable(j.on()
                    ? "gui.vallanor.map.jammer.on" : "gui.vallanor.map.jammer.off");
            tags.add(box(s, size / 2f));
            labels.add(() -> tag(g, tags, s, size / 2f, jname, sub, c, false));
        }
        // Jets on the map.
        JetClient.drawOnMap(g, 1f, vs * 1.2f,
                (x, z) -> toMap(x, z), (pt, half, name, sub, col) -> {
                    // Jets feed their boxes and labels into the same placement lists through this
                    // callback.
                    tags.add(box(pt, half));
                    labels.add(() -> tag(g, tags, pt, half, name, sub, col, false));
                });

        // Batteries, rounds left as the subtitle.
        for (var b : p.batteries()) {
            // Batteries use their own reported yaw rather than the client entity's.
            float[] s = toMap(b.x(), b.z());
            if (!onMap(s, -8)) continue;
            boolean sel = b.key() == batteryKey;
            if (sel) MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1], vs + 10, 0, 0xFFFFFFFF);
            var icons = TabletMapView.topIcon(b.kind());
            // Ready batteries are drawn in the battery colour and the rest in the own colour.
            int col = b.ready() ? BATTERY : OWN;
            // Empty or not loaded batteries draw dimmed, with a grey label.
            boolean dim = b.rounds() <= 0 || !b.loaded();
            MapIcons.draw(g, icons[1], s[0], s[1], vs, b.yaw() + 180f,
                    MapIcons.alpha(col, dim ? .45f : .9f));
            MapIcons.draw(g, icons[0], s[0], s[1], vs, b.yaw() + 180f, dim ? -4932412 : 0xFFFFFFFF);
            var bname = batteryName(b.kind());
            var sub = Component.translatable("screen.vallanor.console.tag.battery", b.rounds());
            tags.add(box(s, vs / 2f));
            // The selected battery's label is forced, so it shows even when crowded.
            labels.add(() -> tag(g, tags, s, vs / 2f, bname, sub, dim ? -8418150 : col, sel));
        }
        // Stores, crate count as the subtitle.
        for (var dep : p.depots()) {
            float[] s = toMap(dep.x(), dep.z());
            if (!onMap(s, -8)) continue;
            // The selected depot gets a ring and a forced label.
            boolean sel = dep.key() == storeKey;
            if (sel) MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1], vs + 10, 0, 0xFFFFFFFF);
            MapIcons.draw(g, MapIcons.Icon.CONTAINER_CAMO_TOP_GLOW, s[0], s[1], vs, dep.yaw() - 90f,
                    MapIcons.alpha(STORE, dep.crates() > 0 ? .9f : .45f));
            MapIcons.draw(g, MapIcons.Icon.CONTAINER_CAMO_TOP, s[0], s[1], vs, dep.yaw() - 90f, 0xFFFFFFFF);
            var sname = Component.translatable("screen.vallanor.console.store");
            var sub = Component.translatable("screen.vallanor.console.tag.store", dep.crates());
            tags.add(box(s, vs / 2f));
            labels.add(() -> tag(g, tags, s, vs / 2f, sname, sub,
                    dep.crates() > 0 ? STORE : -8418150, sel));
        }

        // Defenders — the selected one painted last so nothing crowds it out.
        var units = new ArrayList<>(p.units());
        // Sorting by one key puts the selected unit last. List.sort is stable, so the others keep
        // picture order, which number() also uses.
        units.sort(Comparator.comparingInt(
                u -> u.id() == unitId ? 1 : 0));
        for (var u : units) {
            float[] s = toMap(u.x(), u.z());
            if (!onMap(s, -8)) continue;
            boolean sel = u.id() == unitId;
            // The selected unit is drawn 15% larger, with a white glow.
            float size = sel ? vs * 1.15f : vs;
            int color = unitColor(u);
            float yaw = yawOf(u.id()) + 180f;
            var top = TabletMapView.topIcon(u.kind());
            if (sel) MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1], size + 10, 0, 0xFFFFFFFF);
            MapIcons.draw(g, top[1], s[0], s[1], size, yaw,
                    MapIcons.alpha(sel ? 0xFFFFFFFF : color, .9f));
            MapIcons.draw(g, top[0], s[0], s[1], size, yaw, 0xFFFFFFFF);
            // A ready, unmanned unit shows its ammo and mode, with the mode clamped to 0..2 so an
            // unexpected ordinal still indexes the enum. Other units show status().
            var sub = u.status() == AirPicturePayload.READY && !u.manned()
                    ? Component.translatable("screen.vallanor.console.tag.unit", u.ammo(),
                    modeLabel(Strela10Entity.Mode.values()[Mth.clamp(u.mode(), 0, 2)]))
                    : status(u);
            var name = unitName(u);
            tags.add(box(s, size / 2f));
            labels.add(() -> tag(g, tags, s, size / 2f, name, sub, color, sel));
        }

        // Planned courses of own blips, except the one being replotted.
        for (var b : p.blips()) {
            // A course is a flat x,z array, so fewer than two values means no leg. The blip being
            // replotted is skipped, since drawPlot() shows its new course.
            if (!b.own() || b.course().length < 2
                    || plotting && b.id() == blipId) continue;

            float[] at = ClientAirPicture.position(b);
            // The selected blip's course is drawn strong and the others faint.
            int c = MapIcons.alpha(OWN,
                    b.id() == blipId ? .9f : .35f);
            float[] from = toMap(at[0], at[2]);
            // Walks the array in x,z pairs from the blip's current position. For example, four
            // values draw two legs.
            for (int i = 0; i + 1 < b.course().length; i += 2) {
                float[] to = toMap(b.course()[i], b.course()[i + 1]);
                MapDraw.dotted(g, Math.round(from[0]), Math.round(from[1]),
                        Math.round(to[0]), Math.round(to[1]), c);
                from = to;
            }
            // Course end of the selected blip.
            if (b.id() == blipId) MapIcons.draw(g, MapIcons.Icon.TARGET,
                    from[0], from[1], 14, 0, c);
        }
        // Blips come after ground symbols so they sit on top.
        for (var b : p.blips()) {
            float[] at = ClientAirPicture.position(b);
            float[] s = toMap(at[0], at[2]);
            if (!onMap(s, -8)) continue;
            int color = b.own() ? OWN : FOREIGN;
            // Blips use a fixed 22 px glyph whatever the zoom.
            float size = 22f;
            // The blip's type string chooses the art, and unknown types fall back to the first
            // pair in icons().
            var icons = icons(b.type());
            // Hostiles ping; ones the log is flagging also blink.
            if (!b.own()) {
                // A 1400 ms cycle in which the ring grows from 16 to about 35 px while fading to
                // nothing.
                float phase = System.currentTimeMillis() % 1400 / 1400f;
                MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1],
                        16 * (1 + 1.2f * phase), 0,
                        MapIcons.alpha(FOREIGN, .7f * (1 - phase)));
                // Blips that ConsoleLog.blink() flags flash a glow and a ring, on for 250 ms and
                // off for 250 ms.
                if (ConsoleLog.blink(b.id()) >= 0
                        && System.currentTimeMillis() / 250 % 2 == 0) {
                    MapIcons.draw(g, MapIcons.Icon.GLOW, s[0], s[1],
                            44, 0, MapIcons.alpha(FOREIGN, .55f));
                    MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1],
                            34, 0, FOREIGN);
                }
            }
            MapIcons.draw(g, icons[1], s[0], s[1], size, b.yaw() + 180f, MapIcons.alpha(color, .85f));
            MapIcons.draw(g, icons[0], s[0], s[1], size, b.yaw() + 180f, 0xFFFFFFFF);
            // An order-coloured ring marks any blip a unit is designated to.
            if (p.units().stream().anyMatch(u -> u.designated() == b.id()))
                MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1], 28, 0, ORDER);
            if (b.id() == blipId)
                MapIcons.draw(g, MapIcons.Icon.RING, s[0], s[1], 32, 0, 0xFFFFFFFF);
            // Blip boxes are a fixed 10 px half-size, matching the 22 px glyph approximately.
            tags.add(box(s, 10f));
            labels.add(() -> tag(g, tags, s, 10f, blipName(b),
                    Component.translatable("screen.vallanor.console.tag.height", Math.round(at[1])),
                    color, b.id() == blipId));
        }
        // Flushes the batched icon geometry so the labels drawn next land on top of it.
        g.flush();
        // Runs the deferred labels in the order their symbols were drawn, so earlier symbols claim
        // free spots first.
        labels.forEach(Runnable::run);

        // An empty picture says the sky is clear.
        if (p.blips().isEmpty()) {
            // The clear-sky notice uses the same box that panels() reserves, so grid labels and
            // tags keep off it.
            int[] b = clearBox();
            g.fill(b[0], b[1], b[2], b[3], PILL);
            g.fill(b[0], b[1], b[2], b[1] + 1, 822083583);
            g.drawString(font, Component.translatable("screen.vallanor.console.clear"),
                    b[0] + 8, b[1] + 4, -8418150, false);
        }
    }

    private void drawPlot(GuiGraphics g, int mouseX, int mouseY) {
        // Draws only while plotting, and only while the selected blip still exists.
        var b = plotting ? blip(blipId) : null;
        if (b == null) return;
        float[] at = ClientAirPicture.position(b);
        float[] from = toMap(at[0], at[2]);
        // A dotted leg and a ring for each waypoint, chained from the blip's position.
        for (double[] w : plotted) {
            float[] to = toMap(w[0], w[1]);
            MapDraw.dotted(g, Math.round(from[0]), Math.round(from[1]),
                    Math.round(to[0]), Math.round(to[1]), 0xE0FFFFFF);
            MapIcons.draw(g, MapIcons.Icon.RING, to[0], to[1], 12, 0, 0xFFFFFFFF);
            from = to;
        }
        // The rubber-band leg to the cursor shows only while the cursor is over the map.
        if (onMap(mouseX, mouseY, 0)) {
            MapDraw.dotted(g, Math.round(from[0]), Math.round(from[1]), mouseX, mouseY, 0x90FFFFFF);
            // The cursor shows what the click will do: shift adds a waypoint
            // ring, a plain click ends the course.
            boolean tail = hasShiftDown();
            // Shift shows a waypoint ring and a plain cursor shows the end target, matching what
            // plot() does for each click.
            MapIcons.draw(g, tail ? MapIcons.Icon.RING : MapIcons.Icon.TARGET,
                    mouseX, mouseY, tail ? 12 : 16, 0,
                    tail ? 0xC0FFFFFF : MapIcons.alpha(OWN, .95f));
        }
    }

    /**
     * Screen boxes that grid labels and map tags must not cover.
     */
    private List<int[]> panels(@Nullable AirPicturePayload p) {
        // Screen boxes labels must avoid: the centre button, the scale bar, the log when it has
        // entries, and the clear notice when no blips exist.
        List<int[]> panels = new ArrayList<>();
        panels.add(new int[]{home.getX(), home.getY(), home.getX() + home.getWidth(),
                home.getY() + home.getHeight()});
        panels.add(scaleBox());
        int[] log = logBox();
        if (log != null) panels.add(log);
        if (p != null && p.blips().isEmpty()) panels.add(clearBox());
        return panels;
    }

    private int[] clearBox() {
        // Centred between the map's left edge and the buttons.
        int w = font.width(Component.translatable("screen.vallanor.console.clear")) + 16;
        // Centred in the gap between the map's left edge and the home button.
        int x = (mx0 + home.getX() - 4) / 2 - w / 2;
        return new int[]{x, mapTop + 6, x + w, mapTop + 22};
    }

    /**
     * A square of half-size half around the point, rounded to pixels, for overlap tests.
     */
    private static int[] box(float[] s, float half) {
        return new int[]{Math.round(s[0] - half), Math.round(s[1] - half),
                Math.round(s[0] + half), Math.round(s[1] + half)};
    }

    /**
     * A two-line label beside a symbol, in the first free spot around it; one
     * that fits nowhere is skipped unless {@code always}.
     */
    private void tag(GuiGraphics g, List<int[]> tags, float[] s, float half,
                     Component name, Component sub, int color, boolean always) {
        // Wide enough for the longer line plus the colour strip and padding.
        int labelW = Math.max(font.width(name), font.width(sub)) + 7;
        // Right-hand candidates start 3 px past the symbol's edge, and left-hand ones end 3 px
        // before it.
        int rightX = Math.round(s[0] + half + 3), leftX = Math.round(s[0] - half - 3) - labelW;
        // A 20 px label centred on the symbol's height.
        int y0 = Math.round(s[1]) - 10;
        int[] box = null;
        // Tries rows at the symbol's height, then 22 and 44 px below and above, right before left.
        // The box null check keeps the first free spot found.
        for (int dy : new int[]{0, 22, -22, 44, -44}) {
            for (int x : new int[]{rightX, leftX}) {
                int[] b = new int[]{x, y0 + dy, x + labelW, y0 + dy + 20};
                // A candidate must stay 2 px inside the map and must not overlap any box in tags.
                boolean inside = b[0] >= mx0 + 2 && b[2] <= dx1 - 2
                        && b[1] >= mapTop + 2 && b[3] <= dy1 - 2;
                if (box == null && inside && tags.stream().noneMatch(t ->
                        b[0] < t[2] && t[0] < b[2] && b[1] < t[3] && t[1] < b[3])) {
                    box = b;
                }
            }
        }
        // No free spot: an optional label is dropped, and a forced one is placed to the right even
        // if it overlaps.
        if (box == null) {
            // Nowhere free: a label that must show goes to the right anyway.
            if (!always) return;
            box = new int[]{rightX, y0, rightX + labelW, y0 + 20};
        }
        int x = box[0], y = box[1];
        // A label moved off its row gets a 1 px leader back to the symbol's centre height, on the
        // side facing the symbol.
        if (y != y0) {
            // Moved labels get a short leader back to their symbol's height.
            int lx = x == rightX ? x - 3 : x + labelW + 2;
            g.fill(lx, Math.min(y0 + 10, y + 10), lx + 1, Math.max(y0 + 10, y + 10),
                    MapIcons.alpha(color, .7f));
        }
        // Recording the box makes every later label avoid this one.
        tags.add(box);
        g.fill(x, y, x + labelW, y + 20, -939194872);
        g.fill(x, y, x + 1, y + 20, color);
        g.drawString(font, name, x + 4, y + 2, 0xFFFFFFFF, false);
        g.drawString(font, sub, x + 4, y + 11, color, false);
    }

    private void drawTube(GuiGraphics g) {
        // A tint over the whole map, then a dark line on every second row.
        g.fill(mx0, mapTop, dx1, dy1, 772688408);
        for (int y = mapTop; y < dy1; y += 2)
            g.fill(mx0, y, dx1, y + 1, 0x16000000);
        // A faint sheen fading out from the top-left corner.
        Geom.quad(g, mx0, mapTop, mx0 + (dx1 - mx0) * .45f, mapTop,
                mx0, mapTop + (dy1 - mapTop) * .6f,
                mx0, mapTop, 0x12FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x12FFFFFF);
    }

    /**
     * Darkened map edges.
     */
    private void drawVignette(GuiGraphics g) {
        // Darkening 26 px deep at every map edge: gradients for the top and bottom, quads for the
        // sides.
        int e = 26;
        int dark = 0xA0000000, clear = 0x00000000;
        g.fillGradient(mx0, mapTop, dx1, mapTop + e, dark, clear);
        g.fillGradient(mx0, dy1 - e, dx1, dy1, clear, dark);
        Geom.quad(g, mx0, mapTop, mx0 + e, mapTop, mx0 + e, dy1, mx0, dy1,
                dark, clear, clear, dark);
        Geom.quad(g, dx1 - e, mapTop, dx1, mapTop, dx1, dy1, dx1 - e, dy1,
                clear, dark, dark, clear);
    }

    /**
     * The smallest round length, in blocks, that spans at least 48px.
     */
    private int scaleBlocks() {
        int[] options = {10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 25000};
        // The first length reaching 48 px wins. For example, at 0.1 px per block, 250 gives 25 px
        // and 500 gives 50 px, so 500 is chosen.
        for (int o : options) if (o * scale() >= 48) return o;

        // Even the largest length is used when it stays under 48 px.
        return options[options.length - 1];
    }

    private String scaleText() {
        return Component.translatable("gui.vallanor.map.scale", scaleBlocks()).getString();
    }

    /**
     * Pill box of the bottom-left scale bar; kept out of placement's way.
     */
    private int[] scaleBox() {
        int x = mx0 + 6;
        int y = dy1 - 22;
        // Width: 22 px for the arrow and padding, the bar, then the text with 12 px around it.
        return new int[]{x, y,
                x + 22 + Math.round(scaleBlocks() * scale()) + font.width(scaleText()) + 12, y + 16};
    }

    private void drawScale(GuiGraphics g) {
        int len = Math.round(scaleBlocks() * scale());
        String s = scaleText();
        int[] b = scaleBox();
        int x = b[0], y = b[1], bw = b[2] - b[0];
        g.fill(x, y, x + bw, y + 16, PILL);
        g.fill(x, y, x + bw, y + 1, 822083583);
        // North arrow.
        float ax = x + 9, ay = y + 8;
        // The north arrow as two triangles, a light half and a dark half. Each quad repeats a
        // corner to draw a triangle.
        Geom.quad(g, ax, ay - 6, ax, ay + 3, ax - 4, ay + 5, ax - 4, ay + 5,
                -1511692, -1511692, -1511692, -1511692);
        Geom.quad(g, ax, ay - 6, ax + 4, ay + 5, ax + 4, ay + 5, ax, ay + 3,
                -9734526, -9734526, -9734526, -9734526);
        int bx = x + 20, by = y + 10;
        // Four alternating segments. Integer quarters of len keep the total exactly len however it
        // divides.
        for (int i = 0; i < 4; i++)
            g.fill(bx + len * i / 4, by - 2, bx + len * (i + 1) / 4, by + 1,
                    i % 2 == 0 ? -1511692 : -15065049);
        // The bar outline, 1 px outside the segments.
        MapDraw.outline(g, bx - 1, by - 3, bx + len + 1, by + 2, -1511692);
        g.drawString(font, s, bx + len + 6, y + 4, -2695448, false);
    }

    /**
     * Box of the post's console log at the map's bottom right, lifted above
     * the scale bar when they would meet; {@code null} while the log is empty.
     */
    @Nullable
    private int[] logBox() {
        // The log's entries come from ConsoleLog for this post. With none, there is no box and
        // nothing is reserved.
        List<ConsoleLog.Entry> log = ConsoleLog.of(post.getId());
        if (log.isEmpty()) return null;
        int w = 0;
        // Sized to the widest time-plus-text line.
        for (var e : log) w = Math.max(w, font.width(e.time()) + 6 + font.width(e.text()));
        // Adds 16 px of padding but never grows wider than the map minus 12 px.
        w = Math.min(w + 16, dx1 - mx0 - 12);
        // 18 px for the header plus 10 px per entry.
        int h = 18 + log.size() * 10;
        int x = dx1 - 6 - w;
        int y = dy1 - 6 - h;
        // Don't sit on the scale bar in the corner beneath it.
        if (x < scaleBox()[2] + 6) y = dy1 - 22 - 6 - h;
        // When the box reaches left over the scale bar, it is lifted above the bar's row.
        // drawLog() and panels() both read this result.
        return new int[]{x, y, x + w, y + h};
    }

    private void drawLog(GuiGraphics g) {
        int[] b = logBox();
        if (b == null) return;
        int x = b[0], y = b[1], w = b[2] - b[0], h = b[3] - b[1];
        g.fill(x, y, x + w, y + h, LOG);
        g.fill(x, y, x + w, y + 1, 822083583);
        header(g, x + 8, y + 5, w - 16,
                Component.translatable("screen.vallanor.console.log"));
        int ly = y + 16;
        for (var e : ConsoleLog.of(post.getId())) {
            g.drawString(font, e.time(), x + 8, ly, -8418150, false);
            // Cuts the text to the space left after the time, so long entries stay inside the box.
            g.drawString(font, font.substrByWidth(e.text(), w - 22 - font.width(e.time())).getString(),
                    x + 14 + font.width(e.time()), ly, e.color(), false);
            ly += 10;
        }
    }

    /**
     * Places and shows the selection card's buttons for what is selected.
     */
    private void placeCard() {
        // A selected blip takes over the card, so a unit's widgets show only with no blip
        // selected.
        var b = blip(blipId);
        var u = b == null ? unit() : null;
        // Wrecks keep the card and mode buttons, but the buttons are disabled.
        boolean commandable = u != null && u.status() != AirPicturePayload.WRECK;
        int y = mapTop + 6 + CARD_TOP;
        int bw = (pw - 8) / 3;
        // Rows of the unit card: mode buttons 58 px down, cancel at 77, and deploy below cancel
        // when both show.
        int mode = y + 58;
        for (int i = 0; i < unitModes.size(); i++) {
            var m = unitModes.get(i);
            m.visible = u != null;
            m.active = commandable;
            m.setPosition(px + i * (bw + 4), mode);
        }
        // Shown only when the unit has a live designation. The commandable check comes first, so u
        // is never null here.
        cancel.visible = commandable && u.designated() >= 0;
        cancel.setPosition(px, y + 77);
        // Only these two unit kinds can be deployed or stowed from the card.
        boolean jacks = commandable && (u.kind() == AirDefence.SKYNEX
                || u.kind() == AirDefence.PANTSIR);
        // Deploy shows for a selected radar or jammer, or for a commandable unit of those kinds,
        // and only when no blip is selected.
        deploy.visible = b == null && (radar() != null || jammer() != null || jacks);
        // Each card type has a different text height, so the button row moves accordingly.
        deploy.setPosition(px, radar() != null ? y + 37
                : jammer() != null ? y + 47 : cancel.visible ? y + 94 : y + 77);
        // The reach slider shows only on a store card.
        storeReach.visible = b == null && store() != null;
        storeReach.setPosition(px, y + 46);
        // The battery widgets share one flag; the area stepper additionally needs zone mode.
        boolean bat = b == null && battery() != null;
        aim.visible = fire.visible = standDown.visible = rangingMode.visible = zoneMode.visible
                = salvo.visible = bat;
        area.visible = bat && zoneShown();
        // The battery card stacks these rows: aim, salvo, mode pair, area, then fire and stand
        // down. draw() uses the same sums for its hint lines.
        aim.setPosition(px, y + 67);
        salvo.setPosition(px, y + 67 + BH + 4);
        rangingMode.setPosition(px, y + 67 + BH + 4 + 17);
        zoneMode.setPosition(px + (pw - 4) / 2 + 4, y + 67 + BH + 4 + 17);
        area.setPosition(px, y + 67 + BH + 4 + 17 + BH + 3);
        fire.setPosition(px, y + 67 + BH + 4 + 17 + BH + 3 + 14 + 5);
        standDown.setPosition(px + (pw - 4) / 2 + 4,
                y + 67 + BH + 4 + 17 + BH + 3 + 14 + 5);
        // The unit is read on its own here, so a wrecked selected unit disables designate even
        // while a blip holds the card.
        var to = unit();
        // Designate shows whenever a blip is selected. For own blips it moves below the course
        // controls.
        designate.visible = b != null;
        // A wreck takes no designation.
        designate.active = to == null || to.status() != AirPicturePayload.WRECK;
        designate.setPosition(px, b != null && b.own()
                ? y + 67 + BH + 4 + 14 + 4 : y + 67);
        // Course and altitude controls appear only for own blips and stay disabled while the blip
        // dives.
        course.visible = b != null && b.own();
        course.active = b != null && !b.diving();
        course.setPosition(px, y + 67);
        cruiseHeight.visible = course.visible;
        cruiseHeight.active = course.active;
        cruiseHeight.setPosition(px, y + 67 + BH + 4);
    }

    /**
     * Scales hover positions the same way as clicks.
     */
    @Override
    public void mouseMoved(double realX, double realY) {
        super.mouseMoved(realX / ui, realY / ui);
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float partialTick) {
        // Draw scaled by ui; the mouse is converted to layout units to match.
        g.pose().pushPose();
        // Everything drawn below, widgets included, is laid out in layout units and scaled to the
        // screen here.
        g.pose().scale(ui, ui, 1f);
        // The mouse is converted to layout units and truncated to ints for the drawing code.
        draw(g, (int) (realMouseX / ui), (int) (realMouseY / ui), partialTick);
        g.pose().popPose();
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the background, the map and the widgets first; the panel text below paints over
        // them.
        super.render(g, mouseX, mouseY, partialTick);

        // The same picture feeds the status line and the card.
        var p = picture();
        drawStatusBar(g, p);

        // Section headers for the fleet controls and the rules block, at the same offsets init()
        // used for their buttons.
        header(g, px, mapTop + 6, pw, Component.translatable("screen.vallanor.console.all"));
        header(g, px, mapTop + 6 + RULES_TOP,
                pw, Component.translatable("screen.vallanor.console.rules"));
        g.drawString(font, Component.translatable("screen.vallanor.console.economy"),
                px, economyY, -2695448, false);
        // Draws the matrix labels, icons, check marks and tooltips.
        drawRulesTable(g, mouseX, mouseY);

        int x = px, w = pw;
        int y = mapTop + 6 + CARD_TOP;
        // Card precedence: blip, then store, battery, radar, jammer and unit, and a usage hint
        // when nothing is selected.
        var b = blip(blipId);
        if (b != null) {
            var at = ClientAirPicture.position(b);
            var side = Component.translatable(b.own()
                    ? "screen.vallanor.console.own" : "screen.vallanor.console.foreign");
            header(g, x, y, w, Component.translatable("screen.vallanor.console.card.target"),
                    side, b.own() ? OWN : FOREIGN);
            g.drawString(font, blipName(b), x, y + 12, 0xFFFFFFFF, false);
            // Offsets from the post, used for range and bearing.
            double dx = at[0] - post.getX(), dz = at[2] - post.getZ();
            // Bearing with north at minus Z, clockwise. For example, a target 10 east gives
            // atan2(10, 0) = 90, one 10 south gives 180, and one 10 west gives -90, which floorMod
            // turns into 270.
            int azimuth = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(dx, -dz))), 360);
            row(g, x, y + 24, w, "screen.vallanor.console.row.height",
                    Component.translatable("gui.vallanor.map.scale", Math.round(at[1])), -2695448);
            // The speed is scaled by 3.6, the factor from metres per second to kilometres per
            // hour.
            row(g, x, y + 34, w, "screen.vallanor.console.row.speed",
                    Component.translatable("screen.vallanor.console.speed",
                            Math.round(b.speed() * 3.6f)), -2695448);
            row(g, x, y + 44, w, "screen.vallanor.console.row.range",
                    Component.translatable("screen.vallanor.console.range_bearing",
                            Math.round(Math.sqrt(dx * dx + dz * dz)),
                            String.format(Locale.ROOT, "%03d", azimuth)),
                    -2695448);
            // Straight-line estimate at the current closing speed.
            int eta = eta(b);
            // No estimate shows a grey dash. Under 30 s shows in the hostile colour, and longer in
            // the order colour.
            row(g, x, y + 54, w, "screen.vallanor.console.row.eta",
                    eta < 0 ? Component.literal("—") : Component.literal(clock(eta)),
                    eta < 0 ? -8418150 : eta < 30 ? FOREIGN : ORDER);
            // Course hints go below the course buttons.
            if (b.own()) {
                // Hints for own blips start below the course, altitude and designate rows that
                // placeCard() lays out.
                int ly = y + 67 + BH + 4 + 14 + 4 + BH + 6;
                String hint = b.diving() ? "screen.vallanor.console.course.diving"
                        : plotting ? "screen.vallanor.console.course.plotting"
                        : "screen.vallanor.console.course.hint";
                // The plotting hint receives the waypoint count as its argument.
                for (FormattedCharSequence line : font.split(Component.translatable(hint, plotted.size()), w)) {
                    g.drawString(font, line, x, ly, plotting ? -2695448 : -8418150, false);
                    ly += 10;
                }
            }
            // Each card returns after drawing, so only one card shows.
            return;
        }

        var st = store();
        if (st != null) {
            // A store card shows its crate count in the header and in a row, greyed when it is
            // empty.
            header(g, x, y, w, Component.translatable("screen.vallanor.console.card.store"),
                    Component.translatable("screen.vallanor.console.tag.store", st.crates()),
                    st.crates() > 0 ? STORE : -8418150);
            g.drawString(font, Component.translatable("screen.vallanor.console.store"), x, y + 12, 0xFFFFFFFF, false);
            row(g, x, y + 24, w, "screen.vallanor.console.row.crates",
                    Component.literal(Integer.toString(st.crates())),
                    st.crates() > 0 ? -2695448 : ORDER);
            return;
        }

        // Battery card: loading state, rounds, aim point, distance and firing band.
        var bt = battery();
        if (bt != null) {
            // Not loaded reads as far; otherwise ready or stowed from the battery's flag.
            var state = Component.translatable(!bt.loaded()
                    ? "screen.vallanor.console.battery.far" : bt.ready()
                    ? "screen.vallanor.console.battery.ready"
                    : "screen.vallanor.console.battery.stowed");
            header(g, x, y, w, Component.translatable("screen.vallanor.console.card.battery"),
                    state, bt.rounds() > 0 ? ORDER : -8418150);
            g.drawString(font, batteryName(bt.kind()), x, y + 12, 0xFFFFFFFF, false);
            row(g, x, y + 24, w, "screen.vallanor.console.row.rounds",
                    Component.literal(bt.rounds() + " / " + bt.capacity()),
                    bt.rounds() > 0 ? -2695448 : ORDER);
            // Aim and distance rows turn red when the aim lies outside minRange..maxRange.
            BlockPos t = BATTERY_TARGET.get(bt.key());
            double far = batteryRange(bt);
            // The same range test as batteryReady(), without the rounds check.
            boolean reach = far >= bt.minRange() && far <= bt.maxRange();
            row(g, x, y + 34, w, "screen.vallanor.console.row.aim",
                    t == null ? Component.translatable("screen.vallanor.console.battery.no_target")
                            : Component.literal("X " + t.getX() + "  Z " + t.getZ()),
                    t == null ? -8418150 : reach ? -2695448 : FOREIGN);
            row(g, x, y + 44, w, "screen.vallanor.console.row.distance",
                    t == null ? Component.literal("—")
                            : Component.translatable(reach ? "gui.vallanor.map.scale"
                                    : "screen.vallanor.console.battery.out_of_reach", Math.round(far)),
                    t == null ? -8418150 : reach ? ORDER : FOREIGN);
            row(g, x, y + 54, w, "screen.vallanor.console.row.fires",
                    Component.literal(Math.round(bt.minRange()) + "–" + Math.round(bt.maxRange())), -2695448);
            // In ranging mode, a hint fills the row the area stepper would take.
            if (!zoneShown())
                g.drawString(font, Component.translatable(
                                "screen.vallanor.fire_panel.ranging_hint", 40),
                        x, y + 67 + BH + 4 + 17 + BH + 3 + 3, -8418150, false);
            // Below the fire buttons.
            int ly = y + 67 + BH + 4 + 17 + BH + 3 + 14 + 5 + BH + 3 + 6;
            // The hint under the fire buttons changes while aim mode waits for a click.
            for (FormattedCharSequence line : font.split(Component.translatable(aiming
                    ? "screen.vallanor.console.battery.aiming"
                    : "screen.vallanor.console.battery.hint"), w)) {
                g.drawString(font, line, x, ly, aiming ? -2695448 : -8418150, false);
                ly += 10;
            }
            return;
        }

        // Radar card: type, state and reach.
        var picked = radar();
        if (picked != null) {
            var state = Component.translatable(picked.up()
                    ? "screen.vallanor.console.radar.up" : "screen.vallanor.console.radar.folded");
            header(g, x, y, w, Component.translatable("screen.vallanor.console.card.radar"),
                    state, picked.up() ? RADAR : -8418150);
            g.drawString(font, Component.translatable(picked.kasta()
                    ? "screen.vallanor.console.radar.kasta" : "screen.vallanor.console.radar.trml"), x, y + 12, 0xFFFFFFFF, false);
            row(g, x, y + 24, w, "screen.vallanor.console.row.reach",
                    Component.translatable("gui.vallanor.map.scale", Math.round(picked.range())),
                    -2695448);
            return;
        }

        var jam = jammer();
        // Jammer card: link-loss radius and GNSS radius, or a dash for a zero value.
        if (jam != null) {
            var state = Component.translatable(jam.on()
                    ? "gui.vallanor.map.jammer.on" : "gui.vallanor.map.jammer.off");
            header(g, x, y, w, Component.translatable("screen.vallanor.console.card.jammer"),
                    state, jam.on() ? JAM : -8418150);
            g.drawString(font, Component.translatable("entity.vallanor." + jam.kind()), x, y + 12, 0xFFFFFFFF, false);
            row(g, x, y + 24, w, "screen.vallanor.console.row.jam_link",
                    jam.link() > 0 ? Component.translatable("gui.vallanor.map.scale",
                            Math.round(Jamming.lostRadius(jam.link())))
                            : Component.literal("—"), -2695448);
            row(g, x, y + 34, w, "screen.vallanor.console.row.jam_gnss",
                    jam.gnss() > 0 ? Component.translatable("gui.vallanor.map.scale",
                            Math.round(jam.gnss())) : Component.literal("—"), -2695448);
            return;
        }

        var u = unit();
        // With nothing selected, a wrapped usage hint takes the card area.
        if (u == null) {
            for (FormattedCharSequence line : font.split(Component.translatable("screen.vallanor.console.hint"), w)) {
                g.drawString(font, line, x, y, -8418150, false);
                y += 10;
            }
            return;
        }

        // Unit card: number, status colour, kind, ammo and current task.
        header(g, x, y, w, Component.translatable("screen.vallanor.console.card.unit", number(u)),
                status(u), unitColor(u));
        g.drawString(font, kindName(u), x, y + 12, 0xFFFFFFFF, false);
        row(g, x, y + 24, w, "screen.vallanor.console.row.ammo",
                Component.literal(u.ammo() + " / " + u.maxAmmo()),
                u.ammo() > 0 ? -2695448 : ORDER);
        // Designation and engagement are looked up separately so the task row can prefer the
        // designation.
        var ordered = blip(u.designated());
        var engaged = blip(u.target());
        // An ordered target wins over one being engaged, and with neither the row shows a dash.
        Component task = ordered != null
                ? Component.translatable("screen.vallanor.console.task.ordered", blipName(ordered))
                : engaged != null ? blipName(engaged) : Component.literal("—");
        row(g, x, y + 34, w, "screen.vallanor.console.row.task", task,
                ordered != null ? ORDER : engaged != null ? FOREIGN : -8418150);
        // Header over the mode buttons placeCard() puts at y + 58.
        header(g, x, y + 47, w, Component.translatable("screen.vallanor.console.row.mode"));
    }

    /**
     * The top status line: brand on the left, the title if it fits, and the
     * clock, link, air, radar, jamming and ETA readouts packed leftwards from
     * the right edge.
     */
    private void drawStatusBar(GuiGraphics g, @Nullable AirPicturePayload p) {
        // The brand sits at the left, and readouts are packed leftward from the right edge.
        int y = dy0 + 3, x = dx0 + 6;
        g.drawString(font, "IRON DRONE", x, y, OWN, false);
        // Right-hand cursor. Each readout is drawn ending at it and then moves it left by its
        // width plus 12.
        int rx = dx1 - 6;

        // The clock: day time 0 is 06:00.
        if (minecraft.level != null) {
            // Day time 0 is 06:00, hence the 6000 offset. For example, 18000 wraps to 0 and shows
            // 00:00, and 500 ticks into an hour is 30 minutes.
            long day = (minecraft.level.getDayTime() + 6000L) % 24000L;
            String clock = String.format("%02d:%02d", day / 1000, day % 1000 * 60 / 1000);
            g.drawString(font, clock, rx - font.width(clock), y, -2695448, false);
            rx -= font.width(clock) + 12;
        }

        // Without a picture, a no-link notice replaces every air readout.
        if (p == null) {
            var offline = Component.translatable("screen.vallanor.console.no_link");
            g.drawString(font, offline, rx - font.width(offline), y, ORDER, false);
            rx -= font.width(offline) + 12;
        } else {
            // Air: everything in the picture, with the hostile count.
            long hostile = p.blips().stream().filter(b -> !b.own()).count();
            // The total blip count and the hostile count, turned hostile-coloured when any hostile
            // is present.
            var air = Component.translatable("screen.vallanor.console.air", p.blips().size(), hostile);
            g.drawString(font, air, rx - font.width(air), y, hostile > 0 ? FOREIGN : -8418150, false);
            rx -= font.width(air) + 12;

            // Radars up.
            long up = p.radars().stream().filter(AirPicturePayload.Radar::up).count();
            // The number of radars up, or a no-radar warning.
            var posts = up > 0 ? Component.translatable("screen.vallanor.console.radars", up)
                    : Component.translatable("screen.vallanor.console.no_radar");
            g.drawString(font, posts, rx - font.width(posts), y, up > 0 ? RADAR : ORDER, false);
            rx -= font.width(posts) + 12;

            // The jamming count shows only while a jammer is on.
            long jamming = p.jammers().stream().filter(AirPicturePayload.Jammer::on).count();
            if (jamming > 0) {
                var jams = Component.translatable("screen.vallanor.console.jammers", jamming);
                g.drawString(font, jams, rx - font.width(jams), y, JAM, false);
                rx -= font.width(jams) + 12;
            }

            // The earliest any hostile reaches the post.
            int soonest = p.blips().stream().mapToInt(this::eta).filter(t -> t >= 0).min().orElse(-1);
            // The earliest estimated arrival among hostile blips. Blips with no estimate are left
            // out.
            if (soonest >= 0) {
                var eta = Component.translatable("screen.vallanor.console.eta", clock(soonest));
                g.drawString(font, eta, rx - font.width(eta), y, soonest < 30 ? FOREIGN : ORDER, false);
                rx -= font.width(eta) + 12;
            }
        }

        int tx = x + font.width("IRON DRONE") + 8;
        // The screen title shows only if it fits between the brand and the leftmost readout.
        if (tx + font.width(title) + 8 <= rx) {
            g.drawString(font, title, tx, y, -8418150, false);
        }
    }

    /**
     * Seconds until a hostile blip reaches the post at its current closing
     * speed; -1 for own blips, unknown velocity, or closing at 3 blocks/s or less.
     */
    private int eta(AirPicturePayload.Blip b) {
        // Own blips and blips with no velocity from ClientAirPicture get no estimate.
        var v = ClientAirPicture.velocity(b);
        if (v == null || b.own()) return -1;
        var at = ClientAirPicture.position(b);
        // The vector from the blip to the post in the map plane.
        double dx = post.getX() - at[0], dz = post.getZ() - at[2];
        double d = Math.sqrt(dx * dx + dz * dz);
        // Closing speed is the velocity projected on the direction to the post. The 1e-3 floor
        // avoids dividing by zero when the blip is over the post.
        double closing = (v[0] * dx + v[2] * dz) / Math.max(d, 1e-3);
        // Only closing faster than 3 blocks per second counts. For example, 600 blocks at 20 per
        // second gives 30 s.
        return closing > 3 ? (int) Math.round(d / closing) : -1;
    }

    private static String clock(int seconds) {
        // Minutes without padding and seconds with two digits. For example, 125 gives 2:05.
        return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    private void header(GuiGraphics g, int x, int y, int w, Component label) {
        g.drawString(font, label, x, y, -10519917, false);
        // The rule runs from after the label to the section's right edge.
        g.fill(x + font.width(label) + 4, y + 4, x + w,
                y + 5, RULE);
    }

    private void header(GuiGraphics g, int x, int y, int w, Component label, Component value, int color) {
        g.drawString(font, label, x, y, -10519917, false);
        // The rule stops 4 px before the right-aligned value.
        g.fill(x + font.width(label) + 4, y + 4, x + w - font.width(value) - 4,
                y + 5, RULE);
        g.drawString(font, value, x + w - font.width(value), y, color, false);
    }

    private void row(GuiGraphics g, int x, int y, int w, String key, Component value, int color) {
        var name = Component.translatable(key);
        g.drawString(font, name, x, y, -8418150, false);
        // The value is trimmed to the width the name leaves, then right-aligned.
        String trimmed = font.plainSubstrByWidth(value.getString(), w - font.width(name) - 6);
        g.drawString(font, trimmed, x + w - font.width(trimmed), y, color, false);
    }

    private static int unitColor(AirPicturePayload.Unit u) {
        // Order of checks: wreck, then manned or stowed, then off versus active mode.
        if (u.status() == AirPicturePayload.WRECK) return FOREIGN;
        if (u.manned() || u.status() == AirPicturePayload.STOWED) return ORDER;
        return u.mode() == Strela10Entity.Mode.OFF.ordinal() ? -8418150 : -12856977;
    }

    /**
     * Ground-unit glyph size: {@link #VEHICLE_FAR} at a quarter pixel per block
     * and below, {@link #VEHICLE_NEAR} at one pixel per block and above,
     * logarithmic in between.
     */
    private float vehicleSize() {
        // Log base 4 of 4 × zoom, clamped to 0..1. For example, 0.25 px per block gives 0 and a
        // size of 20, 0.5 gives 0.5 and 26, and 1 gives 1 and 32.
        float t = (float) Mth.clamp(Math.log(scale() * 4) / Math.log(4), 0, 1);
        return Mth.lerp(t, VEHICLE_FAR, VEHICLE_NEAR);
    }

    /**
     * The entity's yaw if it is loaded on the client, else 180.
     */
    private static float yawOf(int entityId) {
        // Looks the entity up in the client level, which holds it only while it is loaded nearby.
        ClientLevel level = Minecraft.getInstance().level;
        Entity e = level == null ? null : level.getEntity(entityId);
        return e == null ? 180f : e.getYRot();
    }

    /**
     * Per-vehicle, per-munition fire matrix. Cells a vehicle cannot fire are
     * greyed out and crossed.
     */
    private int detailCell = 1, detailLabel, detailIcons;
    /**
     * Cell fills: on in an own row, on in a group row, off, and impossible.
     */
    private static final int CELL_OWN = -12606643;
    private static final int CELL_GROUP = -13935052;
    private static final int CELL_OFF = -15064806;
    private static final int CELL_NEVER = -16052725;

    private void drawDetail(GuiGraphics g, int mouseX, int mouseY) {
        int x0 = mx0, y0 = mapTop, w = dx1 - mx0;
        // The matrix page covers the map field with the plain background.
        g.fill(x0, y0, dx1, dy1, BG);
        var rules = post.rules();
        var vehicles = FireRules.KINDS;
        var types = MunitionTypes.ALL;

        // Padding of one 40th of the width, kept within 8..18. For example, a 600 px field gives
        // 15.
        int pad = Mth.clamp(w / 40, 8, 18);
        int x = x0 + pad, y = y0 + pad;
        // The title rule stops short of the report button at the top right.
        int headRight = reportButton.getX() - 8;
        header(g, x, y, headRight - x, Component.translatable("screen.vallanor.console.detail.title"));
        y += 16;
        for (FormattedCharSequence line : font.split(Component.translatable("screen.vallanor.console.detail.hint"), dx1 - pad - x)) {
            g.drawString(font, line, x, y, -8418150, false);
            y += 10;
        }

        // The name column fits the widest vehicle name plus 16 px, which leaves room for the reset
        // mark.
        int label = 0;
        for (byte vehicle : vehicles)
            label = Math.max(label, font.width(Component.translatable(AirDefence.nameKey(vehicle))));
        label += 16;
        detailIcons = y + 2;
        // Square cells as large as both the width across munitions and the height down vehicles
        // allow, clamped to 10..24 px.
        int cell = Mth.clamp(Math.min(
                        (dx1 - pad - x - label) / types.size(),
                        (dy1 - pad - 14 - detailIcons - 20)
                                / vehicles.length),
                10, 24);
        // Saved for detailClick(), so clicks use the geometry of the last drawn frame.
        detailX = x + label;
        detailY = detailIcons + 20;
        detailCell = cell;
        detailLabel = label;

        // Raw hover indices that can run past the table. Later checks bound them against the row
        // and column counts.
        int hoverRow = mouseY >= detailY ? (mouseY - detailY) / cell : -1;
        int hoverCol = mouseX >= detailX ? (mouseX - detailX) / cell : -1;
        // The icon band is the strip between detailIcons and the first row.
        boolean overIcons = mouseY >= detailIcons && mouseY < detailY;
        boolean overNames = mouseX >= x && mouseX < detailX;

        for (int c = 0; c < types.size(); c++) {
            int cx = detailX + c * cell;
            if (overIcons && hoverCol == c)
                g.fill(cx, detailIcons, cx + cell, detailY - 2, 0x30FFFFFF);
            // Item icons are 16 px, shrunk to fit cells smaller than 18 px and never enlarged.
            float s = Math.min(1f, (cell - 2) / 16f);
            g.pose().pushPose();
            g.pose().translate(cx + (cell - 16 * s) / 2f, detailIcons + 1, 0);
            g.pose().scale(s, s, 1);
            g.renderItem(MunitionPicker.icon(types.get(c)), 0, 0);
            g.pose().popPose();
        }
        for (int r = 0; r < vehicles.length; r++) {
            int ry = detailY + r * cell;
            int cy = ry + (cell - 8) / 2;
            // Rows for which rules.ownRow() is true get bright names, a reset mark and their own
            // cell colour.
            boolean own = rules.ownRow(r);
            boolean rowHover = hoverRow == r && mouseY < detailY + vehicles.length * cell;
            if (rowHover && (overNames || (hoverCol >= 0 && hoverCol < types.size())))
                g.fill(x, ry, detailX + types.size() * cell, ry + cell, 0x14FFFFFF);
            g.drawString(font, Component.translatable(AirDefence.nameKey(vehicles[r])), x, cy,
                    own ? -2695448 : -8418150, false);
            // The reset mark lights when the cursor is in the 12 px just left of the cells on that
            // row.
            if (own) {
                boolean overMark = rowHover && mouseX >= detailX - 12
                        && mouseX < detailX;
                g.drawString(font, "↺", detailX - 11, cy,
                        overMark ? OWN : -8418150, false);
            }
            // One bit per munition, at the bit of the munition's ordinal.
            int mask = rules.rowMask(r);
            for (int c = 0; c < types.size(); c++) {
                int cx = detailX + c * cell;
                // Impossible pairs are greyed and crossed, and their state bit is ignored.
                if (!FireRules.possible(vehicles[r], types.get(c))) {
                    g.fill(cx + 1, ry + 1, cx + cell - 1, ry + cell - 1, CELL_NEVER);
                    g.drawCenteredString(font, "×", cx + cell / 2, ry + (cell - 8) / 2, -11906486);
                    continue;
                }
                boolean on = (mask >> types.get(c).ordinal() & 1) != 0;
                g.fill(cx + 1, ry + 1, cx + cell - 1, ry + cell - 1,
                        on ? (own ? CELL_OWN : CELL_GROUP) : CELL_OFF);
                if (rowHover && hoverCol == c && !overIcons) {
                    g.renderOutline(cx, ry, cell, cell, OWN);
                }
            }
        }
        // One readout line for the hovered cell or column.
        int below = detailY + vehicles.length * cell + 6;
        // The readout names the hovered cell's vehicle, munition and state, or just the munition
        // when an icon is hovered.
        if (hoverRow >= 0 && hoverRow < vehicles.length && hoverCol >= 0 && hoverCol < types.size()
                && !overIcons) {
            var type = types.get(hoverCol);
            boolean on = (rules.rowMask(hoverRow) >> type.ordinal() & 1) != 0;
            boolean never = !FireRules.possible(vehicles[hoverRow], type);
            g.drawString(font, Component.translatable(never
                            ? "screen.vallanor.console.detail.never"
                            : on ? "screen.vallanor.console.detail.on"
                            : "screen.vallanor.console.detail.off",
                            Component.translatable(AirDefence.nameKey(vehicles[hoverRow])),
                            Component.translatable("screen.vallanor.tablet.short." + type.id)),
                    x, below, on ? -2695448 : -8418150, false);
        } else if (overIcons && hoverCol >= 0 && hoverCol < types.size()) {
            g.drawString(font, Component.translatable(
                            "screen.vallanor.tablet.short." + types.get(hoverCol).id),
                    x, below, -2695448, false);
        }
    }

    private void detailClick(double mx, double my) {
        var rules = post.rules();
        var vehicles = FireRules.KINDS;
        var types = MunitionTypes.ALL;
        // Floor keeps clicks left of or above the table at negative indices.
        int c = (int) Math.floor((mx - detailX) / detailCell);
        int r = (int) Math.floor((my - detailY) / detailCell);
        // A column or row counts only within the table. Bounds on the near side come from the
        // coordinate checks, not the index.
        boolean col = mx >= detailX && c < types.size();
        boolean row = my >= detailY && r < vehicles.length;
        // A mask with a bit set for every munition type.
        int every = 0;
        for (var t : types) every |= 1 << t.ordinal();
        // A cell click flips that one bit for the row. Impossible pairs return without a sound.
        if (col && row) {
            if (!FireRules.possible(vehicles[r], types.get(c))) return; // impossible cell
            sendRow(r, rules.rowMask(r) ^ 1 << types.get(c).ordinal());
        } else if (row && mx < detailX && mx >= detailX - detailLabel) {
            // The ↺ mark resets an own row; the name toggles every type the
            // vehicle can fire.
            if (rules.ownRow(r) && mx >= detailX - 12) sendRow(r, -1);
            else {
                // Clicking the name sets the row to everything it can fire, or clears it when it
                // already equals exactly that set. For example, a possible set of 0b0110 with a
                // row of 0b0010 becomes 0b0110, and clicking again gives 0.
                int can = every & FireRules.possibleMask(r);
                sendRow(r, rules.rowMask(r) == can ? 0 : can);
            }
        } else if (col && my >= detailIcons && my < detailY) {
            // An icon toggles that type for every vehicle that can fire it.
            int bit = 1 << types.get(c).ordinal();
            // The column is full when every vehicle that can fire the type already has it.
            boolean all = true;
            for (int k = 0; k < vehicles.length; k++)
                // Rows that can't fire the type don't count.
                all &= (FireRules.possibleMask(k) & bit) == 0
                        || (rules.rowMask(k) & bit) != 0;
            // A full column clears that bit in every capable row; otherwise it sets the bit in
            // every capable row. Each row is sent separately.
            for (int k = 0; k < vehicles.length; k++)
                if ((FireRules.possibleMask(k) & bit) != 0)
                    sendRow(k, all ? rules.rowMask(k) & ~bit : rules.rowMask(k) | bit);
        } else return;
        // The click sound plays only after one of the branches above sent something.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
    }

    private void sendRow(int vehicle, int mask) {
        // Sends one row's mask with the RULES_ROW action. The reset mark sends -1 as the mask.
        PacketDistributor.sendToServer(new CommandPostPayload(post.getId(), CommandPostPayload.RULES_ROW, vehicle, mask));
    }

    /** Per-category colours, in category order. */
    private static final int[] KIND_COLOR = {-34235, -45149, -4944641, -10758518};
    /**
     * Category art keys, in the categories' order.
     */
    private static final String[] KIND_ICON = {"geran2", "geran5", "banderol", "orion"};

    /** Report card face, plain edge and highlighted edge. */
    private static final int CARD = -267380704, CARD_EDGE = -14536642, CARD_HOT = -13940125;

    /**
     * Shoot-down report for this post: today's total, the earlier and
     * all-time totals, a per-category share bar and a card per category.
     */
    private void drawReport(GuiGraphics g) {
        // The report covers the map field with the background and a faint lattice.
        int x0 = mx0, y0 = mapTop, w = dx1 - mx0, h = dy1 - mapTop;
        g.fill(x0, y0, dx1, dy1, BG);
        // A whisper of lattice behind the cards.
        for (int d = -h; d < w; d += 9)
            Geom.line(g, x0 + d, dy1, x0 + d + h, y0, 1, 0x0CFFFFFF, 0x0CFFFFFF);

        // Shows the latest report only if it belongs to this post; otherwise a no-report notice.
        var r = AirDefenceReportPayload.latest();
        int pad = Mth.clamp(w / 40, 8, 18);
        int x = x0 + pad, y = y0 + pad, right = dx1 - pad;
        int headRight = reportButton.getX() - 8;
        if (r == null || r.post() != post.getId()) {
            header(g, x, y, headRight - x, Component.translatable("screen.vallanor.console.report.title"));
            g.drawString(font, Component.translatable("screen.vallanor.console.report.none"),
                    x, y + 18, -8418150, false);
            return;
        }

        var categories = FireRules.Category.values();
        int[] today = new int[categories.length];
        int[] total = new int[categories.length];
        // most starts at 1, so the category bars never divide by zero.
        int day = 0, before = 0, all = 0, most = 1;
        // Folds the per-munition counts into categories. Lists shorter than the munition table
        // count as 0 for the missing types.
        for (var type : MunitionTypes.values()) {
            int i = type.ordinal(),
                    k = FireRules.Category.of(type).ordinal();
            int t = i < r.today().size() ? r.today().get(i) : 0;
            int a = i < r.total().size() ? r.total().get(i) : 0;
            today[k] += t;
            total[k] += a;
            before += i < r.before().size() ? r.before().get(i) : 0;
            day += t;
            all += a;
        }
        // The busiest category today scales every card's bar.
        for (int n : today) most = Math.max(most, n);
        int jets = today[FireRules.Category.JET.ordinal()];
        int cruise = today[FireRules.Category.CRUISE.ordinal()];

        long time = minecraft.level == null ? 0L : minecraft.level.getDayTime();
        // Hours are offset by 6 and wrapped at 24. For example, 13500 ticks shows 19:30.
        String now = String.format(Locale.ROOT, "%02d:%02d",
                (time / 1000 + 6) % 24, time % 1000 * 60 / 1000);
        // Title with the day number and the current time.
        header(g, x, y, headRight - x,
                Component.translatable("screen.vallanor.console.report.title"),
                Component.translatable("screen.vallanor.console.report.period",
                        r.day() + 1, now), -8418150);
        // The large card sits below the title line.
        y += 18;

        // Today's total, large, with the jet/cruise split under it.
        int heroH = Mth.clamp(h / 4, 54, 120);
        // The side column of totals is a quarter of the width, kept within 84..170.
        int sideW = Mth.clamp(w / 4, 84, 170);
        int heroW = right - x - sideW - 6;
        card(g, x, y, heroW, heroH, CARD_HOT);
        g.drawString(font, Component.translatable("screen.vallanor.console.report.today"),
                x + 8, y + 7, -10519917, false);
        // Text scale for the large figure, fitted to the card height within 2..5.
        float big = Mth.clamp((heroH - 30) / 9f, 2f, 5f);
        scaled(g, Component.literal(Integer.toString(day)),
                x + 8, y + 18, big, day > 0 ? 0xFFFFFFFF : -8418150);
        // The split line goes below the scaled figure and is skipped when it would overflow the
        // card.
        int split = y + 18 + Math.round(9 * big) + 3;
        if (split + 9 <= y + heroH - 2)
            g.drawString(font, Component.translatable(
                            "screen.vallanor.console.report.split", jets, cruise),
                    x + 8, split, -2695448, false);

        // Earlier and all-time totals.
        int sx = right - sideW;
        // The earlier and all-time cards split the hero height with a 4 px gap.
        int half = (heroH - 4) / 2;
        statCard(g, sx, y, sideW, half,
                "screen.vallanor.console.report.before_label", before);
        statCard(g, sx, y + half + 4, sideW, heroH - half - 4,
                "screen.vallanor.console.report.total_label", all);
        // Cards end here, and the share bar follows 8 px lower.
        y += heroH + 8;

        // Today's share per category as one stacked bar.
        int barW = right - x;
        // The bar track is drawn even on a day with no kills.
        g.fill(x, y, x + barW, y + 6, -15393240);
        // Segments are proportional to today's share per category, skipping empty ones.
        if (day > 0) {
            int bx = x;
            for (int i = 0; i < categories.length; i++) {
                // The last category takes whatever width remains, so rounding leaves no gap. For
                // example, 300 px with counts 1, 1, 1, 0 gives 100 each and a last width of 0,
                // which is skipped.
                int bw = i == categories.length - 1 ? x + barW - bx
                        : Math.round(barW * (float) today[i] / day);
                if (today[i] > 0 && bw > 0) {
                    g.fill(bx, y, bx + bw, y + 6, KIND_COLOR[i]);
                    bx += bw;
                }
            }
        }
        y += 14;

        // Category cards fill the rest, two per row, stopping at the bottom edge.
        int cols = 2, rows = (categories.length + cols - 1) / cols, gap = 6;
        // Two columns with a 6 px gap.
        int cw = (right - x - gap * (cols - 1)) / cols;
        // Row height shares what is left of the field, kept within 34..120.
        int ch = Mth.clamp((dy1 - pad - y - gap * (rows - 1)) / rows, 34, 120);
        for (int i = 0; i < categories.length; i++) {
            int cx = x + i % cols * (cw + gap);
            int cy = y + i / cols * (ch + gap);
            // Cards that would pass the bottom edge stop the loop, so later categories are not
            // drawn.
            if (cy + ch > dy1 - 2) break;
            kindCard(g, categories[i], KIND_ICON[i], cx, cy, cw, ch,
                    today[i], total[i], most, KIND_COLOR[i]);
        }
    }

    /** Rule table extras: category icons, vehicle labels, check marks and tooltips. */
    private void drawRulesTable(GuiGraphics g, int mouseX, int mouseY) {
        // Column icons follow TYPE_ICON, which lists the categories in enum order.
        var types = FireRules.Category.values();
        for (int col = 0; col < types.length; col++) {
            // The centre of each column, matching the cell positions init() computed.
            float cx = px + tableLabel + col * (cellW + 2) + cellW / 2f;
            var art = icons(TYPE_ICON[col]);
            MapIcons.draw(g, art[1], cx, tableY - 6, 12, 180, MapIcons.alpha(OWN, .55f));
            MapIcons.draw(g, art[0], cx, tableY - 6, 12, 180, 0xFFFFFFFF);
        }
        // Row labels are drawn over the label column init() sized.
        for (int row = 0; row < TABLE_VEHICLES.length; row++) {
            g.drawString(font, Component.translatable(ruleRow(TABLE_VEHICLES[row])),
                    px, tableY + row * BH + 3, -2695448, false);
        }
        // Rules are read once, so the check marks and tooltip agree within the frame.
        var rules = post.rules();
        Cell hovered = null;
        for (var c : cells) {
            var b = c.button();
            boolean on = rules.engages(c.vehicle(), c.type());
            if (on) {
                // Check mark.
                int x = b.getX() + b.getWidth() / 2 - 3, y = b.getY() + 6;
                // A two-stroke check mark on each engaged cell.
                Geom.line(g, x, y, x + 2, y + 2, 1.2f, -1, -1);
                Geom.line(g, x + 2, y + 2, x + 6, y - 3, 1.2f, -1, -1);
            }
            // Hit test against each cell button, in layout units.
            if (mouseX >= b.getX() && mouseX < b.getX() + b.getWidth()
                    && mouseY >= b.getY() && mouseY < b.getY() + b.getHeight()) hovered = c;
        }
        var levels = FireRules.Economy.values();
        // A hovered cell wins over economy tooltips. The forced tip applies only when no cell is
        // hovered.
        for (int i = 0; i < economyButtons.size() && hovered == null; i++) {
            var b = economyButtons.get(i);
            if (forcedTip == i || (mouseX >= b.getX() && mouseX < b.getX() + b.getWidth()
                    && mouseY >= b.getY() && mouseY < b.getY() + b.getHeight())) {
                g.renderComponentTooltip(font, economyTip(levels[i]),
                        forcedTip == i ? b.getX() : mouseX, forcedTip == i ? b.getY() : mouseY);
                // Returning here keeps a cell tooltip from also drawing.
                return;
            }
        }
        // The cell tooltip says whether the row engages the category.
        if (hovered != null) {
            boolean on = rules.engages(hovered.vehicle(), hovered.type());
            g.renderTooltip(font, Component.translatable(
                    on ? "screen.vallanor.console.cell.on" : "screen.vallanor.console.cell.off",
                    Component.translatable(ruleRow(hovered.vehicle())),
                    Component.translatable("screen.vallanor.console.category." +
                            hovered.type().name().toLowerCase(Locale.ROOT))), mouseX, mouseY);
        }
    }

    private static List<Component> economyTip(FireRules.Economy e) {
        List<Component> lines = new ArrayList<>();
        String base = "screen.vallanor.console.economy.tip.";
        // The off level gets only a title and an explanation line.
        if (e == FireRules.Economy.OFF) {
            lines.add(Component.translatable(base + "off").withStyle(ChatFormatting.WHITE));
            lines.add(Component.translatable(base + "off.what").withStyle(ChatFormatting.GRAY));
            return lines;
        }
        // Reference burst and pause lengths for the saving estimate.
        int burst = 20, pause = 12;
        // The saving estimate is computed for a reference burst of 20 and pause of 12 and shown as
        // a rounded percentage.
        lines.add(Component.translatable(base + "saving",
                Math.round(e.saving(burst, pause) * 100.0)).withStyle(ChatFormatting.GREEN));
        // Gun and missile reach factors as percentages.
        lines.add(Component.translatable(base + "reach",
                Math.round(e.gunReach * 100.0), Math.round(e.missileReach * 100.0))
                .withStyle(ChatFormatting.GRAY));
        // The bursts line shows the share left after burstShare() as a percentage, and the pause
        // factor to one decimal.
        lines.add(Component.translatable(base + "bursts",
                        Math.round((1.0 - e.burstShare()) * 100.0),
                        String.format(Locale.ROOT, "%.1f", e.pauseFactor()))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable(base + "single",
                String.format(Locale.ROOT, "%.1f", e.shotFactor()))
                .withStyle(ChatFormatting.GRAY));
        // An extra line appears for levels whose oneEach flag is set.
        if (e.oneEach) lines.add(Component.translatable(base + "one").withStyle(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * Report card: filled face with a one-pixel edge.
     */
    private void card(GuiGraphics g, int x, int y, int w, int h, int edge) {
        // A filled face with a 1 px edge on all four sides.
        g.fill(x, y, x + w, y + h, CARD);
        g.fill(x, y, x + w, y + 1, edge);
        g.fill(x, y + h - 1, x + w, y + h, edge);
        g.fill(x, y, x + 1, y + h, edge);
        g.fill(x + w - 1, y, x + w, y + h, edge);
    }

    /**
     * A labelled total, its figure right-aligned against the card's bottom edge.
     */
    private void statCard(GuiGraphics g, int x, int y, int w, int h, String label, int value) {
        card(g, x, y, w, h, CARD_EDGE);
        g.drawString(font, Component.translatable(label),
                x + 7, y + 5, -10519917, false);
        // The figure scale follows the card height within 1..2.5. For example, a height of 36
        // gives 2.
        float s = Mth.clamp((h - 18) / 9f, 1f, 2.5f);
        var text = Component.literal(Integer.toString(value));
        // The scaled width is subtracted so the figure ends 7 px from the right edge.
        scaled(g, text, x + w - 7 - Math.round(font.width(text) * s),
                y + h - 4 - Math.round(8 * s), s, -2695448);
    }

    /**
     * One category card: its icon, name, all-time count, today's figure and a
     * bar relative to the busiest category today.
     */
    private void kindCard(GuiGraphics g, FireRules.Category kind, String icon, int x, int y, int w, int h,
                          int today, int total, int most, int color) {
        // Categories with kills today get the hot edge and a full-colour side strip.
        card(g, x, y, w, h, today > 0 ? CARD_HOT : CARD_EDGE);
        g.fill(x, y, x + 2, y + h, today > 0 ? color : MapIcons.alpha(color, .35f));
        // The icon is capped at 44 px and shrinks with short cards.
        float size = Math.min(h - 12, 44);
        var art = icons(icon);
        float ix = x + 8 + size / 2f, iy = y + h / 2f - 2;
        MapIcons.draw(g, art[1], ix, iy, size, 180, MapIcons.alpha(color, today > 0 ? .9f : .35f));
        MapIcons.draw(g, art[0], ix, iy, size, 180, today > 0 ? 0xFFFFFFFF : -8351584);
        // Text starts just right of the icon.
        int tx = Math.round(x + 14 + size);
        g.drawString(font, Component.translatable(
                        "screen.vallanor.console.category." + kind.name().toLowerCase(Locale.ROOT)),
                tx, y + 6, today > 0 ? 0xFFFFFFFF : -2695448, false);
        g.drawString(font, Component.translatable("screen.vallanor.console.report.in_all", total),
                tx, y + 17, -8418150, false);
        // The name is built again only to measure its width for the space calculation.
        var name = Component.translatable("screen.vallanor.console.category."
                + kind.name().toLowerCase(Locale.ROOT));
        var n = Component.literal(Integer.toString(today));
        // The figure takes whatever width the name and all-time lines leave.
        int room = x + w - 7 - (tx + Math.max(font.width(name),
                font.width(Component.translatable("screen.vallanor.console.report.in_all", total))) + 8);
        // The figure scale is the smaller of the height fit and the width fit, clamped to 1..4.
        // For example, h 60 gives 4.4 by height, so a narrow room decides.
        float s = Mth.clamp(Math.min((h - 16) / 10f, room / (float) Math.max(1, font.width(n))), 1f, 4f);
        scaled(g, n, x + w - 7 - Math.round(font.width(n) * s),
                y + Math.max(6, Math.round((h - 8 * s) / 2f) - 2), s,
                today > 0 ? color : -8418150);
        // Bar: today's count against the busiest category today.
        int barY = y + h - 5, barX = tx, barW = x + w - 7 - tx;
        // The bar track runs under the text column to the card's inner edge.
        g.fill(barX, barY, barX + barW, barY + 2, -15064016);
        // The filled part is at least 2 px, so a small nonzero count stays visible.
        if (today > 0)
            g.fill(barX, barY, barX + Math.max(2, Math.round(barW * (float) today / most)), barY + 2, color);
    }

    private void scaled(GuiGraphics g, Component text, int x, int y, float scale, int color) {
        // Draws text at any scale by transforming the pose. The position is the unscaled top-left.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Map icon and its glow for a type name; unknown names get the Geran-2.
     */
    private static MapIcons.Icon[] icons(String type) {
        // Only these names have art. Any other name, including one the picture adds later, gets
        // the first pair.
        return switch (type) {
            case "geran2" -> new MapIcons.Icon[]{MapIcons.Icon.GERAN2, MapIcons.Icon.GERAN2_GLOW};
            case "hornet" -> new MapIcons.Icon[]{MapIcons.Icon.HORNET, MapIcons.Icon.HORNET_GLOW};
            case "geran5" -> new MapIcons.Icon[]{MapIcons.Icon.GERAN5, MapIcons.Icon.GERAN5_GLOW};
            case "lancet" -> new MapIcons.Icon[]{MapIcons.Icon.LANCET, MapIcons.Icon.LANCET_GLOW};
            case "geran4" -> new MapIcons.Icon[]{MapIcons.Icon.GERAN4, MapIcons.Icon.GERAN4_GLOW};
            case "fp5" -> new MapIcons.Icon[]{MapIcons.Icon.FP5, MapIcons.Icon.FP5_GLOW};
            case "mq9" -> new MapIcons.Icon[]{MapIcons.Icon.MQ9, MapIcons.Icon.MQ9_GLOW};
            case "fp2" -> new MapIcons.Icon[]{MapIcons.Icon.FP2, MapIcons.Icon.FP2_GLOW};
            case "taurus" -> new MapIcons.Icon[]{MapIcons.Icon.TAURUS, MapIcons.Icon.TAURUS_GLOW};
            case "orion" -> new MapIcons.Icon[]{MapIcons.Icon.ORION, MapIcons.Icon.ORION_GLOW};
            case "storm_shadow" -> new MapIcons.Icon[]{MapIcons.Icon.STORM_SHADOW, MapIcons.Icon.STORM_SHADOW_GLOW};
            case "banderol" -> new MapIcons.Icon[]{MapIcons.Icon.BANDEROL, MapIcons.Icon.BANDEROL_GLOW};
            default -> new MapIcons.Icon[]{MapIcons.Icon.GERAN2, MapIcons.Icon.GERAN2_GLOW};
        };
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the console.
        return false;
    }

    /**
     * Rule-matrix row label key: row 0 is the missiles row.
     */
    private static String ruleRow(byte vehicle) {
        // Row 0 is the missiles row, and every other row uses the vehicle's own name key.
        return vehicle == 0 ? "screen.vallanor.console.rules.missiles"
                : AirDefence.nameKey(vehicle);
    }
}
