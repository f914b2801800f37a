// Stand-in for GeckoLib's ParticleKeyframeData.
package software.bernie.geckolib.animation.keyframe.event.data;

public class ParticleKeyframeData extends KeyFrameData {
    private final String effect;
    private final String locator;

    public ParticleKeyframeData(double startTick, String effect, String locator) {
        super(startTick);
        this.effect = effect;
        this.locator = locator;
    }

    public String getEffect() { return effect; }
    public String getLocator() { return locator; }
}
