// Stand-in for GeckoLib's GeoQuad.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** One face of a cube: four vertices and the face's normal. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
