// Stand-in for Minecraft's DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. Made on first use through its factory, from its saved tag when
 * there is one. {@link #saveAll} (when the server stops) keeps each data's tag, and writes it to
 * {@code <dir>/<name>.dat} when the storage has a folder.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> saved = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;
    private final Path dir;

    public DimensionDataStorage(Path dir, HolderLookup.Provider registries) {
        this.dir = dir;
        this.registries = registries;
    }

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this(null, registries);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = savedTag(name);
            if (tag != null && factory.deserializer() != null) {
                // Falls back to the whole tag when it has no "data" entry, whereas the game reads
                // only the "data" compound.
                data = factory.deserializer().apply(tag.contains("data") ? tag.getCompound("data") : tag, registries);
                cache.put(name, data);
            }
        }
        return (T) data;
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Host-internal: saves every dirty data (called when the server stops). */
    public synchronized void saveAll() {
        for (var e : cache.entrySet()) {
            // A clean data is still saved once when no tag is kept for it yet. In the game, only
            // dirty data is written.
            if (!e.getValue().isDirty() && saved.containsKey(e.getKey())) continue;
            CompoundTag tag = new CompoundTag();
            tag.put("data", e.getValue().save(new CompoundTag(), registries));
            saved.put(e.getKey(), tag);
            e.getValue().setDirty(false);
            if (dir != null) write(e.getKey(), tag);
        }
    }

    /** Host-internal: the saved tag of a data (kept, or read from the folder), or null. */
    public synchronized CompoundTag savedTag(String name) {
        CompoundTag tag = saved.get(name);
        if (tag == null && dir != null) {
            Path file = dir.resolve(name + ".dat");
            if (Files.isRegularFile(file)) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                    // This read, and the write below, use uncompressed NBT, while the game keeps
                    // saved data files gzip-compressed.
                    tag = NbtIo.read(in);
                    saved.put(name, tag);
                } catch (IOException ex) {
                    throw new UncheckedIOException("Could not read saved data " + file, ex);
                }
            }
        }
        return tag;
    }

    private void write(String name, CompoundTag tag) {
        Path file = dir.resolve(name + ".dat");
        try {
            Files.createDirectories(dir);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
                NbtIo.write(tag, out);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not write saved data " + file, ex);
        }
    }
}
