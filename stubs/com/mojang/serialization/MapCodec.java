// Stand-in for Mojang's MapCodec.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

/** A codec between values and the fields of a JSON object. */
public abstract class MapCodec<A> {
    public abstract void encode(A value, JsonObject out);

    /**
     * Decoding returns the value directly, with no DataResult or error reporting, unlike
     * DataFixerUpper's MapCodec.
     */
    public abstract A decode(JsonObject in);

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public void encode(A a, JsonObject out) {}

            @Override
            public A decode(JsonObject in) { return value.get(); }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public <B> MapCodec<B> xmap(Function<A, B> to, Function<B, A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public void encode(B value, JsonObject out) { self.encode(from.apply(value), out); }

            @Override
            public B decode(JsonObject in) { return to.apply(self.decode(in)); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        return Codec.of(a -> {
            JsonObject out = new JsonObject();
            encode(a, out);
            return out;
        }, json -> decode(json.getAsJsonObject()));
    }
}
