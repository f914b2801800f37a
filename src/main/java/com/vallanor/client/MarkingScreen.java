/*
 * Lets the player place, select, drag, edit and remove markings on a vehicle shown under an orbit
 * camera, then sends the finished set to the server when the screen closes. Every edit changes the
 * signs list. show pushes that list to MarkingLayer as a live preview, and commit stores a
 * snapshot in a bounded undo history. Each frame, render eases the camera and then draws the
 * background. The background draws the 3D scene, during which MarkingLayer captures the model
 * surfaces and bone poses; hover picking then uses those and the projection just built. Panels and
 * widgets are drawn in layout units scaled by ui, and input handlers divide mouse positions by ui
 * before hit-testing with the same layout maths. onClose sends a changed set unless cancelled, and
 * removed releases the layer's preview, ghost and capture state.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Markable;
import com.vallanor.entity.Marking;
import com.vallanor.entity.Markings;
import com.vallanor.item.MarkingKitItem;
import com.vallanor.network.MarkingsPayload;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/** Tablet screen for painting markings onto a vehicle's model. Signs are
 *  edited locally with an undo history and sent to the server on close as a
 *  {@link Markings} blob. */
public class MarkingScreen extends Screen {
    /**
     * MIN_H and MIN_W are the smallest window, in GUI units, shown at full scale; init shrinks ui
     * so a 600 by 360 layout always fits.
     */
    private static final int MIN_H = 360;
    private static final int MIN_W = 600;
    /**
     * Layout metrics in layout units: outer padding, header and footer bar heights, and the widths
     * of the left sign list and the right brush panel.
     */
    private static final int PAD = 6;
    private static final int HEADER_H = 20;
    private static final int FOOTER_H = 26;
    private static final int LEFT_W = 136;
    private static final int RIGHT_W = 158;

    /**
     * Edge length of one glyph tile; tiles sit TILE + 1 apart, eight to a row, both when drawn and
     * when clicked.
     */
    private static final int TILE = 16;

    /**
     * Vertical field of view in degrees, used for the projection, for fitting the model into view
     * and for scaling pan speed.
     */
    private static final float FOV = 32f;

    /**
     * Each tab is a string of glyph characters; the right panel lays out one tile per character.
     */
    private static final String[] TABS = {
            Marking.LATIN,
            Marking.CYRILLIC,
            Marking.DIGITS,
            Marking.SYMBOLS,
            Marking.PICTOGRAMS, Marking.EMBLEMS, Marking.FLAGS
    };
    /** Translatable tab names, paired with {@link #TABS} by index. */
    private static final String[] TAB_KEYS = {
            "latin", "cyrillic", "digits", "symbols", "pictograms", "emblems", "flags"
    };
    /** The label each tab's face shows. */
    private static final String[] TAB_FACES = {
            "ABC", "АБВ", "123", "▲", Marking.PICTOGRAMS.substring(0, 1),
            Marking.EMBLEMS.substring(0, 1), Marking.FLAGS.substring(0, 1)
    };
    /**
     * Font used by the text field, the tab faces and multi-character list labels, so typed text
     * shows as marking glyphs.
     */
    static final ResourceLocation FONT = VallaNor.id("markings");

    /**
     * Static, so the brush survives closing and reopening the screen; it is the template for new
     * signs and is what edits change while nothing is selected.
     */
    private static Marking brush = new Marking("Z", Marking.FRAME_NONE, Marking.COLORS[0], 0, 0, 0, 0, 0, -1, Marking.DEFAULT_SIZE, 0, true);
    /**
     * Also static and kept between openings; showTab sets it from outside the screen.
     */
    private static int tab = 0;

    private final Entity vehicle;
    /**
     * Markings as they were when the screen opened; onClose sends only when the current set
     * differs from it.
     */
    private final Markings original;
    /**
     * Working list of signs; restore replaces it with a new list, so no reference to it should be
     * kept across an undo or redo.
     */
    private List<Marking> signs;
    /**
     * Index into signs, or -1 for none; it is range-checked in several places because removal and
     * restore can leave it past the end.
     */
    private int selected = -1;

    /**
     * Undo snapshots, oldest first, capped at 64 entries; historyAt points at the snapshot that
     * matches the current signs.
     */
    private final List<Markings> history = new ArrayList<>();
    private int historyAt;

    /**
     * cancelled stops onClose from sending; sent makes the send happen at most once and tells
     * removed whether to keep the preview.
     */
    private boolean cancelled;
    private boolean sent;

    // ---- layout, in GUI units --------------------------------------------

    /** Scale from layout units to screen units; below 1 when the screen is
     *  too small for the layout. */
    private float ui = 1f;
    /**
     * Virtual width and height, the screen size divided by ui, so every layout coordinate falls
     * within vw by vh.
     */
    private int vw, vh;

    /**
     * Left edge of the right panel; with vw 600 it is 600 - 6 - 158 = 436.
     */
    private int rightX() {
        return vw - PAD - RIGHT_W;
    }

    /**
     * Top of both side panels, equal to the footer height of 26, which leaves a 6-unit gap under
     * the 20-unit header.
     */
    private int panelTop() {
        return FOOTER_H;
    }

    /**
     * Bottom of both side panels, PAD above the footer bar.
     */
    private int panelBottom() {
        return vh - FOOTER_H - PAD;
    }

    /**
     * Glyph tiles start 68 below the panel top, clearing the text field (at +32, 16 tall) and the
     * tab row (at +52, 13 tall).
     */
    private int tilesY() {
        return panelTop() + 68;
    }

    /**
     * Rows of eight tiles needed for the current tab, rounded up: 20 glyphs give (20 + 7) / 8 = 3
     * rows.
     */
    private int tileRows() {
        return (TABS[tab].length() + 8 - 1) / 8;
    }

    /**
     * The frame row sits a fixed 94 below the tiles: 68 for four tile rows of 17 units, and 26 for
     * the shift hint and the frame label.
     */
    private int framesY() {
        return tilesY() + 68 + 26;
    }

    /**
     * Colour swatches start 34 below the frames: 20 for the frame buttons and 14 for the paint
     * label, which is drawn at cy - 11.
     */
    private int coloursY() {
        return framesY() + 20 + 14;
    }

    // ---- camera: an orbit around the model, never the player -------------

    private float yaw = 145f, pitch = 22f, dist = 12f;
    /**
     * Screen-plane offset of the camera in world units, applied before the rotations, so panning
     * slides the picture instead of moving the orbit centre.
     */
    private float panX, panY;
    /**
     * Goal values; moveCamera eases yaw, pitch, dist and target toward them each frame, so input
     * sets these fields and never the live ones.
     */
    private float yawTo = 145f, pitchTo = 22f, distTo = 12f;
    /**
     * Orbit centre in the model's pose space, eased toward targetTo.
     */
    private final Vector3f target = new Vector3f(0, 1, 0);
    private final Vector3f targetTo = new Vector3f(0, 1, 0);
    /**
     * Set once the model has been captured and the camera fitted to it; until then the default
     * target and distance apply.
     */
    private boolean framed;

    /**
     * Auto-orbit. Any press in the view or a view snap stops it, and the spin button toggles it.
     */
    private boolean spinning = true;
    /**
     * -1 means no frame yet, so the first camera step uses dt 0.
     */
    private long lastFrame = -1;

    /**
     * Built in scene each frame and reused by screenQuads and pick, so hover and selection match
     * the projection of the last drawn frame.
     */
    private Matrix4f projection = new Matrix4f();

    // ---- interaction -----------------------------------------------------

    private enum Drag { NONE, TURN, MOVE, SIGN }

    /**
     * What the current press in the view does: TURN orbits, or lays a sign on release if the
     * cursor never moved; MOVE pans; SIGN drags the selected sign.
     */
    private Drag drag = Drag.NONE;
    /**
     * True when the drag began on a mirrored sign's twin; the cursor hit is then mirrored in x
     * before the sign is moved.
     */
    private boolean dragTwin;
    /**
     * Set once the cursor has moved more than 3 units (x plus y distance) from the press point;
     * this is what separates a click from a drag.
     */
    private boolean dragMoved;
    /**
     * The press point feeds the drag threshold; the last point feeds the per-event deltas.
     */
    private double pressX, pressY;
    private double lastX, lastY;
    /**
     * Model surface under the cursor when no sign is under it; it drives the ghost preview and the
     * hint text.
     */
    private @Nullable ModelSurfaces.Hit hover;
    /**
     * Index of the sign under the cursor, or -1; updateHover checks the newest sign first.
     */
    private int hoverSign = -1;
    /**
     * One-off message that replaces the contextual hint until the next click clears it.
     */
    private @Nullable Component hint;
    /**
     * Tooltip for the hovered glyph tile, rebuilt by rightPanel every frame.
     */
    private @Nullable Component tileTip;

    // ---- widgets ---------------------------------------------------------

