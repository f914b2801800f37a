/*
 * A command-post truck that, on the server, builds an air picture and sends it to players in its
 * console seats. The picture covers airborne guided munitions, commandable air-defence sites,
 * allied radars, owned jammers, supply depots and artillery batteries. tick runs three staggered
 * jobs inside each PICTURE_TICKS period: it pushes fire rules to commanded sites, auto-assigns
 * targets, and sends the picture, adding a kill report every second period. Console commands look
 * up their target again through the same filtered lists the picture is built from, so a player can
 * only act on what they are shown. Shutter state, the auto-assign flag and fire rules live in
 * synced entity data and are saved to NBT; the client reads the shutter flag to animate.
 */
package com.vallanor.entity;

import com.vallanor.item.MissionPlan;
import com.vallanor.mission.AirDefenceKills;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.mission.BatteryOrders;
import com.vallanor.mission.Squads;
import com.vallanor.mission.Supplies;
import com.vallanor.network.AirDefenceReportPayload;
import com.vallanor.network.AirPicturePayload;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

/**
 * Командно-штабная машина: операторы за консолями на борту видят воздушную обстановку и командуют
 * площадками ПВО, радарами, глушилками, складами и батареями.
 */
public class CommandPostEntity extends ArmyTruckEntity {

    /**
     * Первое место консоли; места до него - кабина.
     */
    public static final int CONSOLE = 2;
    /**
     * Holds live command posts on the server only; wrecks are never added, and entries are removed
     * on level removal and on knock-out.
     */
    public static final Set<CommandPostEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Auto-assignment flag, on by default; it is synced so a client can show it.
     */
    private static final EntityDataAccessor<Boolean> DATA_AUTO = SynchedEntityData.defineId(CommandPostEntity.class,
         EntityDataSerializers.BOOLEAN);
    /**
     * Fire rules packed into one long; DATA_RULES_OWN holds extra rows under the "Rows" key, and
     * rules() joins the two.
     */
    private static final EntityDataAccessor<Long> DATA_RULES = SynchedEntityData.defineId(CommandPostEntity.class,
         EntityDataSerializers.LONG);
    private static final EntityDataAccessor<CompoundTag> DATA_RULES_OWN = SynchedEntityData.defineId(CommandPostEntity.class,
         EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Boolean> DATA_SHUTTERS = SynchedEntityData.defineId(CommandPostEntity.class,
         EntityDataSerializers.BOOLEAN);
    /**
     * Период снимка обстановки для консолей, в тиках.
     */
    private static final int PICTURE_TICKS = 10;
    /**
     * Becomes true the first time any update to DATA_SHUTTERS is observed and is never reset; the
     * animation controller uses it to leave shutters that were never touched in the model's rest
     * pose.
     */
    private boolean shuttersUsed;

    public CommandPostEntity(EntityType<? extends CommandPostEntity> t, Level l, Kind kind) {
        super(t, l, kind);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_SHUTTERS, false);
        b.define(DATA_AUTO, true);
        b.define(DATA_RULES, FireRules.DEFAULT.pack());
        b.define(DATA_RULES_OWN, new CompoundTag());
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Client copies and wrecks stay out of LOADED, so only working server-side posts are
        // tracked.
        if (!level().isClientSide && !isWreck()) LOADED.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // This runs for every removal reason, including chunk unload, so LOADED never keeps an
        // entity that has left the level.
        LOADED.remove(this);
        /* уничтоженная машина снимается с учёта в {@code AirDefenceSites}; выгрузка с чанком запись не трогает */
        if (getRemovalReason() != null && getRemovalReason().shouldDestroy() && level() instanceof ServerLevel sl)
         AirDefenceSites.get(sl.getServer()).remove(getUUID());
    }

