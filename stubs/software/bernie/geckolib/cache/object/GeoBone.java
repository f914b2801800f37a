// Stand-in for GeckoLib's GeoBone.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import software.bernie.geckolib.animation.state.BoneSnapshot;

/** A named bone: pivot (pixels), rotation (radians), offset (pixels) and scale, its cubes and child bones. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;
    private boolean childrenHidden;
    private boolean trackingMatrices;
    private BoneSnapshot initialSnapshot;
    /**
     * Only a world-space matrix is kept. GeckoLib's bone also records model-space and local-space
     * matrices when it is tracked.
     */
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() { return name; }
    @Nullable public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public void updatePivot(float x, float y, float z) { pivotX = x; pivotY = y; pivotZ = z; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float v) { rotX = v; }
    public void setRotY(float v) { rotY = v; }
    public void setRotZ(float v) { rotZ = v; }
    public void updateRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float v) { posX = v; }
    public void setPosY(float v) { posY = v; }
    public void setPosZ(float v) { posZ = v; }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float v) { scaleX = v; }
    public void setScaleY(float v) { scaleY = v; }
    public void setScaleZ(float v) { scaleZ = v; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; setChildrenHidden(hidden); }
    public boolean isHidingChildren() { return childrenHidden; }
    public void setChildrenHidden(boolean hide) { childrenHidden = hide; }

    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean track) { trackingMatrices = track; }

    /** The pose the bone was baked in; null until saved. */
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
    public void saveInitialSnapshot() { if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this); }

    public void setWorldSpaceMatrix(Matrix4f m) { worldSpaceMatrix.set(m); }

    /** Where the bone's pivot was last drawn in the world (tracked bones only; zero until then). */
    public Vector3d getWorldPosition() {
        return new Vector3d(worldSpaceMatrix.m30(), worldSpaceMatrix.m31(), worldSpaceMatrix.m32());
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}
