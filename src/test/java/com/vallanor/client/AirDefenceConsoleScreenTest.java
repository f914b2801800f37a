package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.FireRules;
import com.vallanor.registry.ModEntities;

import org.junit.jupiter.api.Test;

class AirDefenceConsoleScreenTest extends ClientGame {
    @Test
    void anEconomyButtonSetsThePostsRules() {
        CommandPostEntity post = spawn(ModEntities.KAMAZ_KP, 6, 0);
        post.board(sp, CommandPostEntity.CONSOLE);
        game.ticks(1);
        assertInstanceOf(AirDefenceConsoleScreen.class, mc.screen);
        click("screen.vallanor.console.economy.medium");
        assertEquals(FireRules.Economy.MEDIUM, post.rules().economy());
    }

    @Test
    void theDriversSeatOpensNoConsole() {
        CommandPostEntity post = spawn(ModEntities.KAMAZ_KP, 6, 0);
        post.board(sp, 0);
        game.ticks(2);
        assertNull(mc.screen);
    }
}