    @Override
    protected void knockOut() {
        super.knockOut();
        LOADED.remove(this);
        // A knocked-out post drops out of both the live set and the site registry at once, not
        // only when it is finally removed; the cast presumes a server level.
        AirDefenceSites.get(((ServerLevel) level()).getServer()).remove(getUUID());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> field) {
        super.onSyncedDataUpdated(field);
        // Any sync of the shutter value marks the shutters as used, so later open states play the
        // open animation rather than stopping.
        if (DATA_SHUTTERS.equals(field)) shuttersUsed = true;
    }

    // ================= Шторки =================

    public boolean shuttersClosed() {
        return entityData.get(DATA_SHUTTERS);
    }

    public void closeShutters(boolean close) {
        // Wrecks keep whatever shutter state they had.
        if (!isWreck()) entityData.set(DATA_SHUTTERS, close);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below needs the server's entities and saved data, so clients stop here.
        if (isRemoved() || level().isClientSide) return;
        /* правила огня площадкам и автоназначение целей - со сдвигом внутри периода снимка */
        if (!isWreck() && tickCount % PICTURE_TICKS == 3) for (AirDefence d : commanded()) d.setRules(rules());
        // Offset 5 runs two ticks after the rules push at offset 3, so auto-assignment in the same
        // period checks sites that already hold the current rules.
        if (!isWreck() && autoAssign() && tickCount % PICTURE_TICKS == 5) assign();
        /* снимок обстановки только игрокам за консолями */
        if (!isWreck() && tickCount % PICTURE_TICKS == 0) for (Entity p : getPassengers())
         if (p instanceof ServerPlayer sp && atConsole(sp)) {
            // Sent per console player because the picture depends on who is asking: their own
            // drones, allies and sites. For example, at tickCount 20 both the picture and the
            // report go out; at 30 only the picture does.
            PacketDistributor.sendToPlayer(sp, picture(sp));
            /* сводка сбитых - раз в два снимка */
            if (tickCount % (PICTURE_TICKS * 2) == 0) {
                // Arrays.asList is used because the list holds a null entry, which List.of would
                // reject; the report is built for the truck owner, this player and that null.
                PacketDistributor.sendToPlayer(sp, AirDefenceReportPayload.of(getId(),
                 AirDefenceKills.get(sp.server)
                  .report(Arrays.asList(owner(), sp.getUUID(), null), level().getDayTime())));
               }
           }
    }

    // ================= Консоли =================

    public boolean atConsole(Entity passenger) {
        // Seats below CONSOLE are the cab, so a cab passenger gets no picture; a non-passenger
        // counts as at a console only if seatOf returns CONSOLE or more.
        return seatOf(passenger) >= CONSOLE;
    }

    /**
     * Число мест за консолями.
     */
    public int consoles() {
        // For example, a kind with five seats gives three consoles.
        return kind.seats.length - CONSOLE;
    }

// ================= Посадка =================

    /* дверь кузова ведёт на первую свободную консоль, если не выбрано место в кабине */
    @Override
    protected @Nullable Use pick(Vec3 eye, Vec3 look) {
        Use u = super.pick(eye, look);
        // The pick is returned unchanged unless it is the rear door and no cab seat was chosen; a
        // rear-door pick for seat -1 or a console seat is redirected.
        if (u == null || u.door() != REAR || (u.seat() >= 0 && u.seat() < CONSOLE)) return u;
        // occupant(s) below zero marks a free seat; the first free console replaces the picked
        // seat, and the original pick stands if all consoles are taken.
        for (int s = CONSOLE; s < kind.seats.length; s++) if (occupant(s) < 0) return new Use(s, REAR, true, u.distance());
        return u;
    }

    public boolean boardConsole(Player player) {
        // Only the first free console is tried; if board refuses it, later free consoles are not
        // tried and the board result is returned.
        for (int s = CONSOLE; s < kind.seats.length; s++) if (occupant(s) < 0) return board(player, s);
        return false;
    }

    // ================= Площадки =================

