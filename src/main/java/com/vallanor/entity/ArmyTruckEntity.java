/*
 * Models drivable wheeled military vehicles whose geometry, seats, doors, lamps and health come
 * from a per-variant Kind built from the static tables below. A player's click becomes a
 * hull-space ray that pick() tests against seat boxes, door openings and door toggle boxes, and
 * the chosen Use either boards a seat or flips a door. Seat occupancy, open-door bits and health
 * live in synced entity data, so client and server pick alike, while door shut timers run only on
 * the server in tick(). Damage and rollovers drain health until knockOut() wrecks the vehicle, and
 * GeckoLib controllers animate from that same state.
 */
package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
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
 * A wheeled army truck or car of one {@link Kind}. Seats are reached through doors that
 * open on a click and shut again by themselves.
 */
public class ArmyTruckEntity extends WheeledVehicle implements GeoEntity, Packable {

    /**
     * Each constant wires one variant's geometry tables together. Variants that share a family
     * share lamps, exhaust, animation clip names and the KamAZ cab rider tweaks. Entries in
     * seatDoors index into doors, and seat 0 is the driver's seat, because take() binds seat 0 to
     * DATA_DRIVER.
     */
    public enum Kind {
        /**
         * rear() appends the tailgate as door 2, matching REAR, so cabAndBack(10) sends seats 0
         * and 1 to the cab doors and the eight bench seats to the tailgate. The low gate box is
         * what gets clicked, while riders pass through the taller tent box.
         */
        KAMAZ("kamaz43118", "kamaz43118", kamazBody(3.2F, 3.3), KAMAZ_AXLES, 100.0F, 1.2, rear(KAMAZ_DOORS, new Door(KAMAZ_TAILGATE, KAMAZ_TENT, "tailgate")), cabAndBack(10),
                seats(KAMAZ_CAB, kamazBenches())),
        /**
         * The KP body uses one box for both toggle and opening. Its six seats are the two cab
         * seats plus four consoles, and every seat past index 1 goes through the rear door.
         */
        KAMAZ_KP("kamaz43118_kp", "kamaz43118", kamazBody(3.7F, 3.8), KAMAZ_AXLES, 110.0F, 1.2, rear(KAMAZ_DOORS, new Door(KAMAZ_KP_DOOR, KAMAZ_KP_DOOR, "door")), cabAndBack(6),
                seats(KAMAZ_CAB, KAMAZ_CONSOLES)),
        /**
         * Without rear() there are only the two cab doors, and cabAndBack(2) covers exactly the
         * two cab seats.
         */
        KAMAZ_UAV("kamaz43118_uav", "kamaz43118", kamazBody(2.8F, 3.3), KAMAZ_AXLES, 100.0F, 1.2, KAMAZ_DOORS, cabAndBack(2), KAMAZ_CAB),
        /**
         * Same layout as KAMAZ, but the MAN benches sit close to the centre line and 20/16 apart;
         * see manBenches().
         */
        MAN("man_hx77", "man_hx77", manBody(3.9F, 4.05), MAN_AXLES, 130.0F, 1.2, rear(MAN_DOORS, new Door(MAN_TAILGATE, MAN_TENT, "tailgate")), cabAndBack(10),
                seats(MAN_CAB, manBenches())),
        MAN_KP("man_hx77_kp", "man_hx77", manBody(4.1F, 4.3), MAN_AXLES, 140.0F, 1.2, rear(MAN_DOORS, new Door(MAN_KP_DOOR, MAN_KP_DOOR, "door")), cabAndBack(5),
                seats(MAN_CAB, MAN_CONSOLES)),
        MAN_TRML("man_hx77_trml", "man_hx77", manBody(3.2F, 4.5), MAN_AXLES, 120.0F, 1.2, MAN_DOORS, cabAndBack(2), MAN_CAB),
        KAMAZ_KASTA("kamaz43118_kasta", "kamaz43118", kamazBody(2.8F, 4.65), KAMAZ_AXLES, 100.0F, 1.2, KAMAZ_DOORS, cabAndBack(2), KAMAZ_CAB),
        /**
         * Four seats, each entered by its own side door through eachOwn(4). The fifth door
         * (rear_door) serves no seat, so it can only be opened and shut.
         */
        UAZ_PATRIOT("uaz_patriot", "uaz_patriot", UAZ_BODY, UAZ_AXLES, 45.0F, 0.74,
                UAZ_DOORS, eachOwn(4), UAZ_SEATS),
        HMMWV("hmmwv", "hmmwv", HMMWV_BODY, HMMWV_AXLES, 80.0F, 0.80,
                HMMWV_DOORS, eachOwn(4), HMMWV_SEATS),
        /**
         * The seat-door table is spelled out as a literal, and the rear door's click box is larger
         * than the opening riders pass through.
         */
        TIGR("tigr", "tigr", TIGR_BODY, TIGR_AXLES, 90.0F, 0.90,
                TIGR_DOORS, TIGR_SEAT_DOORS, TIGR_SEATS),
        /**
         * Thirteen seats: the driver uses door 0, the other two front seats use door 1, and all
         * ten bench seats use the rear door 2.
         */
        TYPHOON("typhoon", "typhoon", TYPHOON_BODY, TYPHOON_AXLES, 140.0F, 1.25,
                TYPHOON_DOORS, TYPHOON_SEAT_DOORS, TYPHOON_SEATS),
        HIMARS("himars", "himars", HIMARS_BODY, HIMARS_AXLES, 120.0F, 1.20,
                HIMARS_DOORS, cabAndBack(2), HIMARS_CAB),
        /**
         * Two seats on the two left cab doors. The right cab door, index 2, serves no seat and can
         * only be toggled.
         */
        TORNADO("tornado", "tornado", TORNADO_BODY, TORNADO_AXLES, 150.0F, 1.20,
                TORNADO_DOORS, new int[]{0, 1}, TORNADO_CAB),
        /**
         * The body's side door becomes door 2, so cabAndBack(3) sends the single operator seat
         * through it.
         */
        REPELLENT("repellent", "repellent", REPELLENT_BODY, REPELLENT_AXLES, 130.0F, 1.20,
                rear(REPELLENT_DOORS, new Door(REPELLENT_BODY_DOOR, "kung_door")), cabAndBack(3), seats(REPELLENT_CAB, REPELLENT_OPERATOR));

        public final String model;
        public final String family;
        public final Body body;
        public final Axles axles;
        /**
         * Starting health and the default when a save lacks one; integrity() and rollover damage
         * are measured against it.
         */
        public final float maxHealth;
        public final double massHeight;
        /** Clickable doors, each with its toggle box and the opening riders pass through. */
        public final Door[] doors;
        /** Which door each seat is reached through. */
        public final int[] seatDoors;
        /** Seat positions relative to the hull. */
        public final Vec3[] seats;

        /**
         * seatDoors is resized to the seat count, so every seat index has an entry: a shorter
         * table would be padded with door 0 and a longer one cut. Every constant here passes a
         * table of exactly its seat count. The door and seat arrays are kept by reference.
         */
        Kind(String model, String family, Body body, Axles axles, float maxHealth, double massHeight, Door[] doors, int[] seatDoors, Vec3... seats) {
            this.model = model;
            this.family = family;
            this.body = body;
            this.axles = axles;
            this.maxHealth = maxHealth;
            this.massHeight = massHeight;
            this.doors = doors;
            this.seatDoors = Arrays.copyOf(seatDoors, seats.length);
            this.seats = seats;
        }

