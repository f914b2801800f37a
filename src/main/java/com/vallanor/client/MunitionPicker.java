package com.vallanor.client;

import com.vallanor.entity.MunitionTypes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Searchable dropdown for picking a munition kind by name, grouped by {@link MunitionTypes.Group}.
 *
 * <p>Passing kinds to {@code only} restricts the list to those kinds under a single heading,
 * preceded by an empty choice while no search text is entered.</p>
 */
final class MunitionPicker {

    static final int W = 214;

    /**
     * Layout sizes in GUI pixels: PAD is the inner margin, BAR the height of the search bar and
     * its buttons, HEAD the heading height above a section's tiles, and MAX_QUERY the longest
     * search text accepted.
     */
    private static final int PAD = 6;
    private static final int BAR = 14;
    private static final int TILE_H = 34;
    private static final int GAP = 3;
    private static final int HEAD = 13;
    /**
     * Smallest tile width that columns() allows before it drops a column.
     */
    private static final int MIN_TILE = 62;
    private static final int MAX_QUERY = 24;

    /** Shared by all pickers: when set, only kinds the player has are listed (ignored in creative). */
    private static boolean onlyHave;
    /**
     * One icon stack per kind, built the first time icon() asks for it and reused on later frames.
     */
    private static final Map<MunitionTypes, ItemStack> ICONS = new EnumMap<>(MunitionTypes.class);

    static ItemStack icon(MunitionTypes type) {
        return ICONS.computeIfAbsent(type, t -> new ItemStack(t.item()));
    }

    /**
     * Supplies the id of the current choice; an empty string marks the empty choice as selected.
     */
    private final Supplier<String> picked;
    /**
     * Receives the chosen kind, or null when the empty choice is clicked or entered.
     */
    private final Consumer<MunitionTypes> pick;
    private final ToIntFunction<MunitionTypes> have;
    private final BooleanSupplier creative;

    /**
     * Hit rectangle of one drawn tile, half-open on its right and bottom edges; a null type is the
     * empty choice.
     */
    private record Tile(int x, int y, int w, int h, @Nullable MunitionTypes type) {
        boolean has(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
    /**
     * Holds only the tiles drawn in the last render, so clicks can hit only tiles that were
     * visible.
     */
    private final List<Tile> tiles = new ArrayList<>();

    /** When set, the picker lists only these kinds under one heading. */
    @Nullable private Supplier<List<MunitionTypes>> only;
    private Supplier<Component> onlyHead = Component::empty;

    private boolean open;
    private String query = "";
    /**
     * Pixel offset into the list; mouseScrolled may push it out of range, and the next render
     * clamps it.
     */
    private double scroll;
    private int x0, y0, x1, y1;
    private float k = 1F;
    /**
     * Edges of the button as x0, y0, x1, y1, filled in during render.
     */
    private final int[] haveBox = new int[4];
    private final int[] closeBox = new int[4];

    MunitionPicker(Supplier<String> picked, Consumer<MunitionTypes> pick,
                   ToIntFunction<MunitionTypes> have, BooleanSupplier creative) {
        this.picked = picked;
        this.pick = pick;
        this.have = have;
        this.creative = creative;
    }

    /**
     * The kinds supplier is read again on every call to shown(), so the list follows changes
     * without rebuilding the picker.
     */
    MunitionPicker only(Supplier<List<MunitionTypes>> kinds, Supplier<Component> head) {
        this.only = kinds;
        this.onlyHead = head;
        return this;
    }


    boolean isOpen() {
        return open;
    }

    /**
     * Opening always starts with an empty query at the top of the list.
     */
    void toggle() {
        if (open) {
            close();
        } else {
            open = true;
            query = "";
            scroll = 0;
        }
    }

    void close() {
        open = false;
    }

    /** Rectangle the picker occupies; {@code k} scales it to screen pixels for the scissor. */
    void setBounds(int x0, int y0, int x1, int y1, float k) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.k = k;
    }

    /**
     * False while closed, so a closed picker lets every mouse event pass through.
     */
    boolean contains(double mx, double my) {
        return open && mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }


    /** A run of tiles under one heading. In {@code only} mode with no query, the first tile is the empty choice. */
    private record Section(Component head, List<MunitionTypes> types) {}