    /**
     * Площадки ПВО в этом измерении, которыми может командовать игрок: свои, владельца машины и без владельца.
     */
    public java.util.List<AirDefence> sites(Player player) {
        /* перебираем копию: {@link AirDefence#LOADED} может меняться во время обхода */
        java.util.List<AirDefence> out = new java.util.ArrayList<>();
        // Sites that are removed, in another dimension, or not commandable by this player are
        // dropped.
        for (AirDefence d : java.util.List.copyOf(AirDefence.LOADED))
          if (!d.entity().isRemoved() && d.entity().level() == level() && commands(player, d)) out.add(d);
        return out;
    }

    private boolean commands(Player player, AirDefence d) {
        // An unowned site is open to anyone; otherwise the player or the truck owner must own it,
        // and a null truck owner never matches.
        return d.owner() == null || d.owner().equals(player.getUUID()) || d.owner().equals(owner());
    }

    private @Nullable AirDefence site(Player player, int id) {
        // Console commands address sites by network entity id, and this resolves only ids from
        // this player's commandable list; anything else gives null and the command is ignored.
        return sites(player).stream().filter(d -> d.entity().getId() == id).findFirst().orElse(null);
    }

    // ================= Воздушная обстановка =================

    /**
     * Дроны в воздухе, видимые с этой машины: свои, союзные и засечённые союзными радарами.
     */
    public java.util.List<GuidedMunition> airPicture(@Nullable Player player) {
        java.util.List<RadarTruckEntity> radars = radars(player);
        // A munition is kept if it is the player's or the owner's, belongs to an ally of either,
        // or is seen by at least one allied radar.
        return GuidedMunition.airborne(level()).stream()
         .filter(m -> own(player, m) || friendly(player, m)
           || RadarTruckEntity.seen(radars, m)).toList();
    }

    /**
     * Глушилки, поставленные владельцем машины или этим игроком.
     */
    public java.util.List<Entity> jammers(@Nullable Player player) {
        java.util.List<Entity> out = new java.util.ArrayList<>();
        for (Jamming.Jammer j : Jamming.placed(level())) {
            UUID by = j.jamOwner();
            // Jammers with no recorded owner are never listed, and removed ones are skipped.
            if (j instanceof Entity e && !e.isRemoved() && by != null
               && (by.equals(owner()) || player != null && by.equals(player.getUUID()))) out.add(e);
           }
        return out;
    }

    /**
     * Радары союзников владельца машины или игрока.
     */
    public java.util.List<RadarTruckEntity> radars(@Nullable Player player) {
        MinecraftServer server = level().getServer();
        // The predicate gets each radar's owner and accepts it when it is allied with the truck
        // owner or, if a player is given, with that player.
        return RadarTruckEntity.of(level(),
         owner -> Squads.allied(server, owner, owner())
           || player != null && Squads.allied(server, owner, player.getUUID()));
    }

    /**
     * Дрон союзника владельца машины или игрока.
     */
    private boolean friendly(@Nullable Player player, GuidedMunition m) {
        MinecraftServer server = level().getServer();
        UUID by = m.ownerId();
        return by != null && (Squads.allied(server, by, owner())
           || player != null && Squads.allied(server, by, player.getUUID()));
    }

    public void setDroneAltitude(Player player, int drone, int altitude) {
        // Only a flying drone owned by the player or truck owner responds; the altitude is
        // clamped, so for example a request above MissionPlan.MAX_ALTITUDE is set to that maximum.
        if (level().getEntity(drone) instanceof GuidedMunition m && m.isFlying() && own(player, m))
         m.setCruiseAltitude(Mth.clamp(altitude, MissionPlan.MIN_ALTITUDE, MissionPlan.MAX_ALTITUDE));
    }

    /**
     * Дрон игрока или владельца машины.
     */
    public boolean own(@Nullable Player player, GuidedMunition m) {
        UUID by = m.ownerId();
        // With a null player only the truck owner counts, because the player test is joined by &&
        // before the ||.
        return by != null && (player != null && by.equals(player.getUUID()) || by.equals(owner()));
    }