        /**
         * The switch expression has no default, so adding a constant without a case here fails to
         * compile. This item is what packUp() drops and what getPickResult() returns.
         */
        public Item item() {
            return switch (this) {
                case KAMAZ -> ModItems.KAMAZ.get();
                case KAMAZ_KP -> ModItems.KAMAZ_KP.get();
                case KAMAZ_UAV -> ModItems.KAMAZ_UAV.get();
                case MAN -> ModItems.MAN.get();
                case MAN_KP -> ModItems.MAN_KP.get();
                case MAN_TRML -> ModItems.MAN_TRML.get();
                case KAMAZ_KASTA -> ModItems.KAMAZ_KASTA.get();
                case UAZ_PATRIOT -> ModItems.UAZ_PATRIOT.get();
                case HMMWV -> ModItems.HMMWV.get();
                case TIGR -> ModItems.TIGR.get();
                case TYPHOON -> ModItems.TYPHOON.get();
                case HIMARS -> ModItems.HIMARS.get();
                case TORNADO -> ModItems.TORNADO.get();
                case REPELLENT -> ModItems.REPELLENT.get();
            };
        }
    }

    /**
     * Shared by every KamAZ variant. Both arrays have one entry per axle: three here, against four
     * for MAN.
     */
    private static final Axles KAMAZ_AXLES = new Axles(new double[]{2.5, -1.1875, -2.5}, new double[]{1.0, 0.0, 0.0}, 1.0, 0.625, 32.0F);
    /**
     * The driver is seat 0 on the left (negative x), then the co-driver. Cab seats and headlamps
     * sit at positive z and tailgates at negative z.
     */
    private static final Vec3[] KAMAZ_CAB = {new Vec3(-0.575, 1.7625000000000002, 2.7625), new Vec3(0.575, 1.7625000000000002, 2.7625)};
    private static final Axles MAN_AXLES = new Axles(new double[]{3.25, 1.45, -2.0, -3.4}, new double[]{1.0, 0.6, 0.0, 0.0}, 1.03125, 0.625, 30.0F);

    private static final Vec3[] MAN_CAB = {new Vec3(-0.6, 1.7125000000000001, 2.93125), new Vec3(0.6, 1.7125000000000001, 2.93125)};

    /**
     * Two console seats per side at the same two depths. They become seats 2 to 5 of KAMAZ_KP.
     */
    private static final Vec3[] KAMAZ_CONSOLES = {new Vec3(-0.46875, 1.7437500000000001, 0.0625), new Vec3(-0.46875, 1.7437500000000001, -1.81875), new Vec3(0.46875, 1.7437500000000001, 0.0625),
            new Vec3(0.46875, 1.7437500000000001, -1.81875)};
    /**
     * Three console seats in a row on the left side, seats 2 to 4 of MAN_KP.
     */
    private static final Vec3[] MAN_CONSOLES = {new Vec3(-0.45, 1.85, 0.78125), new Vec3(-0.45, 1.85, -0.75), new Vec3(-0.45, 1.85, -2.28125)};

    /** A door: the box clicked to open or shut it, the opening riders pass through, and its animation name. */
    public record Door(AABB toggle, AABB opening, String anim) {
        /**
         * Uses one box for both clicking and passing through, for doors where the two coincide.
         */
        Door(AABB doorway, String anim) {
            this(doorway, doorway, anim);
        }
    }

    /** Appends the rear door to the cab doors. */
    private static Door[] rear(Door[] cab, Door back) {
        // Copying leaves the shared cab array untouched, so the same cab doors can feed several
        // variants.
        Door[] all = Arrays.copyOf(cab, cab.length + 1);
        all[cab.length] = back;
        return all;
    }

    /** Seats 0 and 1 use the cab doors, every later seat the rear door. */
    private static int[] cabAndBack(int seats) {
        int[] doors = new int[seats];
        for (int seat = 0; seat < seats; seat++) {
            // Math.min clamps seat indices to REAR, so 5 seats give {0, 1, 2, 2, 2}. This relies
            // on a two-door cab, so that rear() puts the back door at index 2.
            doors[seat] = Math.min(seat, REAR);
        }
        return doors;
    }

    /** Each seat uses the door with its own index. */
    private static int[] eachOwn(int seats) {
        int[] doors = new int[seats];
        for (int seat = 0; seat < seats; seat++) {
            // For 4 seats this gives {0, 1, 2, 3}.
            doors[seat] = seat;
        }
        return doors;
    }

    private static Vec3[] seats(Vec3[] cab, Vec3[] back) {
        // Cab seats keep the low indices and back seats follow them, so the driver stays seat 0.
        Vec3[] all = Arrays.copyOf(cab, cab.length + back.length);
        System.arraycopy(back, 0, all, cab.length, back.length);
        return all;
    }

    private static Body kamazBody(float height, double roof) {
        // Only height and roof differ between KamAZ variants; every other Body argument is fixed
        // for the family.
        return new Body(3.94375, 4.5, 1.25, height, 9, roof, 0.85, 0.2, 0.012, 0.03, 0.985, 0.002, 30.0);
    }

    private static Body manBody(float height, double roof) {
        return new Body(4.4625, 5.6625, 1.25, height, 10, roof, 0.8, 0.2, 0.011, 0.028, 0.985, 0.002, 32.0);
    }

    private static Vec3[] kamazBenches() {
        Vec3[] s = new Vec3[8];
        for (int i = 0; i < 4; i++) {
            // (i * 16) / 16.0 gives rows at z 0, -1, -2 and -3. Even indices form the left bench
            // at negative x, odd indices the right bench.
            double forward = -(i * 16) / 16.0;
            s[2 * i] = new Vec3(-1.00625, 1.6875, forward);
            s[2 * i + 1] = new Vec3(1.00625, 1.6875, forward);
        }
        return s;
    }

    private static Vec3[] manBenches() {
        Vec3[] s = new Vec3[8];
        for (int i = 0; i < 4; i++) {
            // Rows fall at z 0, -1.25, -2.5 and -3.75, and the two benches are only 0.4 apart
            // across the centre line.
            double forward = -(i * 20) / 16.0;
            s[2 * i] = new Vec3(-0.2, 1.7937500000000002, forward);
            s[2 * i + 1] = new Vec3(0.2, 1.7937500000000002, forward);
        }
        return s;
    }

    /**
     * Door boxes are in hull coordinates, the same space pick() converts the look ray into. Index
     * 0 is the left door at negative x, index 1 the right.
     */
    private static final Door[] KAMAZ_DOORS = {
            /* cab doors */
            new Door(new AABB(-1.35, 1.47, 2.25, -1.0, 2.76, 3.6), "cab_door_l"),
            new Door(new AABB(1.0, 1.47, 2.25, 1.35, 2.76, 3.6), "cab_door_r"),
    };
    /**
     * Click box for the tailgate. It is lower than the tent opening that riders pass through.
     */
    private static final AABB KAMAZ_TAILGATE = new AABB(-1.26, 1.25, -4.45, 1.26, 1.85, -4.25);
    /** The tent opening behind the tailgate. */
    private static final AABB KAMAZ_TENT = new AABB(-1.2, 1.3, -4.5, 1.2, 3.3, -4.2);
    /** Rear door of the KP body. */
    private static final AABB KAMAZ_KP_DOOR = new AABB(-0.47, 1.4, -4.4, 0.44, 3.25, -4.1);

