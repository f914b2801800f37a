// Stand-in for GeckoLib's AutoGlowingGeoLayer.
package software.bernie.geckolib.renderer.layer;

public class AutoGlowingGeoLayer<T extends software.bernie.geckolib.animatable.GeoAnimatable> extends GeoRenderLayer<T> {
}
