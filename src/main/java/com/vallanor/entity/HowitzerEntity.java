package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.item.ShellItem;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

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
 * A self-propelled howitzer, built as a {@link TrackedVehicle} with extra hull
 * parts for the turret. It deploys before firing, lays its tube on ordered
 * targets or along the commander's view, and stows again when idle.
 *
 * {@link Gun} holds everything that differs between the three models.
 */
public class HowitzerEntity extends TrackedVehicle implements GeoEntity, Packable, Artillery {
    public static final int SEAT_COMMANDER = 0;
    public static final int SEAT_DRIVER = 1;

    /** Ticks to deploy, and to stow. */
    private static final int DEPLOY_TICKS = 60;

    /** Degrees per tick, turret ring. */
    private static final float TURRET_RATE = 1.2F;
    /** Degrees per tick, tube. */
    private static final float GUN_RATE = 0.8F;

    /** How close, in degrees, the gun has to be laid before the shell leaves. */
    private static final float LAID = 0.4F;

    /** Ticks after laying before a round is fired. */
    private static final int FIRST_WAIT = 30;

    /** How long the gun stays laid after its last round before it stows. */
    private static final int STAY_UP = 160;

    /** How long the gun stays up for direct fire after the trigger is pressed or a shot fired. */
    private static final int DIRECT_UP = 400;

    /** The direct lay's lowest elevation. */
    private static final float DIRECT_LOW = -3.0F;

    /** Most rounds one order can ask for. */
    public static final int MAX_SALVO = 10;

    /** Ticks the rear door stays open after loading. */
    private static final int DOOR_TICKS = 50;

    /** Damage multipliers: explosions, and everything else. */
    private static final float BLAST_FACTOR = 2.0F;
    /**
     * Multiplier for all damage that is not an explosion.
     */
    private static final float ARMOUR = 0.45F;

    /** Ticks a wreck lasts before it is removed. */
    public static final int WRECK_TICKS = 20 * 180;

    /**
     * Entity event ids sent through broadcastEntityEvent. Any other id goes to super.
     */
    public static final byte EVENT_FIRE = 90;
    public static final byte EVENT_DESTROYED = 84;

    /**
     * Each model lists its wheel positions twice: converted through wheels() for the chassis, and
     * as raw pixels in wheelZ. The two lists must match.
     */
    public enum Gun {
        AKATSIYA("akatsiya",
                new TrackedVehicle.Chassis(4.125, 4.1875, 1.75, 1.75F, 6, 1.38125,
                        wheels(-39.0, -23.2, -7.4, 8.4, 24.2, 40.0),
                        new Suspension.Contact[]{
                                new Suspension.Contact(-1.38125, 3.25, 0.375, false), new Suspension.Contact(1.38125, 3.25, 0.375, false),
                                new Suspension.Contact(-1.38125, -3.1875, 0.25, false), new Suspension.Contact(1.38125, -3.1875, 0.25, false),
                                new Suspension.Contact(0.0, -2.0, 0.4375, false), new Suspension.Contact(0.0, 0.0, 0.4375, false),
                                new Suspension.Contact(0.0, 2.0, 0.4375, false)
                        }, 4.1, 0.55, 0.16, 0.009, 0.035, 2.6F, 30.0),
                new double[]{-39.0, -23.2, -7.4, 8.4, 24.2, 40.0},
                -1.375, 1.6625, 1.1775, 2.0875, 4.365,
                40.0F, 60.0F,
                new Vec3(-0.9375, 1.13125, 2.76875),
                new Vec3(-0.5625, 2.2875, -0.25),
                new Vec3[]{new Vec3(-0.95625, 1.625, 3.5375), new Vec3(0.95625, 1.625, 3.5375)},
                new Vec3[]{new Vec3(-1.375, 1.34375, -3.8875), new Vec3(1.375, 1.34375, -3.8875)},
                new Vec3(1.70, 1.075, 1.75),
                40, 5.0F,
                100.0, 2400.0, 0.005, 0.0012,
                110, 160.0F
        ),
        M109("m109",
                new TrackedVehicle.Chassis(3.15625, 3.03125, 1.6375, 1.7F, 5, 1.384375,
                        wheels(-32.1, -21.4, -10.7, 0.0, 10.7, 21.4, 32.1),
                        new Suspension.Contact[]{
                                new Suspension.Contact(-1.384375, 2.6625, 0.29375, false), new Suspension.Contact(1.384375, 2.6625, 0.29375, false),
                                new Suspension.Contact(-1.384375, -2.6125, 0.1875, false), new Suspension.Contact(1.384375, -2.6125, 0.1875, false),
                                new Suspension.Contact(0.0, -1.6, 0.4375, false), new Suspension.Contact(0.0, 0.0, 0.4375, false),
                                new Suspension.Contact(0.0, 1.6, 0.4375, false)
                        }, 4.35, 0.52, 0.16, 0.009, 0.035, 2.6F, 30.0),
                new double[]{-32.1, -21.4, -10.7, 0.0, 10.7, 21.4, 32.1},
                -0.875, 1.6625, 1.0625, 2.0625, 5.900,
                45.0F, 75.0F,
                new Vec3(-0.825, 1.18125, 1.26875),
                new Vec3(0.725, 2.2, -0.75),
                new Vec3[]{new Vec3(-1.39375, 1.3375, 3.04375), new Vec3(1.39375, 1.3375, 3.04375)},
                new Vec3[]{new Vec3(-1.36875, 1.26875, -2.9375), new Vec3(1.36875, 1.26875, -2.9375)},
                new Vec3(1.70, 1.125, 2.375),
                36, 5.5F,
                100.0, 2800.0, 0.0045, 0.0011,
                90, 150.0F
        ),
        PZH2000("pzh2000",
                new TrackedVehicle.Chassis(4.0625, 4.15625, 1.8375, 1.9375F, 6, 1.475,
                        wheels(-43.0, -30.45, -17.8, -4.85, 11.1, 24.0, 37.0),
                        new Suspension.Contact[]{
                                new Suspension.Contact(-1.475, 3.49375, 0.475, false), new Suspension.Contact(1.475, 3.49375, 0.475, false),
                                new Suspension.Contact(-1.475, -3.125, 0.51875, false), new Suspension.Contact(1.475, -3.125, 0.51875, false),
                                new Suspension.Contact(0.0, -2.0, 0.375, false), new Suspension.Contact(0.0, 0.0, 0.375, false),
                                new Suspension.Contact(0.0, 2.0, 0.375, false)
                        }, 5.1875, 0.60, 0.18, 0.010, 0.035, 2.6F, 30.0),
                new double[]{-43.0, -30.45, -17.8, -4.85, 11.1, 24.0, 37.0},
                -1.859375, 1.93125, 1.234375, 2.54375, 8.26875,
                45.0F, 65.0F,
                new Vec3(0.7375, 1.39375, 1.51875),
                new Vec3(0.275, 2.70625, -0.8937499999999998),
                new Vec3[]{new Vec3(-1.3625, 1.48125, 3.6125), new Vec3(1.3625, 1.48125, 3.6125)},
                new Vec3[]{new Vec3(-1.53125, 1.2875, -3.975), new Vec3(1.53125, 1.2875, -3.975)},
                new Vec3(-1.76250, 1.63750, 2.75),
                54, 5.5F,
                100.0, 3600.0, 0.0035, 0.0009,
                50, 180.0F
        );

