package com.vallanor.entity;

import com.vallanor.item.MunitionItem;
import com.vallanor.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A tilted launch ramp that holds one munition at an 18° elevation.  Right-click
 * with a munition loads it; a player's hit packs the ramp up, and a strong
 * explosion destroys it and detonates its rider.
 */
public class LaunchRampEntity extends Entity implements GeoEntity, LaunchRail, Packable {
    /** Elevation of the rail, in degrees. */
    private static final float PITCH = 18;
    /** Height of the seat above the ramp's base. */
    private static final double SEAT_UP = 1.186125;
    /** Seat offset along the ramp's heading (negative is behind). */
    private static final double SEAT_FORWARD = -0.1680625;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public LaunchRampEntity(EntityType<? extends LaunchRampEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Off the ground it falls straight down.
        if (!onGround() || getDeltaMovement().y > 0) {
            // Adding -0.08 and then multiplying by (0, 0.98, 0) zeroes any sideways motion, so a
            // falling ramp never drifts. From rest, the first tick moves it -0.0784.
            setDeltaMovement(getDeltaMovement().add(0, -0.08, 0).multiply(0, 0.98, 0));
            move(MoverType.SELF, getDeltaMovement());
        }
    }

    // --- Mount geometry/policy hooks, overridable by subclasses ---

    protected double seatUp() { return SEAT_UP; }

    protected double seatForward() { return SEAT_FORWARD; }

    /** What {@link #canAddPassenger} and loading take: anything that fits a ramp. */
    protected boolean accepts(@Nullable MunitionTypes type) {
        return type != null && LaunchRail.fitsRamp(type);
    }

    // --- Packing ---

    /** What a pack-up returns. */
    protected Item item() {
        return ModItems.LAUNCH_RAMP.get();
    }

    private Vec3 seat() {
        // At pitch 0 this is a flat unit vector along the heading. The seat sits 0.168 behind it
        // and 1.186 above the base.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        return position().add(f.scale(seatForward())).add(0, seatUp(), 0);
    }

    /** Up the rail: the ramp's heading, tilted up by PITCH. */
    private Vec3 railDirection() {
        // Minecraft counts negative pitch as upward, so -PITCH aims the rail 18° above the
        // horizon.
        return Vec3.directionFromRotation(-PITCH, getYRot());
    }

    @Override
    public void fire(GuidedMunition munition) {
        munition.leaveRail(seat(), railDirection(), this);
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        Vec3 at = seat();
        callback.accept(passenger, at.x, at.y, at.z);
        passenger.setYRot(getYRot());
        passenger.setXRot(-PITCH); // lie along the tilted rail
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // This is the only gate on riding, and loadNew's startRiding goes through it too. It
        // allows one passenger, which must be a GuidedMunition of an accepted type.
        return getPassengers().isEmpty() && passenger instanceof GuidedMunition m && accepts(MunitionTypes.of(m));
    }

    /** One munition on the rail; right-click with a munition item loads it. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        if (!(stack.getItem() instanceof MunitionItem)) return InteractionResult.PASS;
        // Loading happens on the server only.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!accepts(MunitionTypes.ofItem(stack))) {
            player.displayClientMessage(Component.translatable("message.vallanor.launcher.wrong_drone")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        if (isVehicle()) {
            player.displayClientMessage(Component.translatable("message.vallanor.ramp.full"), true);
            return InteractionResult.FAIL;
        }
        // The item is consumed only after loadNew succeeds, so a failed load costs nothing.
        if (!loadNew(MunitionTypes.ofItem(stack))) return InteractionResult.FAIL;
        stack.consume(1, player);
        return InteractionResult.CONSUME;
    }

    // --- Rack ---

    @Override
    public boolean hasRoom() {
        return getPassengers().isEmpty();
    }

    @Override
    public boolean loadNew(MunitionTypes type) {
        if (!hasRoom() || !accepts(type)) return false;
        GuidedMunition m = type.entity().create(level());
        if (m == null) return false;
        Vec3 at = seat();
        // Uses the same seat, yaw and -PITCH that positionRider applies, so the munition starts
        // where it will ride.
        m.moveTo(at.x, at.y, at.z, getYRot(), -PITCH);
        // The munition must be in the level before startRiding. If riding is refused, it is
        // discarded so no loose munition is left behind.
        level().addFreshEntity(m);
        if (!m.startRiding(this)) {
            m.discard();
            return false;
        }
        level().playSound(null, getX(), getY() + 1, getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.NEUTRAL, 1.0f, 0.9f);
        return true;
    }

    @Override
    public void packUp() {
        for (Entity e : getPassengers()) {
            if (e instanceof GuidedMunition m) {
                // Each loaded munition comes back as its own item before the ramp item drops.
                spawnAtLocation(m.getPickResult());
                m.discard();
            }
        }
        spawnAtLocation(new ItemStack(item()));
        discard();
    }

    // --- Damage ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any hit from a player packs the ramp up whatever the amount. An explosion must be
        // strictly above 6 to destroy it.
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        if (source.getEntity() instanceof Player) {
            packUp();
        } else if (source.is(DamageTypeTags.IS_EXPLOSION) && amount > 6) {
            // A strong blast destroys the ramp and sets off whatever it holds.
            for (Entity e : getPassengers()) if (e instanceof GuidedMunition m) m.detonate();
            discard();
        }
        // Any other damage is absorbed without effect.
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The distance passed in is squared, so the range is squared too. At view scale 1 that is
        // 768² = 589824.
        double range = 768 * getViewScale();
        return distance < range * range;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(item());
    }

    /**
     * The ramp keeps no state of its own; its pose comes from position and yaw.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // --- GeckoLib: no animations ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
