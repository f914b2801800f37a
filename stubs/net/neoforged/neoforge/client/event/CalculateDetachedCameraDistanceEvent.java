// Stand-in for NeoForge's CalculateDetachedCameraDistanceEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

// How far a detached (third-person) camera backs off from the entity's eye.
public class CalculateDetachedCameraDistanceEvent extends Event {
    private final Camera camera;
    private final boolean cameraFlipped;
    private final float entityScale;
    private float distance;

    public CalculateDetachedCameraDistanceEvent(Camera camera, boolean cameraFlipped, float entityScale, float distance) {
        this.camera = camera;
        this.cameraFlipped = cameraFlipped;
        this.entityScale = entityScale;
        this.distance = distance;
    }

    public Camera getCamera() { return camera; }
    public boolean isCameraFlipped() { return cameraFlipped; }
    public float getEntityScale() { return entityScale; }
    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
}
