package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.item.JammerItem;
import com.vallanor.registry.ModItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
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
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/// Placed ground jammer. Registers itself with `Jamming` as a source; while
/// switched on it degrades drone links and/or GNSS around it, depending on
/// its `Kind`. Right-click with an empty hand toggles it, a player's hit picks
/// it up, and enough damage destroys it (leaving a wreck for kinds that have
/// a wreck model).
public class JammerEntity extends Entity implements GeoEntity, Packable, Jamming.Jammer {

    /// The jammer devices; they differ only in numbers.
    public enum Kind {
        /// Short-range link jammer, no GNSS effect.
        TRENCH("trench_jammer", 90, 0, 20, 1.4, false),
        /// Long-range GNSS jammer, no link effect; leaves a wreck when destroyed.
        POLE21("pole21", 0, 650, 90, 8.6, true);

        /// Model and animation name, also reported as the jam kind.
        public final String model;
        /// Link jamming range in blocks (0: the device does not touch
        /// the link).
        public final double linkReach;
        /// GNSS jamming range in blocks (0: the device does not touch
        /// navigation).
        public final double gnssReach;
        /**
         * Hit points at placement; explosion damage counts double against it.
         */
        public final float maxHealth;
        /// Antenna height over the base (blocks) -- where the jamming
        /// originates.
        public final double antennaUp;
        /// Whether the device stays on the ground as a wreck when destroyed
        /// -- otherwise it is removed.
        public final boolean wreckModel;

        Kind(String model, double linkReach, double gnssReach, float maxHealth,
                double antennaUp, boolean wreckModel) {
            this.model = model;
            this.linkReach = linkReach;
            this.gnssReach = gnssReach;
            this.maxHealth = maxHealth;
            this.antennaUp = antennaUp;
            this.wreckModel = wreckModel;
        }

        /// This kind's item form.
        public Item item() {
            return switch (this) {
                case TRENCH -> ModItems.TRENCH_JAMMER.get();
                case POLE21 -> ModItems.POLE21.get();
            };
        }
    }

    /// Ticks before a wreck is removed.
    private static final int WRECK_TICKS = 3600;
    /// Entity event: plays the blast effect client-side.
    private static final byte EVENT_BROKEN = 90;


