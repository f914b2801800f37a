/*
 * Tests the control tablet screen, opened by pressing use with the tablet in the main hand. The
 * held tablet has no mission plan component while the screen is open, and closing with escape must
 * add one. Pressing launch with no target set must keep the screen open and leave no entity in the
 * level except players.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallanor.registry.ModComponents;
import com.vallanor.registry.ModItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

class TabletScreenTest extends ClientGame {
    private static void open() {
        hold(ModItems.CONTROL_TABLET.get());
        game.press(mc.options.keyUse);
        assertInstanceOf(TabletScreen.class, mc.screen);
    }

    @Test
    void closingSavesThePlanOnTheServersTablet() {
        open();
        assertFalse(sp.getMainHandItem().has(ModComponents.MISSION_PLAN.get()));
        escape();
        assertNull(mc.screen);
        assertTrue(sp.getMainHandItem().has(ModComponents.MISSION_PLAN.get()));
    }

    @Test
    void launchWithoutATargetIsRefused() {
        open();
        click("screen.vallanor.tablet.launch");
        assertInstanceOf(TabletScreen.class, mc.screen);
        for (Entity e : level().allEntities()) assertInstanceOf(Player.class, e);
    }
}
