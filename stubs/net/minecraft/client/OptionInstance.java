// Stand-in for Minecraft's OptionInstance.
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    private final String key;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, T value, Consumer<T> onValueUpdate) {
        this.key = key;
        this.value = value;
        this.onValueUpdate = onValueUpdate;
    }

    public OptionInstance(String key, T value) {
        this(key, value, v -> {});
    }

    public T get() { return value; }

    /**
     * Nothing validates the value here, unlike the real option, which checks it first.
     */
    public void set(T value) {
        if (value.equals(this.value)) return;
        this.value = value;
        onValueUpdate.accept(value);
    }

    @Override public String toString() { return key; }
}