    private AirPicturePayload picture(Player player) {
        java.util.List<AirPicturePayload.Blip> blips = new java.util.ArrayList<>();
        for (GuidedMunition m : airPicture(player)) {
            /* курс и высота только у своих и союзных, не больше 64 точек */
            boolean own = own(player, m) || friendly(player, m);
            float[] course = AirPicturePayload.Blip.NO_COURSE;
            if (own) {
                List<Vec3> c = m.course();
                // The course is sent as x,z pairs, capped at 64 points: a 100-point course gives n
                // = 64 and a 128-float array.
                int n = Math.min(c.size(), 64);
                course = new float[n * 2];
                for (int i = 0; i < n; i++) {
                    course[2 * i] = (float) c.get(i).x;
                    course[2 * i + 1] = (float) c.get(i).z;
                }
            }
            // Speed is the per-tick motion length times 20, giving blocks per second: 0.5 per tick
            // becomes 10. Cruise altitude is 0 for non-own blips.
            blips.add(new AirPicturePayload.Blip(m.getId(), MunitionTypes.of(m).id,
             (float) m.getX(), (float) m.getY(), (float) m.getZ(), m.getYRot(),
             (float) m.getDeltaMovement().length() * 20F, own,
             m.getState() == GuidedMunition.State.DIVE,
             own ? (float) m.cruiseAltitude() : 0F, course));
           }
        java.util.List<AirPicturePayload.Unit> units = new java.util.ArrayList<>();
        for (AirDefence d : sites(player)) {
            Entity e = d.entity();
            /* 2 - подбита, 1 - не развёрнута, 0 - готова */
            byte status = e instanceof GroundVehicle v && v.isWreck() ? AirPicturePayload.WRECK
              : d instanceof CannonAirDefence c && c.needsDeploying() && !c.deployed()
               ? AirPicturePayload.STOWED : AirPicturePayload.READY;
            // The unit carries -1 when the site has no current target.
            GuidedMunition engaging = d.currentTarget();
            units.add(new AirPicturePayload.Unit(e.getId(), d.siteKind(), (float) e.getX(), (float) e.getZ(),
             d.bearing(), (short) d.ammo(), (short) d.maxAmmo(), (byte) d.mode().ordinal(), status, d.operator() != null,
             (float) d.reach(), engaging == null ? -1 : engaging.getId(), d.designated()));
           }
        // Distance is measured at the truck's own Y, so the sort is by horizontal distance,
        // nearest first; radars, jammers and batteries are sorted the same way.
        units.sort(java.util.Comparator.comparingDouble(u -> distanceToSqr(u.x(), getY(), u.z())));
        java.util.List<AirPicturePayload.Radar> radars = new java.util.ArrayList<>();
        // The boolean is true only for the KAMAZ_KASTA kind.
        for (RadarTruckEntity r : radars(player)) radars.add(new AirPicturePayload.Radar(r.getId(),
         r.kind == Kind.KAMAZ_KASTA, (float) r.getX(), (float) r.getZ(),
         (float) r.range(), r.radarUp()));
        radars.sort(java.util.Comparator.comparingDouble(r -> distanceToSqr(r.x(), getY(), r.z())));
        java.util.List<AirPicturePayload.Jammer> jammers = new java.util.ArrayList<>();
        for (Entity e : jammers(player)) {
            Jamming.Jammer j = (Jamming.Jammer) e;
            jammers.add(new AirPicturePayload.Jammer(e.getId(), j.jamKind(), (float) e.getX(), (float) e.getZ(),
             (float) j.linkReach(), (float) j.gnssReach(), j.jamming()));
           }
        jammers.sort(java.util.Comparator.comparingDouble(j -> distanceToSqr(j.x(), getY(), j.z())));
        java.util.List<AirPicturePayload.Depot> depots = new java.util.ArrayList<>();
        for (AirDefenceSites.Site st : stores(player)) {
            /* загруженный склад даёт живые данные, иначе берутся из записи площадки */
            Entity e = ((ServerLevel) level()).getEntity(st.uuid());
            ContainerEntity c = e instanceof ContainerEntity ct ? ct : null;
            // A depot is keyed by its UUID hash code, the same key setStoreReach matches. For an
            // unloaded depot the range shown is the record's bearing field, rounded.
            depots.add(new AirPicturePayload.Depot(st.uuid().hashCode(),
             (float) (c != null ? c.getX() : st.x()), (float) (c != null ? c.getZ() : st.z()),
             c != null ? c.getYRot() : st.heading(), c != null ? c.crates() : st.ammo(),
             c != null ? c.range() : Math.round(st.bearing())));
           }
        java.util.List<AirPicturePayload.Battery> batteries = new java.util.ArrayList<>();
        for (AirDefenceSites.Site b : batteries(player)) {
            Entity e = ((ServerLevel) level()).getEntity(b.uuid());
            // Live data is used only for a loaded, intact artillery piece; the true flag marks it
            // live and a stowed piece reports not ready.
            if (e instanceof Artillery piece && !piece.isWreck()) {
                batteries.add(new AirPicturePayload.Battery(b.uuid().hashCode(), b.kind(),
                 (float) e.getX(), (float) e.getZ(), e.getYRot(),
                 (short) piece.rounds(), (short) piece.capacity(),
                 !piece.stowed(), true, (float) piece.minRange(), (float) piece.maxRange(),
                 (short) piece.maxSalvo()));
               } else {
                /* орудие не загружено или подбито: данные из записи и справочника по виду */
                int[] n = AirDefenceSites.artilleryNumbers(b.kind());
                // By position, n[0] fills capacity, n[1] the minimum range and n[2] the maximum
                // salvo, while the record's bearing fills the maximum range and a non-zero mode
                // counts as unstowed.
                batteries.add(new AirPicturePayload.Battery(b.uuid().hashCode(), b.kind(),
                 (float) b.x(), (float) b.z(), b.heading(),
                 (short) b.ammo(), (short) n[0], b.mode() != 0, false, n[1], b.bearing(),
                 (short) n[2]));
               }
           }
        batteries.sort(java.util.Comparator.comparingDouble(b -> distanceToSqr(b.x(), getY(), b.z())));
        return new AirPicturePayload(getId(), blips, units, radars, depots, batteries, jammers);
    }

