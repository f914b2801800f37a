// Stand-in for Minecraft's TextureSheetParticle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** A camera-facing square of {@code quadSize} showing one sprite, turned by its roll. */
public abstract class TextureSheetParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        super(level, x, y, z, dx, dy, dz);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) setSprite(sprites.get(age, lifetime));
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    /**
     * A missing sprite gives the full 0 to 1 texture range in this stub, unlike Minecraft, where
     * these getters read the sprite directly and a null sprite throws.
     */
    protected float getU0() { return sprite == null ? 0 : sprite.getU0(); }
    protected float getU1() { return sprite == null ? 1 : sprite.getU1(); }
    protected float getV0() { return sprite == null ? 0 : sprite.getV0(); }
    protected float getV1() { return sprite == null ? 1 : sprite.getV1(); }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float cx = (float) (Mth.lerp(partialTick, xo, x) - cam.x);
        float cy = (float) (Mth.lerp(partialTick, yo, y) - cam.y);
        float cz = (float) (Mth.lerp(partialTick, zo, z) - cam.z);
        float size = getQuadSize(partialTick);
        float angle = Mth.lerp(partialTick, oRoll, roll);
        float cos = Mth.cos(angle), sin = Mth.sin(angle);
        Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        int light = getLightColor(partialTick);
        float[][] corners = {{1, -1, u1, v1}, {1, 1, u1, v0}, {-1, 1, u0, v0}, {-1, -1, u0, v1}};
        for (float[] c : corners) {
            float a = c[0] * cos - c[1] * sin, b = c[0] * sin + c[1] * cos;
            buffer.addVertex(cx + (left.x() * a + up.x() * b) * size, cy + (left.y() * a + up.y() * b) * size,
                            cz + (left.z() * a + up.z() * b) * size)
                    .setUv(c[2], c[3]).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }
}
