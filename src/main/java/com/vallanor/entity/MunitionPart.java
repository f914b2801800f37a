/*
 * Gives a GuidedMunition an extra hitbox sized by a PartDef and passes damage, interaction and
 * pick results on to the parent. Whether the part can be picked or collided with is worked out
 * from the parent's current state on each call. The part keeps no state of its own beyond its def
 * and its fixed dimensions.
 */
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
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * An extra hitbox of a {@link GuidedMunition}, sized by its {@link GuidedMunition.PartDef}.
 * Hits and interactions are passed on to the parent; never saved on its own.
 */
public class MunitionPart extends PartEntity<GuidedMunition> {

    public final GuidedMunition.PartDef def;
    private final EntityDimensions size;

    public MunitionPart(GuidedMunition parent, GuidedMunition.PartDef def) {
        super(parent);
        this.def = def;
        this.size = EntityDimensions.scalable(def.width(), def.height());
        // The superclass constructor runs before size is assigned, so the bounding box is rebuilt
        // here once getDimensions can return the def's width and height.
        refreshDimensions();
    }

    /**
     * Nothing is synced or saved, because the part's state lives in the parent and its def, and
     * shouldBeSaved returns false.
     */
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
        return getParent().isPartActive(def);
    }

    @Override
    public boolean canBeCollidedWith() {
        var m = getParent();
        // Solid only while the parent is idle, not riding anything, not removed, and this part is
        // active; if any of these fails, the part lets entities pass through.
        return m.isIdle() && !m.isPassenger() && !m.isRemoved() && m.isPartActive(def);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first, which skips the parent call; otherwise
        // the parent's hurtPart decides whether the hit counts.
        return !isInvulnerableTo(source) && getParent().hurtPart(this, source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return getParent().interact(player, hand);
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean is(Entity entity) {
        // Makes the part and its parent count as the same entity, so a check against the parent
        // also matches this part.
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The pose is ignored, so the part keeps one size in every pose.
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
