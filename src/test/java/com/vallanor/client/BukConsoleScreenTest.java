package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.UUID;

import com.vallanor.entity.BukEntity;
import com.vallanor.entity.Geran2Entity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.registry.ModEntities;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BukConsoleScreenTest extends ClientGame {
    /**
     * Static, so each call of open replaces it; a test reads the drone of its own open.
     */
    private static Geran2Entity drone;

    /**
     * A Buk with the player in the operator's seat, the player's raised radar and a drone in the air: the console
     * opens on taking the seat; it pauses the game, so it is shut while the picture comes in, and opened with use.
     */
    private static BukEntity open(UUID droneOwner) {
        RadarTruckEntity radar = spawn(ModEntities.KAMAZ_KASTA, -12, 0);
        radar.setOwner(sp.getUUID());
        radar.setRadarUp(true);
        drone = ModEntities.GERAN2.get().create(level());
        // It starts at z 1500.5 facing yaw 180, toward -z, and is launched at z -1500, so its
        // course crosses the Buk at z 8.5.
        drone.moveTo(0.5, sp.getY() + 80, 1500.5, 180, 0);
        level().addFreshEntity(drone);
        // A null owner makes it a stranger's drone; anOwnDroneIsNoThreatToPick passes the player's
        // UUID instead.
        drone.launch(List.of(), new Vec3(0.5, sp.getY(), -1500), 80, droneOwner);
        BukEntity buk = spawn(ModEntities.BUK, 8, 0);
        buk.board(sp, 0);
        game.ticks(1);
        assertInstanceOf(BukConsoleScreen.class, mc.screen);
        escape();
        game.ticks(20);
        game.press(mc.options.keyUse);
        assertInstanceOf(BukConsoleScreen.class, mc.screen);
        return buk;
    }

    @Test
    void nearestPicksTheThreatOnTheServersBuk() {
        BukEntity buk = open(null);
        click("screen.vallanor.buk.nearest");
        // Read on the server's Buk, so the pick has to travel from the console to the server.
        assertEquals(drone.getId(), buk.picture(sp).picked());
    }

    @Test
    void anOwnDroneIsNoThreatToPick() {
        BukEntity buk = open(sp.getUUID());
        click("screen.vallanor.buk.nearest");
        // With the player's own drone the only contact, nothing is picked and picked() stays at
        // -1.
        assertEquals(-1, buk.picture(sp).picked());
    }
}
