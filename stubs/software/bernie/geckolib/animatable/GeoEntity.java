// Stand-in for GeckoLib's GeoEntity.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.util.GeckoLibUtil;

public interface GeoEntity extends GeoAnimatable {
    /** Starts a triggerable animation on this entity and, from the server, on its client copy. */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        Entity self = (Entity) this;
        getAnimatableInstanceCache().getManagerForId(self.getId()).tryTriggerAnimation(controllerName, animName);
        if (!self.level().isClientSide && GeckoLibUtil.clientCopy(self) instanceof GeoEntity copy && copy != this) {
            copy.getAnimatableInstanceCache().getManagerForId(self.getId()).tryTriggerAnimation(controllerName, animName);
        }
    }

    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).tickCount;
    }
}
