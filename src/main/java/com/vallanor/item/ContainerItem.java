/*
 * Supplies BuildingItem with the camouflaged container entity type, a doorway value of 4.5 and the
 * name container_camo; this class adds nothing else.
 */
package com.vallanor.item;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.registry.ModEntities;

import net.minecraft.world.item.Item;

/** Places the camouflaged container building. */
public class ContainerItem extends BuildingItem<ContainerEntity> {
    public ContainerItem(Properties props) {
        super(props, ModEntities.CONTAINER_CAMO, /* doorway */ 4.5, "container_camo");
    }
}
