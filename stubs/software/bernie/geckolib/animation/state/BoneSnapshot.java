// Stand-in for GeckoLib's BoneSnapshot.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** A bone's offset and rotation at one moment. */
public class BoneSnapshot {
    /**
     * Unlike GeckoLib's BoneSnapshot, no scale is kept.
     */
    private final float offsetX, offsetY, offsetZ, rotX, rotY, rotZ;

    public BoneSnapshot(GeoBone bone) {
        offsetX = bone.getPosX(); offsetY = bone.getPosY(); offsetZ = bone.getPosZ();
        rotX = bone.getRotX(); rotY = bone.getRotY(); rotZ = bone.getRotZ();
    }

    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
}
