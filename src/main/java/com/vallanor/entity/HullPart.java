package com.vallanor.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/// A hitbox part that attributes any hit or use to the owning entity.
///
/// Several small parts spread along a long hull make it targetable from any
/// angle, not only through a single small bounding box. Parts are never
/// saved and delegate everything to the parent; each keeps its own size.
public class HullPart<T extends Entity> extends PartEntity<T> {

    /// Offset of the part relative to the parent.
    public double forward;
    public double right;
    public double up;

    private EntityDimensions size;

    public HullPart(T parent, double forward, double right, float width, float height) {
        super(parent);
        this.forward = forward;
        this.right = right;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /// Set the full offset and size of this part.
    public void place(double forward, double right, double up, float width, float height) {
        this.forward = forward;
        place(right, up, width, height);
    }

    /// Set right/up offset and size, keeping the forward offset.
    public void place(double right, double up, float width, float height) {
        this.right = right;
        this.up = up;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /// Is `entity` a part belonging to `vehicle`?
    public static boolean of(Entity entity, Entity vehicle) {
        return entity instanceof HullPart<?> part && part.getParent() == vehicle;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // ---- Interaction: forwarded to the parent ----

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !this.getParent().isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Delegate to the parent; explosion damage is not passed on from a part.
        return !this.isInvulnerableTo(source)
                && !source.is(DamageTypeTags.IS_EXPLOSION)
                && this.getParent().hurt(source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return this.getParent().interact(player, hand);
    }

    @Override
    @Nullable
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || this.getParent() == entity;
    }

    @Override
    public net.minecraft.world.entity.EntityDimensions getDimensions(net.minecraft.world.entity.Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