    /**
     * Synced so the client animation controller can see the on/off state.
     */
    private static final EntityDataAccessor<Boolean> DATA_ON =
            SynchedEntityData.defineId(JammerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced so the client shows the destroy and wreck pose.
     */
    private static final EntityDataAccessor<Boolean> DATA_WRECK =
            SynchedEntityData.defineId(JammerEntity.class, EntityDataSerializers.BOOLEAN);

    /// The device kind, fixed at construction.
    public final Kind kind;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private float health;
    private int wreckAge;
    /// The placer's uuid; reported as jam owner while intact.
    @Nullable
    private UUID owner;

    public JammerEntity(EntityType<? extends JammerEntity> type, Level level, Kind kind) {
        super(type, level);
        this.kind = kind;
        this.health = kind.maxHealth;
    }

    /// Set the placer's uuid.
    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ON, false);
        builder.define(DATA_WRECK, false);
    }

    /// Toggled on.
    public boolean on() {
        return this.entityData.get(DATA_ON);
    }

    /// Destroyed -- stands in the broken pose, jams nothing, waits to be
    /// removed.
    public boolean isWreck() {
        return this.entityData.get(DATA_WRECK);
    }

    // ---- Jamming.Jammer ----

    @Override
    public Level jamLevel() {
        return this.level();
    }

    @Override
    public Vec3 jamOrigin() {
        return this.position().add(0, this.kind.antennaUp, 0);
    }

    @Override
    public boolean jamming() {
        return on() && !isWreck() && !isRemoved();
    }

    @Override
    public double linkReach() {
        return kind.linkReach;
    }

    @Override
    public double gnssReach() {
        return kind.gnssReach;
    }

    @Override
    @Nullable
    public java.util.UUID jamOwner() {
        // A wreck reports no owner even though the placer's uuid is still stored and saved.
        return isWreck() ? null : owner;
    }

    @Override
    public String jamKind() {
        return kind.model;
    }

    @Override
    public float jamYaw() {
        return getYRot();
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Only the server instance registers, so client copies never count as jamming sources.
        if (!this.level().isClientSide) {
            Jamming.add(this);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Runs on both sides; on the client there is nothing registered, so removal does nothing.
        Jamming.remove(this);
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();

        // Falls while airborne; stays still on the ground.
        if (!this.onGround()) {
            // Gravity of 0.04 per tick, with the fall speed capped at 1 block per tick; horizontal
            // motion is always zeroed.
            this.setDeltaMovement(0, Math.max(this.getDeltaMovement().y - 0.04, -1), 0);
            this.move(MoverType.SELF, this.getDeltaMovement());
        } else {
            this.setDeltaMovement(Vec3.ZERO);
        }
        // Movement runs on both sides, but wreck ageing and removal are server-only.
        if (this.level().isClientSide) {
            return;
        }
        // A wreck is removed after 3600 ticks; wreckAge is saved, so the countdown survives
        // reloads.
        if (isWreck() && ++this.wreckAge > WRECK_TICKS) {
            discard();
        }
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only an empty hand toggles it, and a wreck ignores the click.
        if (!player.getItemInHand(hand).isEmpty() || isWreck()) {
            return InteractionResult.PASS;
        }
        if (!this.level().isClientSide) {
            boolean now = !on();
            switchOn(now);
            player.displayClientMessage(
                    Component.translatable(now ? "message.vallanor.jammer.on" : "message.vallanor.jammer.off",
                            getType().getDescription()), true);
        }
        // Succeeds on both sides so the hand swings client-side while the server does the toggle.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    /// Switch the jammer on or off; a wreck cannot be switched.
    public void switchOn(boolean now) {
        if (isWreck() || now == on()) {
            return;
        }
        this.entityData.set(DATA_ON, now);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide || isInvulnerableTo(source) || isRemoved()) {
            return false;
        }
        // Only a hit dealt by a player in person picks the device up, at any health; projectiles
        // and other sources deal damage instead.
        if (source.getDirectEntity() instanceof Player player && source.getEntity() == player) {
            // Creative players and wrecks give no item back.
            if (!isWreck() && !player.getAbilities().instabuild) {
                ItemStack item = new ItemStack(this.kind.item());
                // If the inventory is full, the item is dropped at the device instead.
                if (!player.getInventory().add(item)) {
                    this.spawnAtLocation(item);
                }
            }
            discard();
            return true;
        }
        // A wreck takes no further damage.
        if (isWreck()) {
            return false;
        }
        // Explosions deal double: a 10-point blast takes 20 health, which destroys a fresh trench
        // jammer in one hit.
        health -= source.is(DamageTypeTags.IS_EXPLOSION) ? amount * 2f : amount;
        if (health <= 0) {
            this.level().broadcastEntityEvent(this, EVENT_BROKEN);
            this.level().playSound(null, getX(), getY() + 0.5, getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.NEUTRAL, 0.8f, 1.4f);
            if (this.kind.wreckModel) {
                // The wreck flag alone already stops jamming; clearing DATA_ON as well keeps a
                // wreck from being saved as switched on.
                this.entityData.set(DATA_WRECK, true);
                this.entityData.set(DATA_ON, false);
            } else {
                // Kinds without a wreck model vanish at once and never enter the wreck state.
                discard();
            }
        }
        return true;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_BROKEN) {
            ClientHooks.blast(this.level(), this.position().add(0, 0.5, 0), 1.5f);
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public void packUp() {
        // Wrecks give no item back.
        if (!isWreck()) {
            this.spawnAtLocation(new ItemStack(this.kind.item()));
        }
        discard();
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(this.kind.item());
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double pDistance) {
        // 16 × 48 = 768 blocks at view scale 1; the incoming distance is squared, so the limit is
        // squared too.
        double d = 16.0 * 48.0 * getViewScale();
        return pDistance < d * d;
    }

    // ---- persistence ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("On", on());
        tag.putBoolean("Wreck", isWreck());
        tag.putFloat("Health", this.health);
        tag.putInt("WreckAge", this.wreckAge);
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_ON, tag.getBoolean("On"));
        this.entityData.set(DATA_WRECK, tag.getBoolean("Wreck"));
        // Tags without Health start at full health for the kind.
        this.health = tag.contains("Health") ? tag.getFloat("Health") : this.kind.maxHealth;
        this.wreckAge = tag.getInt("WreckAge");
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    // ---- geo: pose picks the state (wreck > on > off) ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        String d = "animation." + this.kind.model + ".";
        RawAnimation on = RawAnimation.begin().thenLoop(d + "idle");
        RawAnimation broken = RawAnimation.begin().thenPlay(d + "destroy").thenLoop(d + "wreck");

        // 4-tick blend between poses; precedence is wreck, then on, then stopped.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            if (isWreck()) {
                return this.kind.wreckModel ? state.setAndContinue(broken) : PlayState.STOP;
            }
            return on() ? state.setAndContinue(on) : PlayState.STOP;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
