package com.vallanor.test;

import com.vallanor.sound.Acoustics;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Acoustics.measure reads a room; these pin that the sky, the walls, the
 * size of the space and the quality of the stone all come out the other end.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class AcousticsTests {

    /** The ear, where the game puts a listener that stands on (x, 2, z). */
    private static Vec3 eye(GameTestHelper h, int x, int z) {
        // 1.62 lifts the point from the feet at y 2 to standing eye height.
        return Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(x, 2, z))).add(0, 1.62, 0);
    }

    /** Built room: walls and a roof of the given block, the inside to air. */
    private static void room(GameTestHelper h, Block wall, int x, int z, int size, int height) {
        // The shell runs from -1 to size, so the inside is size by size blocks and height blocks
        // tall; no floor is laid.
        for (int dx = -1; dx <= size; dx++)
            for (int dy = 0; dy <= height; dy++)
                for (int dz = -1; dz <= size; dz++) {
                    boolean shell = dx == -1 || dx == size || dz == -1 || dz == size || dy == height;
                    h.setBlock(new BlockPos(x + dx, 2 + dy, z + dz),
                            shell ? wall.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
    }

    /** A field is dry and bright: nothing says back. */
    @GameTest(template = "flat")
    public static void openGroundSoundsOpen(GameTestHelper h) {
        // The downward rays hit the ground but measure leaves them out of cover, which is why a
        // flat field stays under 0.15.
        Acoustics.Room r = Acoustics.measure(h.getLevel(), eye(h, 48, 48));

        h.assertTrue(r.cover() < 0.15f, "open ground closed in by " + r.cover());
        h.assertTrue(r.sky() > 0.95f, "open ground has only " + r.sky() + " of the sky");
        h.assertTrue(r.echo() < 0.1f, "open ground echoes " + r.echo());
        h.succeed();
    }

    /**
     * A room: the walls are measured in every direction, the ceiling takes
     * the sky away, and the material decides whether it rings.
     */
    @GameTest(template = "flat")
    public static void stoneRoomRingsWoolRoomDoesNot(GameTestHelper h) {
        room(h, Blocks.STONE, 10, 10, 7, 5);
        room(h, Blocks.WHITE_WOOL, 30, 10, 7, 5);

        // The inside runs from x 10 to 16, so the eye at 13.5 is 3.5 from every wall and about 3.4
        // below the roof at y 7, hence a size between 2 and 5.
        Acoustics.Room stone = Acoustics.measure(h.getLevel(), eye(h, 13, 13));
        Acoustics.Room wool = Acoustics.measure(h.getLevel(), eye(h, 33, 13));

        h.assertTrue(stone.cover() > 0.95f, "a closed room closed in by only " + stone.cover());
        h.assertTrue(stone.sky() < 0.05f, "a roofed room sees " + stone.sky() + " of the sky");
        h.assertTrue(stone.size() > 2 && stone.size() < 5,
                "a room 7 wide measured " + stone.size());
        h.assertTrue(stone.hard() > 0.9f, "stone gives back only " + stone.hard());
        h.assertTrue(wool.hard() < 0.2f, "wool gives back " + wool.hard());
        h.succeed();
    }

    /** A cliff throws a copy of the sound. */
    @GameTest(template = "flat")
    public static void aCliffThrowsAnEcho(GameTestHelper h) {
        // A wall 22 blocks off, tall and wide enough that the level rays
        // on that side reach it.
        for (int y = 2; y < 40; y++)
            for (int z = 10; z < 86; z++)
                h.setBlock(new BlockPos(70, y, z), Blocks.STONE.defaultBlockState());

        // The eye at x 48.5 is 21.5 from the face at x 70; slanted level rays land further, hence
        // the 18 to 34 window. One of the 14 level rays already gives an echo of 0.07.
        Acoustics.Room r = Acoustics.measure(h.getLevel(), eye(h, 48, 48));

        h.assertTrue(r.echo() > 0.05f, "a cliff 22 blocks off echoes only " + r.echo());
        h.assertTrue(r.echoDistance() > 18 && r.echoDistance() < 34,
                "the cliff's echo from " + r.echoDistance() + " blocks");
        h.assertTrue(r.sky() > 0.6f, "beside a cliff the sky is still open: " + r.sky());
        h.succeed();
    }

    /**
     * A stone wall between source and ear counts as a whole block, a glass
     * pane less, and open ground nothing.
     */
    @GameTest(template = "flat")
    public static void wallsMuffleASound(GameTestHelper h) {
        // Two columns: one of stone, one of glass.
        for (int y = 2; y < 6; y++) {
            h.setBlock(new BlockPos(20, y, 20), Blocks.STONE.defaultBlockState());
            h.setBlock(new BlockPos(20, y, 30), Blocks.GLASS.defaultBlockState());
        }
        // Dropped a block so the line runs through the four-high columns at about y 2.6.
        Vec3 ear = eye(h, 15, 20).add(0, -1, 0);

        float open = Acoustics.occlusion(h.getLevel(), eye(h, 15, 40), eye(h, 25, 40));
        float stone = Acoustics.occlusion(h.getLevel(), ear, ear.add(10, 0, 0));
        // The glass column stands at z 30, and this line runs at z 30.5 through it.
        float glass = Acoustics.occlusion(h.getLevel(), ear.add(0, 0, 10), ear.add(10, 0, 10));

        h.assertTrue(open == 0, "nothing between, yet muffled by " + open);
        // The line crosses x 20 over several 0.2 steps; it reads about 1 only because repeated
        // samples in one block are skipped.
        h.assertTrue(stone >= 0.9f && stone <= 1.1f, "a stone wall counts " + stone);
        h.assertTrue(glass > 0.3f && glass < stone, "glass counts " + glass + ", stone " + stone);
        h.succeed();
    }
}
