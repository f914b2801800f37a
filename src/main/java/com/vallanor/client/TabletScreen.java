/*
 * Client screen for planning and launching guided munitions, drawn as a laptop whose display holds
 * a map, a left tool column, a mission card that slides in from the right and a flight list that
 * slides up from the bottom. Plan edits from the steppers, route buttons and map go through
 * updatePlan, which stores the new plan and sends a SavePlanPayload. Launches, rail loading, pylon
 * changes, squad actions and camera requests go to the server as their own payloads. init lays out
 * the fixed geometry and widgets once per size; render calls animate each frame to slide the
 * panels, hide widgets and tell the map which areas are covered, then draws the text overlays.
 * Everything is laid out in a logical space scaled by k, so mouse positions are divided by k and
 * scissor rectangles are multiplied by it. Panel state, ramp picks, pylon picks and jet settings
 * are static, so they carry over from one screen instance to the next.
 */
package com.vallanor.client;

import com.vallanor.client.map.TabletMapView;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.JetAutopilot;
import com.vallanor.entity.LaunchRail;
import com.vallanor.entity.LauncherTruckEntity;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Stores;
import com.vallanor.item.MissionPlan;
import com.vallanor.item.TabletLink;
import com.vallanor.mission.ClientTracks;
import com.vallanor.network.CameraPayload;
import com.vallanor.network.LaunchPayload;
import com.vallanor.network.LoadRailsPayload;
import com.vallanor.network.SavePlanPayload;
import com.vallanor.network.SetCarryPayload;
import com.vallanor.network.SquadActionPayload;
import com.vallanor.network.TrackPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The mission tablet screen.
 *
 * The map fills the display. The mission card slides in over it from the
 * right, the Flight Deck — every live munition's state, altitude, range and
 * ETA — slides up from the bottom.
 */
public class TabletScreen extends Screen {

    /** Height of the status bar along the top of the display. */
    private static final int STATUS = 14;

    /**
     * Width of the mission card; its resting left edge px0 sits this far, plus a 6 px inset, left
     * of the display's right edge.
     */
    private static final int PANEL_W = 150;
    /**
     * Side of each square tool button in the left column; buttons are stacked TOOL + 2 px apart.
     */
    private static final int TOOL = 20;
    /** Flight Deck height — a slim manifest strip. */
    private static final int FLIGHT_H = 74;
    /** Flight Deck's widest extent. */
    private static final int FLIGHT_W = 330;
    /**
     * Thickness of the panel tabs: the mission tab is TAB wide and 30 tall, and the Flight Deck
     * tab is 30 wide and TAB tall.
     */
    private static final int TAB = 12;
    /**
     * How long a toast stays up, in game ticks counted from the level's game time in showToast; at
     * the normal 20 ticks a second that is three seconds.
     */
    private static final int TOAST_TICKS = 60;
    /** Panel slide speed, in 1/s — both panels ease open/closed over ~0.17 s. */
    private static final float SLIDE_PER_SECOND = 6f;
    /** GUI-scale ceiling the tablet is drawn at (see {@link #init}). */
    static final double MAX_UI_SCALE = 2d;

    /** Panel-open flags, kept across opens. */
    private static boolean missionOpen = true;
    /**
     * Starts false, so a fresh session opens with the Flight Deck tucked away; launch sets it to
     * true so the next open shows the deck.
     */
    private static boolean flightOpen = false;
    /** Panel-slide progress (0 closed → 1 open). */
    private static float missionAnim = 1f;
    private static float flightAnim = 0f;

    /**
     * Hand holding the tablet; every payload sent from here carries hand == MAIN_HAND as a flag.
     */
    private final InteractionHand hand;
    /**
     * Pairing to a launch site. When it is present the munition picker field is not built, and
     * counts come from the paired munition's vehicle.
     */
    private final @Nullable TabletLink link;
    /** Ramp-loaded munitions picked for launch, by UUID. Static, so the pick survives a reopen. */
    private static final Set<UUID> rampsChosen = new HashSet<>();

    /**
     * Current plan; it is reassigned from the results of the with... methods, never edited in
     * place here.
     */
    private MissionPlan plan;
    /**
     * The map reads the plan through a supplier, so it sees the latest plan, and it writes changes
     * back through updatePlan.
     */
    private final TabletMapView map;
    /** Mission-card controls + their resting x — slid as one when the panel opens. */
    private final List<AbstractWidget> missionWidgets = new ArrayList<>();
    /**
     * Resting x of each entry in missionWidgets, kept at the same index; animate adds the slide
     * offset to it every frame.
     */
    private final List<Integer> missionBaseX = new ArrayList<>();
    /**
     * Its label is reset each frame in render to show how many rounds would fire.
     */
    private TabletWidgets.Button launchButton;
    /**
     * One box per carry pylon, right first. Each is a mini munition picker
     * offering only what the platform can actually carry.
     */
    private final List<TabletWidgets.Picked> pylonFields = new ArrayList<>();
    /**
     * Second picker, used for pylons. The pylon it edits is held in pickingPylon, which both its
     * current-value supplier and its select callback read.
     */
    private final MunitionPicker pylonPicker;
    /**
     * Index of the pylon the pylon picker edits; openPylon sets it before the picker opens.
     */
    private int pickingPylon;
    /** The two Su-24M missions (Fly/Strike) — shown while the jet's munition is selected. */
    private final java.util.List<TabletWidgets.Button> jetTaskButtons = new java.util.ArrayList<>();
    /**
     * Picker for the plan's munition; animate closes it whenever the card is closed or the screen
     * is paired.
     */
    private final MunitionPicker picker;
    /** The munition picker field — {@code null} while paired to a launch site. */
    private @Nullable AbstractWidget munitionField;
    /** Top of the munition field. */
    private int munitionFieldY;
    /** One-line notices (e.g. why a launch was refused), fading after a few seconds. */
    private @Nullable Component toast;
    /**
     * Game tick after which drawToast treats the toast as expired.
     */
    private long toastUntil;
    /**
     * Time of the previous animate call in nanoseconds, so slide speed follows real elapsed time
     * rather than frame count.
     */
    private long lastFrame = System.nanoTime();
    /** Render scale the tablet is laid out for — see {@link #init}. 1 up to 2× GUI scale. */
    private float k = 1f;

    /**
     * Wires the map and both pickers to this screen through callbacks. The map gets the ramp and
     * rail finders plus the shared rampsChosen set, so ramp picks made on the map land in the same
     * static set the card reads.
     */
    public TabletScreen(InteractionHand hand, @Nullable TabletLink link, MissionPlan plan) {
        super(Component.translatable("screen.vallanor.tablet"));
        this.hand = hand;
        this.link = link;
        this.plan = plan;
        this.map = new TabletMapView(() -> this.plan, this::updatePlan);
        map.setRamps(TabletScreen::loadedRamps, rampsChosen);
        // An empty rail clicked on the map is loaded on its own through loadRails; loadWhat
        // supplies the label describing what would be loaded.
        map.setEmptyRails(TabletScreen::emptyRails, rail -> loadRails(List.of(rail)), this::loadWhat);
        // The map's start point follows the paired munition while it is idle; otherwise the
        // supplier yields empty.
        map.setStart(() -> Optional.ofNullable(pairedMunition()).map(Entity::position));
        this.picker = new MunitionPicker(
                () -> this.plan.munition(),
                type -> {
                    // A new munition drops the ramp selection.
                    rampsChosen.clear();
                    updatePlan(this.plan.withMunition(type.id));
                },
                TabletScreen.this::available,
                TabletScreen.this::creative);
        // Reports the edited pylon's current kind id, or an empty id for an empty pylon. The
        // picker is limited to the kinds the current carry spec allows, or to none without a spec,
        // and its title numbers pylons from 1.
        this.pylonPicker = new MunitionPicker(
                () -> {
                    var k = pylonKind(pickingPylon);
                    return k == null ? "" : k.id;
                },
                kind -> setPylon(pickingPylon, kind),
                TabletScreen.this::available,
                TabletScreen.this::creative)
                .only(() -> carrySpec() == null ? List.of() : carrySpec().kinds(),
                        () -> Component.translatable("screen.vallanor.tablet.pylon.n", pickingPylon + 1));
    }

    public MissionPlan plan() {
        return plan;
    }

    /**
     * Steppers, route buttons and map edits all end here, so each such change is sent to the
     * server at once rather than only on close.
     */
    public void updatePlan(MissionPlan next) {
        plan = next;
        save();
    }

    /** Opens with the panels set open or closed, without sliding. */
    public static void setPanels(boolean mission, boolean flight) {
        missionOpen = mission;
        flightOpen = flight;
        // Snapping the progress to 0 or 1 leaves animate nothing to slide, so the first frame
        // already shows the final state.
        missionAnim = mission ? 1f : 0f;
        flightAnim = flight ? 1f : 0f;
    }

