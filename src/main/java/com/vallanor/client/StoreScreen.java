/*
 * Draws the ammo store panel for a StoreMenu and lets the player set the store's reach with a
 * slider. rangeOf turns the slider's 0..1 position into a reach, and toValue turns a reach back
 * into a position. When the slider's final callback runs, the chosen reach is sent to the menu as
 * an inventory button click. While the slider is not held, containerTick snaps it back to
 * menu.range(), so the menu's value overrides the slider on each tick. The label pass also shows
 * the total number of ammo crates in the store slots.
 */
package com.vallanor.client;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.menu.StoreMenu;
import com.vallanor.registry.ModItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Ammo store screen with a reach slider that is sent to the menu as a button click. */
public class StoreScreen extends AbstractContainerScreen<StoreMenu> {
    private static final int SUPPLY_Y = 86;
    private static final int INVENTORY_HEADER_Y = 135;

    private TabletWidgets.Slider slider;
    /**
     * True from the slider's value callback until its final callback. While it is set,
     * containerTick does not overwrite a value the player is still changing.
     */
    private boolean held;

    public StoreScreen(StoreMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 235;
    }

    @Override
    protected void init() {
        super.init();
        slider = addRenderableWidget(new TabletWidgets.Slider(leftPos + 8, topPos + SUPPLY_Y + 12, imageWidth - 16, 20,
                Component.translatable("screen.vallanor.store.reach"), toValue(menu.range()),
                v -> Component.translatable("gui.vallanor.map.scale", rangeOf(v)),
                v -> held = true,
                () -> {
                    held = false;
                    // The button id is the reach divided by RANGE_STEP. rangeOf returns MIN_RANGE
                    // plus whole steps, so the id is MIN_RANGE / RANGE_STEP plus the step count,
                    // using integer division.
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, rangeOf(slider.value01()) / ContainerEntity.RANGE_STEP);
                }));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Reaches are compared as ints, not doubles, so a slider position that rounds to the
        // current step is left where it is.
        if (!held && rangeOf(slider.value01()) != menu.range()) slider.set01(toValue(menu.range()));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // renderBg draws in screen coordinates, so leftPos and topPos are added to every position.
        int x = leftPos, y = topPos;
        g.blitSprite(TabletWidgets.sprite("panel"), x, y, imageWidth, imageHeight);
        g.blitSprite(TabletWidgets.sprite("panel_header"), x, y, imageWidth, 22);
        g.renderItem(new ItemStack(ModItems.AMMO_CRATE.get()), x + 5, y + 3);
        for (Slot slot : menu.slots) {
            // Each field is 18 pixels square, one pixel larger on every side than the 16-pixel
            // slot it frames.
            g.blitSprite(TabletWidgets.sprite("field"), x + slot.x - 1, y + slot.y - 1, 18, 18);
        }
        rule(g, x + 8, y + SUPPLY_Y, imageWidth - 16, Component.translatable("screen.vallanor.store.supply"));
        rule(g, x + 8, y + INVENTORY_HEADER_Y, imageWidth - 16, playerInventoryTitle);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // renderLabels coordinates are relative to the panel's top-left corner, unlike renderBg.
        g.drawString(font, title, 25, 8, TabletWidgets.TEXT, false);
        int crates = 0;
        // Only the first ContainerEntity.SLOTS menu slots are summed, and items other than ammo
        // crates in them are ignored.
        for (int i = 0; i < ContainerEntity.SLOTS; i++) {
            ItemStack stack = menu.slots.get(i).getItem();
            if (stack.is(ModItems.AMMO_CRATE.get())) crates += stack.getCount();
        }
        Component count = Component.translatable("screen.vallanor.store.crates", crates);
        // The count is right-aligned 8 pixels from the panel edge and uses the WARN colour when at
        // least one crate is present.
        g.drawString(font, count, imageWidth - 8 - font.width(count), 8, crates > 0 ? TabletWidgets.WARN : TabletWidgets.MUTED, false);
        Component hint = Component.translatable("screen.vallanor.store.hint");
        g.drawString(font, hint, (imageWidth - font.width(hint)) / 2, SUPPLY_Y + 35, TabletWidgets.MUTED, false);
    }

    private void rule(GuiGraphics g, int x, int y, int w, Component label) {
        g.drawString(font, label, x, y, TabletWidgets.HEADER, false);
        int lx = x + font.width(label) + 4;
        // Draws a one-pixel line at y + 4 that starts 4 pixels past the label text and runs to x +
        // w.
        g.fill(lx, y + 4, x + w, y + 5, 0x5035C7FF);
    }

    // reach runs from 32 to 2560 in steps of 16
    private static int rangeOf(double v) {
        // Math.round moves the slider to the nearest step. For example, v = 0.5 gives 79 steps, so
        // the reach is MIN_RANGE + 79 * RANGE_STEP.
        int steps = 158;
        return ContainerEntity.MIN_RANGE + (int) Math.round(v * steps) * ContainerEntity.RANGE_STEP;
    }

    private static double toValue(int range) {
        // Inverse of rangeOf. 2528 equals rangeOf's 158 steps times 16. The result is clamped to
        // 0..1, so a range outside the span puts the slider at one end.
        return Math.max(0.0, Math.min(1.0, (range - ContainerEntity.MIN_RANGE) / 2528.0));
    }
}
