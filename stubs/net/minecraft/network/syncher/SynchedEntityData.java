// Stand-in for Minecraft's SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
        this.entity = entity;
        this.itemsById = items;
    }

    /** Ids run on from the highest id any superclass took. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_IDS) {
            int id;
            if (LAST_IDS.containsKey(clazz)) {
                id = LAST_IDS.get(clazz) + 1;
            } else {
                id = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (LAST_IDS.containsKey(c)) {
                        id = LAST_IDS.get(c) + 1;
                        break;
                    }
                }
            }
            // No upper bound is checked here, whereas Minecraft throws IllegalArgumentException
            // once an id would pass 254.
            LAST_IDS.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= itemsById.length || itemsById[id] == null)
            throw new IllegalArgumentException("Data value id " + id + " not defined for " + entity.getClass().getName());
        return (DataItem<T>) itemsById[id];
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            // No dirty flag is set here, whereas Minecraft also marks the item and the data dirty
            // so that the change is sent to watching clients.
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /** Host: every value (copied), for mirroring an entity. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) if (item != null) out.add(item.value());
        return out;
    }

    /** Sets values from another holder's data, telling the holder of each. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            // Out-of-range ids are skipped here, whereas Minecraft indexes the array directly.
            DataItem<?> item = v.id() >= 0 && v.id() < itemsById.length ? itemsById[v.id()] : null;
            if (item != null) assign(item, v);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataItem<T> item, DataValue<?> v) {
        // Equal values are skipped here with no callback, and serializers are not compared;
        // Minecraft throws IllegalStateException on a serializer mismatch and calls
        // onSyncedDataUpdated for every assigned value.
        if (Objects.equals(item.value, v.value())) return;
        item.value = item.accessor.serializer().copy((T) v.value());
        entity.onSyncedDataUpdated(item.accessor);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) { }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            while (items.size() <= id) items.add(null);
            if (items.get(id) != null)
                throw new IllegalArgumentException("Duplicate id value for " + id + " in " + entity.getClass().getName());
            items.set(id, new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i) == null)
                    throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
            return new SynchedEntityData(entity, items.toArray(new DataItem<?>[0]));
        }
    }
}
