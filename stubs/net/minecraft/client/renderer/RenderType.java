// Stand-in for Minecraft's RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** A named batch kind: vertex format, primitive mode, buffer size and the state shards it draws with. */
public class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> EYES = new ConcurrentHashMap<>();
    private static final RenderType GUI = create("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432, false, false,
            CompositeState.builder().setShaderState(shader("gui")).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST).createCompositeState(false));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder().setShaderState(shader("rendertype_lightning")).setWriteMaskState(COLOR_WRITE)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY).createCompositeState(false));
    private static final RenderType DEBUG_QUADS = create("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL).createCompositeState(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final CompositeState state;

    /**
     * This class is concrete here and holds its shards as plain data, while Minecraft's RenderType
     * is abstract, create builds a subclass of it, and drawing a batch sets up and clears GL state
     * through the shards.
     */
    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderStateShard shader(String name) {
        return new RenderStateShard(name) {};
    }

    private static Function<ResourceLocation, RenderType> entity(String name, RenderStateShard shader, RenderStateShard transparency,
                                                                 boolean translucent) {
        // The outline flag is !translucent, so entityTranslucent gets false here, while
        // Minecraft's one-argument entityTranslucent passes true.
        return texture -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, translucent,
                CompositeState.builder().setShaderState(shader).setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency).setCullState(NO_CULL).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(!translucent));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture,
                entity("entity_cutout_no_cull", RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, false));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture,
                entity("entity_translucent", RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY, true));
    }

    public static RenderType eyes(ResourceLocation texture) {
        return EYES.computeIfAbsent(texture, t -> create("eyes", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setShaderState(shader("rendertype_eyes")).setTextureState(new TextureStateShard(t, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setWriteMaskState(COLOR_WRITE).createCompositeState(false)));
    }

    public static RenderType gui() { return GUI; }
    public static RenderType lightning() { return LIGHTNING; }
    public static RenderType debugQuads() { return DEBUG_QUADS; }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }
    public CompositeState state() { return state; }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + state + "]";
    }

    /** The shards of a render type, and whether it draws an outline. */
    public static final class CompositeState {
        private final List<RenderStateShard> states;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = List.copyOf(states);
            this.outline = outline;
        }

        public static Builder builder() {
            return new Builder();
        }

        public List<RenderStateShard> states() { return states; }
        public boolean outline() { return outline; }

        @Override
        public String toString() {
            return states.toString();
        }

        public static final class Builder {
            private final List<RenderStateShard> states = new ArrayList<>();

            /**
             * This builder keeps only the shards that were set, in call order, dropping null and
             * keeping both on a repeated call, while Minecraft's builder starts every state at a
             * default and a later set call replaces the earlier one.
             */
            private Builder with(@Nullable RenderStateShard shard) {
                if (shard != null) states.add(shard);
                return this;
            }

            public Builder setShaderState(RenderStateShard shard) { return with(shard); }
            public Builder setTextureState(RenderStateShard shard) { return with(shard); }
            public Builder setTransparencyState(RenderStateShard shard) { return with(shard); }
            public Builder setWriteMaskState(RenderStateShard shard) { return with(shard); }
            public Builder setDepthTestState(RenderStateShard shard) { return with(shard); }
            public Builder setCullState(RenderStateShard shard) { return with(shard); }
            public Builder setLightmapState(RenderStateShard shard) { return with(shard); }
            public Builder setOverlayState(RenderStateShard shard) { return with(shard); }
            public Builder setLayeringState(RenderStateShard shard) { return with(shard); }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(states, outline);
            }
        }
    }
}
