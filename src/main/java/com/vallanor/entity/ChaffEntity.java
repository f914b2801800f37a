package com.vallanor.entity;

import com.vallanor.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A chaff cloud: it drifts on its launch velocity under drag, sinks slowly, and is removed after {@link #LIFE}
 * ticks. It is never saved.
 */
public class ChaffEntity extends Entity {
    /** Lifetime in ticks. */
    public static final int LIFE = 170;
    /** Ticks until the cloud is fully spread. */
    public static final int BLOOM = 12;
    /** Ticks over which the cloud fades out at the end of its life. */
    public static final int THINNING = 45;

    private static final double DRAG = 0.8, FALL = 0.01, SINK = 0.03;
    /** Launch velocity, synced so clients can start the cloud moving. */
    private static final EntityDataAccessor<Vector3f> DATA_LAUNCH =
            SynchedEntityData.defineId(ChaffEntity.class, EntityDataSerializers.VECTOR3);

    private boolean launched;

    public ChaffEntity(EntityType<? extends ChaffEntity> type, Level level) {
        super(type, level);
    }

    /** Spawns the cloud at a position with a launch velocity, which is synced via {@link #DATA_LAUNCH}. */
    public ChaffEntity(Level level, Vec3 at, Vec3 velocity) {
        this(ModEntities.CHAFF.get(), level);
        setPos(at);
        setDeltaMovement(velocity);
        entityData.set(DATA_LAUNCH, velocity.toVector3f());
        launched = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LAUNCH, new Vector3f());
    }

    /** True until the cloud starts fading. */
    public boolean dense() {
        return tickCount < LIFE - THINNING;
    }

    /** Ease-out expansion 0→1 within {@link #BLOOM} ticks. */
    public float spread(float partialTick) {
        float t = Math.min(1F, (tickCount + partialTick) / BLOOM);
        return 1F - (1F - t) * (1F - t);
    }

    /** 1→0 over the last {@link #THINNING} ticks. */
    public float fade(float partialTick) {
        return Mth.clamp((LIFE - tickCount - partialTick) / THINNING, 0F, 1F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!launched) {
            Vector3f v = entityData.get(DATA_LAUNCH);
            setDeltaMovement(v.x, v.y, v.z);
            launched = true;
        }
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        setDeltaMovement(v.x * DRAG, Math.max(-SINK, v.y * DRAG - FALL), v.z * DRAG);
        if (!level().isClientSide && tickCount > LIFE) {
            discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 256.0 * 256.0;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
