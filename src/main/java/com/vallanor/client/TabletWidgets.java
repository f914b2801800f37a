/*
 * Flat-styled widgets for a tablet screen, drawn from sprites under "tablet/" plus solid fills,
 * sharing one colour palette. Most widgets read their state from suppliers on every render and
 * report clicks through callbacks, so the owning screen keeps the real state and the widgets hold
 * little beyond layout. buttonSprite picks the background sprite for every button-like widget from
 * the active, selected, hovered and danger flags. drawCarryTile is a plain static draw call rather
 * than a widget, so the caller does its own hit testing. Stepper clamps integer changes into its
 * range, while Slider keeps its own 0–1 value and reports changes and the release.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.client.map.MapIcons;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Custom-drawn tablet widgets, built from sprite blits and flat fills.
 */
final class TabletWidgets {
    private TabletWidgets() {}

    /**
     * Palette colours are ARGB ints with full alpha, passed straight to the draw calls.
     */
    static final int TEXT = 0xFFD6DEE8;
    static final int MUTED = 0xFF7F8C9A;
    static final int HEADER = 0xFF5F7A93;
    static final int ACCENT = 0xFF35C7FF;
    static final int SUCCESS = 0xFF3BD16F;
    static final int DANGER = 0xFFFF5A4F;
    static final int WARN = 0xFFFFB347;

    /**
     * Sprite ids are namespaced through VallaNor.id under the "tablet/" folder, so "field"
     * resolves to "tablet/field".
     */
    static ResourceLocation sprite(String name) {
        return VallaNor.id("tablet/" + name);
    }

    static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * Danger buttons ignore the selected flag. Otherwise disabled wins over selected, and selected
     * wins over hover, so active, selected and hovered together gives "button_selected".
     */
    private static ResourceLocation buttonSprite(boolean active, boolean selected, boolean hovered, boolean danger) {
        if (danger) return sprite(active ? (hovered ? "danger_hover" : "danger") : "danger_disabled");
        return sprite(!active ? "button_disabled" : selected ? "button_selected" : hovered ? "button_hover" : "button");
    }

    /** Flat text button. Icon variant blits a 16x16 sprite on a button; danger plays no click sound. */
    static class Button extends AbstractButton {
        private final Runnable action;
        /**
         * Defaults to never selected, so buttons built without selected(...) never show the
         * selected look.
         */
        private BooleanSupplier selected = () -> false;
        @Nullable private ResourceLocation icon;
        private boolean danger;

