// Stand-in for Minecraft's Screenshot.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    // Writes a blank PNG of the target's size to <gameDirectory>/screenshots/<name>.
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        // A null name is not replaced by a timestamped file name, as the real grab does.
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            BufferedImage image = new BufferedImage(Math.max(1, target.width), Math.max(1, target.height),
                    BufferedImage.TYPE_INT_ARGB);
            ImageIO.write(image, "png", file);
            messages.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            messages.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
