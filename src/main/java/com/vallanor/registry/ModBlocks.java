/*
 * Registers one block for every Prop constant under the vallanor namespace and keeps each deferred
 * handle in PROPS, keyed by its prop. Tall props get TallPropBlock and the rest get PropBlock.
 */
package com.vallanor.registry;

import com.vallanor.block.Prop;
import com.vallanor.block.PropBlock;
import com.vallanor.block.TallPropBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Decorative prop blocks. */
public final class ModBlocks {
    public static final DeferredRegister.Blocks REGISTRY =
            DeferredRegister.createBlocks("vallanor");
    /**
     * EnumMap iterates in Prop declaration order.
     */
    public static final Map<Prop, DeferredBlock<PropBlock>> PROPS = new EnumMap<>(Prop.class);

    static {
        for (Prop prop : Prop.values()) {
            // The supplier runs only when the registry fires, not at class load. All props share
            // green map colour, strength 1 and no occlusion, and differ only in sound and height.
            PROPS.put(prop, REGISTRY.register(prop.id, () -> {
                BlockBehaviour.Properties props = BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_GREEN).strength(1.0f).sound(prop.sound)
                        .noOcclusion().isSuffocating((s, l, p) -> false)
                        .isViewBlocking((s, l, p) -> false);
                // Both suffocation and view-blocking checks above return false, so standing inside
                // a prop neither hurts nor darkens the view.
                return prop.tall ? new TallPropBlock(prop, props) : new PropBlock(prop, props);
            }));
        }
    }

    private ModBlocks() {
    }
}
