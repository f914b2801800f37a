// Stand-in for GeckoLib's DefaultedGeoModel.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** Resources by convention: geo/<subtype>/<path>.geo.json, textures/<subtype>/<path>.png, animations/<subtype>/<path>.animation.json. */
public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    protected DefaultedGeoModel(ResourceLocation assetSubpath) {
        String ns = assetSubpath.getNamespace(), path = assetSubpath.getPath();
        this.model = ResourceLocation.fromNamespaceAndPath(ns, "geo/" + subtype() + "/" + path + ".geo.json");
        this.texture = ResourceLocation.fromNamespaceAndPath(ns, "textures/" + subtype() + "/" + path + ".png");
        this.animation = ResourceLocation.fromNamespaceAndPath(ns, "animations/" + subtype() + "/" + path + ".animation.json");
    }

    /** The folder under geo/, textures/ and animations/: "entity", "item"... */
    protected abstract String subtype();

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }
}
