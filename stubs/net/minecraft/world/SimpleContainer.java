// Stand-in for Minecraft's SimpleContainer.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a fixed-size array of slots. setChanged does nothing here, while Minecraft's
 * SimpleContainer notifies its listeners, and no listeners can be added at all. setItem ignores a
 * slot outside 0..size-1, where Minecraft's would throw an IndexOutOfBoundsException.
 */
public class SimpleContainer implements Container {
    private final int size;
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = stacks.clone();
    }

    @Override
    public int getContainerSize() { return size; }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items[slot] : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        if (s.isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return taken;
    }

    /** Takes up to `count` of `item` from the slots, last slot first. */
    public ItemStack removeItemType(Item item, int count) {
        ItemStack out = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0 && out.getCount() < count; i--) {
            ItemStack s = items[i];
            if (s.is(item)) {
                int n = Math.min(count - out.getCount(), s.getCount());
                s.shrink(n);
                out.grow(n);
                if (s.isEmpty()) items[i] = ItemStack.EMPTY;
            }
        }
        if (!out.isEmpty()) setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items[slot] = ItemStack.EMPTY;
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= size) return;
        items[slot] = stack;
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Adds as much of `stack` as fits; returns what is left over. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack left = stack.copy();
        for (int i = 0; i < size && !left.isEmpty(); i++) {
            ItemStack s = items[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, left)) {
                int n = Math.min(getMaxStackSize(s) - s.getCount(), left.getCount());
                if (n > 0) {
                    s.grow(n);
                    left.shrink(n);
                }
            }
        }
        for (int i = 0; i < size && !left.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int n = Math.min(getMaxStackSize(left), left.getCount());
                items[i] = left.split(n);
            }
        }
        setChanged();
        return left.isEmpty() ? ItemStack.EMPTY : left;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public void setChanged() { }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    /** Refills the container from a list made by createTag (the slots are filled in order). */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!s.isEmpty()) addItem(s);
        }
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) list.add(s.save(registries));
        return list;
    }

    @Override
    public String toString() { return Arrays.toString(items); }
}