    private static final Door[] MAN_DOORS = {
            new Door(new AABB(-1.37, 1.55, 2.86, -1.03, 3.1, 3.99), "cab_door_l"),
            new Door(new AABB(1.03, 1.55, 2.86, 1.37, 3.1, 3.99), "cab_door_r"),
    };
    private static final AABB MAN_TAILGATE = new AABB(-1.23, 1.42, -5.52, 1.23, 2.02, -5.3);
    /** The tent opening behind the tailgate. */
    private static final AABB MAN_TENT = new AABB(-1.2, 1.45, -5.55, 1.2, 3.4, -5.3);
    private static final AABB MAN_KP_DOOR = new AABB(-0.26, 1.5, -4.6, 0.6, 3.2, -4.35);
    private static final Axles UAZ_AXLES = new Axles(new double[]{1.38125, -1.38125}, new double[]{1, 0}, 0.8, 0.37125, 34);
    private static final Body UAZ_BODY = new Body(2.13875, 2.588125, 0.976875, 1.95f, 5, 2.0, 1.25, 0.3, 0.022, 0.05, 0.985, 0.002, 35);
    /**
     * Front pair, then rear pair, left before right, matching door_fl, door_fr, door_rl and
     * door_rr through eachOwn(4).
     */
    private static final Vec3[] UAZ_SEATS = {new Vec3(-0.42375, 0.673125, 0.173750), new Vec3(0.42375, 0.673125, 0.173750), new Vec3(-0.42375, 0.673125, -0.684375),
            new Vec3(0.42375, 0.673125, -0.684375),};
    // Four side doors and the rear door
    private static final Door[] UAZ_DOORS = {
            new Door(new AABB(-1.16, 0.56, -0.12, -0.75, 1.86, 0.82), "door_fl"),
            new Door(new AABB(0.75, 0.56, -0.12, 1.16, 1.86, 0.82), "door_fr"),
            new Door(new AABB(-0.98, 0.48, -1.12, -0.66, 1.86, -0.12), "door_rl"),
            new Door(new AABB(0.66, 0.48, -1.12, 0.98, 1.86, -0.12), "door_rr"), new Door(new AABB(-0.79, 0.81, -2.62, 0.79, 1.86, -2.22), "rear_door"),};

    /**
     * HMMWV: four seats, four side doors and the trunk.
     */
    private static final Axles HMMWV_AXLES = new Axles(new double[]{1.68125, -1.68125}, new double[]{1, 0}, 0.9125, 0.475, 32);
    private static final Body HMMWV_BODY = new Body(2.466875, 2.5, 1.174375, 1.95f, 5, 2.0, 1.15, 0.28, 0.018, 0.05, 0.985, 0.002, 38);
    private static final Vec3[] HMMWV_SEATS = {new Vec3(-0.496875, 0.56125, 0.1925), new Vec3(0.496875, 0.56125, 0.1925), new Vec3(-0.496875, 0.56125, -0.6875),
            new Vec3(0.496875, 0.56125, -0.6875),};
    private static final Door[] HMMWV_DOORS = {
            new Door(new AABB(-1.2, 0.55, -0.1, -0.93, 1.76, 0.81), "door_fl"),
            new Door(new AABB(0.93, 0.55, -0.1, 1.2, 1.76, 0.81), "door_fr"),
            new Door(new AABB(-1.2, 0.55, -1.12, -0.93, 1.76, -0.12), "door_rl"),
            new Door(new AABB(0.93, 0.55, -1.12, 1.2, 1.76, -0.12), "door_rr"), new Door(new AABB(-0.72, 0.65, -2.56, 0.72, 1.36, -2.38), "trunk"),};

    /**
     * TIGR: four side doors and a rear door.
     */
    private static final Axles TIGR_AXLES = new Axles(new double[]{1.65, -1.65}, new double[]{1, 0}, 0.9125, 0.5375, 32);
    private static final Body TIGR_BODY = new Body(2.65, 2.96875, 1.18125, 2.2f, 6, 2.4, 1.1, 0.28, 0.016, 0.045, 0.985, 0.002, 35);
    private static final Vec3[] TIGR_SEATS = {new Vec3(-0.475, 0.8749999999999999, 0.225), new Vec3(0.475, 0.8749999999999999, 0.225), new Vec3(-0.475, 0.8749999999999999, -0.68125),
            new Vec3(0.475, 0.8749999999999999, -0.68125),};
    private static final Door[] TIGR_DOORS = {
            new Door(new AABB(-1.15, 0.66, -0.02, -0.95, 1.95, 1.0), "door_fl"),
            new Door(new AABB(0.95, 0.66, -0.02, 1.15, 1.95, 1.0), "door_fr"),
            new Door(new AABB(-1.15, 0.66, -0.98, -0.95, 1.95, -0.06), "door_rl"),
            new Door(new AABB(0.95, 0.66, -0.98, 1.15, 1.95, -0.06), "door_rr"),
            new Door(new AABB(-1.05, 0.9, -3.0, 1.05, 2.02, -2.38), new AABB(-0.9, 0.96, -2.6, 0.9, 1.93, -2.4), "rear_door"),};
    /** Each TIGR seat has its own side door. */
    private static final int[] TIGR_SEAT_DOORS = {0, 1, 2, 3};

