package com.vallanor.test;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.item.CamoNetItem;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests the container: it stands solid along its length, packs up into its item, and
 * takes a camouflage net, which comes off again and is given back when it is packed up.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class ContainerTests {

    @GameTest(template = "flat", timeoutTicks = 40)
    public static void containerIsSolidAlongIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 1, 20)));

        ContainerEntity container = ModEntities.CONTAINER_CAMO.get().create(level);
        container.moveTo(site.x, site.y, site.z, 180, 0);  // facing north, so it lies along z
        level.addFreshEntity(container);

        helper.runAtTickTime(3, () -> {
            // both ends and the middle: nothing may pass through it anywhere along it
            for (double along : new double[]{-2.6, 0, 2.6}) {
                helper.assertTrue(solidAt(level, site.add(0, 1, along)),
                    "not solid " + along + " along it");
            }
            // 2 blocks to the side is past its width.
            helper.assertFalse(solidAt(level, site.add(2, 1, 0)), "solid beside it");
            // 4 blocks along is past its end.
            helper.assertFalse(solidAt(level, site.add(0, 1, 4)), "solid beyond its doors");

            // packed up as a wrench would
            container.packUp();
            helper.assertTrue(container.isRemoved(), "the wrench did not take it up");
            helper.assertFalse(level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(site, site).inflate(2), e -> e.getItem().is(ModItems.CONTAINER_CAMO.get())).isEmpty(),
                "packed up, it did not give its item back");
            helper.succeed();
        });
    }

    /**
     * A net goes over it and uses up the net, a second one does not go over the first,
     * and the net comes off back into the player's inventory.
     */
    @GameTest(template = "flat", timeoutTicks = 20)
    public static void containerTakesANet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(40, 1, 20)));
        ContainerEntity container = ModEntities.CONTAINER_CAMO.get().create(level);
        // Yaw 90, so it lies along x, crosswise to the first test.
        container.moveTo(site.x, site.y, site.z, 90, 0);
        level.addFreshEntity(container);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        ItemStack nets = new ItemStack(ModItems.CAMO_NET.get(), 1);
        helper.assertFalse(container.netted(), "under a net from the start");
        // cover takes the net from the stack it is given, leaving the stack empty.
        helper.assertTrue(CamoNetItem.cover(player, container, nets),
            "the net did not go over");
        helper.assertTrue(container.netted() && nets.isEmpty(),
            "not under the net, or the net was not used up");
        // a second one does not go over the first
        helper.assertFalse(CamoNetItem.cover(player, container,
            new ItemStack(ModItems.CAMO_NET.get())), "a second net went over the first");

        helper.assertTrue(CamoNetItem.uncover(player, container), "the net did not come off");
        helper.assertTrue(!container.netted()
                && player.getInventory().countItem(ModItems.CAMO_NET.get()) == 1,
            "still under the net, or the net was not given back");

        // packed up under a net, it gives the net back too
        container.setNetted(true);
        container.packUp();
        helper.assertFalse(level.getEntitiesOfClass(ItemEntity.class,
                new AABB(site, site).inflate(2), e -> e.getItem().is(ModItems.CAMO_NET.get())).isEmpty(),
            "packed up under its net, the net was lost");
        helper.succeed();
    }

    /**
     * True when any entity that can be collided with lies within 0.05 of the point.
     */
    private static boolean solidAt(ServerLevel level, Vec3 p) {
        return !level.getEntities((Entity) null, new AABB(p, p).inflate(0.05), Entity::canBeCollidedWith).isEmpty();
    }
}
