// Stand-in for Minecraft's RegistryAccess: the built-in registries plus the data-driven ones (made on first use).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
    private final Map<ResourceLocation, Registry<?>> dynamic = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.of((Registry<E>) registryOrThrow(key));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.get(key.location());
        if (builtIn != null) return (Registry<E>) builtIn;
        // Unknown keys get a new empty registry, so registry() is never empty and this never
        // throws, unlike Minecraft.
        return (Registry<E>) dynamic.computeIfAbsent(key.location(), id -> new MappedRegistry(key));
    }
}