    /**
     * Builds the sections from the current query and filter; "all" is true when the filter is off
     * or the player is in creative. In only mode the null entry is added only for an empty query,
     * so that section is dropped only when a search matches nothing. In grouped mode the EnumMap
     * yields groups in declaration order and skips any group with no match.
     */
    private List<Section> shown() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        boolean all = !onlyHave || creative.getAsBoolean();
        List<Section> out = new ArrayList<>();
        if (only != null) {
            List<MunitionTypes> list = new ArrayList<>();
            if (q.isEmpty()) list.add(null);
            for (MunitionTypes t : only.get())
                if ((all || have.applyAsInt(t) > 0) && (q.isEmpty() || matches(t, q))) list.add(t);
            if (!list.isEmpty()) out.add(new Section(onlyHead.get(), list));
            return out;
        }
        Map<MunitionTypes.Group, List<MunitionTypes>> by = new EnumMap<>(MunitionTypes.Group.class);
        for (MunitionTypes t : MunitionTypes.ALL)
            if ((all || have.applyAsInt(t) > 0) && (q.isEmpty() || matches(t, q)))
                by.computeIfAbsent(t.group(), g -> new ArrayList<>()).add(t);
        by.forEach((g, list) -> out.add(new Section(
                Component.translatable("screen.vallanor.tablet.group." + g.id), list)));
        return out;
    }

