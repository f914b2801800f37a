// Stand-in for Minecraft's CreativeModeInventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;

// The creative inventory: the tab shown is the one selected (the mod's debug scene selects it by reflection).
public class CreativeModeInventoryScreen extends Screen {
    private final LocalPlayer player;
    private final FeatureFlagSet enabledFeatures;
    private final boolean operatorTabs;
    private CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean operatorTabs) {
        super(Component.empty());
        this.player = player;
        this.enabledFeatures = enabledFeatures;
        this.operatorTabs = operatorTabs;
    }

    private void selectTab(CreativeModeTab tab) {
        this.selectedTab = tab;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