    @Override
    protected void init() {
        // The tablet draws at no more than 2× GUI scale; larger scales are shrunk back.
        double guiScale = minecraft.getWindow().getGuiScale();
        // Example: at GUI scale 3 with a 1920 px window the screen arrives 640 wide; k becomes 2/3
        // and width grows to 960, the same logical size as GUI scale 2. At scale 2 or less, k
        // stays 1.
        k = guiScale > MAX_UI_SCALE ? (float) (MAX_UI_SCALE / guiScale) : 1f;
        // Width and height are converted into the logical space that render scales by k, so every
        // layout value below is in that space.
        width = Mth.ceil(width / k);
        height = Mth.ceil(height / k);
        // The map scissors in framebuffer pixels, so it needs the scale.
        map.setScissorScale(k);
        // init runs again on every resize, so the hint map and the mission widget lists are
        // emptied before the widgets are rebuilt.
        hints.clear();
        missionWidgets.clear();
        missionBaseX.clear();

        // The keyboard deck needs at least 270 logical px of height; below that, the lid takes the
        // whole screen.
        deckH = height >= 270 ? 16 : 0;
        lidX = 4;
        lidY = 3;
        lidW = width - lidX * 2;
        lidH = height - lidY - 3 - deckH;
        // Display corners: dx0/dy0 at the top left and dx1/dy1 at the bottom right, inset from the
        // lid to leave room for its bezel.
        dx0 = lidX + 7;
        dy0 = lidY + 8;
        dx1 = lidX + lidW - 7;
        dy1 = lidY + lidH - 7;
        // The map owns the full display, below the status bar.
        map.setBounds(dx0, dy0 + STATUS, dx1 - dx0, dy1 - dy0 - STATUS);

        px0 = dx1 - PANEL_W - 6; // panels inset 6 px inside the display
        // Panels start 6 px under the status bar; the tool column shares this top through ty0.
        py0 = dy0 + STATUS + 6;
        py1 = dy1 - 6;
        tx0 = dx0 + 6;
        ty0 = py0;

        // Left tool column.
        int y = ty0 + 3;
        // Each helper adds one button and returns the next free y. The extra 5 px after the target
        // tool separates the tools from the action buttons.
        y = tool(y, TabletMapView.Tool.LAUNCH, "icon_launch", "screen.vallanor.tablet.tool.launch");
        y = tool(y, TabletMapView.Tool.WAYPOINT, "icon_waypoint", "screen.vallanor.tablet.tool.waypoint");
        y = tool(y, TabletMapView.Tool.TARGET, "icon_target", "screen.vallanor.tablet.tool.target") + 5;
        y = iconButton(y, "icon_undo", "screen.vallanor.tablet.route_undo", () -> updatePlan(plan.withoutLastWaypoint()));
        y = iconButton(y, "icon_clear", "screen.vallanor.tablet.route_clear", () -> updatePlan(plan.withoutRoute()));
        y = iconButton(y, "icon_ramps", "screen.vallanor.tablet.ramps_all", this::allRamps);
        y = iconButton(y, "icon_me", "screen.vallanor.tablet.center_me", map::centerOnPlayer);
        // Centering on the target does nothing while the plan has no target.
        y = iconButton(y, "icon_focus", "screen.vallanor.tablet.center_target", () -> plan.target().ifPresent(map::centerOn));

        // The layer filter: a button that opens a column of layer toggles beside it.
        // Opening it closes the squad panel.
        filterY = y;
        // The toggle keeps the two flyouts exclusive: squadOpen &= !filterOpen clears the squad
        // panel only when the filter has just opened.
        TabletWidgets.Button filter = addRenderableWidget(new TabletWidgets.Button(
                tx0 + 3, y, TOOL, TOOL,
                Component.translatable("screen.vallanor.tablet.layers"),
                () -> { filterOpen = !filterOpen; squadOpen &= !filterOpen; })
                .icon("icon_layers").selected(() -> filterOpen));
        hint(filter, Component.translatable("screen.vallanor.tablet.layers"));
        y += TOOL + 2;
        layerButtons.clear();
        for (TabletMapView.Layer l : TabletMapView.Layer.values()) {
            // Layer toggles stack 17 px apart from the filter button's top; animate sets their
            // visibility from filterOpen every frame.
            layerButtons.add(addRenderableWidget(new TabletWidgets.Button(
                    tx0 + TOOL + 12, filterY + layerButtons.size() * 17,
                    LAYER_W, 15,
                    Component.translatable(l.key()),
                    l::toggle).selected(l::shown)));
        }
        // The squad panel toggle; opening it closes the layer filter.
        squadY = y;
        TabletWidgets.Button squad = addRenderableWidget(new TabletWidgets.Button(
                tx0 + 3, y, TOOL, TOOL,
                Component.translatable("screen.vallanor.tablet.squad"),
                () -> { squadOpen = !squadOpen; filterOpen &= !squadOpen; })
                .icon("icon_squad").selected(() -> squadOpen));
        hint(squad, Component.translatable("screen.vallanor.tablet.squad"));
        y += TOOL + 2;
        // toolH spans the column from ty0 to just under the last button. It is used both for the
        // column's backing panel and for the map cover.
        toolH = y - ty0 + 1;

        // Panel tabs; each follows its panel as it slides.
        hint(addRenderableWidget(new TabButton(this::missionTabX, () -> py0 + 4, TAB, 30, true,
                () -> missionOpen, () -> missionOpen = !missionOpen)),
                Component.translatable("screen.vallanor.tablet.tab.mission"));
        // The flight tab sits at a fixed x and takes its y from flightTabY, so it rides on top of
        // the deck as the deck slides.
        hint(addRenderableWidget(new TabButton(() -> tx0 + TOOL + 14, this::flightTabY, 30, TAB, false,
                () -> flightOpen, () -> flightOpen = !flightOpen)),
                Component.translatable("screen.vallanor.tablet.tab.flight"));

        // Must run after px0, py0 and py1 are set above, since the card's layout is built from
        // them.
        buildMissionCard();
    }

    /** The mission card's interior, laid out fresh for the (possibly new) panel bounds. */
    private void buildMissionCard() {
        // A tighter layout when the card is shorter than 215 px.
        int y0 = py0;
        // Example: a card 200 px tall is compact, giving 11 px headers and 15 px between steppers
        // instead of 13 and 17.
        int y1 = py1;
        boolean compact = y1 - y0 < 215;
        int head = compact ? 11 : 13;
        int stepH = compact ? 13 : 14;
        int stepGap = compact ? 15 : 17;
        int x = px0 + 6;
        int w = PANEL_W - 12;
        int y = y0 + 5;
        // munitionY, salvoY, flightY, carryY and jetTaskY are header rows; drawCardText prints the
        // section labels at these heights when it draws.
        munitionY = y;
        y += head;
        int cardsH = 22;
        // Kept so drawCardText can cover this 22 px field with the chosen-ramps box.
        munitionFieldY = y;
        munitionField = null;
        // Paired screens show the linked site's name in this slot instead of a picker.
        // munitionField stays null, and animate and mouseClicked rely on that to keep the munition
        // picker shut.
        if (link == null) {
            // A picker field; clicking it opens the munition popup.
            munitionField = mission(new TabletWidgets.Picked(x, y, w, cardsH,
                    () -> MunitionPicker.icon(MunitionTypes.byId(plan.munition())),
                    () -> Component.translatable("screen.vallanor.tablet.short." + MunitionTypes.byId(plan.munition()).id),
                    () -> Component.literal(creative() ? "∞" : "×" + available(MunitionTypes.byId(plan.munition()))),
                    picker::isOpen,
                    () -> { pylonPicker.close(); picker.toggle(); }));
        }
        y += cardsH + 5;
        salvoY = y;
        y += head;
        // The count stepper runs from 1 to maxCount, which is read again each time, so the ceiling
        // follows the inventory, the paired truck or the ramp selection. Each stepper rebuilds the
        // whole Salvo from the other two current values.
        mission(new TabletWidgets.Stepper(x, y, w, stepH, Component.translatable("screen.vallanor.tablet.count_label"),
                () -> plan.salvo().count(), v -> salvo(v, plan.salvo().delay(), plan.salvo().interval()),
                1, this::maxCount, 1, v -> Component.literal("×" + v)));
        y += stepGap;
        // Delay runs from 0 to 600 in steps of 5, interval from 0 to 60 in steps of 1; both are
        // shown through seconds.
        mission(new TabletWidgets.Stepper(x, y, w, stepH, Component.translatable("screen.vallanor.tablet.delay_label"),
                () -> plan.salvo().delay(), v -> salvo(plan.salvo().count(), v, plan.salvo().interval()),
                0, () -> 600, 5, TabletScreen::seconds));
        y += stepGap;
        mission(new TabletWidgets.Stepper(x, y, w, stepH, Component.translatable("screen.vallanor.tablet.interval_label"),
                () -> plan.salvo().interval(), v -> salvo(plan.salvo().count(), plan.salvo().delay(), v),
                0, () -> 60, 1, TabletScreen::seconds));
        y += stepGap + 3;
        flightY = y;
        y += head;
        // Two sliders share this row; only the one matching the munition is shown (see animate).
        altitudeSlider = mission(new TabletWidgets.Slider(x, y, w, 16, Component.translatable("screen.vallanor.tablet.altitude_label"),
                (plan.altitude() - 50) / 200.0,
                v -> Component.translatable("screen.vallanor.tablet.altitude_value", altitudeOf(v)),
                v -> plan = plan.withAltitude(altitudeOf(v)),
                TabletScreen.this::save));
        // The jet altitude lives in a static field, not in the plan, and has no save step; it
        // leaves this screen only inside LaunchPayload.
        jetAltitudeSlider = mission(new TabletWidgets.Slider(x, y, w, 16, Component.translatable("screen.vallanor.tablet.altitude_label"),
                (inventoryJetAltitude - JET_ALT_MIN) / (double) (JET_ALT_MAX - JET_ALT_MIN),
                v -> Component.translatable("screen.vallanor.tablet.altitude_value", jetAltitudeOf(v)),
                v -> inventoryJetAltitude = jetAltitudeOf(v),
                () -> {}));
        // One field per carry pylon; the ones the platform lacks are hidden in animate.
        carryY = y + 16 + 5;
        // carryY sits 5 px under the 16 px altitude row; pylon fields start 12 px below it,
        // leaving room for the carry header.
        pylonFields.clear();
        // One field is built for each of Stores.MOST_PYLONS; animate hides those beyond the
        // current spec's pylon count.
        for (int i = 0; i < Stores.MOST_PYLONS; i++) {
            // Copied into an effectively final local so each lambda captures its own index.
            int pylon = i;
            var f = mission(new TabletWidgets.Picked(x, carryY + 12 + i * PYLON_ROW,
                    w, PYLON_ROW - 2,
                    () -> pylonKind(pylon) == null ? ItemStack.EMPTY : MunitionPicker.icon(pylonKind(pylon)),
                    () -> pylonName(pylon),
                    () -> pylonSide(pylon),
                    () -> pylonPicker.isOpen() && pickingPylon == pylon,
                    () -> openPylon(pylon)));
            pylonFields.add(f);
            hint(f, Component.translatable("screen.vallanor.tablet.pylon.hint"));
        }
        // The Su-24M's dedicated row: speed, right under its carry stations.
        speedSlider = mission(new TabletWidgets.Slider(x, carryY + carryH() - 2, w, 16,
                Component.translatable("screen.vallanor.tablet.speed_label"),
                (inventoryJetSpeed - JET_SPEED_MIN) / (double) (JET_SPEED_MAX - JET_SPEED_MIN),
                v -> Component.translatable("screen.vallanor.tablet.speed_value", jetSpeedOf(v)),
                v -> inventoryJetSpeed = jetSpeedOf(v),
                () -> {})); // the value is sent with the launch
        // The jet mission row — only while the Su-24M is the selected munition
        // (inventory mode). A half-width pair: Fly / Strike, sent with the launch like speed.
        jetTaskY = carryY + carryH() + SPEED_H;
        jetTaskButtons.clear();
        // Two buttons split the row. With w = 138, tw = 67: the first is 67 wide and the second
        // takes the rest, 138 - 70 = 68, so rounding leaves no gap at the right edge.
        JetAutopilot.Mission[] tasks = { JetAutopilot.Mission.FLY, JetAutopilot.Mission.STRIKE };
        int tw = (w - 3) / 2;
        for (int i = 0; i < tasks.length; i++) {
            JetAutopilot.Mission task = tasks[i];
            String key = "screen.vallanor.tablet.jet_task." + task.name().toLowerCase(Locale.ROOT);
            var b = mission(new TabletWidgets.Button(x + i * (tw + 3), jetTaskY + 11,
                    i == tasks.length - 1 ? w - i * (tw + 3) : tw, 15,
                    Component.translatable(key), () -> inventoryJetMission = task)
                    .selected(() -> inventoryJetMission == task));
            jetTaskButtons.add(b);
            hint(b, Component.translatable(key + ".hint"));
        }
        // Base y of the route list, before routeY adds the carry section and the jet rows.
        routeBaseY = y + 16 + 6;

        // The launch button is pinned 26 px above the card bottom and the summary rows 25 px above
        // it, whatever the card's height.
        int launchY = y1 - 26;
        launchButton = mission(new TabletWidgets.Button(x, launchY, w, 20, Component.empty(), this::launch).danger());
        summaryY = launchY - 25;
    }

    /** Hover hints, drawn by {@link #drawHint}. */
    private final java.util.Map<AbstractWidget, Component> hints = new java.util.HashMap<>();

    private void hint(AbstractWidget widget, Component text) {
        hints.put(widget, text);
    }

    /** Scissor in logical px — the pass is scaled, the scissor isn't (it's framebuffer px). */
    private void scissor(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // Example: with k = 2/3, a logical box from 30 to 90 becomes 20 to 60 in the units
        // enableScissor receives.
        g.enableScissor(Math.round(x0 * k), Math.round(y0 * k), Math.round(x1 * k), Math.round(y1 * k));
    }

