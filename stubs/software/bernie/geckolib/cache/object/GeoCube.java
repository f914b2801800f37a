// Stand-in for GeckoLib's GeoCube.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/** A baked cube: its faces (null where a face has no texture), pivot and size in pixels, rotation in radians. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
