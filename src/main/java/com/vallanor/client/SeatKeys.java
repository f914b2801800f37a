package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.Artillery;
import com.vallanor.entity.BukEntity;
import com.vallanor.entity.CannonAirDefence;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.network.StrelaCommandPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/// Key hints for the seat the player rides in, drawn as a column of keycaps in the lower right
/// corner (`hud.vallanor.keys`).
final class SeatKeys {
    /// Cycles the automatic targeting mode of the air-defence site the player can command.
    public static final KeyMapping BOT = new KeyMapping(
        "key.vallanor.bot", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, "key.categories.vallanor");
    /// Shows or hides the lead mark at an anti-air gun.
    public static final KeyMapping LEAD = new KeyMapping(
        "key.vallanor.lead", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "key.categories.vallanor");
    /// Folds or unfolds the key hint column.
    public static final KeyMapping HINTS = new KeyMapping(
        "key.vallanor.hints", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.vallanor");

    /// How long the column stays open on its own once it starts being drawn, in milliseconds.
    private static final long FRESH = 8000L;

    /// When the column was last drawn; a gap of over a second opens it again.
    private static long lastDrawn;
    /// Until when the column stays open without being pinned.
    private static long openUntil;
    /// Kept open by the player.
    private static boolean pinned;
    /**
     * Row pitch in unscaled pixels, before scale() is applied.
     */
    private static final int ROW = 15;
    /// Where the last column was drawn.
    private static int right, top;
    /// A keycap label and what the key does.
    record Row(String key, Component action) {}

    private SeatKeys() { }

    // The column is drawn above the held item's name.
    static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
            VanillaGuiLayers.SELECTED_ITEM_NAME, VallaNor.id("seat_keys"), SeatKeys::render));
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.register(BOT);
            e.register(LEAD);
            e.register(HINTS);
            e.register(JetClient.CHAFF);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> bot());
    }

    /// The mode a press of the bot key switches to.
    static Strela10Entity.Mode next(Strela10Entity.Mode m) {
        // Cycles OFF, then HOSTILE, then ALL, then OFF. The switch has no default, so a new Mode
        // constant will not compile until it gets a case.
        return switch (m) {
            case OFF -> Strela10Entity.Mode.HOSTILE;
            case HOSTILE -> Strela10Entity.Mode.ALL;
            case ALL -> Strela10Entity.Mode.OFF;
        };
    }

    /// Whether the player works the gun of an anti-air cannon.
    private static boolean atGun(Minecraft mc) {
        return mc.player != null && mc.player.getVehicle() instanceof CannonAirDefence seat
            && seat.operator() == mc.player;
    }

    /// Handles the seat keys each client tick.
    private static void bot() {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        // A screen hides the column without counting as a gap, so closing it after more than a
        // second does not reopen the column for another FRESH period.
        if (mc.screen != null && now - lastDrawn < 1000) lastDrawn = now; // an open screen does not count as a gap
        while (HINTS.consumeClick()) {
            // Presses only count while the column was drawn within the last second and no screen
            // is open; otherwise they are drained and dropped.
            if (mc.screen == null && now - lastDrawn < 1000) {
                // Each press flips what is visible. While timed open, it folds; while folded, it
                // pins open; while pinned, it folds.
                pinned = !pinned && now >= openUntil;
                openUntil = 0; // a deliberate toggle ends the timed opening
            }
        }
        while (LEAD.consumeClick()) {
            if (atGun(mc) && mc.screen == null) {
                LeadMark.shown = !LeadMark.shown;
                mc.player.displayClientMessage(Component.translatable(
                    LeadMark.shown ? "message.vallanor.lead.on" : "message.vallanor.lead.off"), true);
            }
        }
        while (BOT.consumeClick()) {
            AirDefence d;
            // continue rather than break, so queued presses are still consumed and do not fire
            // later.
            if (mc.player == null || (d = Boarding.botSite(mc.player)) == null || mc.screen != null) continue;
            Strela10Entity.Mode mode = next(d.mode());
            PacketDistributor.sendToServer(new StrelaCommandPayload(d.entity().getId(),
                StrelaCommandPayload.MODE, (byte) mode.ordinal()));
            mc.player.displayClientMessage(Component.translatable(
                mode == Strela10Entity.Mode.OFF ? "message.vallanor.bot.off"
                    : mode == Strela10Entity.Mode.ALL ? "message.vallanor.bot.all" : "message.vallanor.bot.on"), true);
        }
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Returning before fold() leaves lastDrawn untouched, so a column hidden for over a second
        // opens again when it comes back.
        if (mc.player == null || mc.options.hideGui || mc.screen != null || OrionCameraView.active()) return;
        if (!(mc.player.getVehicle() instanceof GroundVehicle v)
            || v.isWreck()) return;

        List<Row> rows = new ArrayList<>();
        SkynexEntity pc = SkynexPc.seat();
        // The deploy row is only offered in the two resting stances, not while a stance change is
        // under way.
        if (pc != null && (pc.stance() == SkynexEntity.Stance.STOWED || pc.stance() == SkynexEntity.Stance.DEPLOYED)) {
            rows.add(row(SkynexPc.KEY, pc instanceof PantsirEntity
                ? tr(pc.deployed() ? "radar_fold" : "radar_up")
                : SkynexPc.tr(pc.deployed() ? "jacks_up" : "jacks_down")));
        }
        if (v instanceof RadarTruckEntity radar) {
            RadarTruckEntity.Stance stance = radar.stance();
            String mast = radar.isRadar() ? "radar" : "mast";
            if (stance == RadarTruckEntity.Stance.STOWED || stance == RadarTruckEntity.Stance.UP) {
                rows.add(row(SkynexPc.KEY, tr(mast + (stance == RadarTruckEntity.Stance.STOWED ? "_up" : "_fold"))));
            }
            if (radar.isRadar()) rows.add(row(mc.options.keyUse, tr("radar_screen")));
        }
        if (v instanceof Artillery) rows.add(row(FirePanelClient.KEY, tr("fire_panel")));
        if (v instanceof BukEntity buk && buk.operator() == mc.player) {
            rows.add(row(mc.options.keyUse, tr("buk_console")));
        }
        if (ThermalSight.atSight()) rows.add(row(ThermalSight.KEY, tr("thermal")));
        if (v instanceof PantsirEntity p && p.operator() == mc.player) {
            rows.add(row(mc.options.keyAttack, tr("guns")));
            rows.add(row(mc.options.keyUse, tr("missile")));
        }
        if (atGun(mc)) rows.add(row(LEAD, tr(LeadMark.shown ? "lead_hide" : "lead_show")));
        if (v instanceof SkynexEntity || v instanceof ArmyTruckEntity || v instanceof HowitzerEntity) {
            rows.add(row(Boarding.SWITCH, tr("switch")));
        }
        // Vehicles boarded with the boarding key are left with it too; the rest with sneak.
        rows.add(row(Boarding.boards(v) ? Boarding.KEY : mc.options.keyShift, tr("exit")));
        rows = fold(rows);

        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        int right = w - 6, bottom = h - 6; // six pixels off the screen's corner
        // At the Skynex monitor or in the driver's view the column moves next to their panels.
        boolean monitor = SkynexPc.computer() != null && SkynexPc.atMonitor();
        boolean driving = DriverView.driving() != null;
        if (monitor) { right = w - 10 - 4; bottom = h - 16 - 34; }
        else if (driving) { right = DriverPanel.right(g); bottom = DriverPanel.top(g) - 3; }
        int width = 0;
        for (var r : rows) width = Math.max(width, Boarding.keycapWidth(font, r.key(), r.action()));
        // The column is drawn scaled, so its left edge uses the scaled width.
        int x = right - Math.round(width * scale());
        // A column wide enough to reach the hotbar moves up above it.
        if (!monitor && !driving && x < w / 2 + 91 + 4) bottom = h - 50;
        // Only render() updates these, so right() and top() describe the seat column, not columns
        // drawn through column().
        SeatKeys.right = right;
        SeatKeys.top = columnAsIs(g, font, rows, right, bottom);
    }
    /// Right edge and top of the column last drawn.
    static int right() { return right; }
    static int top() { return top; }

    static Row row(KeyMapping key, Component action) { return new Row(label(key), action); }
    static int column(GuiGraphics g, Font font, List<Row> rows, int right, int bottom) {
        return columnAsIs(g, font, fold(rows), right, bottom);
    }

    /// Adds the fold key to the rows, or shows only that key while the column is folded. The column
    /// opens for a while when it was not drawn for over a second.
    static List<Row> fold(List<Row> rows) {
        long now = Util.getMillis();
        // Any gap of over 1000 ms counts as a fresh showing and keeps the column open for 8 s.
        if (now - lastDrawn > 1000) openUntil = now + FRESH; // freshly shown: open for a while
        lastDrawn = now;
        if (pinned || now < openUntil) {
            List<Row> all = new ArrayList<>(rows);
            all.add(row(HINTS, tr("hints_hide")));
            return all;
        }
        // Folded: only the key that unfolds it.
        return List.of(row(HINTS, tr("hints_show")));
    }
    /// Draws the rows as given, right-aligned at `right` with the last row ending at `bottom`;
    /// returns the column's top.
    static int columnAsIs(GuiGraphics g, Font font, List<Row> rows, int right, int bottom) {
        float k = scale();
        int width = 0;
        for (var r : rows) width = Math.max(width, Boarding.keycapWidth(font, r.key(), r.action()));
        g.pose().pushPose();
        g.pose().translate(right, bottom, 0);
        g.pose().scale(k, k, 1); // shrunk back at GUI scales above 2
        // Rows are ROW pixels apart, with the last one starting at -ROW + 2. With 3 rows, y runs
        // -43, -28, -13.
        int x = -width, y = -rows.size() * ROW + 2, top = y;
        for (var r : rows) { Boarding.keycap(g, font, r.key(), r.action(), x, y, true); y += ROW; }
        g.pose().popPose();
        // Converts the unscaled top back to screen pixels. At GUI scale 3, k is 2/3, and a top of
        // -43 gives bottom - 29.
        return bottom + (int) Math.floor(top * k);
    }
    /// Scale that keeps the column at its GUI-scale-2 size on larger GUI scales.
    static float scale() {
        double s = Minecraft.getInstance().getWindow().getGuiScale();
        // At GUI scale 4, this gives 0.5; at 2 or below, it gives 1, so the column never grows
        // past its scale-2 size.
        return s > 2 ? (float) (2 / s) : 1;
    }

    /// Short names for the modifier keys, the bound key's own name otherwise.
    private static String label(KeyMapping key) {
        String name = key.getKey().getName();
        // Left and right variants of a modifier share one short label.
        return name.endsWith(".shift") ? "Shift"
            : name.endsWith(".control") ? "Ctrl"
            : name.endsWith(".alt") ? "Alt"
            : Boarding.keyName(key).getString();
    }

    private static Component tr(String key) { return Component.translatable("hud.vallanor.keys." + key); }
}
