/*
 * Tests the radar scope of a KamAZ radar truck, opened with the use key from seat 1. Pressing
 * raise on a truck standing still puts the mast into RAISING. After the truck is moved 1.5 blocks
 * and a tick passes, raise leaves the mast STOWED and shows the stop-first hint.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.registry.ModEntities;

import org.junit.jupiter.api.Test;

class RadarScreenTest extends ClientGame {
    /** A radar truck with the player in its second seat, the scope opened with the use key. */
    private static RadarTruckEntity open() {
        RadarTruckEntity radar = spawn(ModEntities.KAMAZ_KASTA, 6, 0);
        radar.board(sp, 1);
        game.ticks(1);
        game.press(mc.options.keyUse);
        assertInstanceOf(RadarScreen.class, mc.screen);
        return radar;
    }

    @Test
    void raiseStartsTheServersMast() {
        RadarTruckEntity radar = open();
        click("screen.vallanor.radar.raise");
        assertEquals(RadarTruckEntity.Stance.RAISING, radar.stance());
    }

    @Test
    void raisingWhileRollingIsRefused() {
        RadarTruckEntity radar = open();
        radar.moveTo(radar.getX(), radar.getY(), radar.getZ() + 1.5);
        game.ticks(1);
        click("screen.vallanor.radar.raise");
        assertEquals(RadarTruckEntity.Stance.STOWED, radar.stance());
        assertEquals("message.vallanor.radar.stop_first", hint());
    }
}
