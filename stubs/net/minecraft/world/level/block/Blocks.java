// Stand-in for Minecraft's Blocks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

public class Blocks {
    public static final Block AIR = register("air", Properties.of().air().noCollission().replaceable());
    /**
     * NeoForge's BlockBehaviour.Properties has no tags method; in the game, block tags are loaded
     * from data packs, not from block properties.
     */
    public static final Block STONE = register("stone", stone(1.5F, 6.0F).tags(BlockTags.BASE_STONE_OVERWORLD));
    /**
     * This is a plain Block here. In the game, grass, podzol, mycelium and rooted dirt each have
     * their own block class with their own behaviour.
     */
    public static final Block GRASS_BLOCK = register("grass_block",
            props(MapColor.GRASS, 0.6F, 0.6F, SoundType.GRASS).tags(BlockTags.DIRT));
    public static final Block DIRT = register("dirt", props(MapColor.DIRT, 0.5F, 0.5F, SoundType.GRAVEL).tags(BlockTags.DIRT));
    public static final Block COARSE_DIRT = register("coarse_dirt",
            props(MapColor.DIRT, 0.5F, 0.5F, SoundType.GRAVEL).tags(BlockTags.DIRT));
    public static final Block PODZOL = register("podzol", props(MapColor.DIRT, 0.5F, 0.5F, SoundType.GRAVEL).tags(BlockTags.DIRT));
    public static final Block MYCELIUM = register("mycelium",
            props(MapColor.COLOR_PURPLE, 0.6F, 0.6F, SoundType.GRASS).tags(BlockTags.DIRT));
    public static final Block ROOTED_DIRT = register("rooted_dirt",
            props(MapColor.DIRT, 0.5F, 0.5F, SoundType.ROOTED_DIRT).tags(BlockTags.DIRT));
    /**
     * In the game, mud, farmland, dirt paths and soul sand each have their own block class. Here
     * they are plain blocks that differ only by their fixed box.
     */
    public static final Block MUD = shaped("mud", props(MapColor.DIRT, 0.5F, 0.5F, SoundType.MUD).tags(BlockTags.DIRT),
            Block.box(0, 0, 0, 16, 14, 16));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots",
            props(MapColor.DIRT, 0.7F, 0.7F, SoundType.MUDDY_MANGROVE_ROOTS));
    public static final Block FARMLAND = shaped("farmland", props(MapColor.DIRT, 0.6F, 0.6F, SoundType.GRAVEL),
            Block.box(0, 0, 0, 16, 15, 16));
    public static final Block DIRT_PATH = shaped("dirt_path", props(MapColor.DIRT, 0.65F, 0.65F, SoundType.GRASS),
            Block.box(0, 0, 0, 16, 15, 16));
    public static final Block BEDROCK = register("bedrock", stone(-1.0F, 3600000.0F));
    public static final Block BARRIER = register("barrier",
            Properties.of().strength(-1.0F, 3600000.8F).noOcclusion().sound(SoundType.STONE));
    public static final Block COBBLESTONE = register("cobblestone", stone(2.0F, 6.0F));
    public static final Block SMOOTH_STONE = register("smooth_stone", stone(2.0F, 6.0F));
    public static final Block STONE_BRICKS = register("stone_bricks", stone(1.5F, 6.0F));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", stone(1.5F, 6.0F));
    public static final Block DEEPSLATE = register("deepslate",
            props(MapColor.DEEPSLATE, 3.0F, 6.0F, SoundType.DEEPSLATE).tags(BlockTags.BASE_STONE_OVERWORLD));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate",
            props(MapColor.DEEPSLATE, 3.5F, 6.0F, SoundType.DEEPSLATE));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks",
            props(MapColor.DEEPSLATE, 3.5F, 6.0F, SoundType.DEEPSLATE_BRICKS));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks",
            props(MapColor.DEEPSLATE, 3.5F, 6.0F, SoundType.DEEPSLATE_BRICKS));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles",
            props(MapColor.DEEPSLATE, 3.5F, 6.0F, SoundType.DEEPSLATE_TILES));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles",
            props(MapColor.DEEPSLATE, 3.5F, 6.0F, SoundType.DEEPSLATE_TILES));
    public static final Block NETHER_BRICKS = register("nether_bricks",
            props(MapColor.NETHER, 2.0F, 6.0F, SoundType.NETHER_BRICKS));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks",
            props(MapColor.NETHER, 2.0F, 6.0F, SoundType.NETHER_BRICKS));
    /**
     * Gravel is a plain Block in this stub and never falls, unlike the game's gravel, which is a
     * falling block.
     */
    public static final Block GRAVEL = register("gravel", props(MapColor.STONE, 0.6F, 0.6F, SoundType.GRAVEL));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel",
            props(MapColor.STONE, 0.25F, 0.25F, SoundType.GRAVEL));
    public static final Block CLAY = register("clay", props(MapColor.CLAY, 0.6F, 0.6F, SoundType.GRAVEL));
    public static final Block SNOW_BLOCK = register("snow_block",
            props(MapColor.SNOW, 0.2F, 0.2F, SoundType.SNOW).tags(BlockTags.SNOW));
    /**
     * With noCollission, every entity passes through this block. The game's powder snow instead
     * decides collision per entity.
     */
    public static final Block POWDER_SNOW = register("powder_snow",
            props(MapColor.SNOW, 0.25F, 0.25F, SoundType.POWDER_SNOW).noCollission().tags(BlockTags.SNOW));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block",
            props(MapColor.TERRACOTTA_BROWN, 1.5F, 1.0F, SoundType.DRIPSTONE_BLOCK));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new PointedDripstoneBlock(
            props(MapColor.TERRACOTTA_BROWN, 1.5F, 3.0F, SoundType.POINTED_DRIPSTONE).noOcclusion()));
    public static final Block END_STONE = register("end_stone", props(MapColor.SAND, 3.0F, 9.0F, SoundType.STONE));
    public static final Block SOUL_SAND = shaped("soul_sand",
            props(MapColor.COLOR_BROWN, 0.5F, 0.5F, SoundType.SOUL_SAND).tags(BlockTags.SAND),
            Block.box(0, 0, 0, 16, 14, 16));
    public static final Block SOUL_SOIL = register("soul_soil", props(MapColor.COLOR_BROWN, 0.5F, 0.5F, SoundType.SOUL_SOIL));
    public static final Block MAGMA_BLOCK = register("magma_block",
            props(MapColor.NETHER, 0.5F, 0.5F, SoundType.STONE).tags(BlockTags.BASE_STONE_NETHER));
    public static final Block GLASS = register("glass",
            props(MapColor.NONE, 0.3F, 0.3F, SoundType.GLASS).noOcclusion().isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false).tags(Tags.Blocks.GLASS_BLOCKS));
    public static final Block WHITE_WOOL = register("white_wool", props(MapColor.SNOW, 0.8F, 0.8F, SoundType.WOOL));
    public static final Block BLACK_CONCRETE = register("black_concrete", stone(1.8F, 1.8F).mapColor(MapColor.COLOR_BLACK));
    public static final Block GRAY_CONCRETE = register("gray_concrete", stone(1.8F, 1.8F).mapColor(MapColor.COLOR_GRAY));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete",
            stone(1.8F, 1.8F).mapColor(MapColor.COLOR_LIGHT_GRAY));
    public static final Block GREEN_TERRACOTTA = register("green_terracotta",
            stone(1.25F, 4.2F).mapColor(MapColor.TERRACOTTA_GREEN));

    private static Properties props(MapColor color, float destroyTime, float resistance, SoundType sound) {
        return Properties.of().mapColor(color).strength(destroyTime, resistance).sound(sound);
    }

    private static Properties stone(float destroyTime, float resistance) {
        return props(MapColor.STONE, destroyTime, resistance, SoundType.STONE).requiresCorrectToolForDrops();
    }

    private static Block register(String id, Properties properties) {
        return register(id, new Block(properties));
    }

    private static Block shaped(String id, Properties properties, VoxelShape shape) {
        return register(id, new ShapedBlock(properties, shape));
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    /** A full block whose shape is a fixed box (farmland, paths, mud, soul sand). */
    private static final class ShapedBlock extends Block {
        private final VoxelShape shape;

        ShapedBlock(Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return simpleCodec(p -> new ShapedBlock(p, shape));
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    }
}
