package com.vallanor.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

/**
 * An air-surveillance truck. It drives, but only sees while its mast is up, and it never fires.
 *
 * The mast raises over a folding animation before the radar sees anything, and the truck
 * cannot drive unless the mast is stowed.
 */
public class RadarTruckEntity extends ArmyTruckEntity {

	public enum Stance {
		STOWED, RAISING, UP, RETURNING, LOWERING
	}

	/** Every loaded radar. Self-registered so scanning never walks the world. */
	public static final Set<RadarTruckEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

	/** Acquisition range of the KASTA, in blocks. */
	public static final double KASTA_RANGE = 7000;
	/** Acquisition range of the other radar trucks, in blocks. */
	public static final double TRML_RANGE = 7000;

	/** Drives the fold and the antenna spin. */
	private static final EntityDataAccessor<Byte> DATA_STANCE =
			SynchedEntityData.defineId(RadarTruckEntity.class, EntityDataSerializers.BYTE);

	private int stanceTicks;

	/**
	 * Antenna heading in degrees, accumulated each tick and wrapped at 360.
	 */
	private float antenna;
	private float antennaO;

	public RadarTruckEntity(EntityType<? extends RadarTruckEntity> type, Level level, Kind kind) {
		super(type, level, kind);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_STANCE, (byte) Stance.STOWED.ordinal());
	}

	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		if (!level().isClientSide && !isWreck() && isRadar()) {
			LOADED.add(this);
		}
	}

	@Override
	public void onRemovedFromLevel() {
		super.onRemovedFromLevel();
		LOADED.remove(this);
	}

	// A knocked-out truck stops counting as a radar right away.
	@Override
	protected void knockOut() {
		super.knockOut();
		LOADED.remove(this);
	}

	public Stance stance() {
		return Stance.values()[entityData.get(DATA_STANCE)];
	}

	private void setStance(Stance stance) {
		entityData.set(DATA_STANCE, (byte) stance.ordinal());
		stanceTicks = 0;
	}

	/** True only once the mast is fully up and the truck is intact. */
	public boolean radarUp() {
		return stance() == Stance.UP && !isWreck();
	}

	/** Whether this truck acts as a radar; the Repellent reuses the mast for jamming instead. */
	public boolean isRadar() {
		return true;
	}

	/** Acquisition radius in blocks. */
	public double range() {
		return kind == Kind.KAMAZ_KASTA ? KASTA_RANGE : TRML_RANGE;
	}

	/** Can this set see that entity right now — in the same level, inside the horizontal range. */
	public boolean sees(Entity e) {
		return radarUp() && e.level() == level()
			&& Mth.square(e.getX() - getX()) + Mth.square(e.getZ() - getZ()) <= range() * range();
	}

	/** Start raising (only when stowed and standing still) or lowering (only when up) the mast. */
	public boolean deploy(boolean up) {
		Stance s = stance();
		if (isWreck()) {
			return false;
		}
		if (up && s == Stance.STOWED && Math.abs(speed()) < 0.01) {
			setStance(Stance.RAISING);
			return true;
		}
		if (!up && s == Stance.UP) {
			setStance(Stance.RETURNING);
			return true;
		}
		return false;
	}

	/** Instant switch, skipping the fold. */
	public void setRadarUp(boolean up) {
		setStance(up ? Stance.UP : Stance.STOWED);
	}

	/** Every intact radar on this level that is unowned or whose owner passes the test. Iterates a snapshot. */
	public static List<RadarTruckEntity> of(Level level, Predicate<UUID> theirs) {
		List<RadarTruckEntity> radars = new ArrayList<>();
		for (RadarTruckEntity r : List.copyOf(LOADED)) {
			if (!r.isRemoved() && !r.isWreck() && r.level() == level
					&& (r.owner() == null || theirs.test(r.owner()))) {
				radars.add(r);
			}
		}
		return radars;
	}

	public static boolean seen(List<RadarTruckEntity> radars, Entity e) {
		for (RadarTruckEntity r : radars) {
			if (r.sees(e)) {
				return true;
			}
		}
		return false;
	}

	/** Ticks for raising or lowering the mast. */
	protected int foldTicks() {
		return kind == Kind.KAMAZ_KASTA ? 164 : 72;
	}

	/** Degrees of antenna turn per tick once raised. */
	protected float spinRate() {
		return kind == Kind.KAMAZ_KASTA ? 3.0f : 4.5f;
	}

	/** Antenna heading for the renderer, interpolated between ticks. */
	public float antennaYaw(float partialTick) {
		return Mth.lerp(partialTick, antennaO, antenna);
	}

	@Override
	public void tick() {
		super.tick();
		antennaO = antenna;
		Stance s = stance();
		if (s == Stance.UP) {
			antenna += spinRate();
		} else if (s == Stance.RETURNING) {
			// Finish the turn toward the nearer of 0 and 360, never start another.
			antenna = Mth.approach(antenna, antenna > 180 ? 360 : 0, spinRate());
		}
		// Wrap at 360 inclusive, so a return that lands on exactly 360 ends at 0.
		if (antenna >= 360) {
			antenna -= 360;
			antennaO -= 360;
		}

		stanceTicks++;
		if (level().isClientSide || isWreck()) {
			return;
		}
		switch (s) {
			case RAISING -> {
				if (stanceTicks >= foldTicks()) {
					setStance(Stance.UP);
				}
			}
			case RETURNING -> {
				if (antenna == 0) {
					setStance(Stance.LOWERING);
				}
			}
			case LOWERING -> {
				if (stanceTicks >= foldTicks()) {
					setStance(Stance.STOWED);
				}
			}
			default -> { }
		}
	}

	/** Only drives with the mast stowed. */
	@Override
	protected boolean canDrive() {
		return super.canDrive() && stance() == Stance.STOWED;
	}

	/** Public view of {@link #canDrive()}. */
	public boolean canDriveNow() {
		return canDrive();
	}

	@Override
	@Nullable
	protected Component whyNotDriving() {
		return stance() != Stance.STOWED
			? Component.translatable("message.vallanor.radar.fold_first", Component.keybind("key.vallanor.jacks"))
			: super.whyNotDriving();
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		Stance s = stance();
		// Only up or stowed is persisted; an in-progress fold snaps to its end on load.
		// RAISING and RETURNING save as up.
		tag.putBoolean("RadarUp", s == Stance.RAISING || s == Stance.UP || s == Stance.RETURNING);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		setRadarUp(tag.getBoolean("RadarUp"));
	}

	// The mast fold runs on its own animation controller; the antenna spin is done in code.

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		super.registerControllers(controllers);
		controllers.add(new AnimationController<>(this, "radar", 0, state -> {
			if (isWreck()) {
				return PlayState.STOP;
			}
			RawAnimation clip = stanceAnimation(stance());
			return clip == null ? PlayState.STOP : state.setAndContinue(clip);
		}).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
	}

	/** Stance → clip; null plays nothing. */
	@Nullable
	protected RawAnimation stanceAnimation(Stance stance) {
		return switch (stance) {
			case STOWED -> RawAnimation.begin().thenPlayAndHold(anim("radar_stowed"));
			case RAISING -> RawAnimation.begin().thenPlayAndHold(anim("radar_raise"));
			case LOWERING -> RawAnimation.begin().thenPlayAndHold(anim("radar_lower"));
			default -> null;
		};
	}
}
