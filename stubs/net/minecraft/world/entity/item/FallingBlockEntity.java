// Stand-in for Minecraft's FallingBlockEntity.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.GRAVEL.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    private boolean hurtEntities;
    private int fallDamageMax = 40;
    private float fallDamagePerDistance;
    protected BlockPos startPos = BlockPos.ZERO;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        blockState = state;
        setPos(x, y, z);
        setDeltaMovement(Vec3.ZERO);
        xo = x;
        yo = y;
        zo = z;
        startPos = blockPosition();
    }

    /** Takes the block at `pos` out of the level and lets it fall as an entity. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        // Always leaves air; Minecraft puts the block's fluid, such as water from a waterlogged
        // block, in its place.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() { return blockState; }
    public BlockPos getStartPos() { return startPos; }
    public void disableDrop() { dropItem = false; }

    public void setHurtsEntities(float perDistance, int max) {
        hurtEntities = true;
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        super.tick();
        time++;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        if (!level().isClientSide) {
            if (onGround()) {
                land();
                return;
            }
            if (time > 600) {
                if (dropItem) spawnAtLocation(new ItemStack(blockState.getBlock()));
                discard();
                return;
            }
        }
        setDeltaMovement(getDeltaMovement().scale(0.98));
    }

    /** Lands: hurts the living things it falls on, then sets the block down (or drops it, or just vanishes). */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        if (!hurtEntities) return false;
        int fell = (int) Math.ceil(fallDistance - 1.0F);
        if (fell <= 0) return false;
        float damage = Math.min((float) Math.floor(fell * fallDamagePerDistance), fallDamageMax);
        if (damage <= 0.0F) return false;
        DamageSource hit = level().damageSources().fallingBlock(this);
        for (Entity e : level().getEntities(this, getBoundingBox(), e -> e instanceof LivingEntity && e.isAlive()))
            e.hurt(hit, damage);
        return true;
    }

    private void land() {
        BlockPos at = blockPosition();
        // Places the block only into air; Minecraft also places it into a replaceable block when
        // it can survive there.
        if (level().getBlockState(at).isAir()) {
            level().setBlock(at, blockState, 3);
        } else if (dropItem) {
            spawnAtLocation(new ItemStack(blockState.getBlock()));
        }
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The falling block state is not saved, so a reloaded entity falls as gravel; Minecraft
        // stores it.
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        tag.putBoolean("HurtEntities", hurtEntities);
        tag.putFloat("FallHurtAmount", fallDamagePerDistance);
        tag.putInt("FallHurtMax", fallDamageMax);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        time = tag.getInt("Time");
        dropItem = tag.getBoolean("DropItem");
        hurtEntities = tag.getBoolean("HurtEntities");
        fallDamagePerDistance = tag.getFloat("FallHurtAmount");
        fallDamageMax = tag.getInt("FallHurtMax");
    }
}
