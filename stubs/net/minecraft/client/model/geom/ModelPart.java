// Stand-in for Minecraft's ModelPart.
package net.minecraft.client.model.geom;

/** One part of a vanilla model: its offset (pixels) and rotation (radians). */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    public void resetPose() {
        x = y = z = 0;
        xRot = yRot = zRot = 0;
    }
}
