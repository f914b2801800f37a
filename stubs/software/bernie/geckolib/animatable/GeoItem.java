// Stand-in for GeckoLib's GeoItem.
package software.bernie.geckolib.animatable;

import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface GeoItem extends SingletonGeoAnimatable {
    /** A stack's animatable id, kept on the stack (copies keep it; it is not saved). */
    DataComponentType<Long> ANIMATABLE_ID = DataComponentType.<Long>builder().build();
    AtomicLong NEXT_ID = new AtomicLong();

    /** The stack's animatable id, assigning a fresh one if it has none. */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        Long id = stack.get(ANIMATABLE_ID);
        if (id == null) {
            id = NEXT_ID.getAndIncrement();
            stack.set(ANIMATABLE_ID, id);
        }
        return id;
    }

    /** The stack's animatable id, or {@code Long.MAX_VALUE} if it has none. */
    static long getId(ItemStack stack) {
        return stack.getOrDefault(ANIMATABLE_ID, Long.MAX_VALUE);
    }
}
