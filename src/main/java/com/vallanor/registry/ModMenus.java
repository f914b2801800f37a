/*
 * Registers the one menu type for the store GUI so that menus of this type can be opened.
 */
package com.vallanor.registry;

import com.vallanor.menu.StoreMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Menu types. */
public final class ModMenus {

    /**
     * This uses the generic DeferredRegister keyed by Registries.MENU under the vallanor
     * namespace.
     */
    public static final DeferredRegister<MenuType<?>> REGISTRY =
            DeferredRegister.create(Registries.MENU, "vallanor");

    /** The store GUI. */
    public static final DeferredHolder<MenuType<?>, MenuType<StoreMenu>> STORE =
            REGISTRY.register("store", () -> new MenuType<>(StoreMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * The class only holds static registrations and is never instantiated.
     */
    private ModMenus() {}
}