        Button(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        /**
         * Builder-style setters return this so they can be chained after the constructor; an icon
         * replaces the label text when rendering.
         */
        Button icon(String name) {
            this.icon = sprite(name);
            return this;
        }

        Button selected(BooleanSupplier selected) {
            this.selected = selected;
            return this;
        }

        Button danger() {
            this.danger = true;
            return this;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        public void playDownSound(SoundManager sounds) {
            // Danger buttons skip the click sound; all others keep the default sound.
            if (!danger) super.playDownSound(sounds);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean sel = selected.getAsBoolean();
            g.blitSprite(buttonSprite(active, sel, isHoveredOrFocused(), danger), getX(), getY(), width, height);
            if (icon != null) {
                // Centres the 16x16 icon, e.g. a 20x20 button places it 2 px in from the left and
                // top edges.
                g.blitSprite(icon, getX() + (width - 16) / 2, getY() + (height - 16) / 2, 16, 16);
            } else {
                // Colour precedence is disabled, then danger (white), then selected (accent), then
                // normal text.
                int color = !active ? MUTED : danger ? 0xFFFFFFFF : sel ? ACCENT : TEXT;
                // Subtracting 8 centres a single text line vertically, e.g. a height of 20 puts
                // the text 6 px down.
                g.drawCenteredString(font(), getMessage(), getX() + width / 2, getY() + (height - 8) / 2, color);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** A munition choice: item icon with its detail text. */
    static class MunitionCard extends AbstractButton {
        private final ItemStack icon;
        private final Supplier<Component> detail;
        private final BooleanSupplier selected;
        private final Runnable action;

        MunitionCard(int x, int y, int w, int h, ItemStack icon, Component name,
                     Supplier<Component> detail, BooleanSupplier selected, Runnable action) {
            super(x, y, w, h, name);
            this.icon = icon;
            this.detail = detail;
            this.selected = selected;
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean sel = selected.getAsBoolean();
            g.blitSprite(buttonSprite(active, sel, isHoveredOrFocused(), false), getX(), getY(), width, height);
            Component d = detail.get();
            // 27 px are reserved for a 4 px left pad, the 16 px item and margins, since the text
            // area runs from x+23 to 4 px before the right edge. With width 100 and detail width
            // 40, the text starts at x+23+(73-40)/2 = x+39.
            if (font().width(d) <= width - 27) {
                // Roomy cards: item on the left, detail centred in the remainder.
                g.renderItem(icon, getX() + 4, getY() + (height - 16) / 2);
                g.drawString(font(), d, getX() + 23 + (width - 27 - font().width(d)) / 2,
                        getY() + (height - 8) / 2, sel ? 0xFFFFFFFF : MUTED, false);
            } else {
                // Narrow cards: scale the item icon to fit and overlay the detail bottom-right.
                float s = Math.min(1f, (width - 1) / 16f);
                // The scale s shrinks the item so it fits the card width: a 9 px wide card gives s
                // = 0.5, and any card 17 px or wider keeps full size. The push/pop pair keeps the
                // transform from leaking into later draws.
                g.pose().pushPose();
                g.pose().translate(getX() + (width - 16f * s) / 2f, getY() + (height - 16f * s) / 2f, 0);
                g.pose().scale(s, s, 1f);
                g.renderItem(icon, 0, 0);
                g.pose().popPose();
                // Lift the text above the item's depth.
                g.pose().pushPose();
                g.pose().translate(0, 0, 200);
                // The detail is right-aligned 3 px from the right edge and 10 px up from the
                // bottom, with a shadow for contrast over the item.
                g.drawString(font(), d, getX() + width - 3 - font().width(d), getY() + height - 10,
                        sel ? 0xFFFFFFFF : TEXT, true);
                g.pose().popPose();
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** Carry-column tile: the drone icon bearing one pylon marker (small bar = empty) per station. */
    static void drawCarryTile(GuiGraphics g, int x, int y, int w, int h, int count, int pylons,
                              Component caption, boolean selected, boolean hovered) {
        // The tile is always drawn as active, so only the selected and hover looks vary.
        g.blitSprite(buttonSprite(true, selected, hovered, false), x, y, w, h);
        // The icon size leaves 10 px at the bottom for the caption. A 30x40 tile gives min(28, 30)
        // = 28, centred 2 px below the top.
        float size = Math.min(w - 2, h - 10);
        float cx = x + w / 2f;
        float cy = y + 2 + size / 2f;
        MapIcons.draw(g, MapIcons.Icon.ORION, cx, cy, size, 0, selected ? 0xFFFFFFFF : 0xFFAAB4BE);
        for (int i = 0; i < pylons; i++) {
            // The first station sits right of the icon centre and every later station sits left,
            // each 0.2 × size away.
            float px = cx + (i == 0 ? 1 : -1) * size * 0.2f;
            float py = cy + size * 0.04f;
            // Stations with index below count get a filled marker; the rest get a 2x4 translucent
            // bar marking an empty pylon.
            if (i < count) {
                MapIcons.draw(g, MapIcons.Icon.BANDEROL, px, py, size * 0.38f, 0, selected ? 0xFFFFFFFF : 0xFFD0D8E0);
            } else {
                int ex = Math.round(px), ey = Math.round(py);
                g.fill(ex - 1, ey - 2, ex + 1, ey + 2, selected ? 0x90FFFFFF : 0x60FFFFFF);
            }
        }
        g.drawCenteredString(font(), caption, x + w / 2, y + h - 10,
                selected ? ACCENT : hovered ? TEXT : MUTED);
    }

    /** Numeric stepper on one row: label left, "- [value] +" right. Click -/+ or scroll. */
    static class Stepper extends AbstractWidget {
        /**
         * Controls are laid out from the right edge: the plus button, then the 40 px value field,
         * then the minus button. The label uses the remaining space on the left.
         */
        private static final int BTN = 14;
        private static final int VALUE_W = 40;

        private final IntSupplier get;
        private final IntConsumer set;
        private final IntSupplier max;
        private final int min;
        private final int step;
        private final IntFunction<Component> format;

        Stepper(int x, int y, int w, int h, Component label, IntSupplier get, IntConsumer set,
                int min, IntSupplier max, int step, IntFunction<Component> format) {
            super(x, y, w, h, label);
            this.get = get;
            this.set = set;
            this.min = min;
            this.max = max;
            this.step = step;
            this.format = format;
        }

        private int minusX() {
            // For width 120, minusX is x+52, the value field spans x+66 to x+106, and plusX is
            // x+106.
            return getX() + width - BTN - VALUE_W - BTN;
        }

        private int plusX() {
            return getX() + width - BTN;
        }

        private void change(int delta) {
            // The upper bound is raised to at least min, so clamp never receives inverted bounds.
            // If max is -3 and min is 0, the value pins at 0.
            set.accept(Mth.clamp(get.getAsInt() + delta, min, Math.max(min, max.getAsInt())));
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Holding Shift forces single steps whatever step is configured.
            int s = Screen.hasShiftDown() ? 1 : step;
            // Clicks on the label or the value field do nothing. The plus zone is everything from
            // plusX to the right edge.
            if (mouseX >= minusX() && mouseX < minusX() + BTN) change(-s);
            else if (mouseX >= plusX()) change(s);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Scrolling is handled only over the widget, and returning true consumes the event so
            // nothing behind it scrolls.
            if (isMouseOver(mouseX, mouseY) && scrollY != 0) {
                // signum turns any scroll amount into ±1, so one scroll event moves by exactly one
                // step.
                change((int) Math.signum(scrollY) * (Screen.hasShiftDown() ? 1 : step));
                return true;
            }
            return false;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = font();
            int y = getY();
            int cy = y + (height - 8) / 2;
            g.drawString(font, getMessage(), getX(), cy, MUTED, false);

            int value = get.getAsInt();
            // Hover is split by x position, so only the half of the control under the mouse lights
            // up.
            boolean hoverMinus = isHovered && mouseX >= minusX() && mouseX < minusX() + BTN;
            boolean hoverPlus = isHovered && mouseX >= plusX();
            // Minus appears enabled only while value > min, and plus only while value < max. These
            // greyed looks are visual only, because change() clamps anyway.
            g.blitSprite(buttonSprite(value > min, false, hoverMinus, false), minusX(), y, BTN, height);
            g.drawCenteredString(font, "-", minusX() + BTN / 2, cy, value > min ? TEXT : MUTED);
            g.blitSprite(sprite("field"), minusX() + BTN, y, VALUE_W, height);
            g.drawCenteredString(font, format.apply(value), minusX() + BTN + VALUE_W / 2, cy, 0xFFFFFFFF);
            boolean canAdd = value < max.getAsInt();
            g.blitSprite(buttonSprite(canAdd, false, hoverPlus, false), plusX(), y, BTN, height);
            g.drawCenteredString(font, "+", plusX() + BTN / 2, cy, canAdd ? TEXT : MUTED);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** Slider with a label and a value readout. */
    static class Slider extends AbstractSliderButton {
        private final Component label;
        private final DoubleFunction<Component> valueText;
        private final DoubleConsumer onChange;
        private final Runnable onRelease;

        Slider(int x, int y, int w, int h, Component label, double value,
               DoubleFunction<Component> valueText,
               DoubleConsumer onChange, Runnable onRelease) {
            // The base class stores the initial normalized value, and the label doubles as the
            // widget message for narration.
            super(x, y, w, h, label, value);
            this.label = label;
            this.valueText = valueText;
            this.onChange = onChange;
            this.onRelease = onRelease;
        }

        /**
         * Left empty so the message stays the fixed label, since renderWidget draws the label and
         * value readout itself.
         */
        @Override
        protected void updateMessage() {
        }

        /** The slider value, normalized to [0,1]. */
        double value01() {
            return value;
        }

        void set01(double v) {
            // Writes the field directly without calling applyValue, so setting the value from code
            // does not fire onChange.
            this.value = Mth.clamp(v, 0, 1);
        }

        @Override
        protected void applyValue() {
            // Called by the base slider when user input changes the value, and forwards the raw
            // 0–1 value to the owner.
            onChange.accept(this.value);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            // The base release handling runs first, then the owner is told the drag ended, e.g. to
            // commit the final value.
            super.onRelease(mouseX, mouseY);
            onRelease.run();
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = font();
            int x0 = getX(), y0 = getY();
            g.drawString(font, label, x0, y0, MUTED, false);
            Component v = valueText.apply(this.value);
            g.drawString(font, v, x0 + width - font.width(v), y0, 0xFFFFFFFF, false);
            // The track occupies the bottom 5 px of the widget, while the label and readout sit on
            // the top text line.
            int ty = y0 + height - 5;
            g.blitSprite(sprite("field"), x0, ty - 1, width, 5);
            // The fill spans the track interior, excluding a 1 px border each side. With width 102
            // and value 0.25, filled is 25 px.
            int filled = (int) Math.round(this.value * (width - 2));
            g.fill(x0 + 1, ty, x0 + 1 + filled, ty + 3, isHoveredOrFocused() ? 0xFF6AD8FF : ACCENT);
            // The knob is a dark 4x9 outline with a white 2x7 core, placed at the fill's end.
            int knob = x0 + filled;
            g.fill(knob - 1, ty - 3, knob + 3, ty + 6, 0xFF0B1016);
            g.fill(knob, ty - 2, knob + 2, ty + 5, -1);
        }
    }

    /** One-line picked entry: icon, name, detail and a drop-down arrow. */
    static class Picked extends AbstractButton {
        private final Supplier<ItemStack> icon;
        private final Supplier<Component> name;
        private final Supplier<Component> detail;
        private final BooleanSupplier open;
        private final Runnable action;

        Picked(int x, int y, int w, int h, Supplier<ItemStack> icon, Supplier<Component> name,
               Supplier<Component> detail, BooleanSupplier open, Runnable action) {
            // The message is empty because name, detail and icon all come from suppliers on each
            // render.
            super(x, y, w, h, Component.empty());
            this.icon = icon;
            this.name = name;
            this.detail = detail;
            this.open = open;
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = font();
            boolean open = this.open.getAsBoolean();
            boolean hover = isHovered();
            // Passing open as the selected flag gives the row the selected look while its
            // drop-down is showing.
            g.blitSprite(buttonSprite(active, open, hover, false), getX(), getY(), width, height);
            int cy = getY() + (height - 8) / 2;
            g.renderItem(icon.get(), getX() + 4, getY() + (height - 16) / 2);
            String arrow = open ? "\u25B2" : "\u25BC";
            // Layout runs right to left: the arrow sits 5 px from the right edge, the detail 6 px
            // left of the arrow, and the name fills from x+23 up to 4 px before the detail.
            int ax = getX() + width - 5 - font.width(arrow);
            g.drawString(font, arrow, ax, cy, hover || open ? ACCENT : MUTED, false);
            Component d = detail.get();
            int dx = ax - 6 - font.width(d);
            g.drawString(font, d, dx, cy, MUTED, false);
            Component n = name.get();
            int room = dx - 4 - (getX() + 23);
            // An over-long name is cut to the widest prefix that still leaves room for the
            // ellipsis. Rebuilding it as a literal from getString drops any styling it had.
            if (font.width(n) > room) {
                n = Component.literal(font.plainSubstrByWidth(n.getString(), room - font.width("\u2026")) + "\u2026");
            }
            g.drawString(font, n, getX() + 23, cy, 0xFFFFFFFF, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
