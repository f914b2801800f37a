package com.vallanor.entity;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.RawAnimation;

/**
 * A truck whose mast carries a jammer instead of a radar.
 *
 * It shares {@link RadarTruckEntity}'s shell and fold, but never acquires anything. Instead it
 * registers with {@link Jamming} and jams for as long as its mast is up.
 */
public class RepellentEntity extends RadarTruckEntity implements Jamming.Jammer {

	/** Reach of the data-link jamming, in blocks. */
	public static final double LINK_REACH = 450;
	/** Reach of the GNSS jamming, in blocks. */
	public static final double GNSS_REACH = 350;

	/** The jammer's position on the mast, in truck-local blocks. */
	private static final double MAST_UP = 3.55;
	private static final double MAST_FORWARD = 2.16875;

	public RepellentEntity(EntityType<? extends RepellentEntity> type, Level level) {
		super(type, level, Kind.REPELLENT);
	}

	@Override
	public boolean isRadar() {
		return false;
	}

	@Override
	protected int foldTicks() {
		return 112;
	}

	@Override
	protected float spinRate() { // the mast does not spin
		return 0.0f;
	}

	@Override
	@Nullable
	protected RawAnimation stanceAnimation(Stance stance) {
		return switch (stance) {
			case RAISING -> RawAnimation.begin().thenPlayAndHold(anim("deploy"));
			case LOWERING -> RawAnimation.begin().thenPlayAndHold(anim("stow"));
			case UP, RETURNING -> RawAnimation.begin().thenLoop(anim("deployed"));
			case STOWED -> null;
		};
	}

	@Override
	public Level jamLevel() {
		return level();
	}

	@Override
	public Vec3 jamOrigin() {
		return onHullPoint(0, MAST_UP, MAST_FORWARD);
	}

	@Override
	public boolean jamming() {
		return radarUp() && !isRemoved();
	}

	@Override
	public double linkReach() {
		return LINK_REACH;
	}

	@Override
	public double gnssReach() {
		return GNSS_REACH;
	}

	@Override
	@Nullable
	public UUID jamOwner() {
		return isWreck() ? null : owner(); // a wreck has no owner
	}

	@Override
	public String jamKind() {
		return "repellent";
	}

	@Override
	public float jamYaw() {
		return getYRot(); // hull heading
	}

	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		if (!level().isClientSide) {
			Jamming.add(this);
		}
	}

	@Override
	public void onRemovedFromLevel() {
		super.onRemovedFromLevel();
		Jamming.remove(this);
	}
}
