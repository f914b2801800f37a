// Stand-in for Minecraft's ReloadableResourceManager.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

// The one pack here is the class path: a location ns:path is the file <assets|data>/ns/path on it.
public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    private static ClassLoader loader() {
        ClassLoader l = Thread.currentThread().getContextClassLoader();
        return l != null ? l : ReloadableResourceManager.class.getClassLoader();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = loader().getResource(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    // Tells every listener, in the order they registered, that the resources were (re)loaded.
    public void reload() {
        for (ResourceManagerReloadListener l : listeners) l.onResourceManagerReload(this);
    }
}