    /**
     * Артиллерийские позиции игрока или владельца машины в этом измерении.
     */
    private java.util.List<AirDefenceSites.Site> batteries(Player player) {
        java.util.List<AirDefenceSites.Site> out = new java.util.ArrayList<>();
        // Unlike sites and stores, unowned artillery is excluded: a site must be an artillery kind
        // in this dimension and owned by the player or the truck owner. The player must not be
        // null here.
        if (level() instanceof ServerLevel sl) for (AirDefenceSites.Site s : AirDefenceSites.get(sl.getServer()).all())
         if (AirDefenceSites.artillery(s.kind()) && s.dimension() == level().dimension()
           && s.owner() != null && (s.owner().equals(player.getUUID()) || s.owner().equals(owner()))) out.add(s);
        return out;
    }

    // ================= Команды игрока =================

    public void orderBattery(ServerPlayer player, int key, @Nullable BlockPos target, int rounds, int area) {
        if (!(level()instanceof ServerLevel sl)) return;
        // The key is the UUID hash code sent as the battery id; the first matching battery gets
        // the order, and an unknown key does nothing.
        for (AirDefenceSites.Site b : batteries(player)) if (b.uuid().hashCode() == key) {
         BatteryOrders.give(sl, b, player, target, rounds, area);
         return;
        }
    }

    /* склады (площадки вида 11) в этом измерении */
    private java.util.List<AirDefenceSites.Site> stores(Player player) {
        java.util.List<AirDefenceSites.Site> out = new java.util.ArrayList<>();
        if (level() instanceof ServerLevel sl) for (AirDefenceSites.Site s : AirDefenceSites.get(sl.getServer()).all())
         if (s.kind() == AirDefenceSites.DEPOT && s.dimension() == level().dimension()
           && (s.owner() == null || s.owner().equals(player.getUUID())
           || s.owner().equals(owner()))) out.add(s);
        return out;
    }

