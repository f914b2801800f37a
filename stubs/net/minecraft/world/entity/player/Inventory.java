// Stand-in for Minecraft's Inventory.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final Player player;
    public final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    public final ItemStack[] armor = new ItemStack[4];
    public final ItemStack[] offhand = new ItemStack[1];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        clearContent();
    }


    public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("container.inventory"); }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items[selected] : ItemStack.EMPTY; }

    private ItemStack[] arrayOf(int slot) {
        return slot < INVENTORY_SIZE ? items : slot < INVENTORY_SIZE + 4 ? armor : offhand;
    }

    private int indexIn(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < INVENTORY_SIZE + 4 ? slot - INVENTORY_SIZE : slot - SLOT_OFFHAND;
    }

    @Override
    public int getContainerSize() { return INVENTORY_SIZE + 4 + 1; }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return arrayOf(slot)[indexIn(slot)];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < getContainerSize()) arrayOf(slot)[indexIn(slot)] = stack;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * Does nothing here; Minecraft increments a change counter.
     */
    @Override
    public void setChanged() { }

    @Override
    public boolean stillValid(Player player) { return !this.player.isRemoved() && player.distanceToSqr(this.player) <= 64.0; }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(armor, ItemStack.EMPTY);
        Arrays.fill(offhand, ItemStack.EMPTY);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.length; i++) if (items[i].isEmpty()) return i;
        return -1;
    }

    /** Adds as much of `stack` as fits (the stack shrinks by what went in); true if all of it went in. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.copyAndClear());
            return true;
        }
        if (stack.isStackable()) {
            for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
                for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
                    ItemStack here = items[i];
                    // The first pass tries only the selected slot; Minecraft also tries the
                    // offhand slot before the rest.
                    if (pass == 0 && i != selected) continue;
                    if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                        int room = Math.min(here.getMaxStackSize(), getMaxStackSize()) - here.getCount();
                        int moved = Math.min(room, stack.getCount());
                        if (moved > 0) {
                            here.grow(moved);
                            stack.shrink(moved);
                        }
                    }
                }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items[free] = stack.split(moved);
        }
        return true;
    }

    /** Adds `stack`, dropping what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    @Override
    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }
}
