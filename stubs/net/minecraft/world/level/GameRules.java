// Stand-in for Minecraft's GameRules.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_SPECTATORSGENERATECHUNKS =
            new Key<>("spectatorsGenerateChunks", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_BLOCK_EXPLOSION_DROP_DECAY =
            new Key<>("blockExplosionDropDecay", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_MOB_EXPLOSION_DROP_DECAY =
            new Key<>("mobExplosionDropDecay", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_TNT_EXPLOSION_DROP_DECAY =
            new Key<>("tntExplosionDropDecay", () -> new BooleanValue(false));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored and no change callback runs, unlike Minecraft, whose set
         * passes the server on to onChanged.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }
}
