/*
 * Drives the jet strike map from start to finish. Each test builds an airborne Su-24M carrying one
 * Storm Shadow with the player seated, then opens the map with the use key. It marks a ground
 * point straight ahead, confirms, and presses attack. The missile count afterwards shows whether
 * the shot left: a point 600 blocks ahead drops the count to zero, while a point 60 blocks ahead
 * keeps it at one and shows the too-close hint.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Stores;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class JetStrikeScreenTest extends ClientGame {
    /** A Su-24M in the air with one Storm Shadow and the player at the stick; use opens the strike map. */
    private static Su24mEntity open() {
        Su24mEntity jet = ModEntities.SU24M.get().create(level());
        jet.moveTo(0.5, 100, 0.5, 0, 0);
        level().addFreshEntity(jet);
        // This missile makes missiles() start at 1, so a count of 0 after the attack means it was
        // fired.
        Stores.hang(jet, MunitionTypes.STORM_SHADOW);
        sp.startRiding(jet, true);
        game.ticks(1);
        client(jet).airborne = true;
        game.press(mc.options.keyUse);
        assertInstanceOf(JetStrikeScreen.class, mc.screen);
        return jet;
    }

    private static void strikeAt(Su24mEntity jet, double ahead) {
        // The point keeps the jet's x and lies ahead along +z, since yaw 0 faces +z; its y is 0.
        clickMap(BlockPos.containing(jet.getX(), 0, jet.getZ() + ahead));
        click("screen.vallanor.jet_strike.done");
        assertNull(mc.screen);
        game.press(mc.options.keyAttack);
    }

    @Test
    void attackFiresAtThePlannedTarget() {
        Su24mEntity jet = open();
        strikeAt(jet, 600);
        assertEquals(0, jet.missiles());
    }

    @Test
    void aTargetTooCloseIsRefused() {
        Su24mEntity jet = open();
        strikeAt(jet, 60);
        assertEquals(1, jet.missiles());
        assertEquals("message.vallanor.jet.too_close", hint());
    }
}
