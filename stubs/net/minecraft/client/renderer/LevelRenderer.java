// Stand-in for Minecraft's LevelRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Draws the level: the stand-in keeps no chunk meshes, only which sections were marked dirty, and renders entities. */
public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();
    private int renderedEntities;

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    /** Packed light of a block: sky light where a level sees the sky there, no block light. */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return LightTexture.pack(0, level instanceof Level l && l.canSeeSky(pos) ? 15 : 0);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add((long) sectionX << 42 ^ (long) (sectionY & 0xFFFFF) << 22 ^ sectionZ & 0x3FFFFFL);
    }

    public String getSectionStatistics() {
        return String.format("Sections dirty: %d, entities rendered: %d", dirtySections.size(), renderedEntities);
    }

    /**
     * Host-internal: renders each entity of the client level the frustum sees (not the camera's own entity
     * in first person) through the entity render dispatcher, camera-relative, then ends the batches.
     */
    public void renderEntities(ClientLevel level, Camera camera, Frustum frustum, float partialTick, PoseStack poseStack,
                               MultiBufferSource.BufferSource buffers) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        dispatcher.prepare(level, camera);
        Vec3 cam = camera.getPosition();
        frustum.prepare(cam.x, cam.y, cam.z);
        renderedEntities = 0;
        for (Entity e : level.entitiesForRendering()) {
            if (e == camera.getEntity() && !camera.isDetached()) continue;
            if (!dispatcher.shouldRender(e, frustum, cam.x, cam.y, cam.z)) continue;
            double x = e.xo + (e.getX() - e.xo) * partialTick - cam.x;
            double y = e.yo + (e.getY() - e.yo) * partialTick - cam.y;
            double z = e.zo + (e.getZ() - e.zo) * partialTick - cam.z;
            float yaw = e.yRotO + wrapDegrees(e.getYRot() - e.yRotO) * partialTick;
            dispatcher.render(e, x, y, z, yaw, partialTick, poseStack, buffers, getLightColor(level, e.blockPosition()));
            renderedEntities++;
        }
        buffers.endBatch();
        dirtySections.clear();
    }

    private static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