    /**
     * Every mission-card control passes through here so animate can slide it. The base x is
     * recorded as built, when the card is at rest, and animate adds offsets to that value.
     */
    private <T extends AbstractWidget> T mission(T widget) {
        missionWidgets.add(widget);
        missionBaseX.add(widget.getX());
        return addRenderableWidget(widget);
    }

    /**
     * Tool buttons show as selected while the map's current tool matches theirs.
     */
    private int tool(int y, TabletMapView.Tool tool, String icon, String tooltip) {
        TabletWidgets.Button b = addRenderableWidget(new TabletWidgets.Button(tx0 + 3, y, TOOL, TOOL,
                Component.translatable(tooltip), () -> map.setTool(tool))
                .icon(icon).selected(() -> map.tool() == tool));
        hint(b, Component.translatable(tooltip));
        return y + TOOL + 2;
    }

    private int iconButton(int y, String icon, String tooltip, Runnable action) {
        TabletWidgets.Button b = addRenderableWidget(new TabletWidgets.Button(tx0 + 3, y, TOOL, TOOL,
                Component.translatable(tooltip), action).icon(icon));
        hint(b, Component.translatable(tooltip));
        return y + TOOL + 2;
    }

    // --- panel geometry --------------------------------------------------------

    /** How far the mission card has retreated off the display's right edge, in px. */
    private int missionOffset() {
        // Fully open (anim 1) gives 0; closed gives 158, PANEL_W plus 8, enough to push the card
        // past the display edge; halfway (ease 0.5) gives 79.
        return Math.round((1f - ease(missionAnim)) * (PANEL_W + 8));
    }

    /** The mission tab's left edge, just left of the card. */
    private int missionTabX() {
        // The tab sits 2 px left of the card, so it travels with the card and stays inside the
        // display when the card is closed.
        return px0 + missionOffset() - TAB - 2;
    }

    /** The Flight Deck's top edge as it slides up from the bottom. */
    private int flightTop() {
        // Closed, the top equals py1 and the deck has no height; open, it rises the full FLIGHT_H
        // of 74.
        return py1 - Math.round(ease(flightAnim) * FLIGHT_H);
    }

    private int flightTabY() {
        // Like the mission tab, the flight tab sits 2 px beyond its panel's moving edge.
        return flightTop() - TAB - 2;
    }

    /** The Flight Deck's right edge: its full width, or clear of the mission card — whichever stops it first. */
    private int flightRight() {
        // When the card's current left edge comes before the full-width end, the deck stops 6 px
        // plus a tab's width short of it, leaving the mission tab clear. With the card slid away,
        // the deck can reach its full FLIGHT_W.
        return Math.min(tx0 + TOOL + 10 + FLIGHT_W, Math.min(px0 + missionOffset(), dx1) - 6 - TAB);
    }

    /** Smoothstep easing for the panel slides. */
    private static float ease(float t) {
        // Smoothstep: 0 and 1 map to themselves and the slope is zero at both ends; 0.25 becomes
        // 0.15625, and 0.5 stays 0.5.
        return t * t * (3f - 2f * t);
    }

    /**
     * Laptop lid rectangle, 4 px in from the left and 3 px from the top; its height leaves room
     * for deckH below.
     */
    private int lidX;
    private int lidY;
    private int lidW;
    private int lidH;
    /** Height of the laptop keyboard deck below the lid; 0 on short screens. */
    private int deckH;
    /** The display area inside the lid. */
    private int dx0;
    private int dy0;
    private int dx1;
    private int dy1;
    /**
     * px0 is the mission card's resting left edge; py0 and py1 bound both panels vertically.
     */
    private int px0;
    private int py0;
    private int py1;
    /**
     * Top-left corner of the tool column.
     */
    private int tx0;
    private int ty0;
    private int toolH;
    /**
     * Header rows on the mission card, set in buildMissionCard and drawn by drawCardText.
     */
    private int munitionY;
    private int salvoY;
    private int flightY;
    private int routeBaseY;
    private int summaryY;

    /** Top of the carry section on the mission card. */
    private int carryY;

    /**
     * Vertical pitch of a pylon field; each field is PYLON_ROW - 2 tall, leaving 2 px between
     * fields.
     */
    private static final int PYLON_ROW = 22;

    /** Layer filter column open, remembered across opens. */
    private static boolean filterOpen;
    /**
     * Top of the layer filter button; the column of layer toggles is aligned to it.
     */
    private int filterY;
    private final List<TabletWidgets.Button> layerButtons = new ArrayList<>();

    /** Width of a layer toggle. */
    private static final int LAYER_W = 124;

    /** Height of the jet speed row. */
    private static final int SPEED_H = 21;

    /** Jet altitude slider range, in metres. */
    private static final int JET_ALT_MIN = 250;
    private static final int JET_ALT_MAX = 1000;

    /** Sliders shown or hidden depending on the selected munition. */
    private @Nullable AbstractWidget speedSlider;
    private @Nullable AbstractWidget altitudeSlider;
    private @Nullable AbstractWidget jetAltitudeSlider;

    // --- the squad panel ---------------------------------------------------------

    /** Squad panel open, remembered across opens. */
    private static boolean squadOpen;
    /**
     * Top of the squad toggle button; the squad panel opens 3 px above it.
     */
    private int squadY;
    /** The panel's bounds, for swallowing clicks that land on it. */
    private final int[] squadBox = new int[4];

    /** A drawn squad row's click box and verb — rebuilt each frame, fired on click. */
    private record SquadHit(int x0, int y0, int x1, int y1, Runnable action) {}

    /**
     * Rebuilt by drawSquad on every frame the panel is drawn, so clicks only hit rows from the
     * latest frame.
     */
    private final List<SquadHit> squadHits = new ArrayList<>();
    /**
     * Squad panel width; the footnote wraps at 14 px less.
     */
    private static final int SQUAD_W = 176;
    private static final int SQUAD_ROW = 15;

    /** Su-24M launch speed in km/h, kept across opens. */
    private static int inventoryJetSpeed = 320;
    /** Su-24M altitude in metres, kept across opens. */
    private static int inventoryJetAltitude = 300;
    /**
     * Jet speed slider range in km/h; jetSpeedOf rounds to multiples of 10 within it.
     */
    private static final int JET_SPEED_MIN = 220;
    private static final int JET_SPEED_MAX = 400;
    /** Su-24M mission, kept across opens. */
    private static JetAutopilot.Mission inventoryJetMission = JetAutopilot.Mission.STRIKE;

    /** The Su-24M mission row's height — a label line over a half-width button row. */
    private static final int TASK_H = 30;
    /**
     * Top of the jet mission row. animate recomputes it every frame because it follows carryH.
     */
    private int jetTaskY;

    /** Camera buttons drawn on the Flight Deck: x, y, w, h, entity id. */
    private final List<int[]> cameraLinks = new ArrayList<>();
    /** Last mouse position, in logical px. */
    private int mouseX;
    /**
     * Stored by render so drawFlightList can highlight the camera link under the cursor.
     */
    private int mouseY;

    // --- Panels slide in, like windows on the tablet -----------------------------

    /** Advances the slides and moves, shows, hides and covers the widgets to match. */
    private void animate() {
        long now = System.nanoTime();
        // Elapsed time is capped at 0.1 s, so a stalled frame moves a panel at most 0.6 of its
        // travel. At 60 fps each frame adds about 0.1, so a full slide takes about ten frames.
        float step = Math.min(0.1f, (now - lastFrame) / 1e9f) * SLIDE_PER_SECOND;
        lastFrame = now;
        missionAnim = Mth.clamp(missionAnim + (missionOpen ? step : -step), 0f, 1f);
        flightAnim = Mth.clamp(flightAnim + (flightOpen ? step : -step), 0f, 1f);
        int off = missionOffset();
        // Every mission widget is made visible here whenever the card shows at all. The checks
        // below only narrow visibility with &=, so they must stay after this loop.
        for (int i = 0; i < missionWidgets.size(); i++) {
            AbstractWidget w = missionWidgets.get(i);
            w.setX(missionBaseX.get(i) + off);
            w.visible = missionAnim > 0.01f;
        }
        Stores.Spec pylons = carrySpec();
        for (int i = 0; i < pylonFields.size(); i++) {
            // Fields past the spec's pylon count are hidden, and so are all of them when there is
            // no carrier.
            pylonFields.get(i).visible &= pylons != null && i < pylons.pylons();
        }
        jetTaskY = carryY + carryH() + SPEED_H;
        // Keeps the speed row and the jet buttons under the carry section as its height changes,
        // for example 58 px for two pylons (12 + 2 × 22 + 2).
        if (speedSlider != null) speedSlider.setY(carryY + carryH() - 2);
        for (TabletWidgets.Button b : jetTaskButtons) b.setY(jetTaskY + 11);
        for (TabletWidgets.Button b : jetTaskButtons) b.visible &= inventoryJet();
        if (speedSlider != null) speedSlider.visible &= inventoryJet();
        // altitudeSlider and jetAltitudeSlider are created together, so one null check covers
        // both; only the slider for the current munition stays visible.
        if (altitudeSlider != null) {
            boolean jet = inventoryJet();
            altitudeSlider.visible &= !jet;
            jetAltitudeSlider.visible &= jet;
        }
        // Tell the map which parts of it are covered by chrome.
        map.setBounds(dx0, dy0 + STATUS, dx1 - dx0, dy1 - dy0 - STATUS);
        map.cover(tx0, ty0, tx0 + TOOL + 6, ty0 + toolH);
        for (TabletWidgets.Button b : layerButtons) b.visible = filterOpen;
        if (squadOpen) map.cover(squadBox[0], squadBox[1], squadBox[2], squadBox[3]);
        if (filterOpen) {
            map.cover(tx0 + TOOL + 8, filterY - 3, tx0 + TOOL + 16 + LAYER_W, filterY + layerButtons.size() * 17 + 1);
        }
        map.cover(missionTabX(), py0 + 4, missionTabX() + TAB, py0 + 34);
        if (missionAnim > 0f) map.cover(px0 + off, py0, dx1 - 6, py1);
        int ft = flightTop();
        map.cover(tx0 + TOOL + 14, flightTabY(), tx0 + TOOL + 44, flightTabY() + TAB);
        if (flightAnim > 0f) map.cover(tx0 + TOOL + 10, ft, flightRight(), py1);
        // The munition picker only belongs to an open, unpaired card.
        if (!missionOpen || munitionField == null) picker.close();
        // Pickers open in the space left of the card's tab, at most 214 px wide and never over the
        // tool column. Both share one rectangle, which is why openPylon and the munition field's
        // click each close the other picker first.
        int pickRight = px0 + off - TAB - 6;
        int pickLeft = Math.max(tx0 + TOOL + 12, pickRight - 214);
        picker.setBounds(pickLeft, py0, pickRight, py1, k);
        if (picker.isOpen()) map.cover(pickLeft, py0, pickRight, py1);
        // The pylon picker closes when the card shuts or the munition no longer has a carry spec.
        if (!missionOpen || carrySpec() == null) pylonPicker.close();
        pylonPicker.setBounds(pickLeft, py0, pickRight, py1, k);
        if (pylonPicker.isOpen()) map.cover(pickLeft, py0, pickRight, py1);
        // setPillBottom gets a y 4 px above the higher of the deck top and its tab while the deck
        // shows, or 6 px above the display bottom otherwise.
        map.setPillBottom(flightAnim > 0f ? Math.min(ft, flightTabY()) - 4 : dy1 - 6);
        int right = missionAnim > 0f ? px0 + off : dx1;
        // The map's view centre is the middle of the area left uncovered by the tool column, the
        // card and the deck.
        map.setViewCenter((tx0 + TOOL + 6 + right) / 2, (dy0 + STATUS + (flightAnim > 0f ? ft : dy1)) / 2);
    }

