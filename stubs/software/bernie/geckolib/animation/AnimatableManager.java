// Stand-in for GeckoLib's AnimatableManager.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        List<AnimationController<? extends GeoAnimatable>> list = new ArrayList<>();
        animatable.registerControllers(new ControllerRegistrar(list));
        Map<String, AnimationController<T>> byName = new LinkedHashMap<>();
        for (AnimationController<? extends GeoAnimatable> c : list) byName.put(c.getName(), (AnimationController<T>) c);
        this.controllers = Collections.unmodifiableMap(byName);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    /** Triggers {@code animName} on the named controller, or on the first controller that has it. */
    public void tryTriggerAnimation(@Nullable String controllerName, String animName) {
        synchronized (this) {
            if (controllerName != null) {
                AnimationController<T> c = controllers.get(controllerName);
                if (c != null) c.tryTriggerAnimation(animName);
                return;
            }
            for (AnimationController<T> c : controllers.values()) if (c.tryTriggerAnimation(animName)) return;
        }
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            this.controllers.addAll(Arrays.asList(controllers));
            return this;
        }
    }
}
