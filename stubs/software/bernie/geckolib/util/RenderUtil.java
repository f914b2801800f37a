// Stand-in for GeckoLib's RenderUtil.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/** Pose math for bones and cubes: offsets and pivots are in pixels, rotations in radians. */
public final class RenderUtil {
    private RenderUtil() {}

    /** Offset, then rotation and scale about the pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        if (bone.getRotZ() != 0 || bone.getRotY() != 0 || bone.getRotX() != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        }
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    /** The cube's own rotation about its pivot. */
    public static void prepMatrixForCube(PoseStack poseStack, GeoCube cube) {
        float px = (float) cube.pivot().x / 16f, py = (float) cube.pivot().y / 16f, pz = (float) cube.pivot().z / 16f;
        poseStack.translate(px, py, pz);
        poseStack.mulPose(new Quaternionf().rotationZYX((float) cube.rotation().z, (float) cube.rotation().y, (float) cube.rotation().x));
        poseStack.translate(-px, -py, -pz);
    }
}
