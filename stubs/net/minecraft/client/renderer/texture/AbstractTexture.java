// Stand-in for Minecraft's AbstractTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture with a GL name; loading reads its images, binding draws nothing. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public void load(ResourceManager resourceManager) throws IOException {
    }

    public void bind() {
        getId();
    }

    @Override
    public void close() {
    }
}