    /**
     * The query arrives trimmed and lowercased; the translated short name and the item name are
     * lowercased before the substring test.
     */
    private static boolean matches(MunitionTypes t, String q) {
        return t.id.contains(q)
                || Component.translatable("screen.vallanor.tablet.short." + t.id).getString()
                        .toLowerCase(Locale.ROOT).contains(q)
                || t.item().getDescription().getString().toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Space below the search bar, 5 pixels under it.
     */
    private int listTop() {
        return y0 + PAD + BAR + 5;
    }

    private int listBottom() {
        return y1 - PAD;
    }

    /**
     * For a width of 214: (214 - 12 + 3) / (62 + 3) = 205 / 65 = 3 columns, never fewer than 2.
     */
    private int columns() {
        return Math.max(2, (x1 - x0 - PAD * 2 + GAP) / (MIN_TILE + GAP));
    }

    /**
     * For width 214 and 3 columns: (214 - 12 - 6) / 3 = 65 pixels per tile.
     */
    private int tileW(int cols) {
        return (x1 - x0 - PAD * 2 - GAP * (cols - 1)) / cols;
    }

    /**
     * Rows are rounded up: 7 kinds in 3 columns give 3 rows, so 13 + 3 * 37 + 2 = 126 pixels.
     */
    private static int sectionH(int n, int cols) {
        return HEAD + ((n + cols - 1) / cols) * (TILE_H + GAP) + 2;
    }

    private static void blit(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h) {
        g.blitSprite(sprite, x, y, w, h);
    }


    void render(GuiGraphics g, int mx, int my) {
        tiles.clear();
        if (!open) return;
        Font font = TabletWidgets.font();
        // The whole picker is raised on the z axis so it draws over the widgets beneath it.
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        g.fill(x0, y0, x1, y1, 0xF00B1016);
        blit(g, TabletWidgets.sprite("panel"), x0, y0, x1 - x0, y1 - y0);

        int bx = x0 + PAD;
        // The top bar is laid out from the right: the close button, then the "have" toggle sized
        // to its label, and the search field takes what is left.
        int by = y0 + PAD;
        set(closeBox, x1 - PAD - BAR, by, x1 - PAD, by + BAR);
        Component haveLabel = Component.translatable("screen.vallanor.tablet.pick.have");
        int haveW = font.width(haveLabel) + 10;
        set(haveBox, closeBox[0] - GAP - haveW, by, closeBox[0] - GAP, by + BAR);
        int fieldW = haveBox[0] - GAP - bx;
        blit(g, TabletWidgets.sprite("field"), bx, by, fieldW, BAR);
        if (query.isEmpty()) {
            g.drawString(font, Component.translatable("screen.vallanor.tablet.pick.search"),
                    bx + 4, by + 3, 0xFF7F8C9A, false);
        } else {
            // A trailing underscore blinks on and off every 500 ms as a cursor.
            String text = query + (System.currentTimeMillis() / 500 % 2 == 0 ? "_" : "");
            while (text.length() > 1 && font.width(text) > fieldW - 8) text = text.substring(1);
            g.drawString(font, text, bx + 4, by + 3, 0xFFFFFFFF, false);
        }

        boolean overHave = in(haveBox, mx, my);
        boolean overClose = in(closeBox, mx, my);
        blit(g, TabletWidgets.sprite(onlyHave ? "button_selected" : overHave ? "button_hover" : "button"),
                haveBox[0], haveBox[1], haveW, BAR);
        g.drawCenteredString(font, haveLabel, haveBox[0] + haveW / 2, by + 3,
                onlyHave ? 0xFF35C7FF : 0xFFD6DEE8);
        blit(g, TabletWidgets.sprite(overClose ? "button_hover" : "button"),
                closeBox[0], closeBox[1], BAR, BAR);
        g.drawCenteredString(font, "×", closeBox[0] + BAR / 2, by + 3,
                overClose ? 0xFFFF5A4F : 0xFFD6DEE8);

        List<Section> shown = shown();
        int cols = columns();
        int tw = tileW(cols);
        int top = listTop();
        int bottom = listBottom();
        int content = 0;
        for (Section s : shown) content += sectionH(s.types().size(), cols);
        // Largest scroll offset: content of 250 pixels in a 100-pixel list gives 150, and content
        // that fits gives 0.
        double most = Math.max(0, content - (bottom - top));
        scroll = Mth.clamp(scroll, 0, most);

        boolean inList = mx >= x0 && mx < x1 && my >= top && my < bottom;
        Tile hovered = null;
        // The clip rectangle is scaled by k into screen pixels and inset by one pixel on each
        // side.
        g.enableScissor(Math.round((x0 + 1) * k), Math.round(top * k),
                Math.round((x1 - 1) * k), Math.round(bottom * k));
        int y = top - (int) Math.round(scroll);
        for (Section s : shown) {
            Component head = s.head();
            g.drawString(font, head, x0 + PAD, y + 2, 0xFF5F7A93, false);
            g.fill(x0 + PAD + font.width(head) + 4, y + 6, x1 - PAD, y + 7, 0xFF1F2A36);
            List<MunitionTypes> list = s.types();
            for (int i = 0; i < list.size(); i++) {
                Tile tile = new Tile(x0 + PAD + (i % cols) * (tw + GAP),
                        y + HEAD + (i / cols) * (TILE_H + GAP), tw, TILE_H, list.get(i));
                // Tiles wholly above or below the list are neither drawn nor recorded, so they
                // cannot be clicked.
                if (tile.y + TILE_H < top || tile.y > bottom) continue;
                boolean hover = inList && tile.has(mx, my);
                if (hover) hovered = tile;
                drawTile(g, font, tile, hover);
                tiles.add(tile);
            }
            y += sectionH(list.size(), cols);
        }
        if (shown.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.vallanor.tablet.pick.none"),
                    (x0 + x1) / 2, top + 12, 0xFF7F8C9A);
        }
        g.disableScissor();

        if (most > 0) {
            int track = bottom - top;
            // Thumb length is proportional to the visible share, at least 12: a track of 100 over
            // content of 250 gives 40.
            int thumb = Math.max(12, (int) ((double) track * track / content));
            // With scroll at 75 of a maximum of 150, the thumb sits halfway down the free track of
            // 60, at top + 30.
            int ty = top + (int) Math.round((track - thumb) * scroll / most);
            g.fill(x1 - 4, top, x1 - 2, bottom, 0xFF141C25);
            g.fill(x1 - 4, ty, x1 - 2, ty + thumb, 0xFF35C7FF);
        }
        if (hovered != null) {
            Component text = hovered.type == null
                    ? Component.translatable("screen.vallanor.tablet.pylon.empty")
                    : hovered.type.item().getDescription().copy().append(Component.literal(
                            creative.getAsBoolean() ? "  ∞" : "  ×" + have.applyAsInt(hovered.type)));
            int w = font.width(text) + 8;
            // The tooltip is pulled left so it does not run past the picker's right edge.
            int hx = Math.min(mx + 10, x1 - w);
            int hy = my + 12;
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            blit(g, TabletWidgets.sprite("panel_header"), hx, hy, w, BAR);
            g.drawString(font, text, hx + 4, hy + 3, 0xFFD6DEE8, false);
            g.pose().popPose();
        }
        g.pose().popPose();
    }