        public final String model;
        public final Chassis chassis;
        /** Road-wheel positions, in model pixels. */
        public final double[] wheelZ;

        /** The turret ring's position on the hull. */
        public final double ringForward;
        public final double ringUp;

        /** The trunnion: where the elevation axis sits, relative to the ring. */
        public final double trunnionAhead;
        public final double trunnionUp;
        /** Tube length, trunnion to muzzle. */
        public final double muzzle;

        /** Elevation the tube takes on deploying and returns to before stowing. */
        public final float stowElevation;
        public final float maxElevation;

        /** Crew seat positions, hull-relative. */
        public final Vec3 driver;
        public final Vec3 commander;

        public final Vec3[] headlamps;
        public final Vec3[] taillamps;
        public final Vec3 exhaust;

        public final int capacity;
        public final float shellPower;

        /** Orders on a target outside these ranges are refused as out of range. */
        public final double minRange;
        public final double maxRange;

        /** Dispersion of a round's fall, along and across the line of fire. */
        public final double rangeError;
        public final double deflectionError;

        /** Base ticks between two rounds out of the same tube. */
        public final int shotGap;

        public final float maxHealth;

        /** Shell report pitch, lowered for the 155 mm guns. */
        public final float reportPitch;

        /**
         * Converts model pixels to blocks and flips the sign. For example, -39.0 becomes 2.4375.
         */
        private static double[] wheels(double... z) {
            return Arrays.stream(z).map(value -> -value / 16.0).toArray();
        }

        Gun(String model, Chassis chassis, double[] wheelZ, double ringForward, double ringUp, double trunnionAhead,
            double trunnionUp, double muzzle, float stowElevation, float maxElevation,
            Vec3 driver, Vec3 commander, Vec3[] headlamps, Vec3[] taillamps, Vec3 exhaust,
            int capacity, float shellPower, double minRange, double maxRange, double rangeError, double deflectionError,
            int shotGap, float maxHealth) {
            this.model = model;
            this.chassis = chassis;
            this.wheelZ = wheelZ;
            this.ringForward = ringForward;
            this.ringUp = ringUp;
            this.trunnionAhead = trunnionAhead;
            this.trunnionUp = trunnionUp;
            this.muzzle = muzzle;
            this.stowElevation = stowElevation;
            this.maxElevation = maxElevation;
            this.driver = driver;
            this.commander = commander;
            this.headlamps = headlamps;
            this.taillamps = taillamps;
            this.exhaust = exhaust;
            this.capacity = capacity;
            this.shellPower = shellPower;
            this.minRange = minRange;
            this.maxRange = maxRange;
            this.rangeError = rangeError;
            this.deflectionError = deflectionError;
            this.shotGap = shotGap;
            this.maxHealth = maxHealth;
            // Chosen by the model string. Only "akatsiya" keeps pitch 1.0.
            this.reportPitch = this.model.equals("akatsiya") ? 1.0F : 0.93F;
        }

        public Item item() {
            return switch (this) {
                case AKATSIYA -> ModItems.AKATSIYA.get();
                case M109 -> ModItems.M109.get();
                case PZH2000 -> ModItems.PZH2000.get();
            };
        }

        public Item shell() {
            return switch (this) {
                case AKATSIYA -> ModItems.SHELL_152.get();
                case M109, PZH2000 -> ModItems.SHELL_155.get();
            };
        }

        public EntityType<ShellEntity> shellType() {
            return switch (this) {
                case AKATSIYA -> ModEntities.SHELL_152.get();
                case M109, PZH2000 -> ModEntities.SHELL_155.get();
            };
        }
    }

    /**
     * Synced by ordinal. A stowed howitzer deploys, fires, and stows again in
     * this order.
     */
    public enum Stance {
        STOWED, DEPLOYING, DEPLOYED, STOWING
    }

