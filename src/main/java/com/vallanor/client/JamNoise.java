/*
 * Draws a screen-wide jamming overlay whose strength follows a jam level, and draws nothing at
 * 0.05 or below. Above that it scatters grey speckles and horizontal scan lines, and both grow in
 * number with the level. At 0.7 or more it also darkens the whole screen and swaps the steady
 * interference warning for a blinking lost-signal warning in the middle of the screen.
 */
package com.vallanor.client;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

final class JamNoise {
    private static final int SHADOW = 0xC0000000;
    private static final int WARN = 0xFFFFAA00;
    private static final int LOST = 0xFFFF5555;

    private JamNoise() {
    }

    static void draw(GuiGraphics guiGraphics, Font font, float jam) {
        if (jam <= 0.05f) {
            return;
        }
        var width = guiGraphics.guiWidth();
        var height = guiGraphics.guiHeight();
        // The seed changes only every 50 ms, so frames drawn inside the same 50 ms window repeat
        // the same noise pattern instead of flickering each frame.
        var random = RandomSource.create(Util.getMillis() / 50L);
        if (jam >= 0.7f) {
            guiGraphics.fill(0, 0, width, height, 0xD0303438);
        }

        // The count is quadratic in jam: at 0.5 on a 320×240 GUI, 0.25·76800/40 gives 480
        // speckles.
        var speckles = (int) (jam * jam * width * height / 40f);
        for (var index = 0; index < speckles; index++) {
            var x = random.nextInt(width);
            var y = random.nextInt(height);
            var size = 1 + random.nextInt(2);
            var level = 90 + random.nextInt(166);
            // Alpha falls in 100–239 and grey level in 90–255, packed as ARGB with equal red,
            // green and blue.
            guiGraphics.fill(x, y, x + size, y + size,
                    (100 + random.nextInt(140)) << 24 | level << 16 | level << 8 | level);
        }

        // Jam 0.5 gives 5 lines; line alpha rises from 40 toward 160 as jam approaches 1.
        var scanLines = (int) (jam * 10f);
        for (var index = 0; index < scanLines; index++) {
            var y = random.nextInt(height);
            var thickness = 1 + random.nextInt(3);
            var level = 140 + random.nextInt(116);
            guiGraphics.fill(0, y, width, y + thickness,
                    (int) (40 + jam * 120) << 24 | level << 16 | level << 8 | level);
        }

        var warning = Component.translatable(jam >= 0.7f
                ? "hud.vallanor.jam.lost" : "hud.vallanor.jam.interference");
        var colour = jam >= 0.7f ? LOST : WARN;
        var warningWidth = font.width(warning);
        var x = (width - warningWidth) / 2;
        var y = jam >= 0.7f ? height / 2 - 4 : 22;
        guiGraphics.fill(x - 4, y - 3, x + warningWidth + 4, y + 11, SHADOW);
        // At the lost level the text shows only while millis/400 is even, so it blinks every 400
        // ms; the shadow box stays drawn.
        if (jam < 0.7f || Util.getMillis() / 400L % 2L == 0L) {
            guiGraphics.drawString(font, warning, x, y, colour, false);
        }
    }
}