    private void drawTile(GuiGraphics g, Font font, Tile t, boolean hover) {
        if (t.type == null) {
            boolean sel = picked.get().isEmpty();
            blit(g, TabletWidgets.sprite(sel ? "button_selected" : hover ? "button_hover" : "button"),
                    t.x, t.y, t.w, t.h);
            g.drawCenteredString(font, "—", t.x + t.w / 2, t.y + 8, 0xFF7F8C9A);
            g.drawCenteredString(font, Component.translatable("screen.vallanor.tablet.pylon.empty"),
                    t.x + t.w / 2, t.y + t.h - 10, sel ? 0xFF35C7FF : 0xFFD6DEE8);
            return;
        }
        boolean sel = t.type.id.equals(picked.get());
        boolean inf = creative.getAsBoolean();
        int n = have.applyAsInt(t.type);
        // An empty stack outside creative dims the tile, unless it is the current choice, and
        // turns its count red.
        boolean none = n == 0 && !inf;
        blit(g, TabletWidgets.sprite(sel ? "button_selected" : hover ? "button_hover" : "button"),
                t.x, t.y, t.w, t.h);
        g.renderItem(icon(t.type), t.x + (t.w - 16) / 2, t.y + 4);
        // Lift the overlay and text above the rendered item.
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        if (none && !sel) g.fill(t.x + 1, t.y + 1, t.x + t.w - 1, t.y + t.h - 1,
                hover ? 0x40000000 : 0x80000000);
        String count = inf ? "∞" : "×" + n;
        g.drawString(font, count, t.x + t.w - 3 - font.width(count), t.y + 3,
                none ? 0xFFFF5A4F : 0xFFD6DEE8, true);
        Component name = Component.translatable("screen.vallanor.tablet.short." + t.type.id);
        int nw = font.width(name);
        // Shrinks the name to fit in the tile less 4 pixels: a name 80 wide on a 65 tile scales by
        // 61 / 80, about 0.76. The (1 - s) * 4 shift then moves it down so it stays near the
        // tile's bottom.
        float s = Math.min(1F, (t.w - 4) / (float) nw);
        g.pose().translate(t.x + t.w / 2f, t.y + t.h - 10 + (1 - s) * 4, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, name, -nw / 2, 0, sel ? 0xFF35C7FF : none ? 0xFF7F8C9A : 0xFFD6DEE8, false);
        g.pose().popPose();
    }


    private static void set(int[] box, int a, int b, int c, int d) {
        box[0] = a;
        box[1] = b;
        box[2] = c;
        box[3] = d;
    }

    private static boolean in(int[] box, double mx, double my) {
        return mx >= box[0] && mx < box[2] && my >= box[1] && my < box[3];
    }

    /**
     * Any click inside the open picker is consumed, even one with another button, so it never
     * reaches widgets below. Toggling the filter resets scroll because the list changes length.
     */
    boolean mouseClicked(double mx, double my, int button) {
        if (!contains(mx, my)) return false;
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;
        if (in(closeBox, mx, my)) {
            click();
            close();
        } else if (in(haveBox, mx, my)) {
            click();
            onlyHave = !onlyHave;
            scroll = 0;
        } else if (my >= listTop() && my < listBottom()) {
            for (Tile t : tiles)
                if (t.has(mx, my)) {
                    click();
                    choose(t.type);
                    break;
                }
        }
        return true;
    }

    boolean mouseScrolled(double mx, double my, double dy) {
        if (!contains(mx, my)) return false;
        // Each wheel notch moves one tile row; a positive dy (wheel up) moves toward the top.
        scroll -= dy * (TILE_H + GAP);
        return true;
    }

    boolean charTyped(char c) {
        if (!open) return false;
        // Control characters, DEL and the section sign are refused, as is anything past MAX_QUERY.
        // The key is still consumed while the picker is open.
        if (c >= ' ' && c != 127 && c != '§' && query.length() < MAX_QUERY) {
            query += c;
            scroll = 0;
        }
        return true;
    }

    boolean keyPressed(int key) {
        if (!open) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> close();
            // Enter takes the first entry of the first section; every section holds at least one
            // entry, and in only mode with no query that entry is the null empty choice.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> shown().stream().findFirst()
                    .ifPresent(s -> choose(s.types().get(0)));
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // Control+Backspace clears the whole query, and Backspace on an empty query leaves
                // it empty.
                query = Screen.hasControlDown() || query.isEmpty()
                        ? "" : query.substring(0, query.length() - 1);
                scroll = 0;
            }
            // Keys the picker does not handle are left to the rest of the screen.
            default -> { return false; }
        }
        return true;
    }

    /**
     * The callback runs before the picker closes, and null selects the empty choice.
     */
    private void choose(@Nullable MunitionTypes type) {
        pick.accept(type);
        close();
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
    }
}
