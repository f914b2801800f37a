/*
 * Holds a drone's ordered markings as an immutable list and moves them to and from item stacks.
 * The compact constructor drops null and invisible markings and keeps at most MAX, so every
 * instance, whether built directly or loaded, follows those rules. save writes the list under
 * "Signs", load reads it back, and of and onto read or write that tag through the stack's MARKINGS
 * component.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * All markings of one drone, in order. Stored on item stacks as a {@link CustomData} component.
 */
public record Markings(List<Marking> signs) {
    /** Most markings kept. */
    public static final int MAX = 16;
    public static final Markings EMPTY = new Markings(List.of());

    /**
     * Order is kept and the cap applies after filtering: with 20 visible markings, the first 16
     * stay and the last 4 are dropped.
     */
    public Markings {
        List<Marking> kept = new java.util.ArrayList<>();
        for (Marking sign : signs) if (sign != null && sign.visible()) {
            if (kept.size() < MAX) kept.add(sign);
        }
        signs = List.copyOf(kept);
    }

    public boolean isEmpty() { return signs.isEmpty(); }

    /** Number of marks drawn: a mirrored marking counts twice. */
    public int painted() {
        int n = 0;
        // With three markings where one is mirrored, the result is 1 + 1 + 2 = 4.
        for (Marking sign : signs) n += sign.mirrored() ? 2 : 1;
        return n;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // An empty set saves as an empty tag with no "Signs" key, which load turns back into
        // EMPTY.
        if (!signs.isEmpty()) {
            ListTag list = new ListTag();
            for (Marking sign : signs) list.add(sign.save());
            tag.put("Signs", list);
        }
        return tag;
    }

    public static Markings load(CompoundTag tag) {
        if (tag == null || !tag.contains("Signs", Tag.TAG_LIST)) return EMPTY;
        ListTag list = tag.getList("Signs", Tag.TAG_COMPOUND);
        List<Marking> signs = new java.util.ArrayList<>();
        for (int i = 0; i < list.size() && signs.size() < MAX; i++) {
            signs.add(Marking.load(list.getCompound(i)));
        }
        return new Markings(signs);
    }

    public static Markings of(ItemStack stack) {
        CustomData data = stack.get(ModComponents.MARKINGS.get());
        return data == null ? EMPTY : load(data.copyTag());
    }

    /** Stamps (or clears) the markings on an item stack; returns the stack for chaining. */
    public ItemStack onto(ItemStack stack) {
        // Empty markings remove the component rather than storing an empty tag, so of() returns
        // EMPTY either way.
        if (isEmpty()) stack.remove(ModComponents.MARKINGS.get());
        else stack.set(ModComponents.MARKINGS.get(), CustomData.of(save()));
        return stack;
    }
}
