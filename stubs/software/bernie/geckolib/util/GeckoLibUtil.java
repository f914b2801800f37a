// Stand-in for GeckoLib's GeckoLibUtil.
package software.bernie.geckolib.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    /** One manager for an entity; one per instance id for a singleton (item) animatable. */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new AnimatableInstanceCache(animatable);
    }

    /** The client level's copy of a server entity (same id), when a client runs in this process. */
    @Nullable
    public static Entity clientCopy(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        return mc == null || mc.level == null ? null : mc.level.getEntity(entity.getId());
    }
}
