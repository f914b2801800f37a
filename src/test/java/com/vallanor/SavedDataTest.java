/*
 * Checks that squad membership, an air defence site record, a kill tally and a supply reach saved
 * by one server come back in a second server opened on the same world folder. The first server
 * writes each of the four through its `get(server)` accessor and is then stopped. The second
 * server is built afterwards and reads the data through the same accessors.
 */
package com.vallanor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.mission.AirDefenceKills;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.mission.Squads;
import com.vallanor.mission.Supplies;
import com.vallanor.registry.ModEntities;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's saved data written by a server that stops and read by the next one in the same world folder. */
class SavedDataTest {
    @Test
    void squadsSitesKillsAndSuppliesOutliveARestart(@TempDir Path world) {
        // Both servers read this property, so the second one finds the files the first wrote in
        // the JUnit temporary folder.
        System.setProperty("vallanor.worldDir", world.toString());
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer first = new MinecraftServer();
        UUID alice = first.joinPlayer("Alice").getUUID();
        ContainerEntity store = ModEntities.CONTAINER_CAMO.get().create(first.overworld());
        // The kill is recorded against this day time, and the later report asks for the same
        // value.
        long day = first.overworld().getDayTime();
        Squads.get(first).create("Red", alice);
        AirDefenceSites.get(first).update(store, AirDefenceSites.DEPOT, 5, alice, 0);
        AirDefenceKills.get(first).record(alice, MunitionTypes.GERAN2, day);
        // The reach is keyed by the container's UUID, not by the entity object, which lets a new
        // entity with that UUID pick it up after the restart.
        Supplies.get(first).setReach(first, store.getUUID(), 64);
        // Stopping the first server before the second is created is the step the test relies on to
        // write the data out.
        first.stopServer();

        MinecraftServer next = new MinecraftServer();
        assertEquals("Red", Squads.get(next).of(alice).name);
        AirDefenceSites.Site site = AirDefenceSites.get(next).all().iterator().next();
        // The values are compared as lists, so the bearing must be the Float 64F; an Integer 64 in
        // that place would not be equal.
        assertEquals(List.of(store.getUUID(), 5, alice, 64F), List.of(site.uuid(), site.ammo(), site.owner(), site.bearing()));
        // `total()` is indexed by munition ordinal, so one recorded GERAN2 kill reads back as 1 in
        // that slot.
        assertEquals(1, AirDefenceKills.get(next).report(List.of(alice), day).total()[MunitionTypes.GERAN2.ordinal()]);
        ContainerEntity back = ModEntities.CONTAINER_CAMO.get().create(next.overworld());
        // The fresh container takes the old UUID before it is added to the world, so the reach
        // stored under that UUID applies to it.
        back.setUUID(store.getUUID());
        next.overworld().addFreshEntity(back);
        assertEquals(64, back.range());
    }
}
