/*
 * Builds a horizontally facing block whose outline comes from its prop's box, given in pixels for
 * a north-facing prop. The constructor precomputes, for each facing, that box turned by quarter
 * turns and split at the block's top into a lower shape and an overflow shape. Placement then
 * picks the facing, and shape lookups index the precomputed arrays by that facing.
 */
package com.vallanor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A prop block facing one of four ways, shaped by its prop's box. */
public class PropBlock extends HorizontalDirectionalBlock {
	public final Prop prop;
	/**
	 * Indexed by the facing's 2D data value; filled once in the constructor, so lookups never
	 * build shapes.
	 */
	private final VoxelShape[] lower = new VoxelShape[4];
	private final VoxelShape[] upper = new VoxelShape[4];
	private final MapCodec<PropBlock> codec;

	public PropBlock(Prop prop, BlockBehaviour.Properties properties) {
		super(properties);
		this.prop = prop;
		this.codec = simpleCodec(p -> new PropBlock(prop, p));
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));

		// One shape per facing: the north box turned by quarters, split at 16 pixels into the
		// lower part and the part above it.
		double[] b = prop.box;
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			// The Y rotation over 90 gives south 0, west 1, north 2, east 3, so north with turn 0
			// gives q = 0 (no turn). East gives 3 - 2 = 1 quarter turn, plus prop.turn / 90
			// (integer division), wrapped into 0..3.
			int q = Math.floorMod((int) (facing.toYRot() / 90) - 2 + prop.turn / 90, 4);
			lower[facing.get2DDataValue()] = turned(
					b[0], Math.min(b[1], 16), b[2],
					b[3], Math.min(b[4], 16), b[5], q);
			// Only boxes taller than 16 get an upper part, shifted down a block: a top of 20 gives
			// 0 to 4 here.
			upper[facing.get2DDataValue()] = b[4] > 16
					? turned(b[0], 0, b[2], b[3], b[4] - 16, b[5], q)
					: Shapes.empty();
		}
	}

	private static VoxelShape turned(double x0, double y0, double z0, double x1, double y1, double z1,
			int q) {
		for (int i = 0; i < q; i++) {
			// One quarter turn maps x to 16 - z and z to x. For example, x 2..14 and z 4..12
			// become x 4..12 and z 2..14.
			double nx0 = 16 - z1, nx1 = 16 - z0;
			z0 = x0;
			z1 = x1;
			x0 = nx0;
			x1 = nx1;
		}
		// A box with no height, such as one that starts at or above 16 once clamped, becomes an
		// empty shape, not a flat box.
		return y1 > y0 ? box(x0, y0, z0, x1, y1, z1) : Shapes.empty();
	}

	protected VoxelShape shape(BlockState state, boolean upper) {
		return (upper ? this.upper : lower)[state.getValue(FACING).get2DDataValue()];
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Outlines and collisions use only the part inside this block.
		return shape(state, false);
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return codec;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// Facing the opposite of the placer's direction turns the prop's front toward them.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}
}
