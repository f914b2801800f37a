// Stand-in for GeckoLib's SingletonGeoAnimatable.
package software.bernie.geckolib.animatable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    /** Animatables registered for syncing, by class name. */
    Map<String, GeoAnimatable> SYNCED = new ConcurrentHashMap<>();

    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        SYNCED.put(animatable.getClass().toString(), animatable);
    }

    /** Starts a triggerable animation of the instance {@code instanceId}; client and server share the singleton. */
    default void triggerAnim(Entity relatedEntity, long instanceId, @Nullable String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object object) {
        return System.nanoTime() / 50_000_000d;
    }
}