    private EditBox text;
    /**
     * Re-entrancy guard: while set, typed ignores the responder, so text written by the screen
     * itself records no edit.
     */
    private boolean typing;
    private TabletWidgets.Slider size, rot;
    private TabletWidgets.Button mirror, remove, clearAll, undo, redo, spin;
    private final List<TabletWidgets.Button> tabButtons = new ArrayList<>();
    /**
     * Scroll offset of the sign list in layout units, clamped in mouseScrolled.
     */
    private int listScroll;
    /**
     * Whether the hovered quad is a twin, meaning the second quad from screenQuads; a press copies
     * it into dragTwin.
     */
    private boolean dragTwinHover;

    /**
     * A vehicle that is not Markable starts from Markings.EMPTY. The opening state is history
     * entry 0, which is the floor for undo.
     */
    public MarkingScreen(Entity vehicle) {
        super(Component.translatable("screen.vallanor.markings.title"));
        this.vehicle = vehicle;
        this.original = vehicle instanceof Markable m ? m.markings() : Markings.EMPTY;
        this.signs = new ArrayList<>(original.signs());
        history.add(original);
    }

    // ---- init ------------------------------------------------------------

    @Override
    protected void init() {
        // ui shrinks the layout to fit. A 480 by 300 window gives min(1, 300/360, 480/600) = 0.8,
        // so vw = 600 and vh = 375; windows of 600 by 360 or more keep ui at 1.
        ui = Math.min(1f, Math.min(height / (float) MIN_H, width / (float) MIN_W));
        vw = Math.round(width / ui);
        vh = Math.round(height / ui);
        // Widgets start from the selected sign or the brush; init runs again on resize, and each
        // run rebuilds every widget from the current state.
        Marking cur = current();
        int rx = rightX() + PAD;
        int rw = RIGHT_W - PAD * 2;

        text = new EditBox(font, rx, panelTop() + 32, rw, 16,
                Component.translatable("screen.vallanor.markings.text"));
        // The field's length limit matches Marking.MAX_TEXT, so typed text cannot exceed what a
        // sign holds.
        text.setMaxLength(Marking.MAX_TEXT);
        // Shows the typed text in the marking font.
        text.setFormatter((s, first) ->
                FormattedCharSequence.forward(s, Style.EMPTY.withFont(FONT)));
        text.setValue(cur.text());
        // The responder fires on every change to the field, including changes made by setValue,
        // hence the typing guard in typed.
        text.setResponder(this::typed);
        addRenderableWidget(text);

        // Cleared because init can run more than once and would otherwise pile up stale tab
        // buttons.
        tabButtons.clear();
        // Seven tabs share rw with 1-unit gaps: rw = 146 gives (146 - 6) / 7 = 20 units each.
        int tw = (rw - (TABS.length - 1)) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            final int t = i;
            // Each tab button sets the static tab, and its selected look reads tab live, so
            // switching tabs needs no refresh.
            TabletWidgets.Button b = addRenderableWidget(new TabletWidgets.Button(
                    rx + i * (tw + 1), panelTop() + 52, tw, 13,
                    Component.literal(TAB_FACES[i]).withStyle(s -> s.withFont(FONT)), () -> tab = t).selected(() -> tab == t));
            b.setTooltip(Tooltip.create(Component.translatable("screen.vallanor.markings.tab." + TAB_KEYS[i])));
            tabButtons.add(b);
        }

        // Sliders start 30 below the swatch row: 24 leaves room for two 12-unit swatch rows, plus
        // 6 spacing.
        int sy = coloursY() + 24 + 6;
        // Size in sixteenths of a block, shown in metres.
        size = addRenderableWidget(new TabletWidgets.Slider(rx, sy, rw, 20,
                Component.translatable("screen.vallanor.markings.size"), sizeTo01(cur.size()),
                v -> Component.translatable("screen.vallanor.markings.metres",
                        String.format(Locale.ROOT, "%.2f", sizeOf(v) / 16f)),
                v -> edit(current().withSize(sizeOf(v)), false), this::commit));
        // The label rounds to whole degrees, though rotOf already snaps the value to 5-degree
        // steps.
        rot = addRenderableWidget(new TabletWidgets.Slider(rx, sy + 24, rw, 20,
                Component.translatable("screen.vallanor.markings.turn"), rotTo01(cur.rot()),
                v -> Component.literal(Math.round(rotOf(v)) + "°"),
                v -> edit(current().withRot(rotOf(v)), false), this::commit));
        // Mirroring toggles and commits at once; refreshWidgets sets this button's label from the
        // mirrored state.
        mirror = addRenderableWidget(new TabletWidgets.Button(rx, sy + 50, rw, 16, Component.empty(),
                () -> edit(current().withMirrored(!current().mirrored()), true))
                .selected(() -> current().mirrored()));

        // Left-panel buttons stack upward from the bottom. by starts 16 above panelBottom minus
        // PAD, and each row above subtracts its height and gap; listBottom repeats these offsets,
        // so change both together.
        int lx = PAD * 2;
        int lw = LEFT_W - PAD * 2;
        int half = (lw - 2) / 2;
        int by = panelBottom() - PAD - 16;
        // Clears every sign and commits, so undo can bring them back.
        clearAll = addRenderableWidget(new TabletWidgets.Button(lx + half + 2, by, half, 16,
                Component.translatable("screen.vallanor.markings.clear"), () -> {
            signs.clear();
            selected = -1;
            commit();
        }).danger());
        // Remove shares the bottom row with clear and acts on the selected sign only.
        remove = addRenderableWidget(new TabletWidgets.Button(lx, by, half, 16,
                Component.translatable("screen.vallanor.markings.remove"), this::removeSelected));
        by -= 20;
        // Lays the brush on the left, front, rear and top in one history step.
        addRenderableWidget(new TabletWidgets.Button(lx, by, lw, 16,
                Component.translatable("screen.vallanor.markings.auto.all"), this::layOutAll));
        by -= 18;
        addRenderableWidget(new TabletWidgets.Button(lx, by, half, 16,
                Component.translatable("screen.vallanor.markings.auto.rear"), () -> auto(ModelSurfaces.Side.REAR)));
        addRenderableWidget(new TabletWidgets.Button(lx + half + 2, by, half, 16,
                Component.translatable("screen.vallanor.markings.auto.top"), () -> auto(ModelSurfaces.Side.TOP)));
        by -= 18;
        // The sides button passes only LEFT. auto mirrors a sign laid there, and a mirrored sign
        // more than 1.5 from the centre plane also gets a twin on the other flank, as screenQuads
        // shows.
        addRenderableWidget(new TabletWidgets.Button(lx, by, half, 16,
                Component.translatable("screen.vallanor.markings.auto.sides"), () -> auto(ModelSurfaces.Side.LEFT)));
        addRenderableWidget(new TabletWidgets.Button(lx + half + 2, by, half, 16,
                Component.translatable("screen.vallanor.markings.auto.front"), () -> auto(ModelSurfaces.Side.FRONT)));

        // Footer buttons sit 4 below the footer's top edge.
        int fy = vh - FOOTER_H + 4;
        undo = addRenderableWidget(new TabletWidgets.Button(PAD, fy, 18, 18,
                Component.translatable("screen.vallanor.markings.undo"), this::undo).icon("icon_undo"));
        redo = addRenderableWidget(new TabletWidgets.Button(PAD + 20, fy, 18, 18,
                Component.translatable("screen.vallanor.markings.redo"), this::redo).icon("icon_redo"));

