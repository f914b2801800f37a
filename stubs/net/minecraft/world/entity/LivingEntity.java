// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime, deathTime;
    protected boolean dead;
    protected float lastHurt;
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
        yHeadRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- health ----

    public float getMaxHealth() { return 20.0F; }
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    /**
     * getMaxHealth is a fixed 20 in this stub, whereas Minecraft reads the max-health attribute,
     * so this clamp caps every living entity at 20.
     */
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth()))); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public float maxUpStep() { return 0.6F; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        markHurt();
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        int damage = (int) Math.ceil((fallDistance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    /**
     * Subtracts the raw amount, unlike Minecraft, which first reduces it by armor and protection
     * and takes it from absorption before health.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source)) setHealth(getHealth() - amount);
    }

    /**
     * Only marks the entity dead and sets the dying pose; Minecraft also drops loot and
     * experience.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        setPose(Pose.DYING);
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // ---- ticking ----

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    /** Moves by its motion with gravity and friction, unless riding. */
    public void aiStep() {
        if (isPassenger() || !isEffectiveAi()) return;
        Vec3 v = getDeltaMovement();
        if (Math.abs(v.x) < 0.003) v = new Vec3(0.0, v.y, v.z);
        if (Math.abs(v.z) < 0.003) v = new Vec3(v.x, v.y, 0.0);
        setDeltaMovement(v);
        travel();
    }

    protected void travel() {
        move(MoverType.SELF, getDeltaMovement());
        // Uses a fixed ground friction of 0.6, whereas Minecraft takes the friction of the block
        // underfoot and also handles water, lava and gliding in travel.
        double friction = onGround() ? 0.6 * 0.91 : 0.91;
        Vec3 v = getDeltaMovement();
        double y = isNoGravity() ? v.y : v.y - 0.08;
        setDeltaMovement(v.x * friction, y * 0.98, v.z * friction);
    }

    // ---- rotation ----

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    /** Living things look where their head faces. */
    @Override
    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yHeadRot : yHeadRotO + (yHeadRot - yHeadRotO) * partialTick;
    }

    // ---- hands ----

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return handItems[hand == InteractionHand.MAIN_HAND ? 0 : 1];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        handItems[hand == InteractionHand.MAIN_HAND ? 0 : 1] = stack;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    // ---- riding ----

    @Override
    public void stopRiding() {
        Entity old = getVehicle();
        super.stopRiding();
        if (old != null && old != getVehicle() && !level().isClientSide) dismountVehicle(old);
    }

    public void dismountVehicle(Entity vehicle) {
        Vec3 at = isRemoved() ? position() : vehicle.isRemoved() ? vehicle.position() : vehicle.getDismountLocationForPassenger(this);
        dismountTo(at.x, at.y, at.z);
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
