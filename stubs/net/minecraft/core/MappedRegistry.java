// Stand-in for Minecraft's MappedRegistry: ids <-> entries in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
    // Host-internal: resolves ids not registered yet (data-driven registries such as damage types).
    private Function<ResourceLocation, T> fallback;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public MappedRegistry<T> withFallback(Function<ResourceLocation, T> fallback) {
        this.fallback = fallback;
        return this;
    }

    /**
     * There is no freeze check: Minecraft throws when registering into a frozen registry, while
     * this accepts entries at any time.
     */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + id + " in " + key);
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        ResourceKey<T> entryKey = ResourceKey.create(key, id);
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        byKey.put(entryKey, value);
        return holder;
    }

    private Holder.Reference<T> lookup(ResourceLocation id) {
        Holder.Reference<T> holder = byLocation.get(id);
        if (holder == null && fallback != null && id != null) {
            T value = fallback.apply(id);
            if (value != null) holder = register(id, value);
        }
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = lookup(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public T get(ResourceKey<T> key) {
        return key == null ? null : get(key.location());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        // Minecraft's containsKey only reads, but this one can register: lookup asks the fallback,
        // so a miss may add an entry and grow size() and the ids.
        return lookup(id) != null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return Collections.unmodifiableMap(byKey).entrySet();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(key == null ? null : lookup(key.location()));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(byId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
