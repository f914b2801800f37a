/*
 * Exercises the marking editor opened by using the marking kit on a UAZ Patriot that starts with
 * one sign, "A". One test clears every sign and confirms, and the car's markings come back empty.
 * The other selects the sign, types "BCDE" into its text and confirms. The stored text is then
 * "ABCD", cut at four glyphs.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.Marking;
import com.vallanor.entity.Markings;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import org.junit.jupiter.api.Test;

class MarkingScreenTest extends ClientGame {
    /** A car with one sign "A", the kit in hand, the editor opened on the car. */
    private static ArmyTruckEntity open() {
        ArmyTruckEntity car = spawn(ModEntities.UAZ_PATRIOT, 5, 90);
        car.setMarkings(new Markings(List.of(new Marking("A", 0, 0xFFFFFF, 0, 1, 1, 0, 0, 1, 14, 0, false))));
        hold(ModItems.MARKING_KIT.get());
        use(car);
        assertInstanceOf(MarkingScreen.class, mc.screen);
        return car;
    }

    @Test
    void clearingAllSignsClearsTheServersCar() {
        ArmyTruckEntity car = open();
        click("screen.vallanor.markings.clear");
        click("screen.vallanor.markings.done");
        assertTrue(car.markings().isEmpty());
    }

    @Test
    void textPastFourGlyphsIsRefused() {
        ArmyTruckEntity car = open();
        mc.screen.mouseClicked(20, 53, 0); // the first row of the sign list selects it
        click("screen.vallanor.markings.text");
        // These add to the existing "A", making five glyphs in all, so only the last one, E, is
        // dropped.
        type("BCDE");
        click("screen.vallanor.markings.done");
        assertEquals("ABCD", car.markings().signs().get(0).text());
    }
}