        // View snaps: yaw and pitch for each.
        String[] views = {"left", "front", "right", "rear", "top"};
        // Yaw and pitch in degrees, matched to views by index; top uses pitch 88, just inside the
        // 89 clamp used for manual turning.
        float[][] angles = {{90, 18}, {180, 18}, {-90, 18}, {0, 18}, {180, 88}};
        int vwid = 46;
        // Row width is five 48-unit view buttons plus 64 for the spin button, centred in vw; with
        // vw 600, vx = (600 - 304) / 2 = 148.
        int total = views.length * (vwid + 2) + 64;
        int vx = (vw - total) / 2;
        for (int i = 0; i < views.length; i++) {
            // A per-iteration copy, so each button's lambda keeps its own angles.
            final float[] angle = angles[i];
            addRenderableWidget(new TabletWidgets.Button(vx + i * (vwid + 2), fy, vwid, 18,
                    Component.translatable("screen.vallanor.markings.view." + views[i]),
                    () -> view(angle[0], angle[1])));
        }
        spin = addRenderableWidget(new TabletWidgets.Button(vx + views.length * (vwid + 2), fy, 62, 18,
                Component.translatable("screen.vallanor.markings.spin"), () -> spinning = !spinning)
                .selected(() -> spinning));
        // Done closes normally and onClose sends any changes; Cancel sets cancelled first, so
        // onClose skips the send.
        addRenderableWidget(new TabletWidgets.Button(vw - PAD - 60, fy, 60, 18,
                Component.translatable("screen.vallanor.markings.done"), this::onClose).selected(() -> true));
        addRenderableWidget(new TabletWidgets.Button(vw - PAD - 60 - 4 - 60, fy, 60, 18,
                Component.translatable("gui.cancel"), () -> {
            cancelled = true;
            onClose();
        }));
        // Brings the text, sliders and button states in line with the current sign once every
        // widget exists.
        refreshWidgets();
    }

    // ---- the stamp -------------------------------------------------------

    private Marking current() {
        // Returns the selected sign if the index is in range, otherwise the brush; every widget
        // and edit works through this.
        return selected >= 0 && selected < signs.size() ? signs.get(selected) : brush;
    }

    /** Apply an edit to the selected sign, if any, and carry it over to the
     *  brush. The preview updates at once; history is only written when
     *  {@code commit} is set. */
    private void edit(Marking sign, boolean commit) {
        // The sign is replaced only when the selection is valid; with nothing selected, only the
        // brush changes.
        if (selected >= 0 && selected < signs.size()) signs.set(selected, sign);
        // The brush takes on the edit, so the next sign laid matches.
        brush = brush.withText(sign.text()).withFrame(sign.frame()).withColor(sign.color())
                .withSize(sign.size()).withRot(sign.rot()).withMirrored(sign.mirrored());
        // The preview updates before any commit, so uncommitted slider drags are still visible on
        // the model.
        show();
        if (commit) this.commit();
        refreshWidgets();
    }

    /**
     * Responder for the text field. Cleaned text is written back to the field under the typing
     * guard, so that write does not come back here as a second edit.
     */
    private void typed(String value) {
        if (typing) return;
        String clean = Marking.clean(value);
        if (!clean.equals(value)) {
            // Guard against the responder firing again for the cleaned value.
            typing = true;
            text.setValue(clean);
            typing = false;
        }
        // Only a real change to the text commits, so writing back the same text adds no history.
        if (!clean.equals(current().text())) edit(current().withText(clean), true);
    }

    private void stencil(char c) {
        // Shift appends the glyph to the current text; without it the glyph
        // replaces the text.
        String t = hasShiftDown() ? current().text() + c : String.valueOf(c);
        edit(current().withText(t), true);
        // The field is updated under the guard, so the responder does not record a second edit for
        // the stencil.
        typing = true;
        text.setValue(current().text());
        typing = false;
        click();
    }

    /**
     * Removes and commits only when a valid sign is selected; otherwise nothing happens.
     */
    private void removeSelected() {
        if (selected >= 0 && selected < signs.size()) {
            signs.remove(selected);
            selected = -1;
            commit();
            refreshWidgets();
        }
    }

    /**
     * Gives the layer a fresh Markings built from the working list, so the model shows unsaved
     * edits.
     */
    private void show() {
        MarkingLayer.preview(vehicle, new Markings(signs));
    }

    /**
     * Drops any redo entries beyond historyAt, then appends a snapshot only if it differs from the
     * current entry, so repeated commits of one state add nothing.
     */
    private void commit() {
        Markings now = new Markings(signs);
        while (history.size() > historyAt + 1) history.remove(history.size() - 1);
        if (!history.get(historyAt).equals(now)) {
            history.add(now);
            historyAt = history.size() - 1;
            // At 65 entries the oldest is dropped and historyAt moves back to keep pointing at the
            // same snapshot; from then on undo cannot reach the opening state, but onClose still
            // compares against original.
            if (history.size() > 64) {
                history.remove(0);
                historyAt--;
            }
        }
        show();
        refreshWidgets();
    }

    /**
     * Steps back one snapshot; at entry 0 nothing happens.
     */
    private void undo() {
        if (historyAt > 0) {
            historyAt--;
            restore();
        }
    }

    /**
     * Steps forward while redo entries remain; any new commit first drops them.
     */
    private void redo() {
        if (historyAt < history.size() - 1) {
            historyAt++;
            restore();
        }
    }

    /**
     * The snapshot is copied into a new list, so later edits do not alter the stored entry. A
     * selection past the new end is cleared; one still in range stays on whatever sign now sits at
     * that index.
     */
    private void restore() {
        signs = new ArrayList<>(history.get(historyAt).signs());
        if (selected >= signs.size()) selected = -1;
        show();
        refreshWidgets();
    }

    /**
     * Returns early until init has built the widgets.
     */
    private void refreshWidgets() {
        if (text == null) return;
        Marking cur = current();
        // Text is not overwritten while the field is focused, so typing is never disturbed.
        if (!text.isFocused() && !text.getValue().equals(cur.text())) {
            typing = true;
            text.setValue(cur.text());
            typing = false;
        }
        size.set01(sizeTo01(cur.size()));
        rot.set01(rotTo01(cur.rot()));
        mirror.setMessage(Component.translatable(cur.mirrored()
                ? "screen.vallanor.markings.mirror.on" : "screen.vallanor.markings.mirror.off"));
        // Remove needs a selection, clear needs a sign, and undo and redo need entries on their
        // side of historyAt.
        remove.active = selected >= 0;
        clearAll.active = !signs.isEmpty();
        undo.active = historyAt > 0;
        redo.active = historyAt < history.size() - 1;
    }

    // ---- slider maths: sizes in sixteenths, turns in five-degree steps ---

    private static float sizeOf(double v) {
        // Maps slider 0..1 linearly onto MIN_SIZE..MAX_SIZE and rounds to the nearest half: a raw
        // 7.3 becomes round(14.6) / 2 = 7.5.
        return Math.round(Mth.lerp(v, Marking.MIN_SIZE, Marking.MAX_SIZE) * 2) / 2f;
    }

    /**
     * Inverse of sizeOf without rounding or clamping, so a size outside the range gives a value
     * outside 0..1.
     */
    private static double sizeTo01(float size) {
        return (size - Marking.MIN_SIZE) / (Marking.MAX_SIZE - Marking.MIN_SIZE);
    }

    /**
     * Maps 0..1 to -180..180 degrees and snaps to 5: 0.51 gives 3.6, round(0.72) = 1, so 5
     * degrees.
     */
    private static float rotOf(double v) {
        return Math.round((v * 360 - 180) / 5) * 5f;
    }

    /**
     * Inverse of rotOf: 90 degrees gives 270 / 360 = 0.75.
     */
    private static double rotTo01(float rot) {
        return (rot + 180) / 360.0;
    }

    // ---- auto-laying -----------------------------------------------------

    /** Place a copy of the brush on the middle of each requested side of the
     *  model. Sides with no spot are skipped, as is everything once the sign
     *  limit is reached. A sign on the left side is mirrored. */
    private void auto(ModelSurfaces.Side... sides) {
        // Needs the captured surfaces; before the model has rendered once, this returns without
        // laying anything or showing a hint.
        ModelSurfaces surfaces = surfaces();
        if (surfaces == null) return;
        int laid = 0;
        for (ModelSurfaces.Side side : sides) {
            ModelSurfaces.Spot spot = surfaces.spot(side);
            // A side with no spot, or a full list, is skipped; the loop goes on, so the limit is
            // checked again for each side.
            if (spot == null || signs.size() >= Markings.MAX) continue;
            // A copy of the brush, moved to the spot's middle and facing its normal; the brush
            // keeps its own position.
            Marking sign = brush.at(spot.middle().x, spot.middle().y, spot.middle().z,
                    spot.normal().x, spot.normal().y, spot.normal().z);
            // Never larger than the spot allows.
            sign = sign.withSize(Math.min(brush.size(), spot.size()));
            // Only LEFT is mirrored; every other side turns mirroring off, even if the brush has
            // it on.
            sign = sign.withMirrored(side == ModelSurfaces.Side.LEFT);
            // A sign with no text and no frame would draw nothing, so it gets the letter Z.
            if (sign.text().isEmpty() && sign.frame() == Marking.FRAME_NONE) sign = sign.withText("Z");
            signs.add(sign);
            // The last laid sign ends up selected, so the panel edits it next.
            selected = signs.size() - 1;
            laid++;
        }
        // One sound and one history entry cover the whole batch; if nothing was laid, the hint
        // tells the player instead.
        if (laid > 0) { spray(); commit(); }
        else hint = Component.translatable("screen.vallanor.markings.auto.none");
    }

    /** Jump the panel to a tab. */
    public static void showTab(int which) {
        // floorMod wraps any index into range: -1 gives 6 and 7 gives 0.
        tab = Math.floorMod(which, TABS.length);
    }

    /**
     * Runs auto over four sides at once, each laid only while the sign limit allows.
     */
    public void layOutAll() {
        auto(ModelSurfaces.Side.LEFT, ModelSurfaces.Side.FRONT, ModelSurfaces.Side.REAR, ModelSurfaces.Side.TOP);
    }

    /**
     * Surfaces captured by the marking layer during the latest scene render; null until the model
     * has been drawn.
     */
    private @Nullable ModelSurfaces surfaces() {
        return MarkingLayer.capturedSurfaces();
    }

    // ---- camera ----------------------------------------------------------

    private void view(float yaw, float pitch) {
        // Stops the spin and aims at a preset. yawTo is the nearest equivalent of the requested
        // angle, so the camera turns the short way: from yaw 350 toward 0, 350 + wrapDegrees(-350)
        // = 360.
        spinning = false;
        this.yawTo = this.yaw + Mth.wrapDegrees(yaw - this.yaw);
        this.pitchTo = pitch;
        // Pan resets at once, while the target eases back to the model middle.
        panX = panY = 0;
        targetTo.set(modelMiddle());
    }

    /**
     * Centre of the captured bounds, or a point half the entity's bounding-box height above the
     * origin when nothing is captured yet.
     */
    private Vector3f modelMiddle() {
        ModelSurfaces s = surfaces();
        if (s == null) return new Vector3f(0, vehicle.getBbHeight() / 2f, 0);
        return new Vector3f((s.minX + s.maxX) / 2f, (s.minY + s.maxY) / 2f, (s.minZ + s.maxZ) / 2f);
    }

    /**
     * Half the diagonal of the captured bounds; bounds of 4 by 2 by 2 give 0.5 × sqrt(24) ≈ 2.45.
     * Without them, a generous size comes from the entity's bounding box.
     */
    private float modelRadius() {
        ModelSurfaces s = surfaces();
        if (s == null) return Math.max(vehicle.getBbWidth(), vehicle.getBbHeight()) * 1.5f + 1f;
        float dx = s.maxX - s.minX, dy = s.maxY - s.minY, dz = s.maxZ - s.minZ;
        return 0.5f * (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void moveCamera() {
        // dt is the time in seconds since the last frame, capped at 0.1, so a stall cannot make
        // the camera jump.
        long now = Util.getMillis();
        float dt = lastFrame < 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;

        // Fits once, on the first frame after the model is captured: the target snaps to the model
        // middle and dist starts 35% further out than the fitted distance, then eases in.
        if (!framed && MarkingLayer.capturedModel != null) {
            framed = true;
            targetTo.set(modelMiddle());
            target.set(targetTo);
            distTo = fitDistance();
            dist = distTo * 1.35f;  // dolly in as it lands
        }
        // Spin adds 9 degrees per second to the goal yaw and pauses while a drag is active.
        if (spinning && drag == Drag.NONE) yawTo += dt * 9f;

        // Frame-rate independent easing: at 60 fps dt ≈ 0.0167, so k = 1 - e^-0.15 ≈ 0.14, closing
        // about 14% of each gap per frame.
        float k = 1 - (float) Math.exp(-dt * 9);
        yaw += (yawTo - yaw) * k;
        pitch += (pitchTo - pitch) * k;
        dist += (distTo - dist) * k;
        target.lerp(targetTo, k);
    }

    /**
     * Distance at which a sphere of the model radius fills the vertical field of view, radius /
     * sin(16°), plus 2%: radius 2.45 gives about 9.07.
     */
    private float fitDistance() {
        return modelRadius() / (float) Math.sin(Math.toRadians(FOV / 2)) * 1.02f;
    }

    // ---- drawing ---------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The camera eases before anything is drawn, so the scene uses this frame's values.
        moveCamera();
        // Mouse coordinates are turned into layout units, and everything below is drawn under the
        // ui scale.
        int mx = (int) (mouseX / ui);
        int my = (int) (mouseY / ui);
        // Draw everything in the scaled layout space.
        g.pose().pushPose();
        g.pose().scale(ui, ui, 1);
        // super.render draws the background, which includes the 3D scene, and then the widgets;
        // the panels come after, on top.
        super.render(g, mx, my, partialTick);
        drawPanels(g, mx, my);
        g.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Cover the whole screen with a dark gradient before the scene.
        g.fillGradient(0, 0, vw, vh, 0xFF0A1016, 0xFF04070A);
        // Pending GUI drawing is flushed before scene switches to its own projection and depth
        // state.
        g.flush();
        // Hover picking runs right after the scene, so it sees this frame's projection and
        // captured bone poses. The mouse values are already in layout units because render passed
        // scaled ones to super.render.
        scene(partialTick);
        updateHover(mouseX, mouseY);

        // Header and footer bars are filled after the scene, so they cover any part of the model
        // that reaches them.
        g.fill(0, 0, vw, HEADER_H, 0xD0070B10);
        g.fill(0, HEADER_H - 1, vw, HEADER_H, 0x6035C7FF);
        g.fill(0, vh - FOOTER_H, vw, vh, 0xD0070B10);
        g.fill(0, vh - FOOTER_H, vw, vh - FOOTER_H + 1, 0x6035C7FF);

        // Both side panels: the left one at PAD with LEFT_W, the right one at rightX with RIGHT_W.
        for (int x : new int[] {PAD, rightX()}) {
            int w = x == PAD ? LEFT_W : RIGHT_W;
            g.blitSprite(TabletWidgets.sprite("panel"), x, panelTop(), w, panelBottom() - panelTop());
            g.blitSprite(TabletWidgets.sprite("panel_header"), x, panelTop(), w, 18);
        }
    }

    /** The floor and the vehicle, centred between the side panels. */
    private void scene(float partialTick) {
        // The aspect ratio comes from the framebuffer in pixels; the max guards against a
        // zero-height window.
        Minecraft mc = Minecraft.getInstance();
        int fw = mc.getWindow().getWidth(), fh = mc.getWindow().getHeight();
        float aspect = (float) fw / Math.max(1, fh);
        // Centre the view in the middle panel.
        float middleX = (PAD + LEFT_W + rightX()) / 2f;
        float middleY = (HEADER_H + vh - FOOTER_H) / 2f;
        projection = new Matrix4f()
                .translation(middleX / vw * 2 - 1, 1 - middleY / vh * 2, 0)
                .mul(new Matrix4f().perspective((float) Math.toRadians(FOV), aspect, 0.05f, 400f));
        // Projection and model-view are saved and reset here and restored at the end, so GUI
        // drawing after the scene is unaffected.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.identity();
        RenderSystem.applyModelViewMatrix();
        // Depth is cleared before and after, so the scene ignores earlier GUI depth and leaves
        // none behind for the panels.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        RenderSystem.enableDepthTest();

        // Orbit camera: the target moves to the origin, then yaw, then pitch, then the pan and
        // distance step back, so the model turns about the target.
        PoseStack pose = new PoseStack();
        pose.translate(-panX, -panY, -dist);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-target.x, -target.y, -target.z);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The floor is drawn and flushed before the vehicle, so it lies underneath.
        floor(pose, buffers);
        buffers.endBatch(RenderType.debugQuads());

        pose.pushPose();
        // Turn the model by the vehicle's own yaw.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partialTick, vehicle.yRotO, vehicle.getYRot()) - 180f));
        Lighting.setupForEntityInInventory();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // Shadows and hitboxes are switched off for the preview, then restored afterwards with the
        // player's own hitbox setting.
        boolean boxes = dispatcher.shouldRenderHitBoxes();
        dispatcher.setRenderShadow(false);
        dispatcher.setRenderHitBoxes(false);
        // Let the marking layer capture the model during this render.
        MarkingLayer.capture(vehicle);
        // Drawn at the origin in fancy mode at full brightness, so the preview does not depend on
        // world light.
        RenderSystem.runAsFancy(() ->
                dispatcher.render(vehicle, 0, 0, 0, 0, partialTick, pose, buffers, LightTexture.FULL_BRIGHT));
        // Flushes all buffered vehicle geometry while the preview matrices are still in place.
        buffers.endBatch();
        dispatcher.setRenderShadow(true);
        dispatcher.setRenderHitBoxes(boxes);
        pose.popPose();

        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
        // Brings back the GUI item lighting after the inventory-style entity lighting.
        Lighting.setupFor3DItems();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }

    /** A fading disc and grid around the vehicle, and a soft dark patch under
     *  its footprint, so it looks set down on something rather than floating. */
    private void floor(PoseStack pose, MultiBufferSource buffers) {
        // The ground is drawn with debug quads in pose space. Its radius is at least 6, otherwise
        // 2.2 times the model radius, and it sits just below y 0.
        VertexConsumer vc = buffers.getBuffer(RenderType.debugQuads());
        Matrix4f m = pose.last().pose();
        float r = Math.max(6f, modelRadius() * 2.2f);
        float y = -0.005f;

        float cx = target.x, cz = target.z;
        int seg = 48;
        for (int i = 0; i < seg; i++) {
            double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
            // Each of 48 segments splits into four rings, and alpha falls with the square of
            // radius: 150, 84, 37 and 9 at the ring starts, 0 at the rim.
            for (int ring = 0; ring < 4; ring++) {
                float r0 = r * ring / 4f, r1 = r * (ring + 1) / 4f;
                int al0 = (int) (150 * (1 - ring / 4f) * (1 - ring / 4f));
                int al1 = (int) (150 * (1 - (ring + 1) / 4f) * (1 - (ring + 1) / 4f));
                vc.addVertex(m, cx + r0 * (float) Math.cos(a0), y, cz + r0 * (float) Math.sin(a0)).setColor(28, 44, 58, al0);
                vc.addVertex(m, cx + r1 * (float) Math.cos(a0), y, cz + r1 * (float) Math.sin(a0)).setColor(28, 44, 58, al1);
                vc.addVertex(m, cx + r1 * (float) Math.cos(a1), y, cz + r1 * (float) Math.sin(a1)).setColor(28, 44, 58, al1);
                vc.addVertex(m, cx + r0 * (float) Math.cos(a1), y, cz + r0 * (float) Math.sin(a1)).setColor(28, 44, 58, al0);
            }
        }
        // Unit-spaced grid over a square of half-side n = ceil(r) around the centre, drawn as
        // one-block pieces, so each piece can fade on its own by distance.
        float w = 0.025f;
        int n = (int) Math.ceil(r);
        for (int k = -n; k <= n; k++) {
            for (int s = -n; s < n; s++) {
                // One piece along z at x offset k and one along x at z offset k, both lifted
                // slightly above the disc.
                line(vc, m, cx + k, cz + s, cx + k, cz + s + 1, w, r, cx, cz, y + 0.002f);
                line(vc, m, cx + s, cz + k, cx + s + 1, cz + k, w, r, cx, cz, y + 0.002f);
            }
        }
        // Shadow under the model's footprint: a solid rectangle at alpha 110, plus four 0.6-wide
        // strips fading to 0 outward, drawn only once surfaces exist.
        ModelSurfaces s = surfaces();
        if (s != null) {
            float x0 = s.minX, x1 = s.maxX, z0 = s.minZ, z1 = s.maxZ;
            float soft = 0.6f;
            float yy = y + 0.004f;
            quad(vc, m, x0, z0, x1, z1, yy, 0, 0, 0, 110, 110);
            // The left and right strips fade along x and the front and back strips along z; alpha
            // is 110 at the footprint edge and 0 at the outer edge.
            quad(vc, m, x0 - soft, z0, x0, z1, yy, 0, 0, 0, 0, 110, true);
            quad(vc, m, x1, z0, x1 + soft, z1, yy, 0, 0, 0, 110, 0, true);
            quad(vc, m, x0, z0 - soft, x1, z0, yy, 0, 0, 0, 0, 110, false);
            quad(vc, m, x0, z1, x1, z1 + soft, yy, 0, 0, 0, 110, 0, false);
        }
    }

    /**
     * A flat strip from one point to another, fading with the square of its distance from the
     * centre relative to r; pieces with both ends at or beyond r are skipped. Only axis-aligned
     * pieces get their width, because the half-width goes to x for a line along z and to z for a
     * line along x.
     */
    private static void line(VertexConsumer vc, Matrix4f m, float x0, float z0, float x1, float z1, float w, float r, float cx, float cz, float y) {
        float d0 = (float) Math.hypot(x0 - cx, z0 - cz) / r, d1 = (float) Math.hypot(x1 - cx, z1 - cz) / r;
        if (d0 >= 1 && d1 >= 1) return;
        // Each end gets its own alpha: halfway out, 70 × 0.5² ≈ 17.
        int a0 = (int) (70 * Math.max(0, 1 - d0) * Math.max(0, 1 - d0)), a1 = (int) (70 * Math.max(0, 1 - d1) * Math.max(0, 1 - d1));
        float hx = x0 == x1 ? w / 2 : 0, hz = z0 == z1 ? w / 2 : 0;
        vc.addVertex(m, x0 - hx, y, z0 - hz).setColor(90, 150, 190, a0);
        vc.addVertex(m, x0 + hx, y, z0 + hz).setColor(90, 150, 190, a0);
        vc.addVertex(m, x1 + hx, y, z1 + hz).setColor(90, 150, 190, a1);
        vc.addVertex(m, x1 - hx, y, z1 - hz).setColor(90, 150, 190, a1);
    }

    /**
     * Flat rectangle at height y, with alpha a0 along the x0 edge and a1 along the x1 edge.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float z0, float x1, float z1, float y, int r, int g, int b, int a0, int a1) {
        vc.addVertex(m, x0, y, z0).setColor(r, g, b, a0);
        vc.addVertex(m, x0, y, z1).setColor(r, g, b, a0);
        vc.addVertex(m, x1, y, z1).setColor(r, g, b, a1);
        vc.addVertex(m, x1, y, z0).setColor(r, g, b, a1);
    }

    /**
     * alongX picks the fade direction: true fades from x0 to x1, false from z0 to z1.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float z0, float x1, float z1, float y, int r, int g, int b, int a0, int a1, boolean alongX) {
        if (alongX) quad(vc, m, x0, z0, x1, z1, y, r, g, b, a0, a1);
        else {
            vc.addVertex(m, x0, y, z0).setColor(r, g, b, a0);
            vc.addVertex(m, x0, y, z1).setColor(r, g, b, a1);
            vc.addVertex(m, x1, y, z1).setColor(r, g, b, a1);
            vc.addVertex(m, x1, y, z0).setColor(r, g, b, a0);
        }
    }

    private void drawPanels(GuiGraphics g, int mx, int my) {
        // Header text. Coordinates here are in the scaled layout space.
        g.drawString(font, Component.literal("IRON DRONE"), PAD + 2, 6, 0xFF35C7FF, false);
        // The title starts 8 units after the brand text.
        int tx = PAD + 2 + font.width("IRON DRONE") + 8;
        g.drawString(font, title, tx, 6, 0xFFD6DEE8, false);
        Component name = vehicle.getDisplayName();
        // The vehicle's name is right-aligned in the header.
        g.drawString(font, name, vw - PAD - 2 - font.width(name), 6, 0xFF7F8C9A, false);

        leftPanel(g, mx, my);
        rightPanel(g, mx, my);
        // Selection brackets are drawn after both panels, so they sit on top.
        selection(g);

        // Drawn after the panels, so the tile tooltip is not covered by them.
        if (tileTip != null) g.renderTooltip(font, tileTip, mx, my);

        // A one-off hint wins; otherwise the hint follows what is under the cursor: a sign, a
        // surface to lay on, or empty view.
        Component line = hint != null ? hint
                : Component.translatable(hoverSign >= 0 ? "screen.vallanor.markings.hint.sign"
                : hover != null ? "screen.vallanor.markings.hint.lay" : "screen.vallanor.markings.hint.view");
        // The hint wraps to the view width minus 16, and each line is centred between the panels,
        // stacked 11 apart on a dark backing; one-off hints show in a warning colour.
        int room = rightX() - PAD - LEFT_W - 16;
        List<FormattedCharSequence> lines = font.split(line, room);
        int hy = HEADER_H + PAD;
        int middle = (PAD + LEFT_W + rightX()) / 2;
        for (FormattedCharSequence l : lines) {
            int hw = font.width(l);
            int hx = middle - hw / 2;
            g.fill(hx - 4, hy - 2, hx + hw + 4, hy + 9, 0xA007090C);
            g.drawString(font, l, hx, hy, hint != null ? 0xFFFFB347 : 0xFFAAB6C2, false);
            hy += 11;
        }
    }

    private void leftPanel(GuiGraphics g, int mx, int my) {
        int x = PAD, y = panelTop(), w = LEFT_W;
        g.drawString(font, Component.translatable("screen.vallanor.markings.list"), x + PAD, y + 5, 0xFFD6DEE8, false);
        // Sign count shown in the panel header, right-aligned.
        String count = signs.size() + "/16";
        g.drawString(font, count, x + w - PAD - font.width(count), y + 5, 0xFF7F8C9A, false);

        int listTop = y + 22;
        int listBottom = listBottom();
        // With no signs, a wrapped placeholder fills the list area.
        if (signs.isEmpty()) {
            List<FormattedCharSequence> lines = font.split(Component.translatable("screen.vallanor.markings.empty"), w - PAD * 2);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(font, lines.get(i), x + PAD, listTop + 2 + i * 10, 0xFF7F8C9A, false);
            }
        }

        // Scissor coordinates are real screen units, so layout values are multiplied by ui, with
        // ceil on the far edges so rounding does not cut a row short.
        g.enableScissor((int) ((x + 2) * ui), (int) (listTop * ui), (int) Math.ceil((x + w - 2) * ui), (int) Math.ceil(listBottom * ui));
        for (int i = 0; i < signs.size(); i++) {
            // Rows are 24 apart and 22 tall, shifted up by listScroll; rows wholly outside the
            // list area are skipped.
            int cy = listTop + i * 24 - listScroll;
            if (cy + 22 < listTop || cy > listBottom) continue;
            Marking sign = signs.get(i);
            boolean sel = i == selected;
            // Hovering also needs the cursor inside the list area, so a row clipped by the scissor
            // does not light up.
            boolean over = mx >= x + 4 && mx < x + w - 4 && my >= cy && my < cy + 22 && my >= listTop && my < listBottom;
            g.blitSprite(TabletWidgets.sprite(sel ? "button_selected" : over ? "button_hover" : "button"), x + 4, cy, w - 8, 22);
            // The design itself, so the list doubles as a gallery.
            g.fill(x + 7, cy + 3, x + 23, cy + 19, 0xFF39443A);
            picture(g, sign, x + 8, cy + 4, 14, 14);
            g.drawString(font, label(sign), x + 28, cy + 3, sel ? 0xFF35C7FF : 0xFFD6DEE8, false);
            g.drawString(font, Component.translatable("screen.vallanor.markings.place." + place(sign)),
                    x + 28, cy + 12, 0xFF7F8C9A, false);
            // The cross removes the sign.
            int dx = x + w - 16;
            // The cross lights up from dx - 2 to dx + 8 on the hovered row.
            boolean overX = over && mx >= dx - 2 && mx < dx + 8;
            g.drawString(font, "\u00D7", dx, cy + 7, overX ? 0xFFFF5A4F : 0xFF7F8C9A, false);
        }
        g.disableScissor();
        // Label for the auto-lay buttons, 4 below the list area.
        g.drawString(font, Component.translatable("screen.vallanor.markings.auto"), x + PAD, listBottom + 4, 0xFF5F7A93, false);
    }

    /**
     * Bottom of the list area: above the remove row, the three auto-lay rows and a 14-unit label
     * gap, matching the stack built in init.
     */
    private int listBottom() {
        return panelBottom() - PAD - 16 - 20 - 18 - 18 - 14;
    }

    private void rightPanel(GuiGraphics g, int mx, int my) {
        // Reset every frame and set again only while a named tile is hovered.
        tileTip = null;
        int x = rightX(), y = panelTop(), w = RIGHT_W;
        Marking cur = current();
        g.drawString(font, Component.translatable(selected >= 0
                ? "screen.vallanor.markings.editing" : "screen.vallanor.markings.brush"),
                x + PAD, y + 5, 0xFFD6DEE8, false);

        // The text row: the field is drawn beneath, this gives it a name.
        g.drawString(font, Component.translatable("screen.vallanor.markings.text"), x + PAD, y + 22, 0xFF5F7A93, false);

        // Glyph tiles: coloured ones from the emblem sheet, the rest tinted from
        // the glyph sheet.
        String glyphs = TABS[tab];
        // Eight tiles per row at a 17-unit pitch; a tile is lit when its character appears
        // anywhere in the current text.
        int ty = tilesY();
        for (int i = 0; i < glyphs.length(); i++) {
            int tx0 = x + PAD + i % 8 * (TILE + 1);
            int ty0 = ty + i / 8 * (TILE + 1);
            char c = glyphs.charAt(i);
            boolean on = cur.text().indexOf(c) >= 0;
            boolean over = mx >= tx0 && mx < tx0 + TILE && my >= ty0 && my < ty0 + TILE;
            g.blitSprite(TabletWidgets.sprite(on ? "button_selected" : over ? "button_hover" : "button"), tx0, ty0, TILE, TILE);
            // Characters in COLOURED come from the emblem sheet untinted; the rest look up their
            // index in GLYPHS and are tinted, and glyph draws nothing for a character missing from
            // GLYPHS.
            if (Marking.COLOURED.indexOf(c) >= 0) {
                emblem(g, Marking.COLOURED.indexOf(c), tx0 + 1, ty0 + 1, TILE - 2);
            } else {
                glyph(g, Marking.GLYPHS.indexOf(c), tx0 + 1, ty0 + 1, TILE - 2, on ? 0xFF35C7FF : 0xFFE6ECF2);
            }
            // Characters without a name key get no tooltip.
            String name = Marking.nameKey(c);
            if (over && name != null) tileTip = Component.translatable(name);
        }
        g.drawString(font, Component.translatable("screen.vallanor.markings.shift"),
                x + PAD, ty + 68 + 3, 0xFF56636F, false);

        // Frames.
        int fy = framesY();
        g.drawString(font, Component.translatable("screen.vallanor.markings.frame"), x + PAD, fy - 11, 0xFF5F7A93, false);
        // Frame buttons split the panel width with 1-unit gaps; FRAME_NONE shows a dash, and the
        // others show the empty frame drawn white and tinted.
        int fw = (w - PAD * 2 - 5) / Marking.FRAMES;
        for (int f = 0; f < Marking.FRAMES; f++) {
            int fx = x + PAD + f * (fw + 1);
            boolean on = cur.frame() == f;
            boolean over = mx >= fx && mx < fx + fw && my >= fy && my < fy + 20;
            g.blitSprite(TabletWidgets.sprite(on ? "button_selected" : over ? "button_hover" : "button"), fx, fy, fw, 20);
            if (f == Marking.FRAME_NONE) g.drawCenteredString(font, "—", fx + fw / 2, fy + 6, on ? 0xFF35C7FF : 0xFF7F8C9A);
            else fit(g, MarkingTextures.picture("", f, 0xFFFFFF), fx + 3, fy + 3, fw - 6, 14, on ? 0xFF35C7FF : 0xFFE6ECF2);
        }

        // Paint swatches.
        int cy = coloursY();
        g.drawString(font, Component.translatable("screen.vallanor.markings.paint"), x + PAD, cy - 11, 0xFF5F7A93, false);
        // Five swatches per row, rows 12 apart and 11 tall; the current colour gets a white border
        // and the hovered one a light border.
        int cw = (w - PAD * 2 - 4) / 5;
        for (int i = 0; i < Marking.COLORS.length; i++) {
            int sx = x + PAD + i % 5 * (cw + 1);
            int sy = cy + i / 5 * 12;
            boolean on = cur.color() == Marking.COLORS[i];
            boolean over = mx >= sx && mx < sx + cw && my >= sy && my < sy + 11;
            g.fill(sx, sy, sx + cw, sy + 11, on ? 0xFFFFFFFF : over ? 0xFF6AD8FF : 0xFF0B1016);
            // COLORS hold RGB only, so the alpha byte is set to fully opaque.
            g.fill(sx + 1, sy + 1, sx + cw - 1, sy + 10, 0xFF000000 | Marking.COLORS[i]);
        }

        // A large preview of the current sign below the mirror button.
        int py = mirror.getY() + 22;
        int ph = panelBottom() - PAD - py;
        if (ph > 20) {
            g.fill(x + PAD, py, x + w - PAD, py + ph, 0xFF39443A);
            g.fill(x + PAD, py, x + w - PAD, py + 1, 0x40FFFFFF);
            int box = Math.min(ph - PAD, w - PAD * 2 - 6);
            picture(g, cur, x + (w - box) / 2, py + (ph - box) / 2, box, box);
        }
    }

    /**
     * Draws one cell of the glyph sheet tinted with the RGB of argb, ignoring its alpha. The
     * cell's place comes from index in a grid COLUMNS wide with CELL-unit cells; a negative index
     * draws nothing.
     */
    private void glyph(GuiGraphics g, int index, int x, int y, int size, int argb) {
        if (index < 0) return;
        int u = index % MarkingTextures.COLUMNS * MarkingTextures.CELL, v = index / MarkingTextures.COLUMNS * MarkingTextures.CELL;
        int[] sizes = MarkingTextures.sheetSizes();
        RenderSystem.enableBlend();
        g.setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, 1f);
        // Sample the cell without its 2px border.
        g.blit(MarkingTextures.GLYPHS, x, y, size, size, u + 2, v + 2, 28, 28, sizes[0], sizes[1]);
        // The tint is reset so later GUI drawing is not coloured.
        g.setColor(1, 1, 1, 1);
    }

    /**
     * Emblems are drawn untinted from their own sheet with EMBLEM_CELL-sized cells; sheetSizes
     * gives the glyph sheet's size in entries 0 and 1 and the emblem sheet's in 2 and 3.
     */
    private void emblem(GuiGraphics g, int index, int x, int y, int size) {
        int c = MarkingTextures.EMBLEM_CELL;
        int u = index % MarkingTextures.COLUMNS * c, v = index / MarkingTextures.COLUMNS * c;
        int[] sizes = MarkingTextures.sheetSizes();
        RenderSystem.enableBlend();
        g.blit(MarkingTextures.EMBLEMS, x, y, size, size, u, v, c, c, sizes[2], sizes[3]);
    }

    /**
     * List label: a sign without text shows its frame symbol, a single named character shows its
     * translated name, and anything else shows the text in the marking font.
     */
    private static Component label(Marking sign) {
        if (sign.text().isEmpty()) return Component.literal(frameName(sign.frame()));
        String name = sign.text().length() == 1 ? Marking.nameKey(sign.text().charAt(0)) : null;
        if (name != null) return Component.translatable(name);
        return Component.literal(sign.text()).withStyle(s -> s.withFont(FONT));
    }

    /**
     * Invisible signs draw nothing.
     */
    private void picture(GuiGraphics g, Marking sign, int x, int y, int w, int h) {
        if (!sign.visible()) return;
        fit(g, MarkingTextures.picture(sign.text(), sign.frame(), sign.color()), x, y, w, h, 0xFFFFFFFF);
    }

    /** A picture fitted into the box, letterboxed rather than stretched. */
    private void fit(GuiGraphics g, MarkingTextures.Picture p, int x, int y, int w, int h, int argb) {
        // Uniform scale by the smaller ratio, then centred: a 64 by 32 picture in a 14 by 14 box
        // scales by 0.219 to 14 by 7 and sits (14 - 7) / 2 = 3 units down. The max keeps each side
        // at least one unit.
        float scale = Math.min(w / (float) p.width(), h / (float) p.height());
        int dw = Math.max(1, Math.round(p.width() * scale));
        int dh = Math.max(1, Math.round(p.height() * scale));
        RenderSystem.enableBlend();
        g.setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, 1f);
        g.blit(p.texture(), x + (w - dw) / 2, y + (h - dh) / 2, dw, dh,
                0, 0, p.width(), p.height(), p.width(), p.height());
        g.setColor(1, 1, 1, 1);
    }

    /**
     * Symbol for a frame-only sign; any other frame value gives an empty string.
     */
    private static String frameName(int frame) {
        return switch (frame) {
            case Marking.FRAME_SQUARE -> "□";
            case Marking.FRAME_CIRCLE -> "○";
            case Marking.FRAME_TRIANGLE -> "△";
            case Marking.FRAME_TRIANGLE_DOWN -> "▽";
            case Marking.FRAME_DIAMOND -> "◇";
            default -> "";
        };
    }

    /** Where the sign sits on the model, as the key for its list label. */
    private static String place(Marking sign) {
        // Steep normals (|ny| above 0.7) are top or bottom. Otherwise the larger horizontal part
        // decides: nx -0.9 with nz 0.2 gives left, or sides if mirrored, and a negative nz gives
        // front.
        if (sign.ny() > 0.7f) return "top";
        if (sign.ny() < -0.7f) return "bottom";
        if (Math.abs(sign.nx()) >= Math.abs(sign.nz())) {
            // A mirrored sign answers to both flanks.
            return sign.mirrored() ? "sides" : sign.nx() < 0 ? "left" : "right";
        }
        return sign.nz() < 0 ? "front" : "rear";
    }

    private void selection(GuiGraphics g) {
        if (selected < 0 || selected >= signs.size()) return;
        Marking sign = signs.get(selected);
        // Alpha pulses between 0.2 and 1.0 of 255, with a period of 2π × 180 ms, about 1.1
        // seconds.
        float pulse = 0.6f + 0.4f * (float) Math.sin(Util.getMillis() / 180.0);
        int color = ((int) (255 * pulse)) << 24 | 0x35C7FF;
        for (float[] q : screenQuads(sign)) {
            float x0 = Math.min(Math.min(q[0], q[2]), Math.min(q[4], q[6]));
            float x1 = Math.max(Math.max(q[0], q[2]), Math.max(q[4], q[6]));
            float y0 = Math.min(Math.min(q[1], q[3]), Math.min(q[5], q[7]));
            float y1 = Math.max(Math.max(q[1], q[3]), Math.max(q[5], q[7]));
            // Each projected quad gets an axis-aligned box grown by 3 units, with corner brackets
            // whose arms are a quarter of its width, kept between 3 and 8.
            int ax = Math.round(x0) - 3, ay = Math.round(y0) - 3;
            int bx = Math.round(x1) + 3, by = Math.round(y1) + 3;
            // Corner brackets around the sign's screen bounds.
            int l = Math.max(3, Math.min(8, (bx - ax) / 4));
            g.fill(ax, ay, ax + l, ay + 1, color); g.fill(ax, ay, ax + 1, ay + l, color);
            g.fill(bx - l, ay, bx, ay + 1, color); g.fill(bx - 1, ay, bx, ay + l, color);
            g.fill(ax, by - 1, ax + l, by, color); g.fill(ax, by - l, ax + 1, by, color);
            g.fill(bx - l, by - 1, bx, by, color); g.fill(bx - 1, by - l, bx, by, color);
        }
    }

    /** The sign's four corners in screen space, for the selection box. */
    private List<float[]> screenQuads(Marking sign) {
        // Stays empty until surfaces are captured, so nothing can be hovered or bracketed before
        // then.
        List<float[]> out = new ArrayList<>();
        ModelSurfaces s = surfaces();
        if (s == null) return out;
        MarkingTextures.Picture p = MarkingTextures.picture(sign.text(), sign.frame(), sign.color());
        // A mirrored sign more than 1.5 from the centre plane also projects its twin; the twin's
        // quad comes second, which is how updateHover tells a twin hover apart.
        for (Marking one : sign.mirrored() && Math.abs(sign.x()) > 1.5f ? List.of(sign, sign.twin()) : List.of(sign)) {
            // A sign whose bone or bone pose was not captured is skipped.
            String bone = MarkingLayer.boneOf(s, one);
            ModelSurfaces.Bone b = bone == null ? null : s.bones.get(bone);
            Matrix4f pose = bone == null ? null : MarkingLayer.POSES.get(bone);
            if (b == null || pose == null) continue;
            ModelSurfaces.Frame f = ModelSurfaces.frame(one, p.aspect());
            float[] q = new float[8];
            boolean ok = true;
            for (int i = 0; i < 4; i++) {
                // Corner order is top-left, top-right, bottom-right, bottom-left, one consistent
                // winding around the quad as insideQuad expects.
                float su = i == 0 || i == 3 ? -0.5f : 0.5f, sv = i < 2 ? 0.5f : -0.5f;
                Vector3f corner = new Vector3f(f.middle()).add(new Vector3f(f.right()).mul(su * f.width())).add(new Vector3f(f.up()).mul(sv * f.height()));
                // Each corner goes from the sign's rest frame through the bone's back matrix, then
                // the captured pose, then the projection.
                b.back.transformPosition(corner);
                Vector4f c = pose.transform(new Vector4f(corner, 1));
                projection.transform(c);
                // A corner behind the camera (w at or below 0) drops the whole quad.
                if (c.w <= 0) { ok = false; break; }
                // Normalised device coordinates map to layout units: x from -1..1 to 0..vw, and y
                // flipped so +1 is the top.
                q[i * 2] = (c.x / c.w + 1) / 2 * vw;
                q[i * 2 + 1] = (1 - c.y / c.w) / 2 * vh;
            }
            if (ok) out.add(q);
        }
        return out;
    }

    /**
     * Strictly between the two panels and between the header and footer bars.
     */
    private boolean inView(double x, double y) {
        return x > PAD + LEFT_W && x < rightX() && y > HEADER_H && y < vh - FOOTER_H;
    }

    /**
     * Signs are checked from newest to oldest and the first hit wins; the model is ray-picked only
     * when no sign is hit. While a drag is active nothing is hovered.
     */
    private void updateHover(int mx, int my) {
        hover = null;
        hoverSign = -1;
        dragTwinHover = false;
        if (inView(mx, my) && drag == Drag.NONE) {
            for (int i = signs.size() - 1; i >= 0 && hoverSign < 0; i--) {
                List<float[]> quads = screenQuads(signs.get(i));
                for (int k = 0; k < quads.size(); k++) {
                    if (insideQuad(quads.get(k), mx, my)) {
                        hoverSign = i;
                        dragTwinHover = k == 1;
                        break;
                    }
                }
            }
            if (hoverSign < 0) hover = pick(mx, my);
        }
        // Ghost-lay at the hovered face, so the painter sees the sign landing.
        if (hover != null && drag == Drag.NONE && signs.size() < Markings.MAX) {
            Vector3f at = hover.restPixels();
            Vector3f n = hover.face().normal;
            MarkingLayer.ghost(vehicle, brushLike().at(at.x, at.y, at.z, n.x, n.y, n.z));
        } else {
            MarkingLayer.ghost(null, null);
        }
    }

    /** The brush as drawn: an invisible brush previews as the letter Z, so
     *  hovering before the first tap shows something at all. */
    private Marking brushLike() {
        // This goes through current, so while a sign is selected the ghost and any tapped sign
        // copy that sign rather than the brush.
        Marking base = current();
        return base.visible() ? base : base.withText("Z");
    }

    /**
     * Unprojects the cursor at the near and far clip planes through the inverse projection to get
     * a view-space ray, then hit-tests it against the captured bone poses. Returns null until
     * surfaces and poses exist.
     */
    private @Nullable ModelSurfaces.Hit pick(double mx, double my) {
        ModelSurfaces s = surfaces();
        if (s == null || MarkingLayer.POSES.isEmpty()) return null;
        float nx = (float) (mx / vw * 2 - 1), ny = (float) (1 - my / vh * 2);
        Matrix4f inv = new Matrix4f(projection).invert();
        Vector4f near = inv.transform(new Vector4f(nx, ny, -1, 1));
        Vector4f far = inv.transform(new Vector4f(nx, ny, 1, 1));
        near.div(near.w);
        far.div(far.w);
        Vector3f origin = new Vector3f(near.x, near.y, near.z);
        Vector3f dir = new Vector3f(far.x - near.x, far.y - near.y, far.z - near.z).normalize();
        return s.pick(MarkingLayer.POSES, origin, dir);
    }

    /**
     * A point is inside a convex quad when the edge cross products never take both signs; points
     * on an edge count as inside, and either winding works.
     */
    private static boolean insideQuad(float[] q, double x, double y) {
        boolean pos = false, neg = false;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) & 3;
            double cross = (q[j * 2] - q[i * 2]) * (y - q[i * 2 + 1]) - (q[j * 2 + 1] - q[i * 2 + 1]) * (x - q[i * 2]);
            if (cross > 0) pos = true;
            else if (cross < 0) neg = true;
        }
        return !(pos && neg);
    }

    // ---- input -----------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mouse positions are converted to layout units before any hit-testing.
        mouseX /= ui;
        mouseY /= ui;
        // Any click clears a one-off hint.
        hint = null;
        // A widget took the click; the text field loses focus unless it was the one clicked.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            if (getFocused() != text) text.setFocused(false);
            return true;
        }
        // A click anywhere else drops keyboard focus, so Delete and Backspace remove signs again
        // instead of editing text.
        text.setFocused(false);
        setFocused(null);

        // Panel hit-tests come before the view, and clicks outside the view are not consumed.
        if (clickPanels(mouseX, mouseY)) return true;
        if (!inView(mouseX, mouseY)) return false;

        lastX = pressX = mouseX;
        lastY = pressY = mouseY;
        dragMoved = false;
        // Any press in the view stops the auto-spin.
        spinning = false;
        // Right button pans. Left on a sign selects it and starts a sign drag; left elsewhere
        // starts TURN, which turns into a lay on release if the cursor never moved. Other buttons
        // are consumed without effect.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            drag = Drag.MOVE;
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (hoverSign >= 0) {
                selected = hoverSign;
                dragTwin = dragTwinHover;
                drag = Drag.SIGN;
                refreshWidgets();
                click();
            } else {
                drag = Drag.TURN;
            }
        }
        return true;
    }

    private boolean clickPanels(double mx, double my) {
        // The sign list.
        int lx = PAD, listTop = panelTop() + 22;
        // The row comes from the y offset plus scroll, and the 2-unit gap between rows is ignored:
        // with scroll 0, y 50 below listTop gives row 2 with remainder 2, a hit.
        if (mx >= lx + 4 && mx < lx + LEFT_W - 4 && my >= listTop && my < listBottom()) {
            int i = (int) ((my - listTop + listScroll) / 24);
            if (i >= 0 && i < signs.size() && (my - listTop + listScroll) % 24 < 22) {
                // The last 18 units of a row act as the delete cross. After removal, a selection
                // below the row moves up by one and a selection on it is cleared.
                if (mx >= lx + LEFT_W - 18) {
                    signs.remove(i);
                    selected = selected == i ? -1 : selected > i ? selected - 1 : selected;
                    commit();
                } else {
                    // Clicking the selected row deselects it.
                    selected = selected == i ? -1 : i;
                    refreshWidgets();
                }
                click();
                return true;
            }
        }
        int x = rightX() + PAD;
        String glyphs = TABS[tab];
        int ty = tilesY();
        // Same tile geometry as rightPanel, so clicks line up with what is drawn.
        for (int i = 0; i < glyphs.length(); i++) {
            int tx0 = x + i % 8 * (TILE + 1);
            int ty0 = ty + i / 8 * (TILE + 1);
            if (mx >= tx0 && mx < tx0 + TILE && my >= ty0 && my < ty0 + TILE) {
                stencil(glyphs.charAt(i));
                return true;
            }
        }
        int fy = framesY();
        // Frame buttons and swatches below use the same widths and steps as rightPanel, with
        // RIGHT_W in place of w.
        int fw = (RIGHT_W - PAD * 2 - 5) / Marking.FRAMES;
        for (int f = 0; f < Marking.FRAMES; f++) {
            int fx = x + f * (fw + 1);
            if (mx >= fx && mx < fx + fw && my >= fy && my < fy + 20) {
                edit(current().withFrame(f), true);
                click();
                return true;
            }
        }
        int cy = coloursY();
        int cw = (RIGHT_W - PAD * 2 - 4) / 5;
        for (int i = 0; i < Marking.COLORS.length; i++) {
            int sx = x + i % 5 * (cw + 1);
            int sy = cy + i / 5 * 12;
            if (mx >= sx && mx < sx + cw && my >= sy && my < sy + 11) {
                edit(current().withColor(Marking.COLORS[i]), true);
                click();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        mouseX /= ui;
        mouseY /= ui;
        // With no view drag active, the event goes to the widgets, such as the sliders, with
        // deltas scaled too.
        if (drag == Drag.NONE) return super.mouseDragged(mouseX, mouseY, button, dragX / ui, dragY / ui);
        double dx = mouseX - lastX, dy = mouseY - lastY;
        lastX = mouseX;
        lastY = mouseY;
        if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) dragMoved = true;

        switch (drag) {
            case TURN -> {
                // Yaw turns 0.6 degrees per layout unit, and pitch 0.5, clamped between -15 and
                // 89.
                yawTo += (float) dx * 0.6f;
                pitchTo = Mth.clamp(pitchTo + (float) dy * 0.5f, -15f, 89f);
            }
            case MOVE -> {
                // Pan speed matches the world height visible at dist, 2 × dist × tan(16°) spread
                // over vh, so the model tracks the cursor: dist 12 and vh 375 give about 0.018 per
                // unit.
                float per = dist * (float) Math.tan(Math.toRadians(FOV / 2)) * 2 / vh;
                panX -= (float) dx * per;
                panY += (float) dy * per;
            }
            case SIGN -> {
                // Re-pick the surface under the cursor so the sign follows the
                // model's faces.
                if (dragMoved && selected >= 0 && selected < signs.size()) {
                    ModelSurfaces.Hit hit = pick(mouseX, mouseY);
                    if (hit != null) {
                        Vector3f at = hit.restPixels();
                        Vector3f n = hit.face().normal;
                        Marking sign = signs.get(selected);
                        // On a twin drag the hit is mirrored in x, so the stored sign goes to the
                        // mirrored spot and its twin follows the cursor. Only the preview updates;
                        // history waits for release.
                        signs.set(selected, dragTwin
                                ? sign.at(-at.x, at.y, at.z, -n.x, n.y, n.z)
                                : sign.at(at.x, at.y, at.z, n.x, n.y, n.z));
                        show();
                    }
                }
            }
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        mouseX /= ui;
        mouseY /= ui;
        // The drag ends before anything else, so the hover and spin logic sees no drag from here
        // on.
        Drag was = drag;
        drag = Drag.NONE;
        if (was == Drag.SIGN) {
            // A sign drag commits only if it moved; a plain click on a sign only selected it.
            if (dragMoved) { spray(); commit(); }
            return true;
        }
        // An unmoved left press in the view is a tap: on a surface it lays a copy of brushLike
        // there, or warns when full; off the model it clears the selection.
        if (was == Drag.TURN && !dragMoved) {
            ModelSurfaces.Hit hit = pick(mouseX, mouseY);
            if (hit != null) {
                if (signs.size() >= Markings.MAX) {
                    hint = Component.translatable("screen.vallanor.markings.full");
                } else {
                    Vector3f at = hit.restPixels();
                    Vector3f n = hit.face().normal;
                    signs.add(brushLike().at(at.x, at.y, at.z, n.x, n.y, n.z));
                    selected = signs.size() - 1;
                    spray();
                    commit();
                }
            } else {
                selected = -1;
                refreshWidgets();
            }
            return true;
        }
        // Pans and moved turns are consumed, so widgets never see their release.
        if (was != Drag.NONE) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX /= ui;
        mouseY /= ui;
        if (mouseX >= PAD && mouseX < PAD + LEFT_W && mouseY >= panelTop() + 22
                && mouseY < listBottom()) {
            // Scroll is capped at the content height minus the visible height: ten signs take 240
            // units, so a 200-unit list allows 40. Each notch moves 12 units.
            int most = Math.max(0, signs.size() * 24 - (listBottom() - panelTop() - 22));
            listScroll = Mth.clamp(listScroll - (int) (scrollY * 12), 0, most);
            return true;
        }
        if (inView(mouseX, mouseY)) {
            float r = modelRadius();
            // Each notch scales the goal distance by 0.88, clamped between half and six times the
            // model radius.
            distTo = Mth.clamp(distTo * (float) Math.pow(0.88, scrollY), r * 0.5f, r * 6);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape goes through onClose without setting cancelled, so it keeps and sends changes
        // like Done.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Ctrl+Z undoes and Ctrl+Y redoes through the same methods as the footer buttons.
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_Z) {
            undo();
            return true;
        }
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }
        // Delete and Backspace remove the selected sign only while the text field is unfocused,
        // and are consumed even with nothing selected.
        if (!text.isFocused() && (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE)) {
            removeSelected();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void tick() {
        super.tick();
        Minecraft mc = Minecraft.getInstance();
        // Close when the vehicle is gone, out of reach or no longer markable,
        // or when the marking kit is no longer equipped.
        if (vehicle.isRemoved() || mc.player == null || !(vehicle instanceof Markable m) || !m.takesMarkings()
                || mc.player.distanceToSqr(vehicle) > MarkingKitItem.REACH * MarkingKitItem.REACH || !MarkingKitItem.equipped(mc.player)) {
            // Marked as cancelled, so a forced close sends nothing.
            cancelled = true;
            onClose();
        }
    }

    /**
     * UI click sound for selections, tiles, frames and swatches.
     */
    private void click() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.4f));
    }

    /**
     * Spray sound played when signs are laid or a drag is dropped.
     */
    private void spray() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.DYE_USE, 1.1f, 0.6f));
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the world keeps ticking while it is open.
        return false;
    }

    @Override
    public void onClose() {
        // Sends the whole set, keyed by entity id, only when not cancelled, not already sent and
        // different from the opening state.
        Markings now = new Markings(signs);
        if (!cancelled && !sent && !now.equals(original)) {
            sent = true;
            PacketDistributor.sendToServer(new MarkingsPayload(vehicle.getId(), now.save()));
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // When sent, the preview is set to the final signs; otherwise it is cleared with null, so
        // unsent edits vanish from the model. The layer is then settled, and its ghost and capture
        // are cleared.
        MarkingLayer.preview(vehicle, sent ? new Markings(signs) : null);
        MarkingLayer.settle(vehicle);
        MarkingLayer.ghost(null, null);
        MarkingLayer.capture(null);
        super.removed();
    }
}
