// Stand-in for GeckoLib's SoundKeyframeData.
package software.bernie.geckolib.animation.keyframe.event.data;

public class SoundKeyframeData extends KeyFrameData {
    private final String sound;

    public SoundKeyframeData(double startTick, String sound) {
        super(startTick);
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }
}
