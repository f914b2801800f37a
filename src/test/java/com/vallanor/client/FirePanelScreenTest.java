/*
 * Drives the howitzer fire panel through the client: a loaded Akatsiya is boarded, its key opens
 * the panel, a target is clicked on the map straight ahead of the gun, and fire is pressed. The
 * gun on the server leaves its stowed state only for a target within reach; beyond reach it stays
 * stowed and the panel stays open.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallanor.entity.HowitzerEntity;
import com.vallanor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class FirePanelScreenTest extends ClientGame {
    /** A loaded howitzer with the player aboard, the panel opened with its key. */
    private static HowitzerEntity open() {
        HowitzerEntity gun = spawn(ModEntities.AKATSIYA, 8, 0);
        // Rounds are set by saving the gun's tag, setting Rounds to 10 and loading it back, which
        // arms the gun without any shell items.
        CompoundTag tag = gun.saveWithoutId(new CompoundTag());
        tag.putInt("Rounds", 10);
        gun.load(tag);
        gun.board(sp, 0);
        game.ticks(1);
        game.press(FirePanelClient.KEY);
        assertInstanceOf(FirePanelScreen.class, mc.screen);
        return gun;
    }

    private static BlockPos ahead(HowitzerEntity gun, double far) {
        // Only z changes, so the target lies `far` blocks from the gun along +z, the way the
        // player faces.
        return BlockPos.containing(gun.getX(), gun.getY(), gun.getZ() + far);
    }

    @Test
    void fireAtATargetInReachDeploysTheServersGun() {
        HowitzerEntity gun = open();
        // The target lies halfway between the gun's least and greatest range.
        clickMap(ahead(gun, (gun.minRange() + gun.maxRange()) / 2));
        click("screen.vallanor.fire_panel.fire");
        game.ticks(30);
        assertFalse(gun.stowed());
    }

    @Test
    void aTargetOutOfReachIsNotFiredAt() {
        HowitzerEntity gun = open();
        // The target lies 200 blocks beyond the greatest range.
        clickMap(ahead(gun, gun.maxRange() + 200));
        click("screen.vallanor.fire_panel.fire");
        game.ticks(30);
        assertTrue(gun.stowed());
        assertInstanceOf(FirePanelScreen.class, mc.screen);
    }
}
