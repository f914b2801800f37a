// Stand-in for NeoForge's RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Only items take extensions here; NeoForge's event also registers them for blocks, fluids and mob
 * effects.
 */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (this.items.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate item extensions for " + item);
            }
        }
    }

    // Host-internal: the extensions of an item (DEFAULT when it registered none).
    public IClientItemExtensions of(Item item) {
        return items.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }
}
