package com.vallanor.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One piece of the Su-24M's hitbox.
 *
 * <p>Everything delegates to the parent: a hit to any part hurts the jet, a pick
 * gives the jet, and a right-click on a part interacts with the jet.
 */
public class JetPart extends PartEntity<Su24mEntity> {
    /** Offset relative to the hull. */
    public final Vec3 at;
    private final EntityDimensions size;

    public JetPart(Su24mEntity parent, Vec3 at, float w, float h) {
        super(parent);
        this.at = at;
        this.size = EntityDimensions.scalable(w, h);
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return !getParent().isRemoved();
    }

    /** Solid only while the jet is on the ground. */
    @Override
    public boolean canBeCollidedWith() {
        return !getParent().isRemoved() && !getParent().flying();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return getParent().interact(player, hand);
    }

    @Override
    @Nullable
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
