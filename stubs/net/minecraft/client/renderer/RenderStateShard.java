// Stand-in for Minecraft's RenderStateShard.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** One piece of GL state a render type sets up (shader, texture, blending, depth, culling...); named only here. */
public abstract class RenderStateShard {
    public static final RenderStateShard POSITION_COLOR_SHADER = shard("position_color");
    public static final RenderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = shard("rendertype_entity_cutout_no_cull");
    public static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = shard("rendertype_entity_translucent");
    public static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = shard("rendertype_entity_translucent_emissive");
    public static final RenderStateShard NO_TRANSPARENCY = shard("no_transparency");
    public static final RenderStateShard LIGHTNING_TRANSPARENCY = shard("lightning_transparency");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = shard("translucent_transparency");
    public static final RenderStateShard COLOR_WRITE = shard("color_write");
    public static final RenderStateShard LEQUAL_DEPTH_TEST = shard("depth_test_lequal");
    public static final RenderStateShard NO_DEPTH_TEST = shard("depth_test_always");
    public static final RenderStateShard NO_CULL = shard("no_cull");
    public static final RenderStateShard LIGHTMAP = shard("lightmap");
    public static final RenderStateShard OVERLAY = shard("overlay");
    public static final RenderStateShard POLYGON_OFFSET_LAYERING = shard("polygon_offset_layering");

    protected final String name;

    /**
     * Takes only a name here, while Minecraft's constructor also takes the setup and clear actions
     * that change GL state when the shard is used.
     */
    protected RenderStateShard(String name) {
        this.name = name;
    }

    private static RenderStateShard shard(String name) {
        return new RenderStateShard(name) {};
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * In this stub texture, blur and mipmap only feed toString and texture(), while Minecraft's
     * texture shard binds the texture with those filter settings on setup.
     */
    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture");
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }

        public ResourceLocation texture() {
            return texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }
}
