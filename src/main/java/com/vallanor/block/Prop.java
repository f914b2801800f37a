package com.vallanor.block;

import net.minecraft.world.level.block.SoundType;

/**
 * The props and their hit boxes: {@code box} is x0 y0 z0 x1 y1 z1 in pixels, facing north. A box
 * that reaches above 16 carries on into the upper half of the prop.
 */
public enum Prop {
	JERRY_CAN("jerry_can", false, 0, SoundType.METAL,
			5, 0, 6.6, 11, 8.8, 9.4),
	OIL_DRUM("oil_drum", false, 0, SoundType.METAL,
			3, 0, 3, 13, 14.05, 13),
	CRATE_STACK("crate_stack", false, 0, SoundType.WOOD,
			1, 0, 3.04, 15.5, 14, 13),
	LONG_CRATES("long_crates", false, 0, SoundType.WOOD,
			0, 0, 1.4, 16, 10, 14.6),
	PALLET("pallet", false, 0, SoundType.WOOD,
			0, 0, 0, 16, 2.4, 16),
	PALLET_CRATES("pallet_crates", false, 0, SoundType.WOOD,
			0, 0, 0, 16, 11.3, 16),
	PALLET_RACK("pallet_rack", true, 0, SoundType.METAL,
			0, 0, 0, 16, 29, 16),
	FIELD_GENERATOR("field_generator", false, 180, SoundType.METAL,
			1, 0, 3, 15, 13, 13),
	FIELD_TABLE("field_table", false, 0, SoundType.METAL,
			0, 0, 3, 16, 16, 13),
	FOLDING_CHAIR("folding_chair", false, 0, SoundType.METAL,
			5, 0, 5, 11, 13.51, 14),
	PALLET_TRUCK("pallet_truck", false, 0, SoundType.METAL,
			4.5, 0, 0, 11.5, 15.55, 16),
	CZECH_HEDGEHOG("czech_hedgehog", false, 0, SoundType.METAL,
			0.36, 0, 0.36, 15.64, 15.28, 15.64),
	JERSEY_BARRIER("jersey_barrier", false, 0, SoundType.STONE,
			0, 0, 3.5, 16, 13, 12.5);

	public final String id;
	public final boolean tall;
	public final int turn;
	public final SoundType sound;
	public final double[] box;

	Prop(String id, boolean tall, int turn, SoundType sound, double... box) {
		this.id = id;
		this.tall = tall;
		this.turn = turn;
		this.sound = sound;
		this.box = box;
	}
}
