// Stand-in for Minecraft's EntityDataSerializer.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    /** A copy of `value` safe to hand to another holder (mutable values are copied). */
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<>() { }; }

    static <T> EntityDataSerializer<T> copying(UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override
            public T copy(T value) { return copier.apply(value); }
        };
    }
}
