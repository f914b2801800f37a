/*
 * Registers the mod's single creative-mode tab through a deferred register under the "vallanor"
 * namespace. Everything the tab needs (title, position, icon, contents) is captured in lambdas. As
 * a result, the items referenced from ModItems are looked up only when the game builds or draws
 * the tab, not when this class loads. The contents are a fixed, hand-ordered list.
 */
package com.vallanor.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration state.
 */
public final class ModTabs {

    /**
     * Static initializers run in textual order, so this must stay above MAIN, which calls
     * REGISTRY.register.
     */
    public static final DeferredRegister<CreativeModeTab> REGISTRY =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "vallanor");

    /**
     * The outer supplier builds the tab only when the register is processed, and the holder yields
     * it afterwards. The title is a translatable key, so without a language entry for it the raw
     * key text is shown. The icon is wrapped in a supplier as well, so GERAN2 is resolved only
     * when the icon is needed.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = REGISTRY.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.vallanor"))
                    // Place this tab after the Combat tab.
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> ModItems.GERAN2.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Entries appear in the tab in exactly this order, and each accept adds
                        // one stack of count 1. Vanilla's display builder throws an
                        // IllegalStateException when the same stack is added twice, so each item
                        // may be listed only once.
                        output.accept(ModItems.GERAN2.get());
                        output.accept(ModItems.FP2.get());
                        output.accept(ModItems.HORNET.get());
                        output.accept(ModItems.LANCET.get());
                        output.accept(ModItems.GERAN4.get());
                        output.accept(ModItems.GERAN5.get());
                        output.accept(ModItems.BANDEROL.get());
                        output.accept(ModItems.STORM_SHADOW.get());
                        output.accept(ModItems.TAURUS.get());
                        output.accept(ModItems.FP5.get());
                        output.accept(ModItems.ORION.get());
                        output.accept(ModItems.MQ9.get());
                        output.accept(ModItems.CONTROL_TABLET.get());
                        output.accept(ModItems.LAUNCH_RAMP.get());
                        output.accept(ModItems.HORNET_RAMP.get());
                        output.accept(ModItems.CONTAINER_CAMO.get());
                        output.accept(ModItems.AMMO_CRATE.get());
                        output.accept(ModItems.CAMO_NET.get());
                        output.accept(ModItems.WRENCH.get());
                        output.accept(ModItems.MARKING_KIT.get());
                        // Several entries are followed directly by the matching *_MISSILE item,
                        // such as STRELA10 then STRELA_MISSILE and TOR then TOR_MISSILE, which
                        // keeps each pair side by side in the tab.
                        output.accept(ModItems.STRELA10.get());
                        output.accept(ModItems.STRELA_MISSILE.get());
                        output.accept(ModItems.TOR.get());
                        output.accept(ModItems.TOR_MISSILE.get());
                        output.accept(ModItems.ROLAND.get());
                        output.accept(ModItems.ROLAND_MISSILE.get());
                        output.accept(ModItems.AVENGER.get());
                        output.accept(ModItems.AVENGER_MISSILE.get());
                        output.accept(ModItems.BUK.get());
                        output.accept(ModItems.BUK_MISSILE.get());
                        output.accept(ModItems.BUK_M3.get());
                        output.accept(ModItems.BUK_M3_MISSILE.get());
                        output.accept(ModItems.SU24M.get());
                        output.accept(ModItems.GEPARD.get());
                        output.accept(ModItems.SHILKA.get());
                        output.accept(ModItems.REPELLENT.get());
                        output.accept(ModItems.POLE21.get());
                        output.accept(ModItems.TRENCH_JAMMER.get());
                        output.accept(ModItems.TUNGUSKA.get());
                        output.accept(ModItems.DERIVATSIYA.get());
                        output.accept(ModItems.KAMAZ.get());
                        output.accept(ModItems.KAMAZ_KP.get());
                        output.accept(ModItems.KAMAZ_KASTA.get());
                        output.accept(ModItems.MAN.get());
                        output.accept(ModItems.MAN_KP.get());
                        output.accept(ModItems.MAN_TRML.get());
                        output.accept(ModItems.UAZ_PATRIOT.get());
                        output.accept(ModItems.HMMWV.get());
                        output.accept(ModItems.TIGR.get());
                        output.accept(ModItems.TYPHOON.get());
                        output.accept(ModItems.SKYNEX.get());
                        output.accept(ModItems.PANTSIR.get());
                        // The same grouping holds here. HIMARS is followed by its two pod items
                        // and TORNADO by its two rocket items. SHELL_152 follows AKATSIYA, and
                        // SHELL_155 follows both M109 and PZH2000.
                        output.accept(ModItems.HIMARS.get());
                        output.accept(ModItems.HIMARS_POD_HE.get());
                        output.accept(ModItems.HIMARS_POD_CLUSTER.get());
                        output.accept(ModItems.TORNADO.get());
                        output.accept(ModItems.TORNADO_ROCKETS_HE.get());
                        output.accept(ModItems.TORNADO_ROCKETS_CLUSTER.get());
                        output.accept(ModItems.AKATSIYA.get());
                        output.accept(ModItems.SHELL_152.get());
                        output.accept(ModItems.M109.get());
                        output.accept(ModItems.PZH2000.get());
                        // An item shows in this tab only if an accept call for it is added to this
                        // list; registering it in ModItems alone does not place it here.
                        output.accept(ModItems.SHELL_155.get());
                    })
                    .build());

    /**
     * Not instantiable; every member is static.
     */
    private ModTabs() {}
}
