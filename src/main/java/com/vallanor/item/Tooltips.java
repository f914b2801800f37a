package com.vallanor.item;

import com.vallanor.entity.Markings;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The shared tooltip lines of the mod's items. */
public final class Tooltips {
    private Tooltips() {
    }

    /** One gray tooltip line per line of the translated text. */
    public static void add(List<Component> lines, String key) {
        for (String line : Component.translatable(key).getString().split("\n"))
            lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
    }

    /** How many markings the stack carries, when it carries any. */
    public static void markings(List<Component> lines, ItemStack stack) {
        Markings markings = Markings.of(stack);
        if (!markings.isEmpty())
            lines.add(Component.translatable("tooltip.vallanor.markings", markings.signs().size())
                    .withStyle(ChatFormatting.DARK_AQUA));
    }
}
