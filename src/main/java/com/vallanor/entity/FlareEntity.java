package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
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
 * Infrared countermeasure flare.
 *
 * <p>Carries its launching velocity in synced entity data and integrates its
 * own drag and gravity, so the client copy starts from the same velocity as
 * the server.</p>
 */
public class FlareEntity extends Entity implements LightSource {

    /** How long the flare burns before it is out. */
    public static final int BURN = 110;
    public static final int LIFE = 130;
    private static final float DYING = 18;
    private static final double DRAG = 0.93;
    private static final double GRAVITY = 0.032;
    private static final EntityDataAccessor<Vector3f> DATA_LAUNCH = SynchedEntityData.defineId(
            FlareEntity.class, EntityDataSerializers.VECTOR3);

    private boolean launched;

    public FlareEntity(EntityType<? extends FlareEntity> type, Level level) {
        super(type, level);
    }

    public FlareEntity(Level level, Vec3 at, Vec3 velocity) {
        this(ModEntities.FLARE.get(), level);
        setPos(at);
        setDeltaMovement(velocity);
        entityData.set(DATA_LAUNCH, velocity.toVector3f());
        launched = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LAUNCH, new Vector3f());
    }

    /** True while the flare still burns. */
    public boolean burning() {
        return tickCount < BURN;
    }

    /** Glow 0..1 — full for most of the burn, fading out over the last {@link #DYING} ticks. */
    public float brightness(float partialTick) {
        return Mth.clamp((BURN - tickCount - partialTick) / DYING, 0f, 1f);
    }

    @Override
    public void tick() {
        super.tick();
        if (!launched) { // not built by the launcher: start from the synced launch velocity
            Vector3f v = entityData.get(DATA_LAUNCH);
            setDeltaMovement(v.x, v.y, v.z);
            launched = true;
        }
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        v = v.scale(DRAG).add(0, -GRAVITY, 0);
        if (onGround()) v = new Vec3(v.x * 0.4, 0, v.z * 0.4);
        setDeltaMovement(v);

        if (level().isClientSide) {
            ClientHooks.flareTick(this);
        } else if (tickCount > LIFE || isInWater()) {
            discard();
        }
    }

    @Override
    public void lights(LightSource.Sink sink) {
        float b = brightness(0f);
        if (b > 0) sink.add(position(), Math.round(15f * b));
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 480 * 480; // drawn out to 480 blocks
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // a flare does not survive a world reload
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
