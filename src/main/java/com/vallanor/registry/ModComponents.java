/*
 * Declares three item data components under the vallanor namespace. Each one is saved with its
 * persistent codec and sent to clients with its stream codec. The holders resolve only after
 * REGISTRY has been registered.
 */
package com.vallanor.registry;

import com.vallanor.item.MissionPlan;
import com.vallanor.item.TabletLink;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data components. */
public final class ModComponents {
    public static final DeferredRegister.DataComponents REGISTRY =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE,
                    "vallanor");

    /**
     * Tablet link data is written to disk with TabletLink.CODEC and to the network with
     * TabletLink.STREAM_CODEC.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TabletLink>>
            TABLET_LINK = REGISTRY.registerComponentType("tablet_link",
                    b -> b.persistent(TabletLink.CODEC)
                            .networkSynchronized(TabletLink.STREAM_CODEC));

    /**
     * Mission plans use the same pairing: MissionPlan.CODEC for saving and
     * MissionPlan.STREAM_CODEC for client sync.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<MissionPlan>>
            MISSION_PLAN = REGISTRY.registerComponentType("mission_plan",
                    b -> b.persistent(MissionPlan.CODEC)
                            .networkSynchronized(MissionPlan.STREAM_CODEC));

    /** Markings, stored as custom data. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CustomData>>
            MARKINGS = REGISTRY.registerComponentType("markings",
                    b -> b.persistent(CustomData.CODEC)
                            .networkSynchronized(CustomData.STREAM_CODEC));

    private ModComponents() {
    }
}
