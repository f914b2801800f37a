package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.mission.Squads;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Su-24M: a two-seat jet that can be flown by a player or sent off on a {@link JetAutopilot}
 * mission. It carries the {@link MunitionTypes#SU24M} stores on its pylons and drops them through
 * {@link GuidedMunition#dropFrom}. It also dispenses flares and chaff, takes damage and crashes.
 *
 * <p>The entity is simulated by whoever controls it: the piloting client, or the server while on
 * autopilot; everyone else interpolates.
 */
public class Su24mEntity extends Entity implements GeoEntity, Packable, Banked, Markable, Stores.Carrier {

    /** Height of the airframe's centre above the root point, blocks. */
    public static final double CENTER_Y = 2.4375;

    /** How far the exhaust sits behind the centre, blocks. */
    public static final double EXHAUST_BACK = 10.78125;

    /** How far an exhaust outlet sits out from the centreline, blocks. */
    public static final double EXHAUST_SIDE = 0.60;

    /** Eye points of the two seats, side by side. */
    private static final Vec3[] EYES = {
        new Vec3(-0.303125, 3.46875, 5.1375),
        new Vec3(0.303125, 3.46875, 5.1375)
    };

    public static final double GLOVE_UNDER = 2.65;

    public static final double PYLON_DROP = 0.375;

    /** Vertical offset added at a pylon before the store's own {@code pylonBack} is taken off. */
    public static final double MISSILE_BACK = 0.365625;

    /** Pylon points in local coordinates, filled in load order. */
    public static final Vec3[] PYLONS = {
        new Vec3(2.375, 1.9093749999999998, -2.0625),
        new Vec3(-2.375, 1.9093749999999998, -2.0625)
    };

    /**
     * Two stores, one per pylon.
     */
    public static final int MAX_MISSILES = PYLONS.length;

    /** The flare magazine. */
    public static final int FLARES = 48;

    /** Flare pairs in one burst. */
    private static final int FLARE_PAIRS = 3;

    /** Ticks between pairs within a burst. */
    private static final int FLARE_GAP = 4;

    /** Ticks the dispenser rests after a burst. */
    private static final int FLARE_REST = 10;

    /** The chaff magazine. */
    public static final int CHAFF = 48;

    /** Ticks between chaff bundle pairs. */
    private static final int CHAFF_GAP = 8;

    /** Jets ticking on the server, for air defence lookups. */
    public static final Set<Su24mEntity> LOADED =
            Collections.newSetFromMap(new java.util.WeakHashMap<>());

    // ---------- flight model (blocks/tick) ----------

    /** Top speed on dry thrust, top speed in afterburner, and the throttle where afterburner lights. */
    public static final double V_MIL = 4.4;
    public static final double V_AB = 5.6;
    public static final float AFTERBURNER = 0.9F;

    /** Below this speed the wing loses lift. */
    public static final double V_STALL = 2.0;
    /** Rotation: the speed at which a held back-stick actually lifts the fuselage off the deck. */
    public static final double V_ROTATE = 2.4;

    /** Highest speed at which a touchdown counts as a landing. */
    public static final double V_LAND = 3.4;

    /**
     * The share of the gap to the target speed closed each tick, going up and going down.
     */
    private static final double SPOOL_UP = 0.008, SPOOL_DOWN = 0.005;
    /** Speed lost per tick in a vertical climb, scaled by the sine of the climb angle. */
    private static final double CLIMB_DRAG = 0.035;
    /** Rolling resistance at idle, and wheel-brake deceleration. */
    private static final double ROLLING = 0.006, BRAKES = 0.05;
    /**
     * Throttle change per tick: a full sweep from 0 to 1 takes about 67 ticks.
     */
    private static final float THROTTLE_RATE = 0.015F;

    /** Attitude limits and rates, degrees and degrees per tick. */
    private static final float MAX_BANK = 72;
    private static final float ROLL_RATE = 6;
    private static final float PITCH_RATE = 2.5F;
    private static final float MAX_TURN = 3.2F;
    /** Gravity, blocks/tick². */
    private static final double G = 0.08;

    /** Steepest pitch the pilot can command, up or down. */
    private static final float MAX_PITCH = 60;
    /**
     * Most yaw change per tick on the wheels, in degrees.
     */
    private static final float TAXI_TURN = 2;
    /** Worst descent rate (blocks/tick) the gear can take at touchdown. */
    private static final double TOUCHDOWN_SINK = 0.5;
    /** Wings within this many degrees of level at touchdown. */
    private static final float TOUCHDOWN_BANK = 20;
    /** The touchdown pitch window: nose no higher than the first, no lower than the second. */
    private static final float TOUCHDOWN_NOSE_UP = 18;
    private static final float TOUCHDOWN_NOSE_DOWN = 8;
    /**
     * Hitting something sideways faster than this wrecks the jet. Slower than this it just stops.
     */
    private static final double CRASH_SPEED = 1.2;
    /** Speed cap for values reported by the piloting client. */
    private static final double V_MAX = 8.4;

    // ---------- survivability ----------

    private static final float MAX_HEALTH = 70;
    /** Ticks before a wreck despawns. */
    public static final int WRECK_TICKS = 3_600;
    /** Explosion power of a crash. */
    private static final float CRASH_POWER = 6;

    private static final EntityDataAccessor<Float> DATA_THROTTLE =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROLL =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_GEAR =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_AIRBORNE =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_DOOMED =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_WRECK =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_FLARES =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CHAFF =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.defineId(Su24mEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<CompoundTag> DATA_MARKINGS = SynchedEntityData.defineId(
            Su24mEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private Markings markings = Markings.EMPTY;
    private static final byte EVENT_CRASH = 90;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Current speed along the flight path, blocks/tick. */
    public double speed;
    /** 0..1. */
    public float throttle;
    /** Bank in degrees. */
    public float roll;
    /** Commanded gear position; true is down. */
    public boolean gearCommand = true;
    /**
     * Valid on the controlling side. Everyone else reads the synced state through flying().
     */
    public boolean airborne;
    /**
     * Set only on the client, where it stops fly().
     */
    public boolean crashed;
    /** The flare key, as the driver last pressed it. */
    public boolean flareKey;
    /** Flare pairs left in the current burst. */
    private int flareBurst;
    /** Ticks before the next pair is released. */
    private int flareGap;
    /** Ticks before another burst may start. */
    private int flareRest;
    /** The chaff key, as the driver last pressed it. */
    public boolean chaffKey;
    /** Ticks before the next bundle pair is released. */
    private int chaffGap;
    /** Ticks on the ground branch without ground underneath. */
    private int unsupported;
    /** Visual bank following {@link #roll}. */
    public float rollShown, rollShownO;
    /** Recent displacement per tick, as seen on this client. */
    public double seenSpeed;
    /** Client-side sound state, used by {@link ClientHooks#jetTick}. */
    @Nullable
    public Object clientSound;
    public double lastHeard = -1;
    public boolean wasApproaching;
    public int flybyCooldown;
    @Nullable
    public Object clientFallSound;

    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;

    @Nullable
    private UUID owner;
    @Nullable
    JetAutopilot autopilot;
    /** Keeps chunks loaded around the jet while it flies on autopilot with nobody aboard. */
    @Nullable
    private MunitionChunkLoader chunks;
    /**
     * Can go below zero after hurt(). The synced copy is floored at zero.
     */
    private float health = MAX_HEALTH;
    private int wreckAge;
    /**
     * Zero is the no-sample marker tick() checks for.
     */
    private Vec3 lastPos = Vec3.ZERO;
    private Vec3 velocity = Vec3.ZERO;

    // Hit boxes covering the airframe, in local coordinates (see toWorld); each becomes a JetPart.
    private record PartBox(Vec3 at, float width, float height) {}

    /**
     * Each box is centred on its local point, and its width spans both x and z.
     */
    private static final PartBox[] PART_BOXES = {
            // fuselage
            new PartBox(new Vec3(0, 2.15, 9.76), 1.3F, 1.01F),
            new PartBox(new Vec3(0, 2.19, 8.49), 1.57F, 1.23F),
            new PartBox(new Vec3(-0.48, 2.59, 7.22), 1.27F, 2.09F),
            new PartBox(new Vec3(0.48, 2.59, 7.22), 1.27F, 2.09F),
            new PartBox(new Vec3(-0.48, 2.59, 5.95), 1.27F, 2.09F),
            new PartBox(new Vec3(0.48, 2.59, 5.95), 1.27F, 2.09F),
            new PartBox(new Vec3(0, 2.52, 4.68), 1.64F, 2.25F),
            new PartBox(new Vec3(0, 2.59, 3.41), 1.88F, 2.39F),
            new PartBox(new Vec3(-2.02, 2.33, 2.14), 1.34F, 1.56F),
            new PartBox(new Vec3(-0.67, 2.54, 2.14), 1.34F, 1.99F),
            new PartBox(new Vec3(0.67, 2.46, 2.14), 1.34F, 2.13F),
            new PartBox(new Vec3(2.02, 2.33, 2.14), 1.34F, 1.56F),
            new PartBox(new Vec3(-2.02, 2.34, 0.87), 1.34F, 1.54F),
            new PartBox(new Vec3(-0.67, 2.51, 0.87), 1.34F, 1.96F),
            new PartBox(new Vec3(0.67, 2.51, 0.87), 1.34F, 1.96F),
            new PartBox(new Vec3(2.02, 2.34, 0.87), 1.34F, 1.54F),
            new PartBox(new Vec3(-2.02, 2.34, -0.4), 1.34F, 1.54F),
            new PartBox(new Vec3(-0.67, 2.46, -0.4), 1.34F, 1.89F),
            new PartBox(new Vec3(0.67, 2.4, -0.4), 1.34F, 2.01F),
            new PartBox(new Vec3(2.02, 2.34, -0.4), 1.34F, 1.54F),
            new PartBox(new Vec3(-2.02, 2.34, -1.67), 1.34F, 1.54F),
            new PartBox(new Vec3(-0.67, 2.47, -1.67), 1.34F, 1.94F),
            new PartBox(new Vec3(0.67, 2.47, -1.67), 1.34F, 1.94F),
            new PartBox(new Vec3(2.02, 2.34, -1.67), 1.34F, 1.54F),
            new PartBox(new Vec3(-2.02, 2.34, -2.94), 1.34F, 1.54F),
            new PartBox(new Vec3(-0.67, 2.46, -2.94), 1.34F, 1.96F),
            new PartBox(new Vec3(0.67, 2.46, -2.94), 1.34F, 1.96F),
            new PartBox(new Vec3(2.02, 2.34, -2.94), 1.34F, 1.54F),
            new PartBox(new Vec3(-2.02, 2.34, -4.21), 1.34F, 1.54F),
            new PartBox(new Vec3(-0.67, 2.32, -4.21), 1.34F, 2.12F),
            new PartBox(new Vec3(0.67, 2.32, -4.21), 1.34F, 2.12F),
            new PartBox(new Vec3(2.02, 2.34, -4.21), 1.34F, 1.54F),
            new PartBox(new Vec3(-0.7, 2.34, -5.48), 1.39F, 1.77F),
            new PartBox(new Vec3(0.7, 2.34, -5.48), 1.39F, 1.77F),
            new PartBox(new Vec3(-0.7, 2.33, -6.76), 1.39F, 1.79F),
            new PartBox(new Vec3(0.7, 2.33, -6.76), 1.39F, 1.79F),
            new PartBox(new Vec3(-0.73, 2.36, -8.03), 1.47F, 1.95F),
            new PartBox(new Vec3(0.73, 2.36, -8.03), 1.47F, 1.95F),
            new PartBox(new Vec3(-0.7, 2.41, -9.3), 1.41F, 1.94F),
            new PartBox(new Vec3(0.7, 2.41, -9.3), 1.41F, 1.94F),
            new PartBox(new Vec3(-0.53, 2.43, -10.57), 1.27F, 1.89F),
            new PartBox(new Vec3(0.53, 2.43, -10.57), 1.27F, 1.89F),
            // starboard wing
            new PartBox(new Vec3(8.19, 2.51, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(8.19, 2.51, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(6.98, 2.57, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(6.98, 2.57, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(5.77, 2.63, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(5.77, 2.63, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(4.56, 2.68, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(4.56, 2.68, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(3.35, 2.74, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(3.35, 2.74, -4.09), 1.44F, 0.3F),
            // port wing
            new PartBox(new Vec3(-8.19, 2.51, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(-8.19, 2.51, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(-6.98, 2.57, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(-6.98, 2.57, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(-5.77, 2.63, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(-5.77, 2.63, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(-4.56, 2.68, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(-4.56, 2.68, -4.09), 1.44F, 0.3F),
            new PartBox(new Vec3(-3.35, 2.74, -2.66), 1.44F, 0.3F),
            new PartBox(new Vec3(-3.35, 2.74, -4.09), 1.44F, 0.3F),
            // starboard rear horizontal surfaces
            new PartBox(new Vec3(3.53, 2.67, -6.8), 1.35F, 0.3F),
            new PartBox(new Vec3(3.53, 2.67, -8), 1.35F, 0.3F),
            new PartBox(new Vec3(3.53, 2.67, -9.19), 1.35F, 0.3F),
            new PartBox(new Vec3(3.53, 2.67, -10.38), 1.35F, 0.3F),
            new PartBox(new Vec3(2.17, 2.67, -6.8), 1.35F, 0.3F),
            new PartBox(new Vec3(2.17, 2.67, -8), 1.35F, 0.3F),
            new PartBox(new Vec3(2.17, 2.67, -9.19), 1.35F, 0.3F),
            new PartBox(new Vec3(2.17, 2.67, -10.38), 1.35F, 0.3F),
            // port rear horizontal surfaces
            new PartBox(new Vec3(-3.53, 2.67, -6.8), 1.35F, 0.3F),
            new PartBox(new Vec3(-3.53, 2.67, -8), 1.35F, 0.3F),
            new PartBox(new Vec3(-3.53, 2.67, -9.19), 1.35F, 0.3F),
            new PartBox(new Vec3(-3.53, 2.67, -10.38), 1.35F, 0.3F),
            new PartBox(new Vec3(-2.17, 2.67, -6.8), 1.35F, 0.3F),
            new PartBox(new Vec3(-2.17, 2.67, -8), 1.35F, 0.3F),
            new PartBox(new Vec3(-2.17, 2.67, -9.19), 1.35F, 0.3F),
            new PartBox(new Vec3(-2.17, 2.67, -10.38), 1.35F, 0.3F),
            // tail fin
            new PartBox(new Vec3(0, 4.81, -5.69), 0.87F, 2.75F),
            new PartBox(new Vec3(0, 4.82, -6.56), 0.87F, 2.73F),
            new PartBox(new Vec3(0, 4.82, -7.43), 0.87F, 2.73F),
            new PartBox(new Vec3(0, 4.82, -8.3), 0.87F, 2.73F),
            new PartBox(new Vec3(0, 4.8, -9.17), 0.87F, 2.77F),
            new PartBox(new Vec3(0, 4.8, -10.05), 0.87F, 2.77F),
            new PartBox(new Vec3(0, 4.8, -10.92), 0.87F, 2.77F),
            new PartBox(new Vec3(0, 4.8, -11.79), 0.87F, 2.77F),
    };
    private final JetPart[] parts = new JetPart[PART_BOXES.length];

    /** Minimum horizontal distance to the target for a manual launch, blocks. */
    public static final double MIN_LAUNCH = 150;

    /** Altitude band above the launch site for jets sent off on a mission. */
    public static final int MIN_SENT_ALTITUDE = 250, MAX_SENT_ALTITUDE = 1000;

    public Su24mEntity(EntityType<? extends Su24mEntity> type, Level level) {
        super(type, level);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new JetPart(this, PART_BOXES[i].at(), PART_BOXES[i].width(), PART_BOXES[i].height());
        }
        // Reserves one contiguous block of ids from Entity's shared counter: the jet takes old + 1
        // and its parts old + 2 up to old + parts.length + 1, so no other entity can be given a
        // part's id.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    @Override
    public boolean isMultipartEntity() { return true; }

    @Override
    public PartEntity<?>[] getParts() { return parts; }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Parts always take the ids directly after the jet's, so when the jet's id is set from
        // elsewhere its parts keep matching ids. The null check covers a call made before the
        // parts array is assigned, such as one from the superclass constructor.
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    private void updateParts() {
        for (JetPart part : parts) {
            Vec3 p = toWorld(part.at);
            // The old position is kept before moving, so the part interpolates like the jet.
            part.setOldPosAndRot();
            // A part is placed by its feet, so half its height is taken off to centre the box on
            // its local point.
            part.setPos(p.x, p.y - part.getBbHeight() / 2, p.z);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_THROTTLE, 0F);
        builder.define(DATA_ROLL, 0F);
        builder.define(DATA_GEAR, true);
        builder.define(DATA_AIRBORNE, false);
        builder.define(DATA_DOOMED, false);
        builder.define(DATA_WRECK, false);
        builder.define(DATA_FLARES, FLARES);
        builder.define(DATA_CHAFF, CHAFF);
        builder.define(DATA_HEALTH, MAX_HEALTH);
        builder.define(DATA_MARKINGS, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients rebuild the cached markings whenever the synced tag changes.
        if (DATA_MARKINGS.equals(key)) markings = Markings.load(entityData.get(DATA_MARKINGS));
    }

    @Override
    public Markings markings() {
        return markings;
    }

    @Override
    public void setMarkings(Markings markings) {
        this.markings = markings;
        entityData.set(DATA_MARKINGS, markings.save());
    }

    @Override
    public boolean takesMarkings() {
        // Only intact and on the ground.
        return !isWreck() && !flying();
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    public boolean isWreck() {
        return entityData.get(DATA_WRECK);
    }

    public boolean doomed() {
        return entityData.get(DATA_DOOMED);
    }

    public float throttleShown() {
        return isControlledByLocalInstance() ? throttle : entityData.get(DATA_THROTTLE);
    }

    public float rollNow() {
        return isControlledByLocalInstance() ? roll : entityData.get(DATA_ROLL);
    }

    /** The command on the piloting client, the synced state everywhere else. */
    public boolean gearDown() {
        // Only the piloting client trusts its own command. The server, even as controller, and
        // other clients read the synced gear state.
        return isControlledByLocalInstance() && level().isClientSide ? gearCommand : entityData.get(DATA_GEAR);
    }

    public boolean flying() {
        return isControlledByLocalInstance() ? airborne : entityData.get(DATA_AIRBORNE);
    }

    public boolean afterburner() {
        return !isWreck() && throttleShown() > AFTERBURNER;
    }

    public float integrity() {
        return entityData.get(DATA_HEALTH) / MAX_HEALTH;
    }

    public int missiles() {
        return Stores.hung(this).size();
    }

    @Override
    public Stores.Spec stores() {
        return Stores.of(MunitionTypes.SU24M);
    }

    @Override
    public boolean canHang() {
        return !flying();
    }

    @Nullable
    public Player pilot() {
        for (Entity e : getPassengers()) if (e instanceof Player p) return p;
        return null;
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // A doomed jet has no controlling passenger, so the server becomes its local controller
        // and flies the doomed spiral in fly(), even with a pilot still aboard.
        return isWreck() || doomed() ? null : pilot();
    }

    @Override
    public void tick() {
        super.tick();

        if (isWreck()) {
            wreckTick();
            updateParts();
            return;
        }

        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
            fly();
            if (level().isClientSide) {
                // Keeps the packet position codec's base at the position simulated here, so later
                // relative updates are decoded from it.
                syncPacketPositionCodec(getX(), getY(), getZ());
                // No interpolation for the machine being flown here.
                lerpX = getX();
                lerpY = getY();
                lerpZ = getZ();
                lerpYRot = getYRot();
                lerpXRot = getXRot();
            }
            if (!level().isClientSide) {
                // The server publishes these only when it is the controller. For a piloted jet
                // they arrive through pilotSays().
                entityData.set(DATA_THROTTLE, throttle);
                entityData.set(DATA_ROLL, roll);
                entityData.set(DATA_AIRBORNE, airborne);
            }
        } else if (lerpSteps > 0) {
            // Covers a share of the remaining distance each step, so with 3 steps it moves a
            // third, then half of what is left, then the rest. Yaw is wrapped so it takes the
            // short way across ±180°.
            double f = 1.0 / lerpSteps;
            setPos(getX() + (lerpX - getX()) * f, getY() + (lerpY - getY()) * f, getZ() + (lerpZ - getZ()) * f);
            setYRot(getYRot() + net.minecraft.util.Mth.wrapDegrees(lerpYRot - getYRot()) * (float) f);
            setXRot(getXRot() + (lerpXRot - getXRot()) * (float) f);
            lerpSteps--;
        }

        if (level().isClientSide) {
            rollShownO = rollShown;
            // The shown bank closes half of the remaining gap each tick, taking the short way
            // around.
            rollShown += net.minecraft.util.Mth.wrapDegrees(rollNow() - rollShown) * 0.5F;
            double moved = java.lang.Math.sqrt(net.minecraft.util.Mth.square(getX() - xo)
                    + net.minecraft.util.Mth.square(getY() - yo) + net.minecraft.util.Mth.square(getZ() - zo));
            // Moving average with 20% weight on the newest displacement. The wing, flap and canopy
            // animations read it.
            seenSpeed += (moved - seenSpeed) * 0.2;
            ClientHooks.jetTick(this);
        } else {
            // A lastPos of zero marks that there is no previous sample, so the first server tick
            // reports no velocity.
            velocity = lastPos.equals(Vec3.ZERO) ? Vec3.ZERO : position().subtract(lastPos);
            lastPos = position();
            // Re-added every tick. The set holds its members weakly, so a jet that is gone but not
            // yet collected may still show up, which is why callers check it is not removed.
            LOADED.add(this);
            flareTick();
            // Chunks are held only while the autopilot flies with nobody aboard. remove() releases
            // them.
            if (autopilot != null && pilot() == null) {
                if (chunks == null) chunks = new MunitionChunkLoader(this);
                chunks.update((ServerLevel) level());
            }
        }

        updateParts();
    }

    /** Displacement since last tick. */
    public Vec3 flightPath() {
        return new Vec3(getX() - xo, getY() - yo, getZ() - zo);
    }

    /** Visual bank, interpolated over the partial tick. */
    @Override
    public float bank(float partialTick) {
        return net.minecraft.util.Mth.rotLerp(partialTick, rollShownO, rollShown);
    }

    /** One tick of flight or taxiing, from the pilot's input, the autopilot, or neither. */
    private void fly() {
        if (crashed) return;

        Player pilot = pilot();
        // Input is read only on the piloting client. The server gets a piloted jet's state through
        // pilotSays() and runs fly() only when it is the controller itself.
        boolean flown = pilot != null && level().isClientSide;

        float throttleIn = 0, rollIn = 0;
        boolean brake = false;
        flareKey = false;
        chaffKey = false;
        float lookYaw = getYRot(), lookPitch = getXRot();
        if (flown) {
            float[] in = ClientHooks.driverInput();
            throttleIn = in[0];
            rollIn = -in[1];
            brake = in[2] > 0;
            // The brake key also fires flares.
            flareKey = brake;
            chaffKey = ClientHooks.chaffKey();
            lookYaw = pilot.getYRot();
            lookPitch = pilot.getXRot();
        }
        // Only the server steers by autopilot, and only for an unmanned, airborne, undoomed jet.
        // The result is target yaw, target pitch and target throttle.
        float[] auto = pilot == null && autopilot != null && !level().isClientSide && airborne && !doomed()
                ? autopilot.steer(this) : null;
        if (auto != null) {
            lookYaw = auto[0];
            lookPitch = auto[1];
        }
        boolean doomed = doomed();

        // throttle
        if (flown) {
            throttle = net.minecraft.util.Mth.clamp(throttle + throttleIn * THROTTLE_RATE, 0, 1);
        } else if (auto != null) {
            throttle = net.minecraft.util.Mth.approach(throttle, auto[2], THROTTLE_RATE);
            // Under autopilot the gear is always commanded up.
            gearCommand = false;
        } else {
            throttle = java.lang.Math.max(0, throttle - THROTTLE_RATE);
            // Nobody flying: the gear stays down once it has been down on the ground.
            gearCommand = gearCommand || !airborne;
        }
        // Piecewise throttle curve: linear to 4.4 at throttle 0.9, then 4.4 to 5.6 across 0.9 to
        // 1. For example, 0.45 gives 2.2 and 0.95 gives 5.0. throttleFor() inverts this and has to
        // be changed with it.
        double want = throttle <= AFTERBURNER
                ? V_MIL * throttle / AFTERBURNER
                : V_MIL + (V_AB - V_MIL) * (throttle - AFTERBURNER) / (1 - AFTERBURNER);
        // Lowered gear costs speed in the air.
        if (airborne && gearCommand) want *= 0.85;
        // First-order lag: each tick closes 0.8% of the gap going up and 0.5% going down. From
        // rest toward 4.4 the first tick adds 0.0352, and half the gap is gone after about 87
        // ticks.
        speed += (want - speed) * (want > speed ? SPOOL_UP : SPOOL_DOWN);

        float climb = -getXRot();
        if (airborne) {
            // Minecraft pitch is negative with the nose up, so a 30° climb costs 0.0175 per tick
            // and a dive adds speed.
            speed -= CLIMB_DRAG * java.lang.Math.sin(climb * Mth.DEG_TO_RAD);
        } else {
            // Rolling resistance when throttled back.
            speed -= throttle < BRAKES ? ROLLING : 0;
            // Wheel brakes.
            if (brake) speed -= BRAKES;
        }
        // The flight model holds speed within 0..7. Speeds reported by a piloting client are
        // capped separately at V_MAX.
        speed = net.minecraft.util.Mth.clamp(speed, 0, 7.0);

        Vec3 move;
        if (airborne) {
            // Fraction of full lift available at this speed.
            double lift = net.minecraft.util.Mth.clamp(speed / V_STALL, 0, 1);

            if (doomed) {
                // Doomed: roll toward 75° on whichever side it already leans, and the nose toward
                // 40° down.
                roll = net.minecraft.util.Mth.approachDegrees(roll, roll >= 0 ? 75 : -75, 2);
                setXRot(net.minecraft.util.Mth.approach(getXRot(), 40, 0.8F));
            } else if (!flown && auto == null) {
                // Nobody at the controls: level the wings and settle into a gentle descent.
                roll = net.minecraft.util.Mth.approach(roll, 0, ROLL_RATE * 0.5F);
                // Positive pitch is nose down, so 12 here means a gentle descent.
                setXRot(net.minecraft.util.Mth.approach(getXRot(), 12, 0.3F));
            } else {
                // Bank toward the wanted heading, or follow the roll input directly.
                float yawErr = net.minecraft.util.Mth.wrapDegrees(lookYaw - getYRot());
                // With no roll input the target bank is 2.2 × the heading error, for example 20°
                // off gives 44°, capped at 72°. Roll itself moves at most 6°/tick.
                float bank = rollIn != 0 ? roll + rollIn * ROLL_RATE
                        : net.minecraft.util.Mth.clamp(yawErr * 2.2F, -MAX_BANK, MAX_BANK);
                roll = net.minecraft.util.Mth.wrapDegrees(roll
                        + net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(bank - roll), -ROLL_RATE, ROLL_RATE));

                // Pitch authority grows with speed up to rotation speed.
                float rate = PITCH_RATE * (float) java.lang.Math.min(1, speed / V_ROTATE);
                // Example: at speed 1.2 the pitch rate is 2.5 × 0.5 = 1.25°/tick. Commanded pitch
                // is always held within ±60°.
                setXRot(net.minecraft.util.Mth.clamp(
                        getXRot() + net.minecraft.util.Mth.clamp(lookPitch - getXRot(), -rate, rate), -MAX_PITCH, MAX_PITCH));
            }

            // Coordinated turn: yaw rate from bank angle and speed.
            float turn = (float) java.lang.Math.toDegrees(
                    G * java.lang.Math.tan(net.minecraft.util.Mth.clamp(roll, -80, 80) * Mth.DEG_TO_RAD)
                            / java.lang.Math.max(speed, 1) * lift);
            // Example: 45° of bank at speed 4 with full lift gives toDegrees(0.08 × 1 / 4) ≈
            // 1.15°/tick. Bank is held within ±80° so tan stays finite, a speed under 1 counts as
            // 1, and the result is capped at 3.2°/tick.
            turn = net.minecraft.util.Mth.clamp(turn, -MAX_TURN, MAX_TURN);
            // When flown or on autopilot and upright, a turn that would swing past the wanted
            // heading this tick is cut to exactly the remaining error.
            if ((flown || auto != null) && !doomed && java.lang.Math.abs(roll) <= 90) {
                // Don't overshoot the wanted heading.
                float yawErr = net.minecraft.util.Mth.wrapDegrees(lookYaw - getYRot());
                if (java.lang.Math.signum(turn) == java.lang.Math.signum(yawErr) && java.lang.Math.abs(turn) > java.lang.Math.abs(yawErr)) {
                    turn = yawErr;
                }
            }
            // Inverted, the turn goes the other way.
            if (java.lang.Math.abs(roll) > 90) turn = -turn;
            // Yaw turns by the signed rate, which is reversed while inverted.
            setYRot(getYRot() + turn);

            // Stalling: the nose drops.
            if (speed < V_STALL) setXRot(net.minecraft.util.Mth.approach(getXRot(), 30, 1.5F * (float) (1 - lift)));

            // Below stall speed the nose was pulled toward 30° down at 1.5 × (1 − lift) degrees
            // per tick, which is 0.75 at speed 1.
            Vec3 fwd = Vec3.directionFromRotation(getXRot(), getYRot());
            // Missing lift becomes a sink of up to 0.35 blocks/tick. At speed 1, lift is 0.5 and
            // the added sink is 0.175.
            move = fwd.scale(speed).add(0, -(1 - lift) * 0.35, 0);

            // No climbing far above build height.
            if (getY() > level().getMaxBuildHeight() + 200) move = new Vec3(move.x, Math.min(0, move.y), move.z);
        } else {
            // On the wheels: wings level, steer toward the look direction.
            roll = net.minecraft.util.Mth.approach(roll, 0, ROLL_RATE);
            if (flown && speed > 0.02) {
                float yawErr = net.minecraft.util.Mth.wrapDegrees(lookYaw - getYRot());
                // Wheel steering reaches full authority by speed 0.4 and falls to a quarter of it
                // near rotation speed. Speed 0.2 allows about 0.92°/tick, and speed 1.8 allows
                // 0.5°/tick.
                float most = TAXI_TURN * (float) java.lang.Math.min(1, speed / 0.4)
                        * (float) java.lang.Math.max(0.25, 1 - speed / V_ROTATE);
                setYRot(getYRot() + net.minecraft.util.Mth.clamp(yawErr, -most, most));
            }
            // Past rotation speed, pulling back raises the nose; otherwise it settles level.
            if (flown && speed >= V_ROTATE && lookPitch < -4) {
                // Pitch below −4 means the pilot looks up. The nose then rises at 1.2°/tick toward
                // that pitch, never past 14° up.
                setXRot(net.minecraft.util.Mth.approach(getXRot(), java.lang.Math.max(lookPitch, -14F), 1.2F));
            } else {
                setXRot(net.minecraft.util.Mth.approach(getXRot(), 0, 1.5F));
            }
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            // Nose up and fast enough: take off. Otherwise keep pressed onto the ground.
            boolean liftingOff = getXRot() < -6 && speed >= V_ROTATE;
            // From level, the nose passes −6° after 6 ticks at 1.2°/tick. At speed 2.4 and −7.2°
            // that gives a first climb of about 0.30 blocks/tick. The constant −0.3 otherwise
            // keeps the wheels on the ground so onGround() stays current.
            move = fwd.scale(speed)
                    .add(0, liftingOff ? speed * java.lang.Math.sin(-getXRot() * Mth.DEG_TO_RAD) : -0.3, 0);
            if (liftingOff) {
                airborne = true;
                unsupported = 0;
            }
        }

        // Taken before move() so the touchdown test sees the intended sink rate and not what the
        // collision left of it.
        double vy = move.y;
        move(MoverType.SELF, move);

        boolean down = onGround() || verticalCollisionBelow;
        if (airborne) {
            if (horizontalCollision && speed > CRASH_SPEED) {
                crash();
                return;
            }
            // Contact counts as a touchdown only when the intended vertical move was not a climb
            // of more than 0.05.
            if (down && vy <= 0.05) {
                // Gear down, gentle sink, wings level, sane pitch and slow enough: a landing.
                boolean landing = gearCommand && vy > -TOUCHDOWN_SINK
                        && java.lang.Math.abs(net.minecraft.util.Mth.wrapDegrees(roll)) < TOUCHDOWN_BANK
                        && getXRot() > -TOUCHDOWN_NOSE_UP && getXRot() < TOUCHDOWN_NOSE_DOWN
                        && speed < V_LAND && !doomed;
                // A doomed jet always fails this test, so its first ground contact wrecks it. Any
                // other touchdown outside the window, such as gear up, sinking at 0.5 or more,
                // banked 20° or more, nose up 18° or more, nose down 8° or more, or speed 3.4 or
                // more, is a crash.
                if (landing) {
                    airborne = false;
                    level().playLocalSound(getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.4F, 0.6F, false);
                } else {
                    crash();
                    return;
                }
            }
        } else {
            if (horizontalCollision) {
                if (speed > CRASH_SPEED) {
                    crash();
                    return;
                }
                speed = 0;
            }
            // Five ticks in a row with nothing underneath switch the jet to flight, so a single
            // missed contact does not.
            unsupported = down ? 0 : unsupported + 1;
            if (unsupported > 4) airborne = true; // rolled off an edge
        }
        if (horizontalCollision && !airborne) speed = 0;

        setDeltaMovement(move);
    }

    private void crash() {
        speed = 0;
        // On the client this only stops fly() for good. The server alone turns the jet into a
        // wreck.
        if (level().isClientSide) crashed = true; // the server wrecks it when told
        else wreck();
    }

    /**
     * Applies the piloting client's state on the server. A reported crash wrecks the jet; raising
     * the gear on the ground is refused with a message.
     */
    public void pilotSays(Player player, float throttle, float roll, float speed, boolean gear,
                          boolean airborne, boolean crash, boolean flares, boolean chaff) {
        // Only the current pilot's reports count, and never those for a wreck or a doomed jet.
        if (player != pilot() || isWreck() || doomed()) return;

        if (crash) {
            wreck();
            return;
        }

        this.throttle = net.minecraft.util.Mth.clamp(throttle, 0, 1);
        // Flares and chaff only in the air.
        flareKey = flares && airborne;
        chaffKey = chaff && airborne;
        this.roll = roll;
        // Reported speed is capped at 8.4. Throttle is held within 0..1.
        this.speed = net.minecraft.util.Mth.clamp(speed, 0, V_MAX);
        this.airborne = airborne;
        entityData.set(DATA_THROTTLE, this.throttle);
        entityData.set(DATA_ROLL, roll);
        entityData.set(DATA_AIRBORNE, airborne);

        boolean was = entityData.get(DATA_GEAR);
        if (gear != was) {
            // Lowering the gear is always accepted. Raising it is refused only on the ground, and
            // the synced state then stays down.
            if (!gear && !airborne) {
                player.displayClientMessage(Component.translatable("message.vallanor.jet.gear_ground")
                        .withStyle(ChatFormatting.YELLOW), true);
            } else {
                entityData.set(DATA_GEAR, gear);
                gearCommand = gear;
            }
        }
    }

    public int flares() {
        return entityData.get(DATA_FLARES);
    }

    public int chaff() {
        return entityData.get(DATA_CHAFF);
    }

    /** The airframe's centre. */
    public Vec3 middle() {
        return position().add(0, CENTER_Y, 0);
    }

    /** Nearest flying jet within range and in clear line of sight, skipping friendly ones unless {@code all}. */
    @Nullable
    public static Su24mEntity nearestFor(AirDefence site, Vec3 eye, double range,
                                           boolean all, java.util.function.Predicate<Su24mEntity> free) {
        var self = site.entity();
        Player gunner = site.operator();
        // With no gunner the site fires only if its rules engage this jet type. A manned site
        // always considers jets.
        if (gunner == null && !site.rules().engages(site.siteKind(), MunitionTypes.SU24M)) return null;
        Su24mEntity best = null;
        double nearest = range * range;
        // Walks a snapshot, because the weakly held set can change while the loop runs.
        for (Su24mEntity jet : java.util.List.copyOf(LOADED)) {
            java.util.UUID flier = jet.flier();
            // Skips jets in another level, jets that are grounded, wrecked or removed, unmanned
            // jets with no autopilot owner, and jets the caller rejects.
            if (jet.level() != self.level() || !jet.heatTarget() || flier == null || !free.test(jet)) continue;
            // Friendly means flown by the site's owner or gunner, or by someone allied with either
            // of them.
            boolean ours = flier.equals(site.owner())
                    || (gunner != null && flier.equals(gunner.getUUID()))
                    || Squads.allied(self.level().getServer(), flier, site.owner())
                    || (gunner != null && Squads.allied(self.level().getServer(), flier, gunner.getUUID()));
            double d = jet.middle().distanceToSqr(eye);
            // Starting from range² keeps anything beyond range out. The line-of-sight test runs
            // only for a jet closer than the best so far.
            if (d < nearest && (all || !ours)
                    && Ballistics.clearLine(self.level(), eye, jet.middle(), self)) {
                nearest = d;
                best = jet;
            }
        }
        return best;
    }

    /** Whoever is flying it: the pilot, or the autopilot's owner. */
    @Nullable
    public UUID flier() {
        Player p = pilot();
        return p != null ? p.getUUID() : (autopilot != null ? autopilot.owner : null);
    }

    /**
     * Launches an autonomous Su-24M above {@code site}, already airborne, with the given stores and
     * an autopilot flying {@code route} toward {@code target}. The altitude is clamped to the
     * allowed band.
     */
    public static void sendOff(ServerLevel level, @Nullable UUID by, Vec3 site, float yaw, java.util.List<Vec3> route,
                               Vec3 target, int altitude, java.util.List<MunitionTypes> stores, int kmh,
                               JetAutopilot.Mission mission) {
        Su24mEntity jet = ModEntities.SU24M.get().create(level);
        if (jet == null) return;
        altitude = net.minecraft.util.Mth.clamp(altitude, MIN_SENT_ALTITUDE, MAX_SENT_ALTITUDE);
        jet.moveTo(site.x, site.y + altitude, site.z, yaw, 0);
        jet.owner = by;
        level.addFreshEntity(jet);
        for (MunitionTypes kind : stores) Stores.hang(jet, kind);

        // Airborne from the first tick, gear up, near cruise.
        jet.airborne = true;
        jet.gearCommand = false;
        // Starts at 3.96 blocks/tick. Throttle 0.72 on its own aims at 3.52, so speed settles
        // toward that unless the autopilot asks for another setting.
        jet.speed = V_MIL * 0.9;
        jet.throttle = 0.72F;
        jet.entityData.set(DATA_AIRBORNE, true);
        jet.entityData.set(DATA_GEAR, false);
        jet.entityData.set(DATA_THROTTLE, jet.throttle);

        // km/h to blocks/tick: divide by 3.6 for per second, then by 20 ticks. For example, 540
        // km/h is 7.5 blocks/tick.
        jet.autopilot = new JetAutopilot(by, route, target, site, altitude, kmh / 72.0, mission);
        jet.chunks = new MunitionChunkLoader(jet);
        jet.chunks.update(level);
    }

    /** Current speed, blocks/tick. */
    double airspeed() {
        return speed;
    }

    /** The throttle setting whose target speed is {@code v}; the inverse of the throttle curve in fly(). */
    static float throttleFor(double v) {
        // Inverse of the curve in fly(): v = 2.2 gives 0.45 and v = 5.0 gives 0.95. Speeds above
        // 5.6 give 1.
        return (float) (v <= V_MIL ? AFTERBURNER * v / V_MIL
                : AFTERBURNER + (1 - AFTERBURNER) * java.lang.Math.min(1, (v - V_MIL) / (V_AB - V_MIL)));
    }

    /**
     * Orders an unmanned jet on autopilot to fly to a spot, or to attack it.
     *
     * @return whether the order was taken
     */
    public boolean order(Vec3 spot, boolean fire) {
        // Orders go only to an unmanned, intact autopilot jet. A pilot aboard always overrides.
        if (autopilot == null || pilot() != null || isWreck() || doomed()) return false;
        if (fire) return autopilot.fireAt(this, spot);
        autopilot.goTo(spot);
        return true;
    }

    /**
     * Releases the next store for the autopilot, without the checks and messages of {@link #launch}.
     *
     * @param by who to credit the round to; the jet itself if {@code null}
     */
    void autoLaunch(Vec3 target, @Nullable UUID by) {
        GuidedMunition next = Stores.next(this);
        if (next == null) return;
        Vec3 fwd = Vec3.directionFromRotation(getXRot(), getYRot());
        // Measured velocity is used when it exceeds 0.01 blocks/tick. Otherwise the store leaves
        // along the nose at the model speed.
        next.dropFrom(velocity.lengthSqr() > 1.0E-4 ? velocity : fwd.scale(speed),
                fwd, by != null ? by : getUUID(), target, -1);
    }

    /**
     * The jet came home on autopilot: it and its remaining stores go back to the owner as items,
     * or are dropped at the home point if the owner is offline.
     */
    void landHome(@Nullable UUID by) {
        ServerLevel server = (ServerLevel) level();
        java.util.List<net.minecraft.world.item.ItemStack> back =
                new java.util.ArrayList<>(java.util.List.of(new net.minecraft.world.item.ItemStack(ModItems.SU24M.get())));
        back.addAll(Stores.strip(this));
        net.minecraft.server.level.ServerPlayer player = by == null ? null : server.getServer().getPlayerList().getPlayer(by);
        if (player != null) {
            // Creative owners get only the message. For others, whatever does not fit in the
            // inventory is dropped at the player.
            if (!player.getAbilities().instabuild) {
                for (var stack : back) if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            player.displayClientMessage(Component.translatable("message.vallanor.jet.home")
                    .withStyle(ChatFormatting.GREEN), false);
        } else if (autopilot != null) {
            // Owner offline: drop everything at the home point.
            Vec3 h = autopilot.home();
            for (var stack : back) server.addFreshEntity(
                    new net.minecraft.world.entity.item.ItemEntity(server, h.x, h.y + 1, h.z, stack));
        }
        discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // Release any chunks held for the autopilot.
        if (chunks != null && level() instanceof ServerLevel server) chunks.releaseAll(server);
    }

    @Override
    public Vec3 heat() {
        // The exhaust: behind the centre along the nose axis.
        return position().add(0, CENTER_Y, 0).subtract(Vec3.directionFromRotation(getXRot(), getYRot())
                .scale(EXHAUST_BACK));
    }

    @Override
    public boolean heatTarget() {
        return !isRemoved() && !isWreck() && flying();
    }

    @Override
    public Vec3 motion() {
        return velocity;
    }

    /**
     * A direct hit. With {@code down} the jet is destroyed outright; otherwise it loses a large share
     * of its health but keeps at least one point.
     */
    public void struck(@Nullable Entity by, boolean down) {
        if (isWreck() || doomed()) return;

        // Without down, each hit removes 31.5 of the 70 points but never goes below 1, so full
        // health runs 70 → 38.5 → 7 → 1 and stays at 1. Only down destroys the jet.
        health = down ? 0 : Math.max(1, health - MAX_HEALTH * 0.45F);
        entityData.set(DATA_HEALTH, Math.max(0, health));
        if (health <= 0) {
            if (flying()) {
                entityData.set(DATA_DOOMED, true);
                // In the air it is only doomed and keeps flying until contact wrecks it. On the
                // ground it is wrecked now.
                airborne = true;
            } else {
                wreck();
            }
        }
    }

    /**
     * Runs the flare and chaff dispensers. A flare press starts a burst of {@link #FLARE_PAIRS}
     * pairs, {@link #FLARE_GAP} ticks apart, followed by a {@link #FLARE_REST} rest. Chaff goes out
     * a pair at a time while the key is held. Both magazines refill once the jet stands still on
     * the ground.
     */
    private void flareTick() {
        // Keys are cleared when the jet is unmanned without an autopilot, not flying, or doomed,
        // so nothing is dispensed on the ground.
        if ((pilot() == null && autopilot == null) || !flying() || doomed()) {
            flareKey = false;
            chaffKey = false;
        }
        if (flareRest > 0) flareRest--;
        int left = flares();
        if (flareKey && flareBurst == 0 && flareRest == 0 && left > 0) {
            flareBurst = FLARE_PAIRS;
            // A gap of zero makes the first pair go out on the same tick as the press, because the
            // check below pre-decrements it.
            flareGap = 0;
        }
        if (flareBurst > 0 && --flareGap <= 0) {
            if (left > 0 && flying()) {
                Vec3 fwd = Vec3.directionFromRotation(getXRot(), getYRot());
                float yaw = getYRot() * Mth.DEG_TO_RAD;
                Vec3 right = new Vec3(-net.minecraft.util.Mth.cos(yaw), 0, -net.minecraft.util.Mth.sin(yaw));
                Vec3 tail = position().add(0, 3.1375, 0).subtract(fwd.scale(5.5));
                // One flare to each side, kicked outward and upward.
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 out = velocity.scale(0.85)
                            .add(right.scale(side * (0.30 + random.nextDouble() * 0.08)))
                            .add(0, 0.20 + random.nextDouble() * 0.06, 0);
                    level().addFreshEntity(new FlareEntity(level(), tail.add(right.scale(side * 0.9)), out));
                }
                level().playSound(null, tail.x, tail.y, tail.z, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LAUNCH,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 2.5F, 1.35F + random.nextFloat() * 0.15F);
                entityData.set(DATA_FLARES, Math.max(0, left - 2));
                flareGap = FLARE_GAP;
                // A burst puts out pairs at +0, +4 and +8 ticks. The rest ends at +18, so holding
                // the key gives one burst every 18 ticks, and a full 48-flare magazine lasts 8
                // bursts.
                if (--flareBurst == 0) flareRest = FLARE_REST;
            } else {
                flareBurst = 0; // out of flares or no longer flying
            }
        }
        if (chaffGap > 0) chaffGap--;
        int bundles = chaff();
        // While the key is held, a pair goes out every 8 ticks. The 48 bundles give 24 pairs, the
        // last 184 ticks after the first.
        if (chaffKey && chaffGap == 0 && bundles > 0) {
            Vec3 fwd = Vec3.directionFromRotation(getXRot(), getYRot());
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            Vec3 right = new Vec3(-net.minecraft.util.Mth.cos(yaw), 0, -net.minecraft.util.Mth.sin(yaw));
            // A bundle to each side, below and behind the centre, with only a slight kick.
            Vec3 tail = position().add(0, 1.8375, 0).subtract(fwd.scale(4.5));
            for (int side = -1; side <= 1; side += 2) {
                Vec3 out = velocity.scale(0.7)
                        .add(right.scale(side * 0.16))
                        .add(0, -0.08, 0);
                level().addFreshEntity(new ChaffEntity(level(), tail.add(right.scale(side * 1.1)), out));
            }
            level().playSound(null, tail.x, tail.y, tail.z, net.minecraft.sounds.SoundEvents.DISPENSER_LAUNCH,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 2.0F, 0.7F + random.nextFloat() * 0.1F);
            entityData.set(DATA_CHAFF, Math.max(0, bundles - 2));
            chaffGap = CHAFF_GAP;
        }

        // Refill needs the jet on the ground and moving under 0.05 blocks/tick, which is the
        // square root of 0.0025.
        if (!flying() && (left < FLARES || bundles < CHAFF) && velocity.lengthSqr() < 0.0025) {
            entityData.set(DATA_FLARES, FLARES);
            entityData.set(DATA_CHAFF, CHAFF);
        }
    }

    /** Turns the jet into a wreck with an explosion, in the air or on the ground. */
    private void wreck() {
        if (isWreck()) return;
        Vec3 c = position().add(0, 1.5, 0);
        // Crew are thrown out; stores still hung are destroyed with the jet.
        java.util.List<Entity> aboard = java.util.List.copyOf(getPassengers());
        ejectPassengers();
        // The copy taken before ejecting is the only list that still holds the hung stores,
        // because ejecting empties the passenger list.
        for (Entity e : aboard) if (e instanceof GuidedMunition m) m.discard();

        // The wreck flag is set before the explosion below, so hurt() turns away the jet's own
        // blast. The guard at the top keeps a second call from exploding again.
        entityData.set(DATA_WRECK, true);
        entityData.set(DATA_DOOMED, false);
        entityData.set(DATA_THROTTLE, 0F);
        speed = 0;
        setXRot(0);
        // Clients play the blast effect from this event. The distant sound below reaches players
        // out to the payload's hearing range.
        level().broadcastEntityEvent(this, EVENT_CRASH);

        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear((net.minecraft.server.level.ServerLevel) level(),
                null, c.x, c.y, c.z, com.vallanor.network.DistantSoundPayload.HEARING_RANGE,
                com.vallanor.network.DistantSoundPayload.explosion(this, c.x, c.y, c.z, 9));

        // The jet is passed as the explosion's source, and the blast may break blocks.
        level().explode(this, null, null, c.x, c.y, c.z, CRASH_POWER, true, Level.ExplosionInteraction.TNT);
    }

    /** A wreck falls until it finds the ground, then despawns after {@link #WRECK_TICKS}. */
    private void wreckTick() {
        if (!level().isClientSide) {
            Vec3 v = getDeltaMovement().multiply(0.6, 1, 0.6).add(0, -G, 0);
            move(MoverType.SELF, v);
            setDeltaMovement(onGround() ? Vec3.ZERO : v);
            // A wreck keeps 60% of its horizontal motion each tick, falls by 0.08 more per tick,
            // and stops on landing. After 3,600 ticks, about three minutes at 20 ticks per second,
            // it is removed. The age is saved, so the countdown carries over.
            if (++wreckAge > WRECK_TICKS) discard();
        } else {
            ClientHooks.jetTick(this);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_CRASH) ClientHooks.blast(level(), position().add(0, 2, 0), 9);
        else super.handleEntityEvent(id);
    }

    /**
     * Launches the next store at {@code target} for the pilot. Refused, with a message, when nothing
     * is hung, when the jet is on the ground, or when the target is closer than {@link #MIN_LAUNCH}.
     *
     * @return whether a store actually left
     */
    public boolean launch(Player player, Vec3 target) {
        if (player != pilot() || isWreck() || doomed()) return false;

        GuidedMunition next = Stores.next(this);
        if (next == null) {
            player.displayClientMessage(Component.translatable("message.vallanor.jet.empty")
                    .withStyle(ChatFormatting.YELLOW), true);
            return false;
        }
        if (!flying()) {
            player.displayClientMessage(Component.translatable("message.vallanor.jet.on_ground")
                    .withStyle(ChatFormatting.YELLOW), true);
            return false;
        }

        double distance = java.lang.Math.hypot(target.x - getX(), target.z - getZ());
        if (distance < MIN_LAUNCH) {
            player.displayClientMessage(Component.translatable("message.vallanor.jet.too_close", (int) MIN_LAUNCH)
                    .withStyle(ChatFormatting.YELLOW), true);
            return false;
        }

        Vec3 fwd = Vec3.directionFromRotation(getXRot(), getYRot());
        next.dropFrom(velocity.lengthSqr() > 1.0E-4 ? velocity : fwd.scale(speed),
                fwd, player.getUUID(), target, -1);
        player.displayClientMessage(Component.translatable("message.vallanor.jet.launched", Math.round(distance))
                .withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        if (isWreck() || doomed()) return InteractionResult.PASS;

        // Loading a fitting store, or crouching empty-handed to take stores off.
        boolean about = stores().fits(MunitionTypes.ofItem(stack))
                || (stack.isEmpty() && player.isShiftKeyDown() && missiles() > 0);
        // The client only signals whether something will happen. Stores.click on the server does
        // the work.
        if (level().isClientSide) return about ? InteractionResult.SUCCESS : InteractionResult.PASS;
        if (player instanceof net.minecraft.server.level.ServerPlayer sp
                && Stores.click(this, sp, stack)) {
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Two seats side by side; see {@link #EYES}. */
    public boolean board(Player player) {
        // Two players at most. canAddPassenger() enforces the same limit for any other way of
        // boarding.
        if (isWreck() || doomed() || player.isPassenger() || players() >= 2) return false;
        return player.startRiding(this);
    }

    private int players() {
        return (int) getPassengers().stream().filter(e -> e instanceof Player).count();
    }

    /** Up to two players, plus whatever stores the pylons accept. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (isWreck()) return false;
        // Non-player passengers are only stores, and the pylons decide whether they fit.
        return passenger instanceof Player ? players() < 2 : Stores.accepts(this, passenger);
    }

    /** Plays the canopy sound when a player boards. */
    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (passenger instanceof Player && !level().isClientSide) {
            level().playSound(null, getX(), getY() + 2, getZ(),
                    net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_CLOSE,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 1F, 1.1F);
        }
    }

    // ---------- riders and dismounts ----------

    /** Stores ride on their pylons in load order; players sit in the seats in boarding order. */
    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (passenger instanceof GuidedMunition m) {
            // Index among the hung stores.
            int i = 0;
            for (Entity e : getPassengers()) {
                if (e == passenger) break;
                if (e instanceof GuidedMunition) i++;
            }
            // Stores are indexed by their order among the munition passengers. Any store past the
            // last pylon shares the last one.
            Vec3 at = toWorld(PYLONS[java.lang.Math.min(i, PYLONS.length - 1)]
                    .add(0, MISSILE_BACK - m.pylonBack(), 0));
            // The store is lowered by its own centre height, so its centre sits on the pylon
            // point.
            callback.accept(passenger, at.x, at.y - m.spec().centerY(), at.z);
            passenger.setYRot(getYRot());
            passenger.setXRot(getXRot());
            if (level().isClientSide) m.bankWith(rollShown);
            return;
        }

        int seat = 0;
        for (Entity e : getPassengers()) {
            if (e == passenger) break;
            if (e instanceof Player) seat++;
        }
        // Players take seats by boarding order among the players, with the other passengers
        // skipped.
        Vec3 eye = toWorld(EYES[Math.min(seat, EYES.length - 1)]);
        callback.accept(passenger, eye.x, eye.y - passenger.getEyeHeight(), eye.z);
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return !(other instanceof JetPart part && part.getParent() == this) && super.canCollideWith(other);
    }

    /** Climb out to either side ahead of the wing, or behind on the left; otherwise the default. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        for (Vec3 spot : new Vec3[] {
                position().add(right.scale(-3)).add(fwd.scale(4)),
                position().add(right.scale(3)).add(fwd.scale(4)),
                position().add(right.scale(-3.4))}) {
            // Each spot is tried level, one up, one down and then two up. The first safe one wins,
            // and the default is used only if every try fails.
            for (int up : new int[] {0, 1, -1, 2}) {
                Vec3 standing = net.minecraft.world.entity.vehicle.DismountHelper.findSafeDismountLocation(
                        passenger.getType(), level(), net.minecraft.core.BlockPos.containing(spot).above(up), true);
                if (standing != null) return standing;
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    /** Local airframe coordinates to world coordinates, following yaw, pitch and bank. */
    public Vec3 toWorld(Vec3 local) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // The client uses the smoothed bank so parts and riders follow what is drawn. The server
        // uses the model roll.
        float bank = (level().isClientSide ? rollShown : roll) * Mth.DEG_TO_RAD;
        Vec3 fwd = Vec3.directionFromRotation(getXRot(), getYRot());
        Vec3 right0 = new Vec3(-net.minecraft.util.Mth.cos(yaw), 0, -net.minecraft.util.Mth.sin(yaw));
        // Bank rotates right and up about the nose axis. Local y is measured from the root, so the
        // rotation pivots on the centre, and (0, CENTER_Y, 0) maps exactly to middle().
        Vec3 up0 = right0.cross(fwd);
        Vec3 right = right0.scale(net.minecraft.util.Mth.cos(bank)).subtract(up0.scale(net.minecraft.util.Mth.sin(bank)));
        Vec3 up = up0.scale(net.minecraft.util.Mth.cos(bank)).add(right0.scale(net.minecraft.util.Mth.sin(bank)));
        return position().add(0, CENTER_Y, 0)
                .add(right.scale(local.x)).add(up.scale(local.y - CENTER_Y)).add(fwd.scale(local.z));
    }

    @Override
    public void packUp() {
        // A flying jet is never packed. On the ground its stores and markings go back as items.
        if (flying()) return;
        java.util.List<net.minecraft.world.item.ItemStack> hung = Stores.strip(this);
        ejectPassengers();
        spawnAtLocation(markings.onto(new net.minecraft.world.item.ItemStack(ModItems.SU24M.get())));
        for (var stack : hung) spawnAtLocation(stack);
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage from the jet's own riders is ignored, and so is any damage on the client.
        if (level().isClientSide || isInvulnerableTo(source) || isRemoved() || isWreck() || hasPassenger(source.getEntity())) {
            return false;
        }
        // Explosions count 1.5×, everything else 0.6×. For example, 10 from a blast removes 15 and
        // 10 from anything else removes 6. Health may go below zero, but the synced value is
        // floored at zero.
        health -= source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION) ? amount * 1.5F : amount * 0.6F;
        entityData.set(DATA_HEALTH, Math.max(0, health));
        if (health <= 0) {
            if (flying()) {
                entityData.set(DATA_DOOMED, true);
                airborne = true;
            } else {
                wreck();
            }
        }
        return true;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        // The requested step count is ignored, and every update is spread over 3 ticks.
        lerpSteps = 3;
    }

    @Override
    public float maxUpStep() {
        // Lets the jet taxi up one-block steps.
        return 1;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The hit boxes reach about 8.9 blocks to each side and 12.2 behind the root, so the
        // culling box is widened well past the root box.
        return getBoundingBox().inflate(12, 4, 12);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible out to 2000 blocks.
        return distance < 4_000_000;
    }

    /** Poses the jet directly, airborne with gear up, for a stand-in driven from outside the flight model. */
    public void standIn(Vec3 at, float yaw, float pitch, float bank, float throttle) {
        // The old pose is set to the current pose first, so rendering interpolates from the last
        // pose to the new one. tickCount is advanced here because tick() does not pose it.
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
        rollShownO = rollShown;

        setPos(at.x, at.y, at.z);
        setYRot(yaw);
        setXRot(pitch);
        rollShown = bank;
        entityData.set(DATA_ROLL, bank);
        entityData.set(DATA_AIRBORNE, true);
        entityData.set(DATA_GEAR, false);
        entityData.set(DATA_THROTTLE, throttle);
        tickCount++;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putFloat("Health", health);
        tag.putBoolean("Wreck", isWreck());
        tag.putInt("WreckAge", wreckAge);
        tag.putBoolean("Gear", entityData.get(DATA_GEAR));
        tag.putBoolean("Airborne", airborne);
        tag.putDouble("Speed", speed);
        tag.putFloat("Throttle", throttle);
        if (autopilot != null) tag.put("Autopilot", autopilot.save());
        if (!markings.isEmpty()) tag.put("Markings", markings.save());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A save without health loads at full health. The synced copy is set from it directly.
        health = tag.contains("Health") ? tag.getFloat("Health") : MAX_HEALTH;
        entityData.set(DATA_HEALTH, health);
        entityData.set(DATA_WRECK, tag.getBoolean("Wreck"));
        wreckAge = tag.getInt("WreckAge");
        // A save without a gear entry loads with the gear down.
        gearCommand = !tag.contains("Gear") || tag.getBoolean("Gear");
        entityData.set(DATA_GEAR, gearCommand);
        airborne = tag.getBoolean("Airborne");
        entityData.set(DATA_AIRBORNE, airborne);
        speed = tag.getDouble("Speed");
        throttle = tag.getFloat("Throttle");
        autopilot = tag.contains("Autopilot") ? JetAutopilot.load(tag.getCompound("Autopilot")) : null;
        // Goes through setMarkings so the synced tag and the cached copy agree.
        setMarkings(Markings.load(tag.getCompound("Markings")));
    }

    // ---------- animation ----------
    private static final RawAnimation GEAR_UP = RawAnimation.begin()
            .thenPlay("animation.su24m.gear_up").thenLoop("animation.su24m.gear_up_held");
    private static final RawAnimation GEAR_DOWN = RawAnimation.begin()
            .thenPlayAndHold("animation.su24m.gear_down");
    private static final RawAnimation WINGS_BACK = RawAnimation.begin()
            .thenPlay("animation.su24m.wings_back").thenLoop("animation.su24m.wings_swept");
    private static final RawAnimation WINGS_FORWARD = RawAnimation.begin()
            .thenPlayAndHold("animation.su24m.wings_forward");
    private static final RawAnimation FLAPS_DOWN = RawAnimation.begin()
            .thenPlayAndHold("animation.su24m.flaps_down");
    private static final RawAnimation FLAPS_UP = RawAnimation.begin()
            .thenPlayAndHold("animation.su24m.flaps_up");
    // The canopy stands open while the jet is parked and empty.
    private static final RawAnimation CANOPY_OPEN = RawAnimation.begin()
            .thenPlayAndHold("animation.su24m.canopy_open");
    private static final RawAnimation CANOPY_CLOSE = RawAnimation.begin()
            .thenPlayAndHold("animation.su24m.canopy_close");
    private static final RawAnimation DESTROY = RawAnimation.begin()
            .thenPlay("animation.su24m.destroy").thenLoop("animation.su24m.wreck");

    /** Seen speeds at which the wings sweep back, and forward again. */
    private static final double SWEEP_BACK = 3.5, SWEEP_FORWARD = 3.1;

    private boolean gearWasUp;
    private boolean wingsBack;
    private boolean flapsDown;
    private boolean canopyOpened;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> isWreck() ? state.setAndContinue(DESTROY) : PlayState.STOP)
                .setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
        controllers.add(new AnimationController<>(this, "gear", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            if (!gearDown()) {
                gearWasUp = true;
                return state.setAndContinue(GEAR_UP);
            }
            // The gear-down animation plays only after a retraction has been seen, so a jet that
            // starts with its gear down shows the rest pose. Flaps and canopy use the same latch.
            return gearWasUp ? state.setAndContinue(GEAR_DOWN) : PlayState.STOP;
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
        controllers.add(new AnimationController<>(this, "wings", 0, state -> {
            // Once back, the wings stay back, even on the ground, until seen speed falls to 3.1 or
            // below. They sweep back only while flying.
            if (isWreck()) return PlayState.STOP;
            // Hysteresis, so cruising near the threshold doesn't flip the wings back and forth.
            if (wingsBack ? seenSpeed > SWEEP_FORWARD
                    : seenSpeed > SWEEP_BACK && flying()) {
                wingsBack = true;
                return state.setAndContinue(WINGS_BACK);
            }
            return wingsBack ? state.setAndContinue(WINGS_FORWARD) : PlayState.STOP;
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
        controllers.add(new AnimationController<>(this, "flaps", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            // Flaps follow the gear while flying or rolling.
            if (gearDown() && (flying() || seenSpeed > 0.3)) {
                flapsDown = true;
                return state.setAndContinue(FLAPS_DOWN);
            }
            return flapsDown ? state.setAndContinue(FLAPS_UP) : PlayState.STOP;
        }));
        controllers.add(new AnimationController<>(this, "canopy", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            // The canopy opens only when the jet is grounded, nearly still (under 0.05) and has no
            // player pilot.
            if (!flying() && seenSpeed < 0.05 && pilot() == null) {
                canopyOpened = true;
                return state.setAndContinue(CANOPY_OPEN);
            }
            return canopyOpened ? state.setAndContinue(CANOPY_CLOSE) : PlayState.STOP;
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Whether the engines should be heard. */
    public boolean engineRunning() {
        // Doomed jets are always heard, and so is any jet with a pilot aboard, even at idle.
        return !isWreck() && (pilot() != null || (flying() && throttleShown() > 0.02) || doomed());
    }

    /** Blocks above the motion-blocking heightmap directly below. */
    @Override
    public double heightOverGround() {
        return getY() - level().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, getBlockX(), getBlockZ());
    }

    @Nullable
    @Override
    public java.util.UUID owner() {
        return owner;
    }

    @Override
    public double groundSpeed() {
        return velocity.length();
    }

    @Override
    public boolean onServer() {
        return level() instanceof net.minecraft.server.level.ServerLevel;
    }
}
