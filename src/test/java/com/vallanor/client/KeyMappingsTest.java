/*
 * Checks three key paths against live entities. At a Strela-10, the bot key pressed on foot moves
 * the mode on to whatever SeatKeys.next gives, and the boarding key then seats the player. The
 * switch key moves a rider from seat 0 to seat 1 of a UAZ Patriot. The same key moves a howitzer's
 * commander into the driver's seat. Two ticks pass after each press before any state is read.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.registry.ModEntities;

import org.junit.jupiter.api.Test;

class KeyMappingsTest extends ClientGame {
    @Test
    void atAStrelaTheBotKeyCyclesItsModeAndTheBoardKeySeatsThePlayer() {
        Strela10Entity strela = spawn(ModEntities.STRELA10, 3, 0);
        Strela10Entity.Mode before = strela.mode();
        game.press(SeatKeys.BOT); // the bot key works on foot, at the site
        game.ticks(2);
        // The expected mode comes from SeatKeys.next rather than a fixed value, so the test holds
        // for any cycle order.
        assertEquals(SeatKeys.next(before), strela.mode());
        game.press(Boarding.KEY);
        game.ticks(2);
        assertSame(strela, sp.getVehicle());
    }

    @Test
    void theSwitchKeyMovesThePlayerToAnotherSeatOfATruck() {
        ArmyTruckEntity uaz = spawn(ModEntities.UAZ_PATRIOT, 4, 0);
        uaz.board(sp, 0);
        game.ticks(2);
        game.press(Boarding.SWITCH);
        game.ticks(2);
        assertSame(uaz, sp.getVehicle());
        assertEquals(1, uaz.seatOf(sp));
    }

    /** The howitzer shows the switch key in its seat keys, though the boarding key boards it. */
    @Test
    void theSwitchKeyMovesTheCommanderOfAHowitzerToTheDriversSeat() {
        HowitzerEntity gun = spawn(ModEntities.AKATSIYA, 6, 0);
        gun.board(sp, HowitzerEntity.SEAT_COMMANDER);
        game.ticks(2);
        game.press(Boarding.SWITCH);
        game.ticks(2);
        assertSame(sp, gun.driver());
    }
}
