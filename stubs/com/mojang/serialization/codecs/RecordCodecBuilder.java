// Stand-in for Mojang's RecordCodecBuilder.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record codec (its getter and map codec), or the whole record once applied. */
public final class RecordCodecBuilder<O, F> {
    private final BiConsumer<O, JsonObject> encoder;
    private final Function<JsonObject, F> decoder;

    private RecordCodecBuilder(BiConsumer<O, JsonObject> encoder, Function<JsonObject, F> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>((o, out) -> codec.encode(getter.apply(o), out), codec::decode);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new MapCodec<>() {
            @Override
            public void encode(O value, JsonObject out) { record.encoder.accept(value, out); }

            @Override
            public O decode(JsonObject in) { return record.decoder.apply(in); }
        };
    }

    @SafeVarargs
    private static <O> BiConsumer<O, JsonObject> all(RecordCodecBuilder<O, ?>... fields) {
        return (o, out) -> {
            for (RecordCodecBuilder<O, ?> f : fields) f.encoder.accept(o, out);
        };
    }

    /**
     * Offers group for two to six fields only; Mojang's Instance also has a one-field form and
     * goes up to sixteen fields.
     */
    public static final class Instance<O> {
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) {
            return new P2<>(a, b);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b,
                RecordCodecBuilder<O, F3> c) {
            return new P3<>(a, b, c);
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b,
                RecordCodecBuilder<O, F3> c, RecordCodecBuilder<O, F4> d) {
            return new P4<>(a, b, c, d);
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> a,
                RecordCodecBuilder<O, F2> b, RecordCodecBuilder<O, F3> c, RecordCodecBuilder<O, F4> d,
                RecordCodecBuilder<O, F5> e) {
            return new P5<>(a, b, c, d, e);
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> a,
                RecordCodecBuilder<O, F2> b, RecordCodecBuilder<O, F3> c, RecordCodecBuilder<O, F4> d,
                RecordCodecBuilder<O, F5> e, RecordCodecBuilder<O, F6> f) {
            return new P6<>(a, b, c, d, e, f);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<F1, F2, O> f) {
            // Fields decode left to right, and the first field that throws ends the decode.
            // Mojang's builder combines each field's DataResult and reports their errors together.
            return new RecordCodecBuilder<>(all(a, b), j -> f.apply(a.decoder.apply(j), b.decoder.apply(j)));
        }
    }

    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b,
            RecordCodecBuilder<O, F3> c) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function3<F1, F2, F3, O> f) {
            return new RecordCodecBuilder<>(all(a, b, c),
                    j -> f.apply(a.decoder.apply(j), b.decoder.apply(j), c.decoder.apply(j)));
        }
    }

    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b,
            RecordCodecBuilder<O, F3> c, RecordCodecBuilder<O, F4> d) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function4<F1, F2, F3, F4, O> f) {
            return new RecordCodecBuilder<>(all(a, b, c, d), j -> f.apply(a.decoder.apply(j), b.decoder.apply(j),
                    c.decoder.apply(j), d.decoder.apply(j)));
        }
    }

    public record P5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b,
            RecordCodecBuilder<O, F3> c, RecordCodecBuilder<O, F4> d, RecordCodecBuilder<O, F5> e) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function5<F1, F2, F3, F4, F5, O> f) {
            return new RecordCodecBuilder<>(all(a, b, c, d, e), j -> f.apply(a.decoder.apply(j),
                    b.decoder.apply(j), c.decoder.apply(j), d.decoder.apply(j), e.decoder.apply(j)));
        }
    }

    public record P6<O, F1, F2, F3, F4, F5, F6>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b,
            RecordCodecBuilder<O, F3> c, RecordCodecBuilder<O, F4> d, RecordCodecBuilder<O, F5> e,
            RecordCodecBuilder<O, F6> f6) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function6<F1, F2, F3, F4, F5, F6, O> f) {
            return new RecordCodecBuilder<>(all(a, b, c, d, e, f6), j -> f.apply(a.decoder.apply(j),
                    b.decoder.apply(j), c.decoder.apply(j), d.decoder.apply(j), e.decoder.apply(j),
                    f6.decoder.apply(j)));
        }
    }
}
