// Stand-in for GeckoLib's KeyFrameData.
package software.bernie.geckolib.animation.keyframe.event.data;

public abstract class KeyFrameData {
    private final double startTick;

    protected KeyFrameData(double startTick) {
        this.startTick = startTick;
    }

    public double getStartTick() {
        return startTick;
    }
}
