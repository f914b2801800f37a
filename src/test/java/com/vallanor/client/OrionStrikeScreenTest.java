/*
 * Tests the Orion drone's strike map, which is reached through the drone's camera. open() spawns
 * the drone 70 blocks above the player with one Banderol and launches it toward a point 4000
 * blocks down +z. It lets the drone fly for five ticks, puts the player on its camera and opens
 * the map with the use key. leaveTheCamera runs after every test, so no test starts still watching
 * a drone. The tests check that launch fires at a marked point, that the course tool leaves the
 * target alone, and that a cleared target blocks launch.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.vallanor.entity.OrionEntity;
import com.vallanor.mission.OrionCamera;
import com.vallanor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OrionStrikeScreenTest extends ClientGame {
    @AfterEach
    void leaveTheCamera() {
        OrionCamera.leave(sp);
    }

    /** An Orion in flight with one Banderol, watched through its camera; use opens the strike map. */
    private static OrionEntity open() {
        OrionEntity orion = ModEntities.ORION.get().create(level());
        orion.moveTo(0.5, sp.getY() + 70, 0.5, 0, 0);
        level().addFreshEntity(orion);
        orion.hangBanderol();
        orion.launch(List.of(), new Vec3(0.5, sp.getY(), 4000), 120, sp.getUUID());
        game.ticks(5);
        OrionCamera.watch(sp, orion);
        game.ticks(2);
        game.press(mc.options.keyUse);
        assertInstanceOf(OrionStrikeScreen.class, mc.screen);
        return orion;
    }

    private static BlockPos ahead(OrionEntity orion) {
        // The point is 300 blocks ahead along +z at y 0, taken from where the drone is at the
        // moment of the call.
        return BlockPos.containing(orion.getX(), 0, orion.getZ() + 300);
    }

    @Test
    void launchReleasesTheBanderolAtTheMarkedPoint() {
        OrionEntity orion = open();
        clickMap(ahead(orion));
        click("screen.vallanor.strike.launch");
        assertEquals(0, orion.carriedCount());
    }

    @Test
    void courseMapClickedWithTheWaypointToolLeavesTheTarget() {
        OrionEntity orion = open();
        click("screen.vallanor.strike.mode.course");
        clickMap(ahead(orion));
        // With the course tool, the click does not move the target to the point about 300 ahead,
        // so it stays near the launch point 4000 down +z.
        assertTrue(orion.target().z > 3000, "the drone was sent to " + orion.target());
    }

    @Test
    void launchWithTheTargetClearedIsRefused() {
        OrionEntity orion = open();
        BlockPos at = ahead(orion);
        clickMap(at);
        // A second click on the same point, with mouse button 1, clears the mark, so launch has
        // nothing to fire at and the screen stays open.
        clickMap(at, 1);
        click("screen.vallanor.strike.launch");
        assertEquals(1, orion.carriedCount());
        assertInstanceOf(OrionStrikeScreen.class, mc.screen);
    }
}
