/*
 * Keeps a prop standing as two stacked blocks that share one facing and differ only in HALF.
 * Placement checks there is room above, and setPlacedBy then copies the placed lower state upward
 * with HALF set to UPPER. After that, canSurvive and updateShape tie the halves together. An upper
 * half stands only on this block's lower half. Either half turns to air when its partner's side no
 * longer holds the opposite half, so breaking one removes both.
 */
package com.vallanor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A prop two blocks tall: a lower half shaped by the box up to 16 pixels, and an upper half by the rest. */
public class TallPropBlock extends PropBlock {
	public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
	private final MapCodec<TallPropBlock> codec;

	public TallPropBlock(Prop prop, BlockBehaviour.Properties properties) {
		super(prop, properties);
		// The codec rebuilds with this same prop and takes only the block properties from the
		// data.
		this.codec = simpleCodec(p -> new TallPropBlock(prop, p));
		// A fresh state is the lower half; upper halves come only from setPlacedBy.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
				.setValue(HALF, DoubleBlockHalf.LOWER));
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The flag passed on is true only for the upper half.
		return shape(state, state.getValue(HALF) == DoubleBlockHalf.UPPER);
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return codec;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Only these two properties are added, with no call to super, so the state has exactly
		// FACING and HALF.
		builder.add(FACING, HALF);
	}

	/** Placed only where the block above is free too. */
	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockPos pos = context.getClickedPos();
		Level level = context.getLevel();
		// The upper half needs y + 1 inside the world. With a max build height of 320, a click at
		// y 319 is refused.
		if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced(context)) {
			return null;
		}
		return super.getStateForPlacement(context);
	}

	/** Sets the upper half above the placed lower one. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		// The upper half keeps the lower half's FACING.
		level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
			// The lower half has no support rule here; its upper half depends on it.
			return true;
		}
		BlockState below = level.getBlockState(pos.below());
		return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
	}

	/** A half whose other half is gone goes too. */
	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
			BlockPos pos, BlockPos neighbourPos) {
		DoubleBlockHalf half = state.getValue(HALF);
		// The lower half watches UP and the upper half watches DOWN. If the lower half sees air
		// above, it becomes air. A matching block with the same HALF also fails the test.
		if (direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
				&& !(neighbour.is(this) && neighbour.getValue(HALF) != half)) {
			return Blocks.AIR.defaultBlockState();
		}
		return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
	}
}
