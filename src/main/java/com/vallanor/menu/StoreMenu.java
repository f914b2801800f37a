package com.vallanor.menu;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.registry.ModMenus;

import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The store's menu: its 27 slots above the player's inventory, and its reach, which a button
 * click sets in steps of {@link ContainerEntity#RANGE_STEP} blocks, held to the slider's bounds.
 */
public class StoreMenu extends AbstractContainerMenu {
    /** Top of the store's slots and of the player's inventory, in the screen. */
    private static final int STORE_Y = 26, INVENTORY_Y = 148;

    private final Container store;
    private final ContainerData reach;

    /** The client's side, filled in by the server. */
    public StoreMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(ContainerEntity.SLOTS), new SimpleContainerData(1));
    }

    public StoreMenu(int id, Inventory inventory, Container store, ContainerData reach) {
        super(ModMenus.STORE.get(), id);
        checkContainerSize(store, ContainerEntity.SLOTS);
        checkContainerDataCount(reach, 1);
        this.store = store;
        this.reach = reach;
        store.startOpen(inventory.player);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(store, col + row * 9, 8 + col * 18, STORE_Y + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, INVENTORY_Y + 58));
        }
        addDataSlots(reach);
    }

    /** The store's reach, in blocks. */
    public int range() {
        return reach.get(0);
    }

    /** Button {@code id} sets the reach to {@code id} steps, held to the slider's bounds. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        int steps = Mth.clamp(id, ContainerEntity.MIN_RANGE / ContainerEntity.RANGE_STEP,
                ContainerEntity.MAX_RANGE / ContainerEntity.RANGE_STEP);
        reach.set(0, steps * ContainerEntity.RANGE_STEP);
        return true;
    }

    /** Shift-click: store to inventory, inventory to store. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack was = stack.copy();
        if (index < ContainerEntity.SLOTS) {
            if (!moveItemStackTo(stack, ContainerEntity.SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, ContainerEntity.SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return was;
    }

    @Override
    public boolean stillValid(Player player) {
        return store.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        store.stopOpen(player);
    }
}
