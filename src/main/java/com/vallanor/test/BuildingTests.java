package com.vallanor.test;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.item.BuildingItem;
import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that buildings set up with an item stand turned the way the player
 * chose.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class BuildingTests {

    /**
     * Sets up one building at the chosen turn by a click on the floor block at
     * {@code at}, and returns the point {@code doorway} blocks along +Z from
     * above that block, where its entity is expected to stand.
     */
    private static Vec3 setUp(GameTestHelper helper, Player player, ItemStack item, BlockPos at, int turn,
                              double doorway) {
        // The turn is set on the player before the click. Yaw 0 keeps the player's own facing from
        // adding to the chosen turn.
        BuildingItem.setTurn(player, turn);
        player.setYRot(0);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        BlockPos floor = helper.absolutePos(at);
        // Simulates a click on the top face of the floor block, at its centre.
        item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        // The offset always runs along +Z, whatever the turn.
        return Vec3.atBottomCenterOf(floor.above()).add(0, 0, doorway);
    }

    /**
     * Expects exactly one entity of the type within 0.1 of the point. None, or a second one placed
     * there, fails the test.
     */
    private static float yawOf(GameTestHelper helper, Class<? extends Entity> type, Vec3 near) {
        List<? extends Entity> found = helper.getLevel().getEntitiesOfClass(type,
                new AABB(near, near).inflate(0.1));
        helper.assertTrue(found.size() == 1,
                "not set up where expected: " + found.size() + " of " + type.getSimpleName() + " by " + near);
        return found.getFirst().getYRot();
    }

    /**
     * Three containers set up at turns of 0, 67 and 180 degrees each stand
     * turned that way.
     */
    @GameTest(template = "flat", timeoutTicks = 20, batch = "buildingsTurned")
    public static void buildingsTurnAsChosen(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // The three sites are 35 to 40 blocks apart, so no lookup box catches a neighbour.
        Vec3 first = setUp(helper, player, new ItemStack(ModItems.CONTAINER_CAMO.get()),
                new BlockPos(20, 1, 10), 0, 4.5);
        Vec3 second = setUp(helper, player, new ItemStack(ModItems.CONTAINER_CAMO.get()),
                new BlockPos(55, 1, 10), 67, 4.5);
        Vec3 third = setUp(helper, player, new ItemStack(ModItems.CONTAINER_CAMO.get()),
                new BlockPos(20, 1, 50), 180, 4.5);

        float[] yaws = {
                yawOf(helper, ContainerEntity.class, first),
                yawOf(helper, ContainerEntity.class, second),
                yawOf(helper, ContainerEntity.class, third),
        };
        float[] wanted = {0, 67, 180};
        for (int i = 0; i < 3; i++)
            helper.assertTrue(Math.abs(Mth.wrapDegrees(yaws[i] - wanted[i])) < 0.01F,
                    "set up turned " + yaws[i] + ", not " + wanted[i]);
        helper.succeed();
    }
}
