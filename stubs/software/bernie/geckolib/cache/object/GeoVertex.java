// Stand-in for GeckoLib's GeoVertex.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A cube corner, in block units, with its texture coordinates (0..1). */
public record GeoVertex(Vector3f position, float texU, float texV) {
    public GeoVertex(double x, double y, double z) {
        this(new Vector3f((float) x, (float) y, (float) z), 0, 0);
    }

    public GeoVertex withUVs(float texU, float texV) {
        return new GeoVertex(position, texU, texV);
    }
}