    /** Whether the player is in creative mode. */
    private boolean creative() {
        var p = net.minecraft.client.Minecraft.getInstance().player;
        // instabuild is the creative-mode ability flag; it reads false when there is no player.
        return p != null && p.getAbilities().instabuild;
    }

    /** Rounds in the player's inventory. Creative counts as a full stack. */
    private int available(MunitionTypes type) {
        var p = net.minecraft.client.Minecraft.getInstance().player;
        // Creative returns 64 before the player is even consulted.
        if (creative()) return 64;
        return p == null ? 0 : p.getInventory().countItem(type.item());
    }

    /**
     * The salvo ceiling for the count stepper: the chosen ramps, the paired
     * site's rounds, or the rounds in the inventory (at least 1).
     */
    private int maxCount() {
        // Example: two chosen ramps cap the count at 2 whatever the inventory holds; an unpaired
        // screen with an empty inventory still allows 1, so the stepper keeps a valid range.
        if (!chosenRamps().isEmpty()) return chosenRamps().size();
        return link != null ? aboard() : Math.max(1, available(MunitionTypes.byId(plan.munition())));
    }

    /** Idle munitions sitting on launch rails, nearest first. */
    static List<GuidedMunition> loadedRamps() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        List<GuidedMunition> out = new ArrayList<>();
        if (mc.level == null || mc.player == null) return out;
        for (var e : mc.level.entitiesForRendering()) {
            // Only idle rounds riding a LaunchRail count; launched rounds and rails without a
            // round are skipped.
            if (e instanceof GuidedMunition m && m.isIdle() && m.getVehicle() instanceof LaunchRail) out.add(m);
        }
        // Squared distance to the player gives the same order as true distance, without the square
        // root.
        out.sort(Comparator.comparingDouble(m -> m.distanceToSqr(mc.player)));
        return out;
    }

    /** The ramps picked for this launch — or empty = follow the munition picker. */
    private List<GuidedMunition> chosenRamps() {
        // Keeps the nearest-first order of loadedRamps, and prunes the static set as a side effect
        // on every call.
        var loaded = loadedRamps();
        List<GuidedMunition> chosen = new ArrayList<>();
        Set<UUID> there = new HashSet<>();
        for (GuidedMunition m : loaded) {
            there.add(m.getUUID());
            if (rampsChosen.contains(m.getUUID())) chosen.add(m);
        }
        rampsChosen.retainAll(there); // a ramp that left the range takes its selection with it
        return chosen;
    }

    /** Select every loaded ramp — or, with all of them on, drop back to the munition picker. */
    private void allRamps() {
        // Example: with three loaded and three chosen, all are cleared; with three loaded and one
        // chosen, all three become chosen.
        var loaded = loadedRamps();
        if (loaded.isEmpty()) {
            showToast(Component.translatable("screen.vallanor.tablet.ramps_none"));
        } else if (chosenRamps().size() == loaded.size()) {
            // All on → off. The empty set re-arms the munition picker.
            rampsChosen.clear();
        } else {
            loaded.forEach(m -> rampsChosen.add(m.getUUID()));
        }
    }

    /** Idle rounds on the paired launcher truck (at least 1), else 1. */
    private int aboard() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Falls back to 1 when unpaired, without a level, when the munition is not among the
        // rendered entities, or when it is not riding a LauncherTruckEntity.
        if (link == null || mc.level == null) return 1;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof GuidedMunition m && m.getUUID().equals(link.munition())) {
                // Counts the truck's idle GuidedMunition passengers, including the paired one,
                // with a floor of 1.
                return m.getVehicle() instanceof LauncherTruckEntity t
                        ? (int) Math.max(1, t.getPassengers().stream().filter(p -> p instanceof GuidedMunition g && g.isIdle()).count())
                        : 1;
            }
        }
        return 1;
    }

    private void salvo(int count, int delay, int interval) {
        // Steppers call this with two current values and one new one.
        updatePlan(plan.withSalvo(new MissionPlan.Salvo(count, delay, interval)));
    }

    private static int altitudeOf(double sliderValue) {
        // Slider positions 0 to 1 map to 50 to 250; for example 0.5 gives 150 and 0.33 gives 116.
        return (int) Math.round(Mth.lerp(sliderValue, 50.0, 250.0));
    }

    private static Component seconds(int s) {
        return Component.translatable("screen.vallanor.tablet.seconds", s);
    }

    /** How many rounds a launch would fire. */
    private int launchCount() {
        // Chosen ramps fire all at once, whatever the count stepper says. Otherwise the count is
        // capped by the truck's idle rounds or by the inventory: a count of 5 with 3 in the
        // inventory gives 3, and creative counts as 64.
        if (!chosenRamps().isEmpty()) return chosenRamps().size();
        return link != null ? Math.min(plan.salvo().count(), aboard())
                : Math.min(plan.salvo().count(), available(MunitionTypes.byId(plan.munition())));
    }

    /** "Launch" alone for one round, otherwise with how many fire. */
    private Component launchLabel() {
        int n = launchCount();
        return n > 1
                ? Component.translatable("screen.vallanor.tablet.launch_n", n)
                : Component.translatable("screen.vallanor.tablet.launch");
    }

    private void showToast(Component message) {
        toast = message;
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Without a level the toast expires at tick 60, and drawToast ignores toasts while the
        // level is null in any case.
        toastUntil = (mc.level == null ? 0 : mc.level.getGameTime()) + TOAST_TICKS;
    }

    /** The paired munition — {@code null} off the link, out of sight, or once it has launched. */
    private @Nullable GuidedMunition pairedMunition() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (link == null || mc.level == null) return null;
        for (Entity e : mc.level.entitiesForRendering()) {
            // A matching munition that has already launched yields null at once rather than
            // continuing the search.
            if (e instanceof GuidedMunition m && m.getUUID().equals(link.munition())) return m.isIdle() ? m : null;
        }
        return null;
    }

    /** The carry spec the card manages — the paired carrier's, else the inventory carrier's. */
    private @Nullable Stores.Spec carrySpec() {
        // A paired carrier reports its own stores; otherwise an inventory launch of a type with a
        // Stores spec uses that type's spec.
        if (pairedMunition() instanceof Stores.Carrier c) return c.stores();
        var kind = inventoryCarrier();
        return kind == null ? null : Stores.of(kind);
    }

    private @Nullable MunitionTypes inventoryCarrier() {
        var kind = MunitionTypes.byId(plan.munition());
        // Only unpaired screens with no chosen ramps have an inventory carrier, since chosen ramps
        // take over the munition choice.
        return link == null && chosenRamps().isEmpty() && Stores.of(kind) != null ? kind : null;
    }

    // --- Pylon loadouts ----------------------------------------------------------

    /** Pylon picks per inventory carrier — shared across screen instances. */
    private static final java.util.Map<MunitionTypes, MunitionTypes[]> inventoryPylons =
            new java.util.EnumMap<>(MunitionTypes.class);

    private static MunitionTypes[] pylonsOut(MunitionTypes kind) {
        // Created on first use with every pylon set to the first carryable kind, so the kind
        // passed in must have a Stores spec listing at least one kind. The static EnumMap shares
        // it across every screen.
        return inventoryPylons.computeIfAbsent(kind, k -> {
            var spec = Stores.of(k);
            var all = new MunitionTypes[spec.pylons()];
            java.util.Arrays.fill(all, spec.kinds().get(0)); // every pylon starts with the first kind
            return all;
        });
    }

    /** The round a pylon carries — hung entity or inventory pick. */
    private @Nullable MunitionTypes pylonKind(int pylon) {
        var spec = carrySpec();
        if (spec == null || pylon < 0 || pylon >= spec.pylons()) return null;
        var paired = pairedMunition();
        // A paired carrier's pylon contents come from what is actually hung on the entity;
        // positions beyond that list read as empty.
        if (paired instanceof Stores.Carrier) {
            var on = Stores.hung(paired);
            return pylon < on.size() ? MunitionTypes.of(on.get(pylon)) : null;
        }
        // Reaching here means carrySpec came from inventoryCarrier, so the carrier is non-null.
        var on = pylonsOut(inventoryCarrier());
        return pylon < on.length ? on[pylon] : null;
    }

    /** Sets one pylon's round — through SetCarryPayload for paired gear, locally otherwise. */
    private void setPylon(int pylon, @Nullable MunitionTypes kind) {
        var spec = carrySpec();
        // Out-of-range pylons and kinds the spec cannot fit are ignored; a null kind means
        // clearing the pylon.
        if (spec == null || pylon < 0 || pylon >= spec.pylons() || kind != null && !spec.fits(kind)) return;
        var paired = pairedMunition();
        if (paired instanceof Stores.Carrier) {
            // One fewer of the old kind, one more of the new.
            var was = pylonKind(pylon);
            // Picking the kind already on the pylon sends nothing.
            if (was == kind) return;
            boolean main = hand == InteractionHand.MAIN_HAND;
            if (was != null) {
                PacketDistributor.sendToServer(new SetCarryPayload(main, paired.getId(), was.ordinal(),
                        Stores.count(paired, was) - 1));
            }
            if (kind != null) {
                PacketDistributor.sendToServer(new SetCarryPayload(main, paired.getId(), kind.ordinal(),
                        Stores.count(paired, kind) + 1));
            }
        } else {
            // Inventory picks are just stored in the shared array; launch later sends them as
            // per-kind counts through inventoryLoad.
            pylonsOut(inventoryCarrier())[pylon] = kind;
        }
    }

    /** Open the munition picker for one pylon. */
    private void openPylon(int pylon) {
        picker.close(); // one popup at a time
        // Clicking the same pylon's field toggles the picker; another pylon's field retargets an
        // already open picker without closing it.
        if (pylonPicker.isOpen() && pickingPylon == pylon) {
            pylonPicker.close(); // clicking the open pylon's field closes it
        } else {
            pickingPylon = pylon;
            if (!pylonPicker.isOpen()) pylonPicker.toggle();
        }
    }

    /** How many of the inventory carrier's pylons hold this kind. */
    private int pickedOf(MunitionTypes kind) {
        var carrier = inventoryCarrier();
        int n = 0;
        // Zero when there is no inventory carrier.
        if (carrier != null) for (var on : pylonsOut(carrier)) n += on == kind ? 1 : 0;
        return n;
    }

    /** Per carryable kind, how many of the inventory carrier's pylons hold it. */
    private java.util.List<Integer> inventoryLoad() {
        // Counts follow the order of the spec's kinds list: kinds [A, B] with picks A, A, B give
        // [2, 1]. The list is empty when there is no inventory carrier.
        var carrier = inventoryCarrier();
        if (carrier == null) return java.util.List.of();
        var out = new java.util.ArrayList<Integer>();
        for (var kind : Stores.of(carrier).kinds()) out.add(pickedOf(kind));
        return out;
    }

    private Component pylonName(int pylon) {
        var kind = pylonKind(pylon);
        if (kind == null) return Component.translatable("screen.vallanor.tablet.pylon.empty")
                .withStyle(s -> s.withColor(0x7f8c9a));
        // Example: two pylons of a kind and a salvo of 3 need 6 rounds, so with 5 in the inventory
        // the name turns red. It is never red in creative or while a paired munition is present.
        var name = Component.translatable("screen.vallanor.tablet.short." + kind.id);
        // Red when the inventory can't cover this kind for the whole salvo.
        boolean shortOf = !creative() && pairedMunition() == null
                && available(kind) < pickedOf(kind) * Math.max(1, plan.salvo().count());
        return shortOf ? name.copy().withStyle(s -> s.withColor(0xff5a4f)) : name;
    }

    /** The pylon's wing side in words for two pylons; numbered otherwise. */
    private Component pylonSide(int pylon) {
        var spec = carrySpec();
        // Pylon 0 is the right side, matching the right-first order of pylonFields.
        if (spec != null && spec.pylons() == 2) return Component.translatable(
                pylon == 0 ? "screen.vallanor.tablet.pylon.right" : "screen.vallanor.tablet.pylon.left");
        return Component.translatable("screen.vallanor.tablet.pylon.number", pylon + 1);
    }

    /** Height the carry section takes on the card; 0 without one. */
    private int carryH() {
        var spec = carrySpec();
        // A 12 px header, one PYLON_ROW per pylon, then 2 px: two pylons give 58.
        return spec == null ? 0 : 12 + spec.pylons() * PYLON_ROW + 2;
    }

    /** Inventory launch of an Orion. */
    private boolean inventoryOrion() {
        return link == null && MunitionTypes.byId(plan.munition()) == MunitionTypes.ORION && chosenRamps().isEmpty();
    }

    /** Inventory launch of the Su-24M. */
    private boolean inventoryJet() {
        return link == null && MunitionTypes.byId(plan.munition()) == MunitionTypes.SU24M && chosenRamps().isEmpty();
    }

    /** Slider value → whole metres, in steps of 10. */
    private static int jetAltitudeOf(double v) {
        // Example: 0.3 gives 475, and 47.5 rounds to 48, so 480 m; the ends stay at 250 and 1000.
        return (int) Math.round(Mth.lerp(v, JET_ALT_MIN, JET_ALT_MAX) / 10.0) * 10;
    }

    /** Slider value → whole km/h, in steps of 10. */
    private static int jetSpeedOf(double v) {
        // Example: 0.45 gives 301, which rounds to 30, so 300 km/h; 0.5 gives 310.
        return (int) Math.round(Mth.lerp(v, JET_SPEED_MIN, JET_SPEED_MAX) / 10.0) * 10;
    }

    /** Whether the card shows a carry section. */
    private boolean carryShown() {
        return carrySpec() != null;
    }

    /** Where the route list starts — beneath the carry section and the jet rows. */
    private int routeY() {
        // The jet rows add TASK_H + SPEED_H = 51 px, but only for an inventory jet launch.
        return routeBaseY + carryH() + (inventoryJet() ? TASK_H + SPEED_H : 0);
    }

    /** Launch rails with room for a round, nearest first. */
    static List<Entity> emptyRails() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        List<Entity> out = new ArrayList<>();
        if (mc.level == null || mc.player == null) return out;
        for (Entity e : mc.level.entitiesForRendering()) {
            // Only rails that still have room for a round are listed.
            if (e instanceof LaunchRail rail && rail.hasRoom()) out.add(e);
        }
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(mc.player)));
        return out;
    }

    /** What an empty rail gets loaded with: the picked munition if it fits a ramp, else a Geran. */
    private MunitionTypes railType() {
        var picked = MunitionTypes.byId(plan.munition());
        // A picked type that cannot ride a ramp falls back to GERAN2. It switches to GERAN4 only
        // outside creative, when GERAN2 has run out and GERAN4 has not.
        if (LaunchRail.fitsRamp(picked)) return picked;
        return !creative() && available(MunitionTypes.GERAN2) <= 0 && available(MunitionTypes.GERAN4) != 0
                ? MunitionTypes.GERAN4 : MunitionTypes.GERAN2;
    }

    private Component loadWhat() {
        var type = railType();
        var name = Component.translatable("screen.vallanor.tablet.short." + type.id);
        // Shows the count available, ∞ in creative, or the "none" variant when there is nothing to
        // load.
        return creative() || available(type) > 0
                ? Component.translatable("gui.vallanor.map.ramp.load", name,
                        creative() ? "∞" : Integer.toString(available(type)))
                : Component.translatable("gui.vallanor.map.ramp.load_none", name);
    }

    private void loadRails(List<Entity> rails) {
        if (rails.isEmpty()) {
            showToast(Component.translatable("screen.vallanor.tablet.ramps_empty_none"));
            return;
        }
        var type = railType();
        // Only checks that at least one round of the type exists before sending.
        if (!creative() && available(type) == 0) {
            showToast(Component.translatable("message.vallanor.no_munition", type.item().getDescription()));
            return;
        }
        // Entity ids, nearest first, capped at LoadRailsPayload.MAX_RAILS.
        var ids = rails.stream().map(Entity::getId).limit(LoadRailsPayload.MAX_RAILS).toList();
        PacketDistributor.sendToServer(new LoadRailsPayload(hand == InteractionHand.MAIN_HAND, ids, type.id));
    }

    private void launch() {
        // Without a target the launch is refused, and the map switches to the target tool so the
        // next map click can set one.
        if (plan.target().isEmpty()) {
            showToast(Component.translatable("screen.vallanor.tablet.no_target"));
            map.setTool(TabletMapView.Tool.TARGET);
            return;
        }
        if (launchCount() == 0) {
            showToast(Component.translatable("message.vallanor.no_munition",
                    MunitionTypes.byId(plan.munition()).item().getDescription()));
            return;
        }
        // Refuse a launch that starts too close to its target.
        var target = net.minecraft.world.phys.Vec3.atBottomCenterOf(plan.target().get());
        // With ramps chosen, the launch is refused only when every ramp is too close. Otherwise
        // the check uses the first point of path(), the launch origin, with the paired round's
        // type or the plan's munition.
        boolean close = chosenRamps().isEmpty()
                ? LaunchPayload.tooClose(pairedMunition() != null ? MunitionTypes.of(pairedMunition()) : MunitionTypes.byId(plan.munition()), path().get(0), target)
                : chosenRamps().stream().allMatch(m -> LaunchPayload.tooClose(MunitionTypes.of(m), m.position(), target));
        if (close) {
            showToast(Component.translatable("message.vallanor.too_close", LaunchPayload.MIN_RANGE));
            return;
        }
        // Ramp UUIDs are capped at LaunchPayload.MAX_RAMPS. Jet speed is sent as 0 unless this is
        // an inventory jet launch, while jet altitude and mission are sent every time.
        var ramps = chosenRamps().stream().map(Entity::getUUID).limit(LaunchPayload.MAX_RAMPS).toList();
        PacketDistributor.sendToServer(new LaunchPayload(hand == InteractionHand.MAIN_HAND, plan, ramps,
                inventoryLoad(), inventoryJet() ? inventoryJetSpeed : 0, inventoryJetAltitude,
                inventoryJetMission.ordinal()));
        // Clearing the static ramp picks means the next open starts from the munition picker.
        rampsChosen.clear();
        flightOpen = true; // show the launch on the Flight Deck next time
        minecraft.setScreen(null);
    }

    private void save() {
        PacketDistributor.sendToServer(new SavePlanPayload(hand == InteractionHand.MAIN_HAND, plan));
    }

    @Override
    public void onClose() {
        // Sends the final plan as the screen closes.
        save();
        super.onClose();
    }

    // --- Plotted path: launch site -> waypoints -> target ----------------------

    /** Launch point, waypoints and target as world positions. */
    public List<net.minecraft.world.phys.Vec3> path() {
        List<net.minecraft.world.phys.Vec3> pts = new ArrayList<>();
        var mc = net.minecraft.client.Minecraft.getInstance();
        var paired = pairedMunition();
        // Launch origin in priority order: the paired idle munition, the plan's launch block, then
        // the player. If none exists, the path starts at the first waypoint or the target.
        java.util.Optional.ofNullable(paired).map(net.minecraft.world.entity.Entity::position)
                .or(() -> plan.launch().map(net.minecraft.world.phys.Vec3::atBottomCenterOf))
                .or(() -> java.util.Optional.ofNullable(mc.player).map(net.minecraft.world.entity.player.Player::position))
                .ifPresent(pts::add);
        // Block positions become bottom-centre points, so x and z land on block centres.
        plan.route().forEach(p -> pts.add(net.minecraft.world.phys.Vec3.atBottomCenterOf(p)));
        plan.target().ifPresent(p -> pts.add(net.minecraft.world.phys.Vec3.atBottomCenterOf(p)));
        return pts;
    }

    // --- Input: panels before map before chrome ------------------------------

    @Override
    public boolean mouseClicked(double realX, double realY, int button) {
        // Real coordinates are divided by k into the logical space that everything is laid out in.
        double mouseX = realX / k;
        double mouseY = realY / k;
        // An open squad panel swallows every click inside its box. Only a left click can fire a
        // row, and only the first matching hit runs.
        if (squadOpen && mouseX >= squadBox[0] && mouseX < squadBox[2] && mouseY >= squadBox[1] && mouseY < squadBox[3]) {
            if (button == 0) {
                for (SquadHit h : squadHits) {
                    if (mouseX >= h.x0() && mouseX < h.x1() && mouseY >= h.y0() && mouseY < h.y1()) {
                        Minecraft.getInstance().getSoundManager()
                                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                        h.action().run();
                        break;
                    }
                }
            }
            return true;
        }
        // A click that closes a popup doesn't also reach the map.
        boolean dismissed = false;
        // A click inside an open picker is handled there. A click elsewhere closes it, except on
        // the munition field itself, whose own toggle then handles the click.
        if (picker.isOpen()) {
            if (picker.mouseClicked(mouseX, mouseY, button)) return true;
            if (munitionField == null || !munitionField.isMouseOver(mouseX, mouseY)) {
                picker.close();
                dismissed = true;
            }
        }
        if (pylonPicker.isOpen()) {
            if (pylonPicker.mouseClicked(mouseX, mouseY, button)) return true;
            // Likewise, a click on a visible pylon field reaches that field, which retargets or
            // closes the picker through openPylon.
            if (pylonFields.stream().noneMatch(f -> f.visible && f.isMouseOver(mouseX, mouseY))) {
                pylonPicker.close();
                dismissed = true;
            }
        }
        // A camera link on the Flight Deck asks the server for the camera, starts the local view
        // and closes the tablet; it is skipped when the same click has just closed a popup.
        for (int[] camera : cameraLinks) {
            if (!dismissed && button == 0 && mouseX >= camera[0] && mouseX < camera[0] + camera[2]
                    && mouseY >= camera[1] && mouseY < camera[1] + camera[3]) {
                PacketDistributor.sendToServer(new CameraPayload(camera[4]));
                OrionCameraView.request(camera[4]);
                onClose();
                return true;
            }
        }
        // Widgets get the click first; a click that dismissed a popup is consumed next, so the map
        // sees only clicks that hit nothing else.
        return super.mouseClicked(mouseX, mouseY, button) || dismissed || map.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double realX, double realY) {
        // Scaled like the clicks, so widget hover works in logical positions.
        super.mouseMoved(realX / k, realY / k);
    }

    @Override
    public boolean mouseDragged(double realX, double realY, int button, double realDx, double realDy) {
        double mouseX = realX / k;
        double mouseY = realY / k;
        double dx = realDx / k;
        double dy = realDy / k;
        // The map is offered the drag before the widgets.
        return map.mouseDragged(mouseX, mouseY, button, dx, dy) || super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double realX, double realY, int button) {
        double mouseX = realX / k;
        double mouseY = realY / k;
        // The map's release runs first and unconditionally, so it sees every release even when a
        // widget also claims it.
        boolean handled = map.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button) || handled;
    }

    @Override
    public boolean mouseScrolled(double realX, double realY, double scrollX, double scrollY) {
        double mouseX = realX / k;
        double mouseY = realY / k;
        // Scroll goes to the pickers, then the widgets, then the map, stopping at the first that
        // handles it.
        return picker.mouseScrolled(mouseX, mouseY, scrollY) || pylonPicker.mouseScrolled(mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY) || map.mouseScrolled(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Pickers see keys and typed characters before the screen's default handling, which
        // includes Escape closing the screen.
        return picker.keyPressed(key) || pylonPicker.keyPressed(key) || super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return picker.charTyped(c) || pylonPicker.charTyped(c) || super.charTyped(c, modifiers);
    }

    // --- Rendering -------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layers back to front: the vanilla backdrop, the laptop frame, the map, a shadow under
        // the status bar, then the panel backings.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        drawLaptop(g);
        map.render(g, mouseX, mouseY, partialTick);
        // A 16 px gradient under the status bar, fading to transparent.
        g.fillGradient(dx0, dy0 + STATUS, dx1, dy0 + STATUS + 16, 0x90000000, 0);
        g.blitSprite(TabletWidgets.sprite("panel"), tx0, ty0, TOOL + 6, toolH);
        if (filterOpen) {
            g.blitSprite(TabletWidgets.sprite("panel"), tx0 + TOOL + 8, filterY - 3, LAYER_W + 8, layerButtons.size() * 17 + 4);
        }
        // This scissor is left on: Screen.render draws the widgets right after renderBackground,
        // so the sliding card widgets are clipped to the display until render disables it.
        scissor(g, dx0, dy0, dx1, dy1);
        if (missionAnim > 0f) {
            g.blitSprite(TabletWidgets.sprite("panel"), px0 + missionOffset(), py0, PANEL_W, py1 - py0);
        }
        if (flightAnim > 0f) {
            // The deck backing is 8 px taller than FLIGHT_H, so its bottom edge falls below py1
            // when open.
            g.blitSprite(TabletWidgets.sprite("panel"), tx0 + TOOL + 10, flightTop(), flightRight() - tx0 - TOOL - 10, FLIGHT_H + 8);
        }
        // Drawn after the panels so the status bar covers anything sliding under it.
        g.fill(dx0, dy0, dx1, dy0 + STATUS, -267710442);
        g.fill(dx0, dy0 + STATUS, dx1, dy0 + STATUS + 1, -14734794);
    }

    /** The laptop frame: keyboard deck (if there is room), lid, webcam and display bezel. */
    private void drawLaptop(GuiGraphics g) {
        if (deckH > 0) {
            int top = lidY + lidH;
            for (int i = 0; i < deckH; i++) {
                // inset falls from deckH to 1 down the deck, so the rows widen toward the bottom,
                // drawing the deck as a trapezoid.
                int inset = deckH - i;
                int c = i == 0 ? -15855597 : i < 3 ? -15065823 : -14012876;
                g.fill(lidX - 2 + inset / 2, top + i, lidX + lidW + 2 - inset / 2, top + i + 1, c);
            }
            // Key rows are at most 420 px wide and centred; with a 7 px key every 9 px, a 420 px
            // row holds 46 keys (key = 0 to 405).
            int keysW = Math.min(lidW - 80, 420);
            int kx = width / 2 - keysW / 2;
            for (int row = 0; row < 3; row++) {
                int ky = top + 4 + row * 4;
                for (int key = 0; key + 7 <= keysW; key += 9) {
                    g.fill(kx + key, ky, kx + key + 7, ky + 2, -15394789);
                }
            }
            // Touchpad edge.
            g.fill(width / 2 - 24, top + deckH - 3, width / 2 + 24, top + deckH - 1, -14539221);
        }
        g.blitSprite(TabletWidgets.sprite("laptop_lid"), lidX, lidY, lidW, lidH);
        // Webcam: a 3 × 3 dot with a 1 px centre at the top middle of the lid.
        g.fill(width / 2 - 1, lidY + 3, width / 2 + 2, lidY + 6, -16119027);
        g.fill(width / 2, lidY + 4, width / 2 + 1, lidY + 5, -13874586);
        // A 1 px border just outside the display.
        g.fill(dx0 - 1, dy0 - 1, dx1 + 1, dy1 + 1, -16513786);
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float partialTick) {
        // Mouse coordinates go to logical space, and the whole frame is drawn under a k scale so
        // layout values stay logical.
        int mouseX = (int) (realMouseX / k);
        int mouseY = (int) (realMouseY / k);
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        g.pose().pushPose();
        g.pose().scale(k, k, 1f);
        // animate runs before the widgets draw, so they appear at this frame's slide position.
        animate();
        launchButton.setMessage(launchLabel());
        super.render(g, mouseX, mouseY, partialTick);
        // Closes the scissor left on by renderBackground, then opens it again for the card text
        // and the deck.
        g.disableScissor();
        scissor(g, dx0, dy0, dx1, dy1);
        if (missionAnim > 0f) {
            g.pose().pushPose();
            // Card text is laid out at the resting x and shifted by the same offset the widgets
            // get.
            g.pose().translate(missionOffset(), 0f, 0f);
            drawCardText(g);
            g.pose().popPose();
        }
        // When the deck is fully closed its camera links are dropped, so clicks cannot hit buttons
        // that are not drawn.
        if (flightAnim > 0f) drawFlightList(g);
        else cameraLinks.clear();
        g.disableScissor();
        // Pickers, the squad panel, the status bar, the toast and the hint draw after the scissor
        // is off, in that order, so later ones sit on top.
        picker.render(g, mouseX, mouseY);
        pylonPicker.render(g, mouseX, mouseY);
        if (squadOpen) drawSquad(g, mouseX, mouseY);
        drawStatusBar(g);
        drawToast(g);
        drawHint(g, mouseX, mouseY);
        g.pose().popPose();
    }

    /** The squad panel: members (kick / leave), then online players to add, then a footnote. */
    private void drawSquad(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        squadHits.clear();
        // me is null without a player; then the member list is empty and only the alone note
        // shows.
        UUID me = mc.player == null ? null : mc.player.getUUID();
        List<UUID> members = SquadClient.members();
        Set<UUID> online = new HashSet<>();
        if (mc.getConnection() != null) {
            for (PlayerInfo p : mc.getConnection().getOnlinePlayers()) online.add(p.getProfile().getId());
        }
        List<PlayerInfo> others = mc.getConnection() == null ? List.of()
                : mc.getConnection().getOnlinePlayers().stream()
                        .filter(p -> !p.getProfile().getId().equals(me) && !members.contains(p.getProfile().getId()))
                        .sorted(Comparator.comparing(p -> p.getProfile().getName().toLowerCase(Locale.ROOT)))
                        .toList();
        // Alone, the list still shows yourself.
        List<UUID> shownMembers = members.isEmpty() && me != null ? List.of(me) : members;
        // Footnote lines wrap to the panel width less 14 px of margins.
        List<FormattedCharSequence> foot = font.split(Component.translatable("screen.vallanor.tablet.squad.foot"), SQUAD_W - 14);
        int x = tx0 + TOOL + 8;
        int y = squadY - 3;
        int w = SQUAD_W;
        // Wanted height: 18 for the title, one row per shown member, 12 or 18 for the alone note
        // or the leave button, 18 for the add header, at least one row for others or the "nobody"
        // line, then the footnote. It is clamped to the room above the display bottom, and the
        // scissor cuts off the rest.
        int want = 18 + shownMembers.size() * SQUAD_ROW + (members.isEmpty() ? 12 : 18) + 18
                + Math.max(1, others.size()) * SQUAD_ROW + 6 + foot.size() * 10 + 6;
        int h = Math.min(want, dy1 - 6 - y);
        squadBox[0] = x;
        squadBox[1] = y;
        squadBox[2] = x + w;
        squadBox[3] = y + h;
        g.pose().pushPose();
        // Pushed to z 200 so the panel draws over the widgets and pickers drawn earlier.
        g.pose().translate(0f, 0f, 200f);
        g.blitSprite(TabletWidgets.sprite("panel"), x, y, w, h);
        g.enableScissor(Math.round(x * k), Math.round(y * k), Math.round((x + w) * k), Math.round((y + h) * k));
        g.blitSprite(TabletWidgets.sprite("panel_header"), x + 1, y + 1, w - 2, 15);
        g.drawString(font, Component.translatable("screen.vallanor.tablet.squad.title"), x + 7, y + 5, TabletWidgets.TEXT, false);
        // The badge counts the shown members, so an empty squad still reads 1 for the player.
        squadBadge(g, x + w - 7, y + 4, Integer.toString(shownMembers.size()), members.isEmpty() ? TabletWidgets.MUTED : TabletWidgets.SUCCESS);
        int ry = y + 19;
        for (UUID m : shownMembers) {
            boolean self = m.equals(me);
            boolean on = online.contains(m);
            boolean over = mouseX >= x + 3 && mouseX < x + w - 3 && mouseY >= ry && mouseY < ry + SQUAD_ROW - 1;
            // The player's own row never highlights, since it has no action.
            if (over && !self) g.fill(x + 3, ry, x + w - 3, ry + SQUAD_ROW - 1, 0x18ffffff);
            squadFace(g, mc, m, x + 7, ry + 2);
            // Online dot.
            g.fill(x + 15, ry + 9, x + 18, ry + 12, -16052202);
            g.fill(x + 16, ry + 10, x + 17, ry + 11, on ? TabletWidgets.SUCCESS : -11905696);
            // While the squad is empty the only row is the player's own, so the player's profile
            // name is used.
            g.drawString(font,
                    SquadClient.members().isEmpty() ? (mc.player == null ? "" : mc.player.getGameProfile().getName())
                            : SquadClient.name(m),
                    x + 22, ry + 3, self ? TabletWidgets.ACCENT : on ? TabletWidgets.TEXT : TabletWidgets.MUTED, false);
            if (self) {
                Component you = Component.translatable("screen.vallanor.tablet.squad.you_tag");
                g.drawString(font, you, x + w - 8 - font.width(you), ry + 3, TabletWidgets.MUTED, false);
            } else {
                // The × button is the row's right 21 px. It is drawn only on hover, but its hit
                // box is registered for every member other than the player.
                boolean overX = over && mouseX >= x + w - 21;
                if (over) {
                    g.blitSprite(TabletWidgets.sprite(overX ? "danger_hover" : "danger"), x + w - 20, ry + 1, 13, 11);
                    g.drawCenteredString(font, "×", x + w - 13, ry + 3, -1);
                }
                // The remove hit box spans only the × area, unlike the add rows, where the whole
                // row is clickable.
                squadHits.add(new SquadHit(x + w - 21, ry, x + w - 6, ry + SQUAD_ROW - 1,
                        () -> PacketDistributor.sendToServer(new SquadActionPayload(SquadActionPayload.REMOVE, m))));
            }
            ry += SQUAD_ROW;
        }
        if (members.isEmpty()) {
            g.drawString(font, Component.translatable("screen.vallanor.tablet.squad.alone"), x + 7, ry + 1, TabletWidgets.MUTED, false);
            ry += 12;
        } else {
            int bx = x + 7;
            int bw = w - 14;
            boolean overLeave = mouseX >= bx && mouseX < bx + bw && mouseY >= ry + 2 && mouseY < ry + 15;
            g.blitSprite(TabletWidgets.sprite(overLeave ? "danger_hover" : "danger"), bx, ry + 2, bw, 13);
            g.drawCenteredString(font, Component.translatable("screen.vallanor.tablet.squad.leave"), bx + bw / 2, ry + 5, -1);
            // The leave button spans the panel's width minus its margins.
            squadHits.add(new SquadHit(bx, ry + 2, bx + bw, ry + 15,
                    () -> PacketDistributor.sendToServer(new SquadActionPayload(SquadActionPayload.LEAVE, new UUID(0L, 0L)))));
            ry += 18;
        }
        Component add = Component.translatable("screen.vallanor.tablet.squad.add");
        g.drawString(font, add, x + 7, ry + 4, TabletWidgets.HEADER, false);
        // A rule runs from just after the heading to short of the count badge.
        g.fill(x + 11 + font.width(add), ry + 8, x + w - 24, ry + 9, -14734794);
        squadBadge(g, x + w - 7, ry + 3, Integer.toString(others.size()), others.isEmpty() ? TabletWidgets.MUTED : TabletWidgets.ACCENT);
        ry += 18;
        if (others.isEmpty()) {
            g.drawString(font, Component.translatable("screen.vallanor.tablet.squad.nobody"), x + 7, ry + 3, TabletWidgets.MUTED, false);
            ry += SQUAD_ROW;
        }
        for (PlayerInfo p : others) {
            UUID id = p.getProfile().getId();
            boolean over = mouseX >= x + 3 && mouseX < x + w - 3 && mouseY >= ry && mouseY < ry + SQUAD_ROW - 1;
            if (over) g.fill(x + 3, ry, x + w - 3, ry + SQUAD_ROW - 1, 0x20ffffff);
            squadFace(g, mc, id, x + 7, ry + 2);
            g.drawString(font, p.getProfile().getName(), x + 22, ry + 3, over ? -1 : TabletWidgets.TEXT, false);
            g.blitSprite(TabletWidgets.sprite(over ? "button_hover" : "button"), x + w - 20, ry + 1, 13, 11);
            g.drawCenteredString(font, "+", x + w - 13, ry + 3, over ? TabletWidgets.ACCENT : TabletWidgets.SUCCESS);
            // The whole row, not just the + button, adds that player.
            squadHits.add(new SquadHit(x + 3, ry, x + w - 3, ry + SQUAD_ROW - 1,
                    () -> PacketDistributor.sendToServer(new SquadActionPayload(SquadActionPayload.ADD, id))));
            ry += SQUAD_ROW;
        }
        ry += 3;
        g.fill(x + 7, ry, x + w - 7, ry + 1, -14734794);
        ry += 4;
        for (FormattedCharSequence line : foot) {
            g.drawString(font, line, x + 7, ry, TabletWidgets.MUTED, false);
            ry += 10;
        }
        g.disableScissor();
        g.pose().popPose();
    }

    private static void squadFace(GuiGraphics g, Minecraft mc, UUID id, int x, int y) {
        // Falls back to the default skin for a UUID the connection does not list, such as an
        // offline member.
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(id);
        PlayerSkin skin = info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
        PlayerFaceRenderer.draw(g, skin, x, y, 10);
    }

    /** A small count badge, right-aligned at {@code right}. */
    private void squadBadge(GuiGraphics g, int right, int y, String text, int colour) {
        // The badge grows with its text, with 3 px of padding each side. The outline keeps the
        // colour's RGB but caps its alpha at 0x80, so an opaque colour becomes half transparent.
        int w = font.width(text) + 6;
        g.fill(right - w, y, right, y + 9, -16052202);
        g.renderOutline(right - w, y, w, 9, colour & 0x80ffffff);
        g.drawString(font, text, right - w + 3, y + 1, colour, false);
    }

    /** The hint of the first visible hinted widget under the mouse. */
    private void drawHint(GuiGraphics g, int mouseX, int mouseY) {
        for (Map.Entry<AbstractWidget, Component> entry : hints.entrySet()) {
            AbstractWidget w = entry.getKey();
            if (w.visible && w.isMouseOver(mouseX, mouseY)) {
                Component text = entry.getValue();
                int tw = font.width(text) + 8;
                // Kept inside the display's right edge.
                int x = Math.min(mouseX + 10, dx1 - tw);
                int y = mouseY + 10;
                g.pose().pushPose();
                // z 400 lifts the hint above the squad panel at z 200.
                g.pose().translate(0f, 0f, 400f);
                g.blitSprite(TabletWidgets.sprite("panel_header"), x, y, tw, 14);
                g.drawString(font, text, x + 4, y + 3, TabletWidgets.TEXT, false);
                g.pose().popPose();
                return;
            }
        }
    }

    /** The status bar: title on the left; battery, signal, clock, flying count and position on the right. */
    private void drawStatusBar(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        int y = dy0 + 3;
        int x = dx0 + 6;
        g.drawString(font, "IRON DRONE", x, y, TabletWidgets.ACCENT, false);
        g.drawString(font, title, x + font.width("IRON DRONE") + 8, y, TabletWidgets.MUTED, false);
        // Without a player or level, only the title is drawn.
        if (mc.player == null || mc.level == null) return;
        int rx = dx1 - 6;
        // Battery.
        g.fill(rx - 14, y + 1, rx - 1, y + 7, TabletWidgets.MUTED);
        g.fill(rx - 1, y + 3, rx, y + 5, TabletWidgets.MUTED);
        g.fill(rx - 13, y + 2, rx - 4, y + 6, TabletWidgets.SUCCESS);
        // rx walks left after each item, leaving gaps between the battery, signal, clock, flying
        // count and position.
        rx -= 22;
        // Signal bars.
        for (int i = 0; i < 4; i++) {
            // Four bars of height 2, 4, 6 and 8 with their bottoms aligned; the last one is muted.
            int bh = 2 + i * 2;
            g.fill(rx - 14 + i * 4, y + 8 - bh, rx - 11 + i * 4, y + 8, i < 3 ? TabletWidgets.TEXT : TabletWidgets.MUTED);
        }
        rx -= 22;
        // Day time 0 is 06:00.
        long day = (mc.level.getDayTime() + 6000L) % 24000L;
        // Examples: day time 0 becomes 6000, shown as 06:00; 6500 shows 06:30; 18000 wraps to 0,
        // shown as 00:00. Each 1000 ticks is an hour.
        String clock = String.format("%02d:%02d", day / 1000L, day % 1000L * 60L / 1000L);
        g.drawString(font, clock, rx - font.width(clock), y, TabletWidgets.TEXT, false);
        rx -= font.width(clock) + 12;
        // Counts tracks not in the DETONATED state; this item is skipped when the count is zero.
        int flying = (int) ClientTracks.tracks().stream()
                .filter(t -> t.state() != GuidedMunition.State.DETONATED.ordinal()).count();
        if (flying > 0) {
            Component air = Component.translatable("screen.vallanor.tablet.status.flying", flying);
            g.drawString(font, air, rx - font.width(air), y, TabletWidgets.WARN, false);
            rx -= font.width(air) + 12;
        }
        String pos = mc.player.getBlockX() + "  " + mc.player.getBlockY() + "  " + mc.player.getBlockZ();
        g.drawString(font, pos, rx - font.width(pos), y, TabletWidgets.MUTED, false);
    }

    /** The mission card's text: section headers, ramp/site info, route list and the summary rows. */
    private void drawCardText(GuiGraphics g) {
        int x = px0 + 6;
        int w = PANEL_W - 12;
        header(g, x, munitionY, w, "screen.vallanor.tablet.munition");
        List<GuidedMunition> ramps = chosenRamps();
        // Chosen ramps are drawn over the munition field at z 200, labelled with the first ramp's
        // type for all of them.
        if (!ramps.isEmpty()) {
            // Chosen ramps cover the munition field.
            int fy = munitionFieldY;
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 200f);
            g.fill(x, fy, x + w, fy + 22, -267710442);
            g.fill(x, fy, x + 1, fy + 22, TabletWidgets.ACCENT);
            Component from = Component.translatable("screen.vallanor.tablet.ramps", ramps.size());
            g.drawString(font, from, x + 5, fy + 2, -1, false);
            Component what = Component.translatable("screen.vallanor.tablet.short." + MunitionTypes.of(ramps.get(0)).id);
            g.drawString(font, what, x + 5, fy + 12, TabletWidgets.MUTED, false);
            g.pose().popPose();
        } else if (link != null) {
            // Paired screens show the site's name and a caption in the field's place.
            g.drawString(font, Component.translatable(link.nameKey()), x, munitionY + 12, -1, false);
            g.drawString(font, Component.translatable("screen.vallanor.tablet.paired_site"), x, munitionY + 22, TabletWidgets.MUTED, false);
        }
        header(g, x, salvoY, w, "screen.vallanor.tablet.salvo");
        header(g, x, flightY, w, "screen.vallanor.tablet.flight");
        if (carryShown()) {
            header(g, x, carryY, w, "screen.vallanor.tablet.carry.title");
            Stores.Spec spec = carrySpec();
            int used = 0;
            // Counts pylons that hold a round, out of the spec's total.
            for (int i = 0; i < spec.pylons(); i++) used += pylonKind(i) == null ? 0 : 1;
            Component taken = Component.translatable("screen.vallanor.tablet.carry.used", used, spec.pylons());
            int sw = font.width(taken);
            // A dark box behind the count hides the part of the header's rule under it.
            g.fill(x + w - sw - 4, carryY - 1, x + w, carryY + 9, -16052202);
            g.drawString(font, taken, x + w - sw, carryY, used > 0 ? TabletWidgets.ACCENT : TabletWidgets.MUTED, false);
        }
        if (inventoryJet()) header(g, x, jetTaskY, w, "screen.vallanor.tablet.jet_task.title");
        drawRouteList(g, x, w);
        // Horizontal path length and the flight time at the munition's speed.
        List<Vec3> pts = path();
        double length = 0;
        // Only horizontal segment lengths are summed; height is ignored.
        for (int i = 1; i < pts.size(); i++) {
            length += Math.hypot(pts.get(i).x - pts.get(i - 1).x, pts.get(i).z - pts.get(i - 1).z);
        }
        // Speed for the time estimate: the first chosen ramp's type, the inventory jet's km/h
        // divided by 3.6 (320 gives about 88.9), the picked type, or the GERAN2 speed for paired
        // screens.
        double speed = !ramps.isEmpty() ? MunitionTypes.of(ramps.get(0)).speed
                : link == null ? (inventoryJet() ? inventoryJetSpeed / 3.6 : MunitionTypes.byId(plan.munition()).speed)
                : MunitionTypes.GERAN2.speed;
        int n = launchCount();
        MissionPlan.Salvo s = plan.salvo();
        g.fill(x, summaryY - 4, x + w, summaryY - 3, -14734794);
        // Example: a length of 1000 at speed 40 gives a time of 25, rounded up; without a target
        // the row shows a dash.
        row(g, x, summaryY, w, "screen.vallanor.tablet.sum.distance",
                plan.target().isPresent()
                        ? Component.translatable("screen.vallanor.tablet.sum.distance_value",
                                (int) length, (int) Math.ceil(length / speed))
                        : Component.literal("—"),
                TabletWidgets.TEXT);
        // Time of the last launch is the delay plus one interval per further round: delay 10, four
        // rounds and interval 2 give 16.
        int lastLaunch = s.delay() + Math.max(0, n - 1) * s.interval();
        // Zero rounds reads as none in the danger colour; one round reads as now, or as a start
        // after the delay.
        row(g, x, summaryY + 10, w, "screen.vallanor.tablet.sum.salvo",
                n == 0 ? Component.translatable("screen.vallanor.tablet.sum.none")
                        : n > 1 ? Component.translatable("screen.vallanor.tablet.sum.salvo_value", n, lastLaunch)
                        : s.delay() > 0 ? Component.translatable("screen.vallanor.tablet.sum.start_in", s.delay())
                        : Component.translatable("screen.vallanor.tablet.sum.now"),
                n == 0 ? TabletWidgets.DANGER : TabletWidgets.WARN);
    }

    /** Launch, waypoints and target, as far as the card has room; the last fitting row sums up the rest. */
    private void drawRouteList(GuiGraphics g, int x, int w) {
        int bottom = summaryY - 8;
        // The list is dropped when fewer than 22 px remain above the summary.
        if (bottom - routeY() < 22) return;
        header(g, x, routeY(), w, "screen.vallanor.tablet.route_title");
        // Each row: label, value, label colour.
        List<Object[]> rows = new ArrayList<>();
        GuidedMunition paired = pairedMunition();
        // The launch row shows the paired round's block, the plan's launch block, or a "here"
        // label.
        rows.add(new Object[] {Component.translatable("screen.vallanor.tablet.row.launch"),
                Optional.ofNullable(paired).map(Entity::blockPosition).or(() -> plan.launch())
                        .map(p -> Component.literal(p.getX() + ", " + p.getZ()))
                        .orElse(Component.translatable("screen.vallanor.tablet.row.here")),
                TabletWidgets.SUCCESS});
        for (int i = 0; i < plan.route().size(); i++) {
            BlockPos p = plan.route().get(i);
            rows.add(new Object[] {Component.literal("  " + (i + 1)), Component.literal(p.getX() + ", " + p.getZ()), -15798});
        }
        rows.add(new Object[] {Component.translatable("screen.vallanor.tablet.row.target"),
                plan.target().map(p -> Component.literal(p.getX() + ", " + p.getZ()))
                        .orElse(Component.literal("—")),
                TabletWidgets.DANGER});
        int y = routeY() + 12;
        // Rows are 10 px apart, so 35 px of room fits 3.
        int fit = (bottom - y) / 10;
        for (int i = 0; i < rows.size() && i < fit; i++) {
            Object[] r = rows.get(i);
            // When rows overflow, the last fitting slot counts the rows not listed plus itself: 5
            // rows with room for 3 shows two rows, then "… +3".
            boolean more = i == fit - 1 && rows.size() > fit;
            Component label = more ? Component.literal("  … +" + (rows.size() - fit + 1)) : (Component) r[0];
            // Each label uses its own row's colour; the overflow line is muted.
            g.drawString(font, label, x, y, more ? TabletWidgets.MUTED : (Integer) r[2], false);
            if (!more) {
                Component value = (Component) r[1];
                g.drawString(font, value, x + w - font.width(value), y, TabletWidgets.MUTED, false);
            }
            y += 10;
        }
    }

    /** The Flight Deck: one row per live munition, with a camera link for watchable ones. */
    private void drawFlightList(GuiGraphics g) {
        cameraLinks.clear();
        // Columns are fixed offsets from x0; x1 ends 6 px inside the deck's right edge.
        int x0 = tx0 + TOOL + 16;
        int x1 = flightRight() - 6;
        int top = flightTop() + 5;
        // Same filter as the status bar: every track not in the DETONATED state.
        List<TrackPayload.Track> live = ClientTracks.tracks().stream()
                .filter(t -> t.state() != GuidedMunition.State.DETONATED.ordinal()).toList();
        header(g, x0, top, x1 - x0, "screen.vallanor.tablet.flight_title");
        Component count = Component.translatable("screen.vallanor.tablet.flight_count", live.size());
        g.drawString(font, count, x1 - font.width(count), top, TabletWidgets.ACCENT, false);
        int y = top + 12;
        if (live.isEmpty()) {
            g.drawString(font, Component.translatable("screen.vallanor.tablet.flight_empty"), x0, y + 2, TabletWidgets.MUTED, false);
            return;
        }
        int colState = x0 + 86;
        int colAlt = x0 + 150;
        int colDist = x0 + 200;
        int colEta = x0 + 262;
        g.drawString(font, Component.translatable("screen.vallanor.tablet.col.munition"), x0 + 5, y, TabletWidgets.HEADER, false);
        g.drawString(font, Component.translatable("screen.vallanor.tablet.col.state"), colState, y, TabletWidgets.HEADER, false);
        g.drawString(font, Component.translatable("screen.vallanor.tablet.col.alt"), colAlt, y, TabletWidgets.HEADER, false);
        g.drawString(font, Component.translatable("screen.vallanor.tablet.col.dist"), colDist, y, TabletWidgets.HEADER, false);
        g.drawString(font, Component.translatable("screen.vallanor.tablet.col.eta"), colEta, y, TabletWidgets.HEADER, false);
        y += 11;
        // Rows stop before the deck's bottom. With FLIGHT_H at 74, rows start 23 px below top and
        // fit while y ≤ top + 61, so four rows show.
        for (int i = 0; i < live.size() && y + 9 <= top + FLIGHT_H - 4; y += 10, i++) {
            TrackPayload.Track t = live.get(i);
            // State ordinals out of range are clamped to the nearest state rather than failing.
            GuidedMunition.State state = GuidedMunition.State.values()[Mth.clamp(t.state(), 0,
                    GuidedMunition.State.values().length - 1)];
            // Distance is horizontal only, measured to the track's target.
            double dist = Math.hypot(t.targetX() - t.x(), t.targetZ() - t.z());
            double speed = MunitionTypes.byId(t.type()).speed;
            int color = switch (state) {
                case LAUNCH -> TabletWidgets.SUCCESS;
                case DIVE -> TabletWidgets.DANGER;
                case FALLING -> TabletWidgets.WARN;
                case LOITER -> TabletWidgets.ACCENT;
                default -> TabletWidgets.TEXT;
            };
            g.fill(x0, y, x0 + 2, y + 8, color);
            g.drawString(font, Component.literal(i + 1 + ". ")
                    .append(Component.translatable("screen.vallanor.tablet.short." + t.type())), x0 + 5, y, -1, false);
            // The state always shows; altitude needs 40 px before x1 and distance needs 50, so a
            // narrow deck drops them.
            g.drawString(font, Component.translatable("gui.vallanor.state." + state.name().toLowerCase(Locale.ROOT)),
                    colState, y, color, false);
            // Columns that don't fit the strip's width are left out.
            if (colAlt + 40 < x1) {
                g.drawString(font, Component.translatable("screen.vallanor.tablet.flight_alt", (int) t.y()),
                        colAlt, y, TabletWidgets.MUTED, false);
            }
            if (colDist + 50 < x1) {
                g.drawString(font, Component.translatable("screen.vallanor.tablet.flight_dist", (int) dist),
                        colDist, y, TabletWidgets.MUTED, false);
            }
            // Watchable types get a camera link in the ETA column instead of an ETA; its box and
            // the track id are recorded for mouseClicked.
            if (MunitionTypes.byId(t.type()).watchable()) {
                Component camera = Component.translatable("screen.vallanor.tablet.camera");
                int cw = font.width(camera) + 4;
                boolean hover = mouseX >= colEta - 2 && mouseX < colEta - 2 + cw && mouseY >= y - 1 && mouseY < y + 9;
                g.fill(colEta - 2, y - 1, colEta - 2 + cw, y + 9, hover ? -14789520 : -15454145);
                g.drawString(font, camera, colEta, y, hover ? -1 : TabletWidgets.ACCENT, false);
                cameraLinks.add(new int[] {colEta - 2, y - 1, cw, 10, t.id()});
            } else if (colEta + 30 < x1) {
                // ETA is the horizontal distance over the type's speed, rounded up, and shown only
                // if 30 px fit.
                g.drawString(font, seconds((int) Math.ceil(dist / speed)), colEta, y, TabletWidgets.WARN, false);
            }
        }
    }

    /** A section label followed by a rule to the right edge. */
    private void header(GuiGraphics g, int x, int y, int w, String key) {
        Component label = Component.translatable(key);
        g.drawString(font, label, x, y, TabletWidgets.HEADER, false);
        // The rule starts 4 px after the label and runs to x + w.
        g.fill(x + font.width(label) + 4, y + 4, x + w, y + 5, -14734794);
    }

    /** A label on the left, a right-aligned value. */
    private void row(GuiGraphics g, int x, int y, int w, String key, Component value, int color) {
        g.drawString(font, Component.translatable(key), x, y, TabletWidgets.MUTED, false);
        g.drawString(font, value, x + w - font.width(value), y, color, false);
    }

    /** The current toast, or — without a target — the how-to hint. */
    private void drawToast(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        Component message = toast;
        // A missing or expired toast, or any toast with no level, gives way to the how-to hint,
        // which shows only while the plan has no target.
        if (message == null || mc.level == null || mc.level.getGameTime() > toastUntil) {
            if (!plan.target().isEmpty()) return;
            message = Component.translatable("screen.vallanor.tablet.hint");
        }
        // Centred over the uncovered map area between the tool column and the card's tab, and
        // narrowed to fit it.
        int right = missionAnim > 0f ? px0 + missionOffset() - TAB : dx1;
        int cx = (tx0 + TOOL + 6 + right) / 2;
        int y = dy0 + STATUS + 8;
        int w = Math.min(font.width(message) + 16, right - tx0 - TOOL - 20);
        g.blitSprite(TabletWidgets.sprite("panel_header"), cx - w / 2, y, w, 16);
        // Toasts draw in the danger colour, the hint in the normal text colour.
        g.drawCenteredString(font, message, cx, y + 4, message == toast ? TabletWidgets.DANGER : TabletWidgets.TEXT);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the tablet is open.
        return false;
    }


    /** One of the narrow tabs that open and close the panels; it follows its panel. */
    private class TabButton extends AbstractWidget {
        /**
         * Position suppliers, read on every draw so the tab tracks its panel.
         */
        private final IntSupplier px;
        private final IntSupplier py;
        /**
         * A vertical tab sits at the side with left and right arrows; otherwise it is a top tab
         * with up and down arrows.
         */
        private final boolean vertical;
        private final BooleanSupplier open;
        private final Runnable action;

        TabButton(IntSupplier px, IntSupplier py, int w, int h, boolean vertical, BooleanSupplier open, Runnable action) {
            // Created at 0,0. The real position is set each frame in renderWidget, so clicks are
            // tested against the position from the last draw.
            super(0, 0, w, h, Component.empty());
            this.px = px;
            this.py = py;
            this.vertical = vertical;
            this.open = open;
            this.action = action;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            setX(px.getAsInt());
            setY(py.getAsInt());
            g.blitSprite(TabletWidgets.sprite(isHovered() ? "tab_hover" : "tab"), getX(), getY(), width, height);
            boolean open = this.open.getAsBoolean();
            // The arrow points the way the panel will move when clicked: an open card shows ▶, an
            // open deck ▼.
            String arrow = vertical ? (open ? "▶" : "◀") : (open ? "▼" : "▲");
            g.drawCenteredString(font, arrow, getX() + width / 2, getY() + (height - 8) / 2,
                    isHovered() ? TabletWidgets.ACCENT : TabletWidgets.TEXT);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