    private static final EntityDataAccessor<Byte> DATA_STANCE =
            SynchedEntityData.defineId(HowitzerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_TURRET =
            SynchedEntityData.defineId(HowitzerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_GUN =
            SynchedEntityData.defineId(HowitzerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_ROUNDS =
            SynchedEntityData.defineId(HowitzerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMANDER =
            SynchedEntityData.defineId(HowitzerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.defineId(HowitzerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_REAR_DOOR =
            SynchedEntityData.defineId(HowitzerEntity.class, EntityDataSerializers.BOOLEAN);

    public final Gun gun;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Who placed it. */
    @Nullable
    private UUID owner;

    private float health;

    /** Ordered target, if any. */
    @Nullable
    private Vec3 target;
    /** Rounds left in the current order. */
    private int missionLeft;
    private int stanceTicks;
    /** Ticks until the next round may leave the muzzle. */
    private int gap;
    private int stayUp;
    private int doorShut;
    /** Size of an area shoot; 0 for a point target. */
    private int area;
    private final Artillery.Ranging ranging = new Artillery.Ranging();
    @Nullable
    private Vec3 roundAim;

    /** Whether the commander is holding the trigger. */
    private boolean trigger;
    /** Ticks until the direct-fire gun comes down. */
    private int directUp;

    /** The target's chunk, held loaded during a mission, or Long.MIN_VALUE. */
    private long heldChunk = Long.MIN_VALUE;

    /**
     * Chunks around the gun, held loaded while it has work. Separate from
     * {@link #heldChunk} so that cancelling a mission frees only the target.
     */
    private long heldLand = Long.MIN_VALUE;

    /** Per-mission bias of the fall of shot; see {@link Artillery#fall}. */
    private double offsetAlong, offsetAcross;

    /** Rendered rotations, lerped on the client. */
    public float turretO, turret;
    public float gunO, gunShown;

    /** Tick of the last shot, for the fire animation. */
    private int firedAt = -100;
    private boolean refire;

    /** Whether each hatch has opened at least once. */
    private final boolean[] hatchUsed = new boolean[4];

    /** Turret hull parts, along and across the turret. */
    private static final int TURRET_ALONG = 3;
    private static final int TURRET_ACROSS = 2;

    private GroundVehicle.SeatSpot[] seatSpots;

    public HowitzerEntity(EntityType<? extends HowitzerEntity> type, Level level, Gun gun) {
        // The 6 matches TURRET_ALONG times TURRET_ACROSS, the turret parts that placeExtraParts
        // fills from index from.
        super(type, level, gun.chassis, 6);
        this.gun = gun;
        this.health = gun.maxHealth;
        // Replaces the synced default of 100 with this model's maximum health.
        this.entityData.set(DATA_HEALTH, this.health);
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STANCE, (byte) Stance.STOWED.ordinal());
        builder.define(DATA_TURRET, 0.0F);
        builder.define(DATA_GUN, 0.0F);
        builder.define(DATA_ROUNDS, 0);
        // -1 means the seat is empty. board() and removePassenger use the same value.
        builder.define(DATA_COMMANDER, -1);
        builder.define(DATA_HEALTH, 100.0F);
        builder.define(DATA_REAR_DOOR, false);
    }

    @Override
    public float integrity() {
        return Mth.clamp(entityData.get(DATA_HEALTH) / gun.maxHealth, 0.0F, 1.0F);
    }

    public Stance stance() {
        // The clamp keeps a bad synced byte from indexing past the enum.
        return Stance.values()[Mth.clamp(entityData.get(DATA_STANCE), 0, Stance.values().length - 1)];
    }

    private void setStance(Stance stance) {
        entityData.set(DATA_STANCE, (byte) stance.ordinal());
        stanceTicks = 0;
    }

    // ----------------------------------------------------------------------
    // Geometry. The turret parts yaw with the turret; the trunnion and muzzle
    // are laid in the turret's rotated frame.
    // ----------------------------------------------------------------------

    /** Turret box in sixteenths of a block: {ahead, behind, half width, top}. */
    private static double[] turretBox(Gun gun) {
        return switch (gun) {
            case AKATSIYA -> new double[]{29.6, 34.1, 23.0, 65.8};
            case M109 -> new double[]{23.6, 33.6, 25.4, 43.6};
            case PZH2000 -> new double[]{39.55, 37.25, 28.1, 83.0};
        };
    }

    @Override
    protected void placeExtraParts(HullPart<GroundVehicle>[] parts, int from) {
        if (gun == null) {
            return; // First call, from the superclass, runs before the field is set.
        }
        double[] turret = turretBox(gun);
        double ahead = turret[0] / 16.0;
        double behind = turret[1] / 16.0;
        double half = turret[2] / 16.0;
        double bottom = gun.chassis.height();
        double top = turret[3] / 16.0;

        // The turret box is cut into 3 slices along and 2 across, each covered by one part with
        // the larger of the two sizes as its radius. For AKATSIYA: along = (1.85 + 2.13125) / 3 ≈
        // 1.327, across = 1.4375, radius = 1.4375.
        double along = (ahead + behind) / TURRET_ALONG;
        double across = 2.0 * half / TURRET_ACROSS;
        float radius = (float) Math.max(along, across);
        // Parts are at least 0.3 tall even when the turret top sits below the hull height.
        float height = (float) Math.max(0.3, top - bottom);

        float yaw = turretYaw() * (float) (Math.PI / 180.0);
        double sin = Mth.sin(yaw);
        double cos = Mth.cos(yaw);
        for (int i = 0; i < TURRET_ALONG; i++) {
            // u is the centre of slice i, counted back from the turret's front edge. v is the
            // centre of column j, counted from its left edge.
            double u = ahead - along * (i + 0.5);
            for (int j = 0; j < TURRET_ACROSS; j++) {
                double v = -half + across * (j + 0.5);
                // The slice centre is turned by the turret yaw and shifted forward to the ring.
                // Parts from to from + 5 are filled, in row-major order.
                parts[from + i * TURRET_ACROSS + j].place(
                        gun.ringForward + cos * u - sin * v,
                        sin * u + cos * v,
                        bottom,
                        radius,
                        height
                );
            }
        }
    }

    public float turretYaw() {
        return entityData.get(DATA_TURRET);
    }

    @Override
    public float turretShown(float partialTick) {
        return Mth.rotLerp(partialTick, turretO, turret);
    }

    public float gunPitch() {
        return entityData.get(DATA_GUN);
    }

    public boolean rearDoorOpen() {
        return entityData.get(DATA_REAR_DOOR);
    }

    @Override
    @Nullable
    public UUID owner() {
        return owner;
    }

    @Nullable
    public Player commander() {
        return seated(DATA_COMMANDER);
    }

    @Override
    public String panelName() {
        return gun.model;
    }

    @Override
    public byte siteKind() {
        return switch (gun) {
            case AKATSIYA -> AirDefenceSites.AKATSIYA;
            case M109 -> AirDefenceSites.M109;
            case PZH2000 -> AirDefenceSites.PZH2000;
        };
    }

    @Override
    public double minRange() {
        return gun.minRange;
    }

    @Override
    public double maxRange() {
        return gun.maxRange;
    }

    @Override
    public double[] spread(double far) {
        return Artillery.patch(far, gun.rangeError, gun.deflectionError);
    }

    @Override
    public double flightSeconds(double far) {
        return ShellEntity.flightTicks(far, 0.0, gun.maxRange) / 20.0;
    }

    /** Rounds aboard, synced to clients. */
    @Override
    public int rounds() {
        return entityData.get(DATA_ROUNDS);
    }

    @Override
    public int capacity() {
        return gun.capacity;
    }

    @Override
    public boolean loaded(int slot) {
        return slot < rounds();
    }

    @Override
    public int slotColumns() {
        // For example, capacities 40, 36 and 54 give 10, 9 and 9 columns.
        return gun.capacity % 10 == 0 ? 10 : 9;
    }

    @Override
    public int maxSalvo() {
        return MAX_SALVO;
    }

    @Override
    @Nullable
    public String ammoKey() {
        return rounds() > 0 ? "he" : null;
    }

    /** Howitzers load through the rear door, not one round at a time. */
    @Override
    public boolean loading() {
        return false;
    }

    /** A translation key for the panel, built from the stance's name. */
    @Override
    public String stanceKey() {
        return "gun." + stance().name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean stowed() {
        return stance() == Stance.STOWED;
    }

    /** World bearing the tube points, degrees. */
    public float bearing() {
        return getYRot() + turretYaw();
    }

    /** Trunnion position, world. */
    public Vec3 trunnion() {
        float yaw = laidOnHull(bearing(), gunPitch())[0] * (float) (Math.PI / 180.0);
        return onHullPoint(
                Mth.sin(yaw) * gun.trunnionAhead,
                gun.trunnionUp,
                gun.ringForward + Mth.cos(yaw) * gun.trunnionAhead
        );
    }

    public Vec3 gunDirection() {
        // directionFromRotation takes the game's pitch, where negative is up, so the elevation is
        // negated.
        return Vec3.directionFromRotation(-gunPitch(), bearing());
    }

    public Vec3 muzzle() {
        return trunnion().add(gunDirection().scale(gun.muzzle));
    }

    // ----------------------------------------------------------------------
    // Commands
    // ----------------------------------------------------------------------

    /**
     * Orders a fire mission on a target, or cancels the current one when the
     * target is null. {@link #tick()} deploys and lays the gun.
     */
    @Override
    public boolean order(Player player, @Nullable BlockPos target, int count, int area) {
        if (target == null) {
            missionLeft = 0;
            stayUp = 0;
            letGoOfTarget();
            return false;
        }
        // Range is horizontal, measured to the block centre. Height difference is ignored.
        double far = Math.hypot(target.getX() + 0.5 - getX(), target.getZ() + 0.5 - getZ());
        if (far < minRange() || far > maxRange()) {
            player.displayClientMessage(Component.translatable(
                    "message.vallanor.artillery.out_of_range",
                    (int) minRange(), (int) maxRange()
            ).withStyle(ChatFormatting.RED), true);
            return false;
        }
        // For example, asking for 15 rounds with 7 aboard orders 7. A count of zero or less is
        // refused like an empty gun.
        int rounds = Math.min(Math.min(count, MAX_SALVO), rounds());
        if (rounds <= 0) {
            player.displayClientMessage(Component.translatable("message.vallanor.howitzer.empty")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // A new order replaces the old one, so the previous target chunk is released before the
        // new one is held.
        letGoOfTarget();
        // The height is left NaN. aimPoint reads only x and z and puts the aim on the ground
        // itself.
        this.target = new Vec3(target.getX() + 0.5, Double.NaN, target.getZ() + 0.5);
        missionLeft = rounds;
        // The area size is held between 0 and 300.
        this.area = Mth.clamp(area, 0, 300);
        roundAim = null;
        if (this.area == 0) {
            // A point target: the ranging picks each round's aim.
            ranging.aimAt(this.target, random);
            offsetAlong = offsetAcross = 0.0;
        } else {
            // An area: the gun misses the same way about the centre for the
            // whole mission.
            offsetAlong = random.nextGaussian() * 0.6;
            offsetAcross = random.nextGaussian() * 0.6;
        }
        // Keep the target's chunk loaded while the mission runs.
        heldChunk = ChunkPos.asLong(target);
        MunitionChunkLoader.hold((ServerLevel) level(), getUUID(), heldChunk, false);
        // And the ground around the gun itself.
        if (heldLand == Long.MIN_VALUE) {
            heldLand = chunkPosition().toLong();
            MunitionChunkLoader.holdAround((ServerLevel) level(), getUUID(), heldLand);
        }
        // A moving gun has to stop before it can deploy.
        player.displayClientMessage(Math.abs(speed()) > 0.02 && stance() == Stance.STOWED
                        ? Component.translatable("message.vallanor.artillery.stopping")
                        : Component.translatable("message.vallanor.artillery.ordered", rounds),
                true);
        return true;
    }

    private void letGoOfTarget() {
        // Removal can reach this on the client, where nothing was held. Long.MIN_VALUE marks
        // nothing held.
        if (heldChunk != Long.MIN_VALUE && level() instanceof ServerLevel server) {
            MunitionChunkLoader.letGo(server, getUUID(), heldChunk, false);
        }
        heldChunk = Long.MIN_VALUE;
    }

    private void letGoOfLand() {
        if (heldLand != Long.MIN_VALUE && level() instanceof ServerLevel server) {
            MunitionChunkLoader.letGoAround(server, getUUID(), heldLand);
        }
        heldLand = Long.MIN_VALUE;
    }

    /** Orders outstanding and rounds to answer them with. */
    private boolean firing() {
        // All three are needed. A mission with no rounds aboard counts as idle and ends in tick().
        return target != null && missionLeft > 0 && rounds() > 0;
    }

    // ----------------------------------------------------------------------
    // Dynamics and state machine
    // ----------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        stanceTicks++;

        // The client eases half the remaining difference each tick. wrapDegrees sends the turret
        // the short way, so going from 170 to -170 steps by 10 through 180.
        if (level().isClientSide) {
            this.turretO = turret;
            this.gunO = gunShown;
            // Chase the synced value rather than snapping to it.
            turret += Mth.wrapDegrees(turretYaw() - turret) * 0.5F;
            gunShown += (gunPitch() - gunShown) * 0.5F;
            return;
        }
        // A wreck does nothing but age, and is discarded after WRECK_TICKS.
        if (isWreck()) {
            if (wreckAge() > WRECK_TICKS) {
                discard();
            }
            return;
        }
        // The door timer runs only while set. Each load restarts it.
        if (doorShut > 0 && --doorShut == 0) {
            entityData.set(DATA_REAR_DOOR, false);
        }
        // With no commander in the seat, the trigger and direct fire are dropped, so the gun stows
        // unless it has a mission.
        Player eye = commander();
        if (eye == null) {
            trigger = false;
            directUp = 0;
        }
        boolean wanted = firing() || directUp > 0;
        // Nothing to engage: give up the ground the gun was holding.
        if (!wanted && stance() == Stance.STOWED && stanceTicks > 20) {
            letGoOfLand();
        }
        switch (stance()) {
            case STOWED -> {
                // A direct-fire request counts down while stowed, so a gun that keeps moving drops
                // it after DIRECT_UP ticks. A waiting mission stops the countdown.
                if (directUp > 0 && !firing()) {
                    directUp--;
                }
                // The tube is set to stowElevation the moment deploying starts. Once the stance
                // leaves STOWED, canDrive refuses, so the gun cannot move until it stows again.
                if (wanted && Math.abs(speed()) < 0.02) {
                    setStance(Stance.DEPLOYING);
                    entityData.set(DATA_GUN, gun.stowElevation);
                }
            }
            case DEPLOYING -> {
                // DEPLOY_TICKS is 60, three seconds. The first round then waits FIRST_WAIT more.
                if (stanceTicks >= DEPLOY_TICKS) {
                    setStance(Stance.DEPLOYED);
                    gap = FIRST_WAIT;
                }
            }
            // A mission takes precedence over the commander's lay. stayUp is refreshed every tick
            // of the mission, so its countdown starts only after the last round.
            case DEPLOYED -> {
                if (firing()) {
                    stayUp = STAY_UP;
                    lay();
                } else {
                    // The mission ended, either because its count ran out or the rounds aboard
                    // did. Clearing the target releases its chunk.
                    if (target != null) {
                        target = null;
                        letGoOfTarget();
                    }
                    if (directUp > 0 && eye != null) {
                        directUp--;
                        stayUp = STAY_UP; // Do not stow between two shots of one burst.
                        layByEye(eye);
                    } else if (stayUp > 0) {
                        stayUp--;
                    } else if (slew(0.0F, gun.stowElevation)) {
                        setStance(Stance.STOWING);
                    }
                }
            }
            case STOWING -> {
                if (stanceTicks >= DEPLOY_TICKS) {
                    setStance(Stance.STOWED);
                    // A stowed gun always sits at zero traverse and zero elevation. saving and
                    // loading rely on this.
                    entityData.set(DATA_TURRET, 0.0F);
                    entityData.set(DATA_GUN, 0.0F);
                }
            }
        }
    }

    /** Slew to the target and, once laid and the gap has run out, fire a round. */
    private void lay() {
        if (gap > 0) {
            gap--;
        }
        Vec3 aim = aimPoint();
        Vec3 from = trunnion();
        // The tube is laid on the launch velocity for the aim point, not on the straight line to
        // it. atan2(-x, z) follows the game's yaw, where 0 faces +Z and positive yaw turns toward
        // -X.
        Vec3 v = ShellEntity.velocity(from, aim, gun.maxRange);
        float wantTurret = (float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG);
        float wantGun = (float) (Mth.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z)) * Mth.RAD_TO_DEG);

        // The traverse is asked relative to the hull. Mission elevation never goes below 5
        // degrees.
        boolean laid = slew(Mth.wrapDegrees(wantTurret - getYRot()),
                Mth.clamp(wantGun, 5.0F, gun.maxElevation));
        // Any tick spent slewing raises the gap back to FIRST_WAIT, so a round leaves at least 30
        // ticks after the tube settles. A longer gap left over from the last shot is kept as it
        // is.
        if (!laid && gap < FIRST_WAIT) {
            gap = FIRST_WAIT; // It does not get to fire straight after slewing.
        }
        if (laid && gap == 0) {
            fire(aim);
            // For example, M109 has a shotGap of 90, so the next round follows 90 to 119 ticks
            // later.
            gap = gun.shotGap + random.nextInt(30);
        }
    }

    /**
     * Where this round is aimed: a random point in the area for an area shoot,
     * otherwise the ranging's next aim about the target. Kept until the round
     * is fired, and put on the ground where its chunk is loaded.
     */
    private Vec3 aimPoint() {
        // The aim is picked once per round and held while the gun slews, so the lay chases a fixed
        // point. fire() clears it for the next round.
        if (roundAim == null) {
            roundAim = area > 0 ? Artillery.inArea(random, target, area) : ranging.next(target, random);
        }
        Vec3 t = roundAim;
        int x = Mth.floor(t.x);
        int z = Mth.floor(t.z);
        // When the aim's chunk is not loaded, the gun's own Y is used for the ground height.
        double ground = level().hasChunkAt(BlockPos.containing(t.x, 0.0, t.z))
                ? level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                : getY();
        return new Vec3(t.x, ground, t.z);
    }

    /**
     * Lay the tube where the commander is looking, and fire along it while the
     * trigger is held.
     */
    private void layByEye(Player eye) {
        if (gap > 0) {
            gap--;
        }
        // The game's pitch is positive looking down, so it is negated. Direct fire may depress to
        // DIRECT_LOW, unlike a mission.
        slew(Mth.wrapDegrees(eye.getYRot() - getYRot()),
                Mth.clamp(-eye.getXRot(), DIRECT_LOW, gun.maxElevation));
        if (trigger && gap == 0 && rounds() > 0) {
            fireAlong();
            gap = gun.shotGap + random.nextInt(30);
            directUp = DIRECT_UP; // Shooting keeps it up.
        }
    }

    /** The commander's trigger; anyone else's is ignored. */
    public void trigger(Player player, boolean down) {
        // The player is compared by reference with the seated commander.
        if (player != commander() || isWreck()) {
            return;
        }
        // A release is stored before the early returns, so letting go of the trigger always stops
        // direct fire.
        trigger = down;
        if (!down) {
            return;
        }
        if (firing()) {
            return; // A fire mission takes precedence.
        }
        if (rounds() <= 0) {
            player.displayClientMessage(Component.translatable("message.vallanor.howitzer.empty")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // This is set even while the gun is moving. tick() deploys once speed drops below 0.02.
        directUp = DIRECT_UP;
        // The gun will not deploy while it is moving.
        if (stance() == Stance.STOWED && Math.abs(speed()) > 0.02) {
            player.displayClientMessage(Component.translatable("message.vallanor.artillery.stopping"), true);
        }
    }

    /** One shell fired along the tube, with some scatter about its bearing. */
    private void fireAlong() {
        // Direct fire uses rounds aboard but does not count against missionLeft.
        entityData.set(DATA_ROUNDS, rounds() - 1);
        Vec3 m = muzzle();
        double spread = gun.deflectionError;
        // Gaussian noise is added to each axis of the unit direction, then renormalised. With a
        // deflectionError of 0.0012 the scatter is about 0.07 degrees per sigma.
        Vec3 dir = gunDirection().add(
                random.nextGaussian() * spread,
                random.nextGaussian() * spread,
                random.nextGaussian() * spread
        ).normalize();
        ShellEntity.fireAlong((ServerLevel) level(), gun.shellType(), m,
                dir.scale(muzzleVelocity()), gun.shellPower);
        report(m);
    }

    /** The muzzle speed of a round fired along the tube. */
    public double muzzleVelocity() {
        // For example, M109's maxRange of 2800 gives sqrt(560), about 23.7.
        return Math.sqrt(0.2 * gun.maxRange);
    }

    /**
     * Slew toward the wanted angles at the turret and gun rates. Returns
     * whether the tube is laid. Traverse wraps; elevation does not.
     */
    private boolean slew(float wantTurret, float wantGun) {
        float t = turretYaw();
        float g = gunPitch();
        // Traverse takes the shorter way across ±180. Elevation is a plain difference.
        float dt = Mth.wrapDegrees(wantTurret - t);
        float dg = wantGun - g;
        // For example, a wanted turn of 10 degrees moves 1.2 this tick.
        entityData.set(DATA_TURRET, Mth.wrapDegrees(t + Mth.clamp(dt, -TURRET_RATE, TURRET_RATE)));
        entityData.set(DATA_GUN, g + Mth.clamp(dg, -GUN_RATE, GUN_RATE));
        // The test uses the gap measured before this tick's step, so it turns true one tick after
        // the tube gets within LAID. For example, dt = 0.5 moves the turret 0.5 and returns false;
        // the next call sees 0.0 and returns true.
        return Math.abs(dt) <= LAID && Math.abs(dg) <= LAID;
    }

    private void fire(Vec3 aim) {
        // Rounds aboard and the mission count both drop by one per round fired.
        entityData.set(DATA_ROUNDS, rounds() - 1);
        missionLeft--;
        roundAim = null; // Every round picks its own aim.
        // Scatter the fall of shot about the aim, along and across the line
        // from the gun.
        Vec3 at = Artillery.fall(random, position(), aim,
                gun.rangeError, gun.deflectionError, offsetAlong, offsetAcross);
        // Put the fall point on the ground where its chunk is loaded.
        if (level().hasChunkAt(BlockPos.containing(at))) {
            at = new Vec3(at.x, level().getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(at.x), Mth.floor(at.z)), at.z);
        }
        Vec3 m = muzzle();
        ShellEntity.fire((ServerLevel) level(), gun.shellType(), m, at,
                gun.shellPower, gun.maxRange);
        report(m);
    }

    /** Muzzle flash, the distant report, and the hull rocking under the recoil. */
    private void report(Vec3 m) {
        level().broadcastEntityEvent(this, EVENT_FIRE);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
                m.x, m.y, m.z, DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.howitzer(m.x, m.y, m.z, gun.reportPitch));
        // Recoil pushes back along the tube.
        suspension.kick(turretYaw() + 180.0F, 0.004);
    }

    // ----------------------------------------------------------------------
    // Seats
    // ----------------------------------------------------------------------

    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() {
        // Built once. The boxes depend only on the model.
        if (seatSpots == null) {
            Vec3 d = gun.driver;
            double ring = gun.ringForward;
            seatSpots = new GroundVehicle.SeatSpot[]{
                    // Driver: a box around the driver's seat.
                    new GroundVehicle.SeatSpot(SEAT_DRIVER, new AABB(
                            d.x - 0.45, d.y + 0.2, d.z - 0.45,
                            d.x + 0.45, d.y + 1.1, d.z + 0.45
                    )),
                    // Commander: the turret.
                    new GroundVehicle.SeatSpot(SEAT_COMMANDER, new AABB(
                            -1.3, gun.ringUp + 0.3, ring - 1.4,
                            1.3, gun.commander.y + 0.9, ring + 1.4
                    ))
            };
        }
        return seatSpots;
    }

    @Override
    protected boolean seatFree(int seat) {
        return seated(seat == SEAT_DRIVER ? DATA_DRIVER : DATA_COMMANDER) == null;
    }

    /** The commander stands in for a missing driver. */
    @Override
    @Nullable
    protected Player standInDriver() {
        return commander();
    }

    /**
     * Board a given seat, or move to it from the other one. Fails when the
     * seat is taken or the gun is wrecked.
     */
    public boolean board(Player player, int seat) {
        var attribute = seat == SEAT_DRIVER ? DATA_DRIVER : DATA_COMMANDER;
        if (isWreck() || seated(attribute) != null) {
            return false;
        }
        // A player who is already aboard changes seats. The old seat is cleared and no remount
        // happens.
        if (player.getVehicle() == this) {
            entityData.set(seat == SEAT_DRIVER ? DATA_COMMANDER : DATA_DRIVER, -1);
            entityData.set(attribute, player.getId());
            return true;
        }
        // The seat is claimed before startRiding so that addPassenger finds the player already
        // assigned and does not pick a seat itself. The claim is undone if mounting is refused.
        entityData.set(attribute, player.getId());
        if (!player.startRiding(this)) {
            entityData.set(attribute, -1);
            return false;
        }
        return true;
    }

    public boolean boardAny(Player player) {
        return board(player, SEAT_COMMANDER) || board(player, SEAT_DRIVER);
    }

    /** Move to the other seat, if it is empty. */
    public boolean switchSeat(Player player) {
        return board(player, player == commander() ? SEAT_DRIVER : SEAT_COMMANDER);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most two riders, and only players.
        return !isWreck() && getPassengers().size() < 2 && passenger instanceof Player;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        hatch(passenger);
        // Riders mounted some other way than board() get a seat here: commander if it is free,
        // otherwise driver.
        if (!level().isClientSide
                && entityData.get(DATA_COMMANDER) != passenger.getId()
                && entityData.get(DATA_DRIVER) != passenger.getId()) {
            entityData.set(seated(DATA_COMMANDER) == null ? DATA_COMMANDER : DATA_DRIVER,
                    passenger.getId());
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        hatch(passenger);
        // Only the commander seat is cleared here.
        if (!level().isClientSide && entityData.get(DATA_COMMANDER) == passenger.getId()) {
            entityData.set(DATA_COMMANDER, -1);
        }
    }

    private void hatch(Entity passenger) {
        if (!level().isClientSide && passenger instanceof Player && !isWreck()) {
            level().playSound(null, getX(), getY() + 2.0, getZ(),
                    SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.NEUTRAL, 1.0F, 0.85F);
        }
    }

    /** The driver sits fixed on the hull; the commander turns with the turret. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        if (passenger.getId() == entityData.get(DATA_DRIVER)) {
            return onHull(gun.driver.x, gun.driver.y, gun.driver.z);
        }
        // The client uses the eased turret, so the commander moves with the turret as drawn.
        float yaw = (level().isClientSide ? turret : turretYaw()) * (float) (Math.PI / 180.0);
        Vec3 c = gun.commander;
        // The commander's offset is turned by the turret yaw about the ring.
        double right = c.x * Mth.cos(yaw) + c.z * Mth.sin(yaw);
        double forward = -c.x * Mth.sin(yaw) + c.z * Mth.cos(yaw);
        return onHull(right, c.y, gun.ringForward + forward);
    }

    /** Riders turn with the hull. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Riders turn by the hull's yaw change this tick, so they keep facing the same way
        // relative to the hull.
        float turn = getYRot() - yRotO;
        passenger.setYRot(passenger.getYRot() + turn);
        passenger.setYHeadRot(passenger.getYHeadRot() + turn);
    }

    /** Step out on safe ground beside or behind the hull. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Candidates are either side, halfWidth + 0.8 out, then behind the rear. Each is tried
        // level, one block up, then one down.
        Vec3 fwd = Vec3.directionFromRotation(0.0F, getYRot());
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x).scale(gun.chassis.halfWidth() + 0.8);
        for (Vec3 spot : new Vec3[]{position().add(side), position().subtract(side),
                position().add(fwd.scale(-gun.chassis.rear() - 0.8))}) {
            for (int up : new int[]{0, 1, -1}) {
                Vec3 standing = DismountHelper.findSafeDismountLocation(
                        passenger.getType(), level(), BlockPos.containing(spot).above(up), true);
                if (standing != null) {
                    return standing;
                }
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    /** Only a stowed gun drives. */
    @Override
    protected boolean canDrive() {
        return stance() == Stance.STOWED && super.canDrive();
    }

    @Override
    protected Component whyNotDriving() {
        return stance() != Stance.STOWED
                ? Component.translatable("message.vallanor.artillery.deployed")
                : super.whyNotDriving();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isWreck()) {
            return InteractionResult.PASS;
        }
        // Shells load through the rear door.
        if (stack.getItem() instanceof ShellItem) {
            if (level().isClientSide) {
                return InteractionResult.SUCCESS;
            }
            if (stack.getItem() != gun.shell()) {
                player.displayClientMessage(Component.translatable("message.vallanor.howitzer.wrong_shells")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.FAIL;
            }
            // For example, a stack of 20 with 36 capacity and 30 aboard loads 6 and leaves 14 in
            // hand.
            int take = Math.min(stack.getCount(), gun.capacity - rounds());
            if (take <= 0) {
                player.displayClientMessage(Component.translatable(
                        "message.vallanor.howitzer.full", rounds()).withStyle(ChatFormatting.YELLOW), true);
                return InteractionResult.FAIL;
            }
            entityData.set(DATA_ROUNDS, rounds() + take);
            stack.consume(take, player);
            // The door sound only when it was shut.
            if (!rearDoorOpen()) {
                level().playSound(null, getX(), getY() + 1.5, getZ(),
                        SoundEvents.IRON_DOOR_OPEN, SoundSource.NEUTRAL, 1.0F, 0.8F);
            }
            entityData.set(DATA_REAR_DOOR, true);
            doorShut = DOOR_TICKS;
            level().playSound(null, getX(), getY() + 1.5, getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1.0F, 0.6F);
            player.displayClientMessage(Component.translatable("message.vallanor.howitzer.loaded",
                    take, rounds(), gun.capacity), true);
            return InteractionResult.CONSUME;
        }
        if (!stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        // An empty hand boards the clicked seat.
        int seat = player.isPassenger() ? -1 : clickedSeat(player);
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (seat >= 0) {
            board(player, seat);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void packUp() {
        ejectPassengers();
        letGoOfTarget();
        spawnAtLocation(withMarkings(new ItemStack(gun.item())));
        int left = rounds();
        while (left > 0) {
            // Rounds come back as full stacks plus a remainder. For example, 40 rounds with a
            // stack size of 16 drop as 16, 16 and 8.
            int n = Math.min(left, gun.shell().getDefaultMaxStackSize());
            spawnAtLocation(new ItemStack(gun.shell(), n));
            left -= n;
        }
        discard();
    }

    // ----------------------------------------------------------------------
    // Damage
    // ----------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || isRemoved() || isWreck()) {
            return false;
        }
        // Riders cannot damage their own gun.
        if (hasPassenger(source.getEntity())) {
            return false;
        }
        // For example, 10 explosion damage takes 20 health, and 10 of any other kind takes 4.5.
        // health itself may go below zero; the synced copy stops at 0.
        health -= source.is(DamageTypeTags.IS_EXPLOSION) ? amount * BLAST_FACTOR : amount * ARMOUR;
        entityData.set(DATA_HEALTH, Math.max(0.0F, health));
        if (health <= 0.0F) {
            knockOut();
        }
        return true;
    }

    /**
     * Wreck the gun: the carried rounds add to the explosion, the crew are
     * thrown out, and the mission and site are dropped.
     */
    private void knockOut() {
        Vec3 c = onHullPoint(0.0, 1.5, gun.ringForward);
        // This is read before DATA_ROUNDS is zeroed below. For example, 40 rounds aboard gives
        // power 4 + 5 = 9.
        float power = 4.0F + rounds() / 8.0F;
        // The gun is marked wrecked first, so hurt, interact and the seat checks refuse anything
        // triggered during the steps below.
        markWrecked();
        Artillery.LOADED.remove(this);
        AirDefenceSites.get(((ServerLevel) level()).getServer()).remove(getUUID());
        target = null;
        missionLeft = 0;
        letGoOfTarget();
        entityData.set(DATA_ROUNDS, 0);
        level().broadcastEntityEvent(this, EVENT_DESTROYED);
        ejectPassengers();
        // ExplosionInteraction.NONE leaves blocks intact. The rounds aboard only raise the power.
        level().explode(this, null, null, c.x, c.y, c.z, power, false,
                Level.ExplosionInteraction.NONE, ModParticles.FLASH.get(),
                ModParticles.FLASH.get(), ModSounds.SILENT);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z,
                DistantSoundPayload.HEARING_RANGE, DistantSoundPayload.explosion(this, c.x, c.y, c.z, power + 2.0F));
    }

    // ----------------------------------------------------------------------
    // Events and pickup
    // ----------------------------------------------------------------------

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_FIRE) {
            // Start the fire animation and the muzzle effects.
            firedAt = tickCount;
            refire = true;
            ClientHooks.howitzerShot(level(), muzzle(), gunDirection(), position());
            suspension.kick(turretYaw() + 180.0F, 0.004);
        } else if (id == EVENT_DESTROYED) {
            ClientHooks.blast(level(), position().add(0.0, 1.5, 0.0), 6.0F);
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(gun.item());
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Wrecks are never registered as loaded artillery.
        if (!level().isClientSide && !isWreck()) {
            Artillery.LOADED.add(this);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        letGoOfTarget();
        letGoOfLand();
        Artillery.LOADED.remove(this);
        // A gun removed for good takes its site with it.
        if (getRemovalReason() != null && getRemovalReason().shouldDestroy()
                && level() instanceof ServerLevel server) {
            AirDefenceSites.get(server.getServer()).remove(getUUID());
        }
    }

    // ----------------------------------------------------------------------
    // Lamps, exhaust, saving and animation
    // ----------------------------------------------------------------------

    @Override
    public Vec3[] headlamps() {
        return gun.headlamps;
    }

    @Override
    public Vec3[] taillamps() {
        return gun.taillamps;
    }

    @Override
    public Vec3 exhaust() {
        return gun.exhaust;
    }

    @Override
    public Vec3 exhaustDirection() {
        return new Vec3(1.0, 0.15, 0.0);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Rounds", rounds());
        tag.putFloat("Health", health);
        Stance s = stance();
        // DEPLOYING is saved as deployed and STOWING as stowed. Target, mission count and timers
        // are not written, so a reloaded gun has no order.
        tag.putBoolean("Deployed", s == Stance.DEPLOYED || s == Stance.DEPLOYING);
        tag.putFloat("Turret", turretYaw());
        tag.putFloat("Gun", gunPitch());
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saved rounds are clamped to this model's capacity.
        entityData.set(DATA_ROUNDS, Mth.clamp(tag.getInt("Rounds"), 0, gun.capacity));
        // A tag without Health loads at full health.
        this.health = tag.contains("Health") ? tag.getFloat("Health") : gun.maxHealth;
        entityData.set(DATA_HEALTH, health);
        boolean up = tag.getBoolean("Deployed");
        setStance(up ? Stance.DEPLOYED : Stance.STOWED);
        // A stowed gun always loads at zero traverse and zero elevation.
        entityData.set(DATA_TURRET, up ? tag.getFloat("Turret") : 0.0F);
        entityData.set(DATA_GUN, up ? tag.getFloat("Gun") : 0.0F);
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    private String anim(String name) {
        return "animation." + gun.model + "." + name;
    }

    /** True for two seconds after a shot. */
    public boolean firingNow() {
        // 40 ticks is two seconds. firedAt starts at -100, so a new gun is not firing.
        return tickCount - firedAt < 40;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation dead = RawAnimation.begin().thenPlay(anim("destroy")).thenLoop(anim("wreck"));
        RawAnimation deadLoop = RawAnimation.begin().thenLoop(anim("wreck"));
        controllers.add(new AnimationController<>(this, "wreck", 0, state -> {
            if (!isWreck()) {
                return PlayState.STOP;
            }
            // The destroy animation plays only in the first 40 ticks of the wreck. A wreck seen
            // later starts straight on the loop.
            return state.setAndContinue(wreckAge() < 40 ? dead : deadLoop);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>())
                .setParticleKeyframeHandler(event -> ClientHooks.vehicleParticle(
                        this, event.getKeyframeData().getEffect(), event.getKeyframeData().getLocator())));
        controllers.add(CamoNet.controller(this, gun.model));

        // Crew idle, while anyone is aboard.
        RawAnimation crew = RawAnimation.begin().thenLoop(anim("idle"));
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            if (isWreck() || getPassengers().isEmpty()) {
                return PlayState.STOP;
            }
            return state.setAndContinue(crew);
        }));

        // Deploying and stowing the tube.
        RawAnimation deploy = RawAnimation.begin().thenPlayAndHold(anim("deploy"));
        RawAnimation stow = RawAnimation.begin().thenPlayAndHold(anim("stow"));
        controllers.add(new AnimationController<>(this, "gun", 0, state -> {
            if (isWreck()) {
                return PlayState.STOP;
            }
            return switch (stance()) {
                case STOWED -> PlayState.STOP;
                case DEPLOYING, DEPLOYED -> state.setAndContinue(deploy);
                case STOWING -> state.setAndContinue(stow);
            };
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));

        // Recoil, restarted for every shot.
        RawAnimation fire = RawAnimation.begin().thenPlay(anim("fire"));
        controllers.add(new AnimationController<>(this, "fire", 0, state -> {
            if (isWreck() || !firingNow()) {
                return PlayState.STOP;
            }
            // Each new shot within the 40-tick window restarts the recoil from its first frame.
            if (refire) {
                refire = false;
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(fire);
        }));

        // Rear door, opened while loading.
        hatch(controllers, 3, "rear_door", this::rearDoorOpen);
    }

    /**
     * A hatch controller that stays stopped until the hatch has first opened,
     * then plays its open or close animation.
     */
    private void hatch(AnimatableManager.ControllerRegistrar controllers, int index, String name,
                       BooleanSupplier open) {
        RawAnimation opening = RawAnimation.begin().thenPlayAndHold(anim(name + "_open"));
        RawAnimation closing = RawAnimation.begin().thenPlayAndHold(anim(name + "_close"));
        controllers.add(new AnimationController<>(this, name, 0, state -> {
            boolean now = open.getAsBoolean();
            // This is sticky. Once the hatch has opened, the closing animation is allowed from
            // then on, while a hatch never opened stays still instead of playing a close.
            hatchUsed[index] |= now;
            if (isWreck() || !hatchUsed[index]) {
                return PlayState.STOP;
            }
            return state.setAndContinue(now ? opening : closing);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
