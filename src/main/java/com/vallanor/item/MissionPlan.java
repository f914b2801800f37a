package com.vallanor.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * План миссии для пуска: боеприпас, точка пуска, маршрут, цель,
 * высота и пакет пуска.
 *
 * @param munition id боеприпаса
 * @param launch   точка пуска; может отсутствовать
 * @param route    путевые точки, не больше {@link #MAX_ROUTE}
 * @param target   точка цели; может отсутствовать
 * @param altitude высота полёта, блоки (от {@link #MIN_ALTITUDE} до {@link #MAX_ALTITUDE})
 * @param salvo    пакет пуска
 */
public record MissionPlan(String munition, Optional<BlockPos> launch, List<BlockPos> route,
                          Optional<BlockPos> target, int altitude, Salvo salvo) {

    /** Наибольшее число путевых точек. */
    public static final int MAX_ROUTE = 16;
    public static final int MIN_ALTITUDE = 50;
    public static final int MAX_ALTITUDE = 250;
    public static final int DEFAULT_ALTITUDE = 50;

    /**
     * Пакет пуска.
     *
     * @param count    ракет в пакете
     * @param delay    задержка перед пуском
     * @param interval промежуток между ракетами
     */
    public record Salvo(int count, int delay, int interval) {
        public static final int MAX_COUNT = 64;
        public static final int MAX_DELAY = 600;
        public static final int MAX_INTERVAL = 60;
        public static final Salvo SINGLE = new Salvo(1, 0, 2);

        public static final Codec<Salvo> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("count").forGetter(Salvo::count),
                Codec.INT.fieldOf("delay").forGetter(Salvo::delay),
                Codec.INT.fieldOf("interval").forGetter(Salvo::interval)
        ).apply(i, Salvo::new));

        public static final StreamCodec<ByteBuf, Salvo> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Salvo::count,
                ByteBufCodecs.VAR_INT, Salvo::delay,
                ByteBufCodecs.VAR_INT, Salvo::interval,
                Salvo::new);

        public Salvo {
            count = Mth.clamp(count, 1, MAX_COUNT);
            delay = Mth.clamp(delay, 0, MAX_DELAY);
            interval = Mth.clamp(interval, 0, MAX_INTERVAL);
        }
    }

    public static final Codec<MissionPlan> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("munition").forGetter(MissionPlan::munition),
            BlockPos.CODEC.optionalFieldOf("launch").forGetter(MissionPlan::launch),
            BlockPos.CODEC.listOf().fieldOf("route").forGetter(MissionPlan::route),
            BlockPos.CODEC.optionalFieldOf("target").forGetter(MissionPlan::target),
            Codec.INT.fieldOf("altitude").forGetter(MissionPlan::altitude),
            // без поля salvo — одиночный пуск
            Salvo.CODEC.optionalFieldOf("salvo", Salvo.SINGLE).forGetter(MissionPlan::salvo)
    ).apply(i, MissionPlan::new));

    public static final StreamCodec<ByteBuf, MissionPlan> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32), MissionPlan::munition,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC), MissionPlan::launch,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ROUTE)), MissionPlan::route,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC), MissionPlan::target,
            ByteBufCodecs.VAR_INT, MissionPlan::altitude,
            Salvo.STREAM_CODEC, MissionPlan::salvo,
            MissionPlan::new);

    /** Пустой план по умолчанию. */
    public static final MissionPlan EMPTY = new MissionPlan(
            "geran2", Optional.empty(), List.of(), Optional.empty(),
            DEFAULT_ALTITUDE, Salvo.SINGLE);

    public MissionPlan {
        // маршрут и высота обрезаются до пределов
        route = List.copyOf(route.size() > MAX_ROUTE
                ? route.subList(0, MAX_ROUTE) : route);
        altitude = Mth.clamp(altitude, MIN_ALTITUDE, MAX_ALTITUDE);
    }

    public MissionPlan withMunition(String munition) {
        return new MissionPlan(munition, launch, route, target, altitude, salvo);
    }

    public MissionPlan withLaunch(Optional<BlockPos> launch) {
        return new MissionPlan(munition, launch, route, target, altitude, salvo);
    }

    public MissionPlan withTarget(Optional<BlockPos> target) {
        return new MissionPlan(munition, launch, route, target, altitude, salvo);
    }

    public MissionPlan withAltitude(int altitude) {
        return new MissionPlan(munition, launch, route, target, altitude, salvo);
    }

    public MissionPlan withSalvo(Salvo salvo) {
        return new MissionPlan(munition, launch, route, target, altitude, salvo);
    }

    /** Добавить точку в конец маршрута, если есть место. */
    public MissionPlan withWaypoint(BlockPos point) {
        List<BlockPos> next = new ArrayList<>(route);
        if (next.size() < MAX_ROUTE) next.add(point);
        return new MissionPlan(munition, launch, next, target, altitude, salvo);
    }

    /** Убрать последнюю точку маршрута. */
    public MissionPlan withoutLastWaypoint() {
        return route.isEmpty() ? this : withoutWaypoint(route.size() - 1);
    }

    /** Убрать точку по индексу; неверный индекс — план без изменений. */
    public MissionPlan withoutWaypoint(int index) {
        if (index < 0 || index >= route.size()) return this;
        List<BlockPos> next = new ArrayList<>(route);
        next.remove(index);
        return new MissionPlan(munition, launch, next, target, altitude, salvo);
    }

    /** Снять маршрут целиком. */
    public MissionPlan withoutRoute() {
        return new MissionPlan(munition, launch, List.of(), target, altitude, salvo);
    }
}
