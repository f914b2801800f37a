package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.FireRules;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/**
 * Console screen tests driven through ClientGame's running client.
 */
class AirDefenceConsoleScreenTest extends ClientGame {
    /** A command post with the player at its console. */
    private static CommandPostEntity open() {
        CommandPostEntity post = spawn(ModEntities.KAMAZ_KP, 6, 0);
        // Boarding the console seat opens the screen after one tick.
        post.board(sp, CommandPostEntity.CONSOLE);
        game.ticks(1);
        assertInstanceOf(AirDefenceConsoleScreen.class, mc.screen);
        return post;
    }

    /** Left-clicks the world column (x, z) on the console's map. */
    private static void clickMap(double x, double z) {
        try {
            game.frame(1.0F);
            // toMap is private and returns screen coordinates as {x, y}. If it is renamed, this
            // fails as an AssertionError.
            var toMap = AirDefenceConsoleScreen.class.getDeclaredMethod("toMap", double.class, double.class);
            toMap.setAccessible(true);
            float[] s = (float[]) toMap.invoke(mc.screen, x, z);
            var screen = mc.screen;
            screen.mouseClicked(s[0], s[1], 0);
            screen.mouseReleased(s[0], s[1], 0);
            game.ticks(1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void anEconomyButtonSetsThePostsRules() {
        CommandPostEntity post = open();
        click("screen.vallanor.console.economy.medium");
        assertEquals(FireRules.Economy.MEDIUM, post.rules().economy());
    }

    @Test
    void aTargetOutOfTheBatterysReachIsNotFiredAt() {
        // The gun is 12 blocks along -x from the player.
        HowitzerEntity gun = spawn(ModEntities.AKATSIYA, -12, 0);
        CompoundTag tag = gun.saveWithoutId(new CompoundTag());
        // Rounds are set through the saved tag, so the gun starts with 10.
        tag.putInt("Rounds", 10);
        gun.load(tag);
        gun.setOwner(sp.getUUID());
        open();
        game.ticks(40); // the gun's site is recorded and comes to the console in the air picture
        clickMap(gun.getX(), gun.getZ());
        click("screen.vallanor.console.battery.aim");
        // Nearer than the gun's least range.
        clickMap(gun.getX(), gun.getZ() - gun.minRange() / 4);
        // With the aim point too near, the fire button stays inactive, and the click below does
        // nothing.
        assertFalse(widget("screen.vallanor.console.battery.fire").active);
        click("screen.vallanor.console.battery.fire");
        game.ticks(30);
        // The gun never left its stowed state.
        assertTrue(gun.stowed());
        assertNull(hint()); // no order reached the gun, which would answer "out of range"
    }
}