    /**
     * Радиус снабжения склада: загруженному складу напрямую, иначе через запись снабжения.
     */
    public void setStoreReach(Player player, int id, int range) {
        if (!(level()instanceof ServerLevel sl)) return;
        for (AirDefenceSites.Site s : stores(player)) if (s.uuid().hashCode() == id) {
            // A loaded depot receives the raw value through its own setter; for an unloaded one
            // the value is clamped to the container range limits before it goes to the supply
            // record.
            if (sl.getEntity(s.uuid()) instanceof ContainerEntity c) c.setRange(range);
            else Supplies.get(sl.getServer()).setReach(
             sl.getServer(), s.uuid(), Mth.clamp(range, ContainerEntity.MIN_RANGE, ContainerEntity.MAX_RANGE));
            return;
        }
    }

    public void setSiteMode(Player player, int id, Strela10Entity.Mode mode) {
        AirDefence s = site(player, id);
        // An id outside this player's commandable sites is ignored without a message.
        if (s != null) s.setMode(mode);
    }

    public void setAllModes(Player player, Strela10Entity.Mode mode) {
        for (AirDefence s : sites(player)) s.setMode(mode);
    }

    /**
     * Назначить цель площадке. Отрицательная цель снимает назначение; отрицательная площадка -
     * выбрать ближайшую готовую, которая достаёт цель.
     */
    public void designate(Player player, int id, int targetId) {
        // A negative target clears the chosen site's designation; with a negative site id this
        // finds nothing and does nothing.
        if (targetId < 0) {
            AirDefence s = site(player, id);
            if (s != null) s.designate(-1);
            return;
        }
        // The target must be in this player's air picture, so an unseen drone cannot be
        // designated.
        GuidedMunition m = airPicture(player).stream().filter(x -> x.getId() == targetId).findFirst().orElse(null);
        if (m == null) return;
        // An explicit site id is used as given, with no readiness or reach check; a negative id
        // picks the nearest ready site that has the target in reach and accepts it.
        AirDefence s = id >= 0 ? site(player, id) : sites(player).stream()
         .filter(x -> ready(x) && x.entity().distanceTo(m) <= x.reach() && x.takes(m))
         .min(java.util.Comparator.comparingDouble(x -> x.entity().distanceToSqr(m))).orElse(null);
        if (s == null) {
            // The message appears in the action bar, as the true flag requests.
            player.displayClientMessage(Component.translatable("message.vallanor.command_post.nobody")
             .withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        s.designate(m.getId());
    }

    // ================= Развёртывание =================

    /**
     * Развернуть или свернуть глушилку, радар или пушечную площадку с данным id.
     */
    public void deploy(Player player, int id, boolean up) {
        // Ids are matched against jammers first, then radars, then cannon sites, and the first
        // match ends the search.
        for (Entity e : jammers(player))
         if (e.getId() == id) {
          if (e instanceof RepellentEntity rt) {
           // The stop-first hint appears only when deploying was asked for, refused, and the
           // vehicle is still stowed.
           if (!rt.deploy(up) && up && rt.stance() == RadarTruckEntity.Stance.STOWED)
            player.displayClientMessage(Component.translatable("message.vallanor.radar.stop_first")
             .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
          } else if (e instanceof JammerEntity jm) jm.switchOn(up);
          return;
        }
        for (RadarTruckEntity r : radars(player))
         if (r.getId() == id) {
          if (!r.deploy(up) && up && !r.radarUp()) player.displayClientMessage(
           Component.translatable("message.vallanor.radar.stop_first")
            .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
          return;
        }
        // Only cannon sites that need deploying respond; other sites ignore the request.
        if (site(player, id) instanceof CannonAirDefence c && c.needsDeploying()) c.deploy(up);
    }

    // ================= Авто-раздача =================

    public boolean autoAssign() {
        return entityData.get(DATA_AUTO);
    }

    public void setAuto(boolean auto) {
        // Stored in synced data so a console client can show it; tick reads it on the server each
        // period.
        entityData.set(DATA_AUTO, auto);
    }

    private void assign() {
        java.util.List<AirDefence> sites = commanded();
        // A null player gives the picture seen from the truck owner alone.
        java.util.List<GuidedMunition> picture = airPicture(null);
        java.util.Set<Integer> inSight = new java.util.HashSet<>();
        for (GuidedMunition m : picture) inSight.add(m.getId());
        /* снимаем назначения с неготовых площадок и с целей, пропавших из обстановки */
        java.util.Set<Integer> ordered = new java.util.HashSet<>();
        for (AirDefence s : sites) {
            // A site loses its designation once it stops being ready or its target leaves the
            // picture, which frees it for this pass.
            if (s.designated() >= 0 && (!ready(s) || !inSight.contains(s.designated())))
             s.designate(-1);
            // Targets still held by some site are collected so they are not given to a second
            // site.
            if (s.designated() >= 0) ordered.add(s.designated());
           }
        // Threats are foreign drones the rules engage and that no site already holds, closest to
        // the truck first, so nearer threats get first pick of sites.
        java.util.List<GuidedMunition> threats = picture.stream()
         .filter(m -> !own(null, m) && !friendly(null, m))
         .filter(m -> rules().anyEngages(m))
         .filter(m -> !ordered.contains(m.getId())).sorted(
          java.util.Comparator.comparingDouble(m -> distanceToSqr(m))).toList();
        for (GuidedMunition m : threats) {
            // The sort key is 1 when a site's gun flag equals the target's fast flag, so for a
            // fast target a gun scores 1 and a non-gun 0, and the non-gun wins; distance breaks
            // ties.
            boolean fast = AirDefence.fast(m);
            /* по быстрым целям предпочтительны не пушки, по медленным - пушки; затем ближайшая */
            AirDefence s = sites.stream().filter(
              x -> x.designated() < 0 && ready(x) && x.mode() != Strela10Entity.Mode.OFF && x.entity().distanceTo(m) <= x.reach() && rules().engages(x.siteKind(), m))
             .min(java.util.Comparator.comparingInt((AirDefence x) -> AirDefence.gun(x.siteKind()) == fast ? 1 : 0)
              .thenComparingDouble(x -> x.entity().distanceToSqr(m))).orElse(null);
            // Once designated, a site fails the designated() < 0 filter, so each site takes at
            // most one threat per pass.
            if (s != null) s.designate(m.getId());
           }
    }

    /**
     * Площадки в этом измерении, которыми командует машина: владельца машины и без владельца.
     */
    private java.util.List<AirDefence> commanded() {
        // Unlike sites(player), this ignores who is asking and uses only the truck owner; the list
        // is a fresh mutable copy.
        return new java.util.ArrayList<>(AirDefence.LOADED.stream()
         .filter(d -> !d.entity().isRemoved() && d.entity().level() == level()
           && (d.owner() == null || d.owner().equals(owner()))).toList());
    }

    // ================= Правила огня =================

    public FireRules rules() {
        // The packed base rules and the extra rows are stored apart and joined here; missing rows
        // read as an empty array.
        return FireRules.unpack(entityData.get(DATA_RULES))
         .withOwn(entityData.get(DATA_RULES_OWN).getLongArray("Rows"));
    }

    /**
     * Both synced fields are written, and commanded sites get the new rules at once instead of
     * waiting for the next offset-3 tick.
     */
    public void setRules(FireRules rules) {
        entityData.set(DATA_RULES, rules.pack());
        CompoundTag rows = new CompoundTag();
        rows.putLongArray("Rows", rules.own());
        entityData.set(DATA_RULES_OWN, rows);
        for (AirDefence d : commanded()) d.setRules(rules);
    }

    /**
     * Площадка цела, включена, с боезапасом и, если нужно, развёрнута.
     */
    private static boolean ready(AirDefence d) {
        // A site that is not a ground vehicle cannot be a wreck and passes the first test; empty
        // ammo or mode OFF makes it not ready.
        return (!(d.entity() instanceof GroundVehicle v) || !v.isWreck())
         && d.mode() != Strela10Entity.Mode.OFF && d.ammo() > 0
         && !(d instanceof CannonAirDefence c && c.needsDeploying() && !c.deployed());
    }

    // ================= Шторки =================

    private static final AABB[] KAMAZ_SHUTTERS = {
       new AABB(-1.75D, 2.3D, -1.2D, -1.2D, 2.95D, -0.3D),
       new AABB(-1.75D, 2.3D, -3.3D, -1.2D, 2.95D, -2.4D),
       new AABB(1.2D, 2.3D, -1.2D, 1.75D, 2.95D, -0.3D),
       new AABB(1.2D, 2.3D, -3.3D, 1.75D, 2.95D, -2.4D)};
    /**
     * The MAN_KP kind uses these two boxes; every other kind uses the four KAMAZ boxes.
     */
    private static final AABB[] MAN_SHUTTERS = {
       new AABB(-1.75D, 2.4D, -0.75D, -1.2D, 2.95D, -0.2D),
       new AABB(-1.75D, 2.4D, -2.25D, -1.2D, 2.95D, -1.7D)};

    /**
     * Открыть или закрыть шторки по клику на них.
     */
    @Override
    protected boolean useOther(Player player, Vec3 from, Vec3 to, double nearer) {
        for (AABB shutter : kind == Kind.MAN_KP ? MAN_SHUTTERS : KAMAZ_SHUTTERS)
         if (hit(shutter, from, to) < nearer) {
          // The toggle happens on the server only, but true is returned on both sides so the click
          // is consumed.
          if (!level().isClientSide) closeShutters(!shuttersClosed());
          return true;
        }
        return false;
    }

    // ================= NBT =================

    @Override
    protected void addAdditionalSaveData(CompoundTag c) {
        super.addAdditionalSaveData(c);
        // The rules are saved in the same two parts they are synced in.
        c.putBoolean("Shutters", shuttersClosed());
        c.putBoolean("Auto", autoAssign());
        c.putLong("Rules", rules().pack());
        c.putLongArray("RulesOwn", rules().own());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag c) {
        super.readAdditionalSaveData(c);
        entityData.set(DATA_SHUTTERS, c.getBoolean("Shutters"));
        /* без сохранённого значения автораздача включена */
        entityData.set(DATA_AUTO, !c.contains("Auto") || c.getBoolean("Auto"));
        // A saved value is unpacked and packed again, so it is stored in the form FireRules
        // produces; with no saved value the defaults are used.
        entityData.set(DATA_RULES, c.contains("Rules")
         ? FireRules.unpack(c.getLong("Rules")).pack() : FireRules.DEFAULT.pack());
        CompoundTag own = new CompoundTag();
        // With no RulesOwn tag, getLongArray gives an empty array, so no extra rows are stored.
        own.putLongArray("Rows", c.getLongArray("RulesOwn"));
        entityData.set(DATA_RULES_OWN, own);
    }

    // ================= Анимация шторок =================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        RawAnimation close = RawAnimation.begin().thenPlayAndHold(anim("shutters_close"));
        RawAnimation open = RawAnimation.begin().thenPlayAndHold(anim("shutters_open"));
        // The controller runs on the client from synced data and hold-plays the close or open
        // animation, so the last pose stays after it ends.
        controllers.add(new AnimationController<>(this, "shutters", 0, state -> {
            /* пока шторки не трогали, открытые стоят в исходной позе модели */
            if (isWreck() || !shuttersUsed && !shuttersClosed()) return PlayState.STOP;
            // The animation is chosen from the current flag on each evaluation, so a shutter
            // change made on the server plays on the client after the next sync.
            return state.setAndContinue(shuttersClosed() ? close : open);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
    }
}
