// Stand-in for Minecraft's ParticleRenderType.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;
import org.jetbrains.annotations.Nullable;

/** How a group of particles is batched: each sheet type begins a quad batch. */
public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = sheet("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = sheet("PARTICLE_SHEET_TRANSLUCENT");

    /** A batch for this type's particles, or null for particles that draw themselves. */
    @Nullable
    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);

    private static ParticleRenderType sheet(String name) {
        return new ParticleRenderType() {
            @Override
            public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
                return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