    private static final Axles TYPHOON_AXLES = new Axles(new double[]{2.34375, 0.3375, -2.34375}, new double[]{1, 0, 0}, 1.01875, 0.675, 32);
    private static final Body TYPHOON_BODY = new Body(3.95625, 4.06875, 1.225, 2.8f, 8, 3.1, 0.95, 0.22, 0.011, 0.035, 0.985, 0.002, 32);
    /** Three front seats and two rear benches of five. */
    private static final Vec3[] TYPHOON_SEATS = new Vec3[13];
    /**
     * Indexed by seat: seat 0 uses the left door, seats 1 and 2 the right door, and seats 3 to 12
     * the rear door.
     */
    private static final int[] TYPHOON_SEAT_DOORS = {0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    static {
        // Front row.
        TYPHOON_SEATS[0] = new Vec3(-0.66875, 1.65625, 2.84375);
        TYPHOON_SEATS[1] = new Vec3(0.6625, 1.65625, 2.84375);
        // The middle front seat comes last of the three, so it shares door 1 with seat 1.
        TYPHOON_SEATS[2] = new Vec3(0.0125, 1.65625, 2.84375);
        // Left and right rear benches.
        double[] behind = {7.845, 19.67, 31.49, 43.31, 55.13};
        // Distances are in sixteenths, so 7.845 / 16 puts the first row about 0.49 behind the hull
        // origin. Seats 3 to 7 sit on the left at x -0.5 and seats 8 to 12 on the right at x 0.5,
        // so the same k gives a facing pair.
        for (int k = 0; k < 5; k++) {
            TYPHOON_SEATS[3 + k] = new Vec3(-0.5, 1.4375, -behind[k] / 16.0);
            TYPHOON_SEATS[8 + k] = new Vec3(0.5, 1.4375, -behind[k] / 16.0);
        }
    }

    private static final Door[] TYPHOON_DOORS = {
            new Door(new AABB(-1.25, 1.5, 1.85, -1.0, 2.72, 3.65), "door_l"),
            new Door(new AABB(1.0, 1.5, 1.85, 1.25, 2.72, 3.65), "door_r"),
            new Door(new AABB(-0.66, 1.2, -4.15, 0.66, 2.64, -3.75), "rear_door"),};

    private static final Axles HIMARS_AXLES = new Axles(new double[]{2.35, -0.8375, -2.1125}, new double[]{1, 0, 0}, 1.0125, 0.5875, 30);
    private static final Body HIMARS_BODY = new Body(3.7125, 3.70625, 1.22, 3.2f, 9, 2.95, 0.8, 0.20, 0.011, 0.028, 0.985, 0.002, 30);
    private static final Vec3[] HIMARS_CAB = {new Vec3(-0.5625, 1.5375, 2.33125), new Vec3(0.5625, 1.5375, 2.33125),};
    private static final Door[] HIMARS_DOORS = {new Door(new AABB(-1.3, 1.3, 2.25, -0.92, 2.9, 3.05), "cab_door_l"),
            new Door(new AABB(0.92, 1.3, 2.25, 1.3, 2.9, 3.05), "cab_door_r"),};

    private static final Axles TORNADO_AXLES = new Axles(new double[]{3.4375, 1.2375, -2.0625, -4.2625}, new double[]{1, 0.6, 0, 0}, 1.2125, 0.76875, 26);
    private static final Body TORNADO_BODY = new Body(6.525, 6.0, 1.6, 3.2f, 14, 3.0, 0.75, 0.20, 0.009, 0.026, 0.985, 0.002, 30);
    /**
     * Both seats sit on the left side, one behind the other, which is why TORNADO uses {0, 1}
     * rather than cabAndBack.
     */
    private static final Vec3[] TORNADO_CAB = {new Vec3(-0.9375, 1.5375, 4.596875), new Vec3(-0.9375, 1.5625, 3.815625),};
    private static final Body REPELLENT_BODY = new Body(4.59375, 4.59375, 1.46, 3.3f, 10, 5.4, 0.75, 0.18, 0.010, 0.028, 0.985, 0.002, 30);
    private static final Axles REPELLENT_AXLES = new Axles(new double[]{3.35625, 1.50, -1.9125, -3.33125}, new double[]{1, 0.6, 0, 0}, 1.04375, 0.6375, 32);
    private static final Vec3[] REPELLENT_CAB = {new Vec3(-0.7125, 1.675, 3.434375),
            new Vec3(0.7125, 1.675, 3.434375),};
    /** Operator's seat in the body. */
    private static final Vec3[] REPELLENT_OPERATOR = {new Vec3(0.45, 1.475, 0.4)};
    private static final Door[] REPELLENT_DOORS = {new Door(new AABB(-1.4, 1.44, 3.31, -1.1, 2.7, 4.14), "cab_door_l"),
            new Door(new AABB(1.1, 1.44, 3.31, 1.4, 2.7, 4.14), "cab_door_r"),};
    /** Side door of the body. */
    private static final AABB REPELLENT_BODY_DOOR = new AABB(1.1, 1.45, 0.05, 1.45, 3.0, 1.15);
    /** Two left cab doors and one right. */
    private static final Door[] TORNADO_DOORS = {new Door(new AABB(-1.65, 1.35, 4.2, -1.35, 2.7, 5.0), "cab_door_l1"),
            new Door(new AABB(-1.65, 1.35, 3.4, -1.35, 2.7, 4.2), "cab_door_l2"),
            new Door(new AABB(1.35, 1.6, 2.78, 1.65, 2.9, 3.55), "cab_door_r")};

    /**
     * Lamp and exhaust points are hull coordinates, chosen per family by the overrides that
     * follow.
     */
    private static final Vec3[] KAMAZ_HEADLAMPS = {new Vec3(-0.8875, 1.51875, 3.8),
            new Vec3(0.8875, 1.51875, 3.8),};
    private static final Vec3[] KAMAZ_TAILLAMPS = {new Vec3(-1.0375, 1.08125, -4.2125), new Vec3(1.0375, 1.08125, -4.2125),};
    /**
     * Four lamps, two per side. This table is also the fallback for every family without its own
     * entry.
     */
    private static final Vec3[] MAN_HEADLAMPS = {new Vec3(-0.775, 0.86875, 4.1375), new Vec3(-0.9875, 0.86875, 4.1375),
            new Vec3(0.775, 0.86875, 4.1375), new Vec3(0.9875, 0.86875, 4.1375),};
    private static final Vec3[] MAN_TAILLAMPS = {new Vec3(-0.96875, 0.65625, -5.525), new Vec3(0.96875, 0.65625, -5.525),};
    private static final Vec3 KAMAZ_EXHAUST = new Vec3(1.05, 0.55, 1.3);
    private static final Vec3 MAN_EXHAUST = new Vec3(1.0, 3.325, 1.875);
    private static final Vec3[] UAZ_HEADLAMPS = {new Vec3(-0.675625, 1.0, 2.01875), new Vec3(0.675625, 1.0, 2.01875),};
    private static final Vec3[] HMMWV_HEADLAMPS = {new Vec3(-0.5375, 0.74, 2.329375), new Vec3(0.5375, 0.74, 2.329375),};
    private static final Vec3 UAZ_EXHAUST = new Vec3(-0.65, 0.43125, -2.36125);
    private static final Vec3 HMMWV_EXHAUST = new Vec3(0.6625, 0.43125, -2.485625);
    private static final Vec3[] TIGR_HEADLAMPS = {new Vec3(-0.70625, 1.1, 2.375), new Vec3(0.70625, 1.1, 2.375),};
    private static final Vec3[] TIGR_TAILLAMPS = {new Vec3(-0.953125, 0.74875, -2.45), new Vec3(0.953125, 0.74875, -2.45),};
    private static final Vec3 TIGR_EXHAUST = new Vec3(0.7, 0.5375, -2.4875);
    private static final Vec3[] TYPHOON_HEADLAMPS = {new Vec3(-1.028125, 1.021875, 3.875), new Vec3(1.028125, 1.021875, 3.875),};
    private static final Vec3[] TYPHOON_TAILLAMPS = {new Vec3(-0.94375, 1.0875, -3.775), new Vec3(0.94375, 1.0875, -3.775),};
    private static final Vec3 TYPHOON_EXHAUST = new Vec3(0.2375, 0.825, -2.8);

    @Override
    public Vec3[] headlamps() {
        // Chosen by family rather than Kind, so all KamAZ variants share one table. The himars,
        // tornado and repellent families fall through to the MAN lamps.
        return switch (kind.family) {
            case "kamaz43118" -> KAMAZ_HEADLAMPS;
            case "uaz_patriot" -> UAZ_HEADLAMPS;
            case "hmmwv" -> HMMWV_HEADLAMPS;
            case "tigr" -> TIGR_HEADLAMPS;
            case "typhoon" -> TYPHOON_HEADLAMPS;
            default -> MAN_HEADLAMPS;
        };
    }

    @Override
    public Vec3[] taillamps() {
        // The uaz_patriot, hmmwv, himars, tornado and repellent families have no entry here and
        // get NO_LAMPS.
        return switch (kind.family) {
            case "kamaz43118" -> KAMAZ_TAILLAMPS;
            case "man_hx77" -> MAN_TAILLAMPS;
            case "tigr" -> TIGR_TAILLAMPS;
            case "typhoon" -> TYPHOON_TAILLAMPS;
            default -> NO_LAMPS;
        };
    }

    @Override
    public Vec3 exhaust() {
        // The himars, tornado and repellent families fall through to MAN_EXHAUST.
        return switch (kind.family) {
            case "kamaz43118" -> KAMAZ_EXHAUST;
            case "uaz_patriot" -> UAZ_EXHAUST;
            case "hmmwv" -> HMMWV_EXHAUST;
            case "tigr" -> TIGR_EXHAUST;
            case "typhoon" -> TYPHOON_EXHAUST;
            default -> MAN_EXHAUST;
        };
    }

    @Override
    public Vec3 exhaustDirection() {
        // KamAZ blows toward +x and downward, the four cars and the Typhoon backward and slightly
        // down, and every other family straight up.
        return switch (kind.family) {
            case "kamaz43118" -> new Vec3(1, -0.4, 0);
            case "uaz_patriot", "hmmwv", "tigr", "typhoon" -> new Vec3(0, -0.15, -1);
            default -> new Vec3(0, 1, 0);
        };
    }

    /**
     * Fraction of max health lost per rollover. A 100-health KamAZ loses about 15 each time and is
     * wrecked on the seventh.
     */
    private static final float ROLLOVER_DAMAGE = 0.15F;
    /**
     * Multiplier on damage tagged as explosion; for example, 20 becomes 40.
     */
    private static final float BLAST_FACTOR = 2.0F;
    /**
     * tick() discards a wreck once wreckAge() exceeds this.
     */
    public static final int WRECK_TICKS = 3600;

    /**
     * Door indices for the two cab doors and the rear door that rear() appends. cabAndBack()
     * clamps seat indices to REAR.
     */
    public static final int LEFT = 0, RIGHT = 1, REAR = 2;
    /**
     * DOORS sizes the per-door arrays to the eight bits of the DATA_DOORS byte. DOOR_TICKS is the
     * delay before a door shuts after a rider leaves.
     */
    private static final int DOORS = 8, DOOR_TICKS = 30;
    /**
     * Delays in ticks: a door opened for boarding shuts 15 ticks later, and one opened by a click
     * shuts after 200.
     */
    private static final int SHUT_BEHIND = 15, LEFT_OPEN = 200;
    /**
     * Half-width of a seat box and its reach below and above the seat point. This makes each seat
     * box 0.6 wide and 0.95 tall.
     */
    private static final double SEAT_HALF = 0.3, SEAT_BELOW = 0.5, SEAT_ABOVE = 0.45;

    /**
     * Entity event sent when the truck is destroyed.
     */
    public static final byte EVENT_DESTROYED = 84;

    /**
     * Synced copy of health, clamped at zero, so that integrity() works on both sides.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(ArmyTruckEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Seat index -> rider entity id, synced to clients.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_SEATS = SynchedEntityData.defineId(ArmyTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * One bit per open door.
     */
    private static final EntityDataAccessor<Byte> DATA_DOORS = SynchedEntityData.defineId(ArmyTruckEntity.class, EntityDataSerializers.BYTE);

    public final Kind kind;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Saved under "Owner" only when set.
     */
    private @Nullable UUID owner;
    /**
     * Server-side health, which can drop below zero; only the synced copy is clamped.
     */
    private float health;
    /** Tick at which each door shuts by itself, or 0. */
    private final int[] shutAt = new int[DOORS];

    /** Doors whose state has changed since spawn; only these, or open ones, animate. */
    private final boolean[] doorUsed = new boolean[DOORS];
    /**
     * Last DATA_DOORS byte seen by onSyncedDataUpdated, the baseline its XOR compares against.
     */
    private byte doorsSeen;

    /**
     * Health starts at the variant's maximum, replacing the 100 that defineSynchedData defines.
     * Seat and door data keep their empty defaults.
     */
    public ArmyTruckEntity(EntityType<? extends ArmyTruckEntity> type, Level level, Kind kind) {
        super(type, level, kind.body, kind.axles, true, kind.massHeight);
        this.kind = kind;
        this.health = kind.maxHealth;
        this.entityData.set(DATA_HEALTH, kind.maxHealth);
        this.suspension.steadyInTurns();
    }

    /**
     * Sets the vehicle owner UUID.
     */
    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    /**
     * Returns the vehicle owner UUID, or {@code null} for unowned vehicles.
     */
    public @Nullable UUID owner() {
        return owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defined as 100 here; the constructor then sets it to kind.maxHealth.
        builder.define(DATA_HEALTH, 100.0F);
        builder.define(DATA_SEATS, new CompoundTag());
        builder.define(DATA_DOORS, (byte) 0);
    }

    /**
     * Marks every door whose bit changed as used.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // doorUsed is still null if this runs from a superclass constructor before field
        // initializers, and the short-circuit also keeps kind from being read then.
        if (DATA_DOORS.equals(key) && doorUsed != null) {
            byte now = entityData.get(DATA_DOORS);
            for (int door = 0; door < kind.doors.length; door++) {
                // XOR with the previous byte finds the flipped bits. For example, doorsSeen 0b001
                // and now 0b100 mark doors 0 and 2 as used. The flag is never cleared, so a door
                // keeps animating once it has moved.
                doorUsed[door] |= ((now ^ doorsSeen) >> door & 1) != 0;
            }
            // Bits beyond the kind's door count are ignored above but still stored here.
            doorsSeen = now;
        }
    }

    @Override
    public float integrity() {
        // For example, 45 of 100 health gives 0.45. Reading the synced value lets clients compute
        // it too.
        return Mth.clamp(entityData.get(DATA_HEALTH) / kind.maxHealth, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        // Door timers and wreck removal are server-only; clients follow through DATA_DOORS.
        if (level().isClientSide) {
            return;
        }
        // Doors shut on their timer, or at once when the truck drives off.
        boolean drivingOff = Math.abs(speed()) > DRIVING_OFF;
        for (int door = 0; door < kind.doors.length; door++) {
            // && binds tighter than ||. A door shuts when its timer has run out, or whenever it is
            // open while the truck moves faster than DRIVING_OFF; both cases also clear its timer.
            if (shutAt[door] > 0 && tickCount >= shutAt[door] || drivingOff && doorOpen(door)) {
                shutAt[door] = 0;
                setDoor(door, false);
            }
        }
        if (isWreck() && wreckAge() > WRECK_TICKS) {
            discard();
        }
    }

    // --- Doors. ---------------------------------------------------------------

    public boolean doorOpen(int door) {
        // Shifts the door's bit down to the lowest position, so bits 0b101 read doors 0 and 2 as
        // open. Sign extension of a set top bit does not change the low bit that is read.
        return (entityData.get(DATA_DOORS) >> door & 1) != 0;
    }

    public void setDoor(int door, boolean open) {
        byte doors = entityData.get(DATA_DOORS);
        // Always writes a whole new byte, since set() only syncs when the value differs.
        entityData.set(DATA_DOORS, (byte) (open ? doors | 1 << door : doors & ~(1 << door)));
    }

    public int doorOf(int seat) {
        // Returns -1 for a negative seat so callers can pass seatOf() results straight in. Any
        // other seat must be below the seat count.
        return seat < 0 ? -1 : kind.seatDoors[seat];
    }

    /**
     * What a click means: climb in, open a door, or shut it, and how far it is.
     */
    protected record Use(int seat, int door, boolean open, double distance) {
    }

    /**
     * Picks what a click along the look ray hits, nearest first: a free seat behind an
     * open door, an open doorway with a free seat, a closed door to open, and only if
     * none of these, an open door to shut.
     */
    protected @Nullable Use pick(Vec3 eye, Vec3 look) {
        // Works in hull space over a ray from the eye. getViewVector is unit length, so the ray
        // ends six blocks out. Throughout this method, a smaller hit() value counts as nearer.
        Vec3 from = toHull(eye), to = toHull(eye.add(look.scale(6.0)));
        Use use = null;
        double best = Double.MAX_VALUE;
        for (int seat = 0; seat < kind.seats.length; seat++) {
            int door = doorOf(seat);
            AABB opening = kind.doors[door].opening();
            // Skips occupied seats and seats whose door is shut. The door's opening is read first
            // because the test below needs it.
            if (occupant(seat) >= 0 || !doorOpen(door)) {
                continue;
            }
            double at = hit(seatBox(seat), from, to);
            /* Only a seat reached through its door's opening counts. */
            if (at < best && hit(opening, from, to) <= at) {
                best = at;
                use = new Use(seat, door, true, at);
            }
        }
        for (int door = 0; door < kind.doors.length; door++) {
            // Second pass: for an open door whose opening is hit, the free seat nearest that
            // opening is offered. The door already chosen in the first pass is skipped, so a
            // nearer hit on its opening cannot swap that seat for another seat behind the same
            // door.
            int seat = doorOpen(door) && (use == null || use.door() != door) ? freeSeatBehind(door) : -1;
            // Doors with no free seat behind them, including doors that serve no seat, stay out of
            // the comparison.
            double at = seat < 0 ? Double.MAX_VALUE : hit(kind.doors[door].opening(), from, to);
            if (at < best) {
                best = at;
                use = new Use(seat, door, true, at);
            }
        }
        for (int door = 0; door < kind.doors.length; door++) {
            AABB toggle = kind.doors[door].toggle();
            // Third pass: clicking a closed door's toggle box opens it. This beats a seat or
            // doorway only when it is nearer.
            double at = doorOpen(door) ? Double.MAX_VALUE : hit(toggle, from, to);
            if (at < best) {
                best = at;
                use = new Use(-1, door, true, at);
            }
        }
        // Shutting is a fallback, considered only when nothing above matched, so an open door's
        // toggle box never hides a seat or doorway behind it.
        if (use != null) {
            return use;
        }
        for (int door = 0; door < kind.doors.length; door++) {
            AABB toggle = kind.doors[door].toggle();
            // best is still Double.MAX_VALUE here, because it only changes together with use.
            double at = doorOpen(door) ? hit(toggle, from, to) : Double.MAX_VALUE;
            if (at < best) {
                best = at;
                use = new Use(-1, door, false, at);
            }
        }
        return use;
    }

    private AABB seatBox(int seat) {
        Vec3 s = kind.seats[seat];
        return new AABB(s.x - SEAT_HALF, s.y - SEAT_BELOW, s.z - SEAT_HALF, s.x + SEAT_HALF, s.y + SEAT_ABOVE, s.z + SEAT_HALF);
    }

    /**
     * The free seat served by this door that is nearest its opening, or -1.
     */
    private int freeSeatBehind(int door) {
        // Compares squared distances to the centre of the opening. On a tie the lower seat index
        // wins, because the test is strict.
        Vec3 c = kind.doors[door].opening().getCenter();
        int best = -1;
        double nearest = Double.MAX_VALUE;
        for (int seat = 0; seat < kind.seats.length; seat++) {
            double d = kind.seats[seat].distanceToSqr(c);
            if (doorOf(seat) == door && occupant(seat) < 0 && d < nearest) {
                nearest = d;
                best = seat;
            }
        }
        return best;
    }

    /**
     * Boards the picked seat, or opens or shuts the picked door.
     */
    private void use(Player player, Use use) {
        // A seat pick boards the seat. A door pick either opens the door with a 200-tick shut
        // timer, or shuts it and clears the timer so tick() leaves it alone.
        if (use.seat() >= 0) {
            board(player, use.seat());
        } else {
            setDoor(use.door(), use.open());
            shutAt[use.door()] = use.open() ? tickCount + LEFT_OPEN : 0;
        }
    }

    /**
     * Performs the click picked from the given eye position and look direction.
     */
    public boolean useAt(Player player, Vec3 eye, Vec3 look) {
        // Unlike interact(), this runs pick and use on whichever side calls it and skips
        // useOther().
        Use use = pick(eye, look);
        if (use != null) {
            use(player, use);
        }
        return use != null;
    }

    /**
     * Hook for subclasses to handle clicks on other parts nearer than {@code nearer};
     * this truck has none.
     */
    protected boolean useOther(Player player, Vec3 from, Vec3 to, double nearer) {
        return false;
    }

    /**
     * Boards the first free seat.
     */
    public boolean board(Player player) {
        // Seat 0 is tried first, so a player boarding an empty truck becomes its driver.
        for (int seat = 0; seat < kind.seats.length; seat++) {
            if (occupant(seat) < 0) {
                return board(player, seat);
            }
        }
        return false;
    }

    /**
     * Moves the player to the next free seat after their own.
     */
    public boolean switchSeat(Player player) {
        int from = seatOf(player), n = kind.seats.length;
        // Walks the other n-1 seats cyclically after the current one: with 4 seats, from seat 2 it
        // tries 3, 0 and 1. A player without a seat (from -1) gets false.
        for (int i = 1; from >= 0 && i < n; i++) {
            int seat = (from + i) % n;
            if (occupant(seat) < 0) {
                return board(player, seat);
            }
        }
        return false;
    }

    /**
     * Seats the player at the given seat if it is free.
     */
    public boolean board(Player player, int seat) {
        // Refuses wrecks, out-of-range indices and taken seats, including the player's own current
        // seat.
        if (isWreck() || seat < 0 || seat >= kind.seats.length || occupant(seat) >= 0) {
            return false;
        }
        if (player.getVehicle() == this) {
            /* Already aboard: free the old seat, then take the new one. */
            int from = seatOf(player);
            seat(from, -1);
            if (from == 0) {
                entityData.set(DATA_DRIVER, -1);
            }
            take(player, seat);
            return true;
        }
        // The seat is reserved before startRiding. That way addPassenger finds it and does not
        // auto-assign, and canAddPassenger sees the player as the occupant.
        take(player, seat);
        if (!player.startRiding(this)) {
            // Rolls back the reservation and the driver slot if mounting was refused.
            seat(seat, -1);
            if (seat == 0) {
                entityData.set(DATA_DRIVER, -1);
            }
            return false;
        }
        return true;
    }

    private void take(Player player, int seat) {
        // Seat 0 also makes the player the driver through DATA_DRIVER.
        seat(seat, player.getId());
        if (seat == 0) {
            entityData.set(DATA_DRIVER, player.getId());
        }
    }

    protected int occupant(int seat) {
        CompoundTag seats = entityData.get(DATA_SEATS);
        String key = Integer.toString(seat);
        // Looks up the seat by its decimal key, giving -1 when the seat is empty.
        return seats.contains(key) ? seats.getInt(key) : -1;
    }

    private void seat(int seat, int id) {
        // Copies the tag before editing. Changing the stored tag in place would hand set() an
        // equal value, and the change would not sync.
        CompoundTag seats = entityData.get(DATA_SEATS).copy();
        if (id < 0) {
            seats.remove(Integer.toString(seat));
        } else {
            seats.putInt(Integer.toString(seat), id);
        }
        entityData.set(DATA_SEATS, seats);
    }

    @Override
    protected void rolledOver() {
        health -= kind.maxHealth * ROLLOVER_DAMAGE;
        entityData.set(DATA_HEALTH, Math.max(0.0F, health));
        // Knocks the truck out once health reaches zero. A 45-health UAZ, for example, loses about
        // 6.75 per rollover.
        if (health <= 0.0F) {
            knockOut();
        }
    }

    /**
     * Only players, while the truck is upright, and only if a seat is free or already theirs.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Non-players and overturned trucks are refused. Otherwise a player is accepted if any
        // seat is free or already holds that player.
        if (!(passenger instanceof Player) || overturned()) {
            return false;
        }
        for (int seat = 0; seat < kind.seats.length; seat++) {
            if (occupant(seat) < 0 || occupant(seat) == passenger.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The seat a rider holds, or -1.
     */
    public int seatOf(Entity passenger) {
        CompoundTag seats = entityData.get(DATA_SEATS);
        // Returns the seat of the first key whose stored id matches the passenger.
        for (String key : seats.getAllKeys()) {
            if (seats.getInt(key) == passenger.getId()) {
                return Integer.parseInt(key);
            }
        }
        return -1;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        // Covers mounts that bypass board(): the server gives the player the first free seat,
        // which becomes the driver's seat if it is seat 0.
        if (!level().isClientSide && passenger instanceof Player player && seatOf(player) < 0) {
            for (int seat = 0; seat < kind.seats.length; seat++) {
                if (occupant(seat) < 0) {
                    take(player, seat);
                    break;
                }
            }
        }
        // door() then opens that seat's door and sets it to shut SHUT_BEHIND ticks later.
        door(passenger, true);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // door() runs first, while the seat is still recorded, because it finds the door through
        // seatOf().
        door(passenger, false);
        if (!level().isClientSide) {
            int seat = seatOf(passenger);
            // leaving() gets the opening of the seat's door, or null for a rider without a seat.
            leaving(passenger, seat >= 0 ? kind.doors[doorOf(seat)].opening() : null);
            if (seat >= 0) {
                seat(seat, -1);
            }
        }
        super.removePassenger(passenger);
    }

    /**
     * Opens the rider's door on boarding or leaving; it shuts again shortly after.
     */
    private void door(Entity passenger, boolean in) {
        if (level().isClientSide || !(passenger instanceof Player) || isWreck()) {
            return;
        }
        int seat = seatOf(passenger);
        // doorOf(-1) is -1, and the seat check below keeps that value from being used as an index.
        int door = doorOf(seat);
        if (seat >= 0) {
            setDoor(door, true);
            // The door shuts 15 ticks after boarding and 30 ticks after leaving.
            shutAt[door] = tickCount + (in ? SHUT_BEHIND : DOOR_TICKS);
        }
    }

    /**
     * Riders sit at their seat, lifted per body by {@link #eyeLift}.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Clamping maps a rider with no seat (-1) to seat 0, so the lookup stays in range.
        int index = Mth.clamp(seatOf(passenger), 0, kind.seats.length - 1);
        Vec3 seat = kind.seats[index];
        return onHull(seat.x, seat.y + eyeLift(index), seat.z);
    }

    /**
     * Height correction of the rider for the smaller bodies and the KamAZ cab.
     */
    private double eyeLift(int seat) {
        // Tests run in order: the Typhoon gets -0.25; the UAZ, HMMWV, Tornado and the two cab
        // seats of every KamAZ-family kind get -0.1875; everything else gets 0.
        return kind == Kind.TYPHOON ? -0.25 : kind == Kind.UAZ_PATRIOT || kind == Kind.HMMWV || kind == Kind.TORNADO || kamazCab(seat) ? -0.1875 : 0.0;
    }

    private float riderScale(int seat) {
        // The first match wins, so a KamAZ-family cab seat gets 0.72. For example, HMMWV seat 3
        // gets 0.75 and a MAN bench seat 1.0.
        return kind == Kind.TYPHOON ? 0.64F : kind == Kind.TORNADO ? 0.70F : kamazCab(seat) ? 0.72F : kind == Kind.UAZ_PATRIOT ? 0.74F
                : kind == Kind.HMMWV || kind == Kind.TIGR ? 0.75F : 1.0F;
    }

    private boolean kamazCab(int seat) {
        // Uses the family, so every KamAZ variant counts, but only for seats 0 and 1.
        return "kamaz43118".equals(kind.family) && seat < 2;
    }

    /**
     * A rider turns with the truck by the same amount.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Yaw change since last tick. Adding it to both body and head keeps the rider's look
        // direction fixed relative to the truck.
        float turned = getYRot() - yRotO;
        passenger.setYRot(passenger.getYRot() + turned);
        passenger.setYHeadRot(passenger.getYHeadRot() + turned);
    }

    /**
     * How a rider is drawn: cab riders face forward, bench riders face sideways.
     */
    @Override
    public GroundVehicle.SeenSeat seenSeat(Entity rider) {
        int seat = Mth.clamp(seatOf(rider), 0, kind.seats.length - 1);
        Vec3 at = kind.seats[seat];
        // A seat counts as cab if it is below 3 on the Typhoon or below 2 elsewhere, and every
        // seat of the UAZ, HMMWV and TIGR counts as cab.
        boolean cab = seat < (kind == Kind.TYPHOON ? 3 : 2) || kind == Kind.UAZ_PATRIOT || kind == Kind.HMMWV || kind == Kind.TIGR;
        float in = at.x < 0 ? 90.0F : -90.0F;
        // Left seats (negative x) get 90 and right seats -90. Only the KAMAZ and TYPHOON constants
        // use that yaw; every other kind uses the opposite sign, so a left MAN bench seat gets
        // -90. The drawn point is raised 0.15 and scaled by riderScale.
        return new GroundVehicle.SeenSeat(at.add(0.0, 0.15, 0.0), cab ? 0.0F : kind == Kind.KAMAZ || kind == Kind.TYPHOON ? in : -in, riderScale(seat));
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        /* Step out through the rider's door when possible. */
        Vec3 out = dismountByDoor(passenger);
        return out != null ? out : super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Clicks with an item in hand, on a wreck, or from the truck's own riders pass through to
        // other handlers.
        if (!player.getItemInHand(hand).isEmpty() || isWreck() || hasPassenger(player)) {
            return InteractionResult.PASS;
        }
        // An overturned truck is righted by an empty-handed click from a player who is not riding
        // anything. The server does the work, and both sides report success.
        if (overturned()) {
            if (!level().isClientSide && !player.isPassenger()) {
                putBackUp();
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        Vec3 eye = player.getEyePosition(), look = player.getViewVector(1.0F);
        // pick also runs on the client, from synced seat and door data, so both sides agree on
        // whether the click is used.
        Use use = pick(eye, look);
        // useOther gets the nearest pick's distance, so a subclass part wins only if it is nearer.
        // With no pick, any hit on such a part counts.
        if (useOther(player, toHull(eye), toHull(eye.add(look.scale(6.0))), use == null ? Double.MAX_VALUE : use.distance())) {
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (use == null) {
            return InteractionResult.PASS;
        }
        // Only the server boards or toggles; the client just reports success.
        if (!level().isClientSide) {
            use(player, use);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public float engineTone() {
        // The four cars get their own values (UAZ 1.35, HMMWV 1.20, TIGR 1.10, Typhoon 0.95), and
        // every other kind gets 1.0.
        return kind == Kind.UAZ_PATRIOT ? 1.35F : kind == Kind.HMMWV ? 1.20F : kind == Kind.TIGR ? 1.10F : kind == Kind.TYPHOON ? 0.95F : 1.0F;
    }

    @Override
    public void packUp() {
        // Riders are ejected before the entity is discarded. The dropped item carries markings
        // from withMarkings.
        ejectPassengers();
        spawnAtLocation(withMarkings(new ItemStack(kind.item())));
        discard();
    }

    @Override
    protected boolean armoured() {
        // Only these four kinds count as armoured; every other kind does not.
        return kind == Kind.TIGR || kind == Kind.TYPHOON || kind == Kind.HMMWV || kind == Kind.HIMARS;
    }

    @Override
    public boolean searchlightOn() {
        return kind == Kind.TYPHOON && lightsOn();
    }

    /**
     * Explosions count double; the truck's own riders can't hurt it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignores hits on the client, on invulnerable, removed or wrecked trucks, and from any
        // source entity riding this truck.
        if (level().isClientSide || isInvulnerableTo(source) || isRemoved() || isWreck() || hasPassenger(source.getEntity())) {
            return false;
        }
        // blastTyres sees every accepted hit, including one that then wrecks the truck.
        blastTyres(source);
        // Explosion damage is doubled, so a 30 blast on a 90-health TIGR leaves 30.
        health -= source.is(DamageTypeTags.IS_EXPLOSION) ? amount * BLAST_FACTOR : amount;
        entityData.set(DATA_HEALTH, Math.max(0.0F, health));
        // Health of zero or less wrecks the truck. The method returns true for every hit that gets
        // past the first check.
        if (health <= 0) {
            knockOut();
        }
        return true;
    }

    /**
     * Wrecks the truck: ejects the riders and sets off the blast.
     */
    protected void knockOut() {
        // The blast point is 1.5 above the entity origin, the same offset the client uses in
        // handleEntityEvent.
        Vec3 c = position().add(0.0, 1.5, 0.0);
        // The truck is marked wrecked first, so removing the riders skips opening doors and the
        // blast's own damage returns early from hurt().
        markWrecked();
        level().broadcastEntityEvent(this, EVENT_DESTROYED);
        ejectPassengers();
        // Power 3, no fire, and ExplosionInteraction.NONE, so no blocks break. The explosion's own
        // sound is silent; the distant sound is sent separately below.
        level().explode(this, null, null, c.x, c.y, c.z, 3.0F, false, Level.ExplosionInteraction.NONE, ModParticles.FLASH.get(), ModParticles.FLASH.get(), ModSounds.SILENT);
        // The cast needs a server level, and hurt() only gets here on the server. Players within
        // hearing range get the explosion sound at strength 5.
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE, DistantSoundPayload.explosion(this, c.x, c.y, c.z, 5.0F));
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_DESTROYED) {
            // Plays the client-side blast effect for EVENT_DESTROYED; every other event goes to
            // the superclass.
            ClientHooks.blast(level(), position().add(0.0, 1.5, 0.0), 5.0F);
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(kind.item());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Shut timers are not saved. A door stored open reloads with no timer and stays open until
        // a click or boarding sets one, or the truck drives off.
        tag.putFloat("Health", health);
        tag.putByte("Doors", entityData.get(DATA_DOORS));
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Health gives full health. A missing Doors byte reads as 0, meaning all
        // doors shut.
        health = tag.contains("Health") ? tag.getFloat("Health") : kind.maxHealth;
        entityData.set(DATA_HEALTH, health);
        entityData.set(DATA_DOORS, tag.getByte("Doors"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    // --- GeckoLib. ----------------------------------------------------------

    /**
     * Full animation name of a clip of this family.
     */
    protected String anim(String name) {
        // For example, family kamaz43118 and name idle give animation.kamaz43118.idle, so all
        // variants of a family share clips.
        return "animation." + kind.family + "." + name;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // destroy plays once and then loops wreck; burning loops wreck alone.
        RawAnimation idle = RawAnimation.begin().thenLoop(anim("idle")),
                     destroy = RawAnimation.begin().thenPlay(anim("destroy")).thenLoop(anim("wreck")), burning = RawAnimation.begin().thenLoop(anim("wreck"));
        controllers.add(CamoNet.controller(this, kind.family));
        // Main controller with a 4-tick blend. Wreck clips take priority: destroy while wreckAge()
        // is below 30, then burning. Otherwise idle loops only while there is a driver.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            if (isWreck()) {
                return state.setAndContinue(wreckAge() < 30 ? destroy : burning);
            }
            return driver() != null ? state.setAndContinue(idle) : PlayState.STOP;
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler())
                .setParticleKeyframeHandler(event -> ClientHooks.vehicleParticle(this, event.getKeyframeData().getEffect(), event.getKeyframeData().getLocator())));
        // Adds one controller per door, named door_0, door_1 and so on, each driving that door's
        // own open and close clips.
        for (int door = 0; door < kind.doors.length; door++) {
            door(controllers, door, "door_" + door, kind.doors[door].anim());
        }
        // Only the Typhoon has a searchlight. Its scan loops while searchlightOn() is true and the
        // truck is not wrecked.
        if (kind == Kind.TYPHOON) {
            RawAnimation scan = RawAnimation.begin().thenLoop(anim("searchlight_scan"));
            controllers.add(new AnimationController<>(this, "searchlight", 10,
                    state -> !isWreck() && searchlightOn() ? state.setAndContinue(scan) : PlayState.STOP));
        }
    }

    private void door(AnimatableManager.ControllerRegistrar controllers, int door, String name, String animation) {
        // Both clips hold their last frame, so the door rests open or shut.
        RawAnimation open = RawAnimation.begin().thenPlayAndHold(anim(animation + "_open")),
                     close = RawAnimation.begin().thenPlayAndHold(anim(animation + "_close"));
        controllers.add(new AnimationController<>(this, name, 0, state -> {
            // A door that has never moved and is shut does not animate, so a fresh truck does not
            // play its close clip. The zero blend makes the door snap between clips.
            if (isWreck() || !(doorUsed[door] || doorOpen(door))) {
                return PlayState.STOP;
            }
            return state.setAndContinue(doorOpen(door) ? open : close);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
