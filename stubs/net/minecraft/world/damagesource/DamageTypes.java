// Stand-in for Minecraft's DamageTypes.
package net.minecraft.world.damagesource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The vanilla damage type keys, and where damage types and their tags come from: the vanilla
 * ones built in, the rest read from {@code data/<ns>/damage_type/<name>.json} and
 * {@code data/<ns>/tags/damage_type/<tag>.json} on the class path.
 */
public interface DamageTypes {
    /**
     * Gives the vanilla damage type keys, and serves damage types and their tags from built-in
     * tables and class path JSON, resolved lazily when first asked for. Minecraft instead
     * registers the vanilla types at bootstrap with their scaling and effects, and reloads tags
     * with each data pack reload. Here a tag set is cached for good once it has been read.
     */
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> FIREWORKS = key("fireworks");
    ResourceKey<DamageType> FIREBALL = key("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
    }

    /** The damage type registry of the shared registry access, resolving unknown ids through {@link #lookup}. */
    @SuppressWarnings("unchecked")
    static Registry<DamageType> registry() {
        Registry<DamageType> r = RegistryAccess.INSTANCE.registryOrThrow(Registries.DAMAGE_TYPE);
        if (Data.WIRED.add(r) && r instanceof MappedRegistry<DamageType> m) m.withFallback(DamageTypes::lookup);
        return r;
    }

    static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return registry().getHolderOrThrow(key);
    }

    /** The damage type with this id (host-internal): a vanilla one, or one read from the class path; null if none. */
    static DamageType lookup(ResourceLocation id) {
        if (id.getNamespace().equals("minecraft") && Data.VANILLA.containsKey(id.getPath())) {
            // Every vanilla type gets exhaustion 0.1 and only a message id. In Minecraft several
            // have exhaustion 0, and each also carries a scaling and effects.
            return new DamageType(Data.VANILLA.get(id.getPath()), 0.1F);
        }
        JsonObject json = Data.read("data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json");
        if (json == null) return null;
        String msg = json.has("message_id") ? json.get("message_id").getAsString() : id.getPath();
        float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
        return new DamageType(msg, exhaustion);
    }

    /** Whether the damage type is in the tag (host-internal: DamageSource.is asks it). */
    static boolean isIn(Holder<DamageType> type, TagKey<DamageType> tag) {
        return type.unwrapKey().map(k -> Data.members(tag.location()).contains(k.location().toString())).orElse(false);
    }

    /** The built-in tables and the class path reader. */
    final class Data {
        static final Set<Registry<DamageType>> WIRED = ConcurrentHashMap.newKeySet();
        static final Map<String, String> VANILLA = Map.ofEntries(
                Map.entry("in_fire", "inFire"), Map.entry("on_fire", "onFire"), Map.entry("lava", "lava"),
                Map.entry("hot_floor", "hotFloor"), Map.entry("in_wall", "inWall"), Map.entry("cramming", "cramming"),
                Map.entry("drown", "drown"), Map.entry("fall", "fall"), Map.entry("fly_into_wall", "flyIntoWall"),
                Map.entry("out_of_world", "outOfWorld"), Map.entry("generic", "generic"),
                Map.entry("generic_kill", "genericKill"), Map.entry("magic", "magic"),
                Map.entry("falling_block", "fallingBlock"), Map.entry("falling_stalactite", "fallingStalactite"),
                Map.entry("mob_attack", "mob"), Map.entry("player_attack", "player"), Map.entry("arrow", "arrow"),
                Map.entry("mob_projectile", "mob"), Map.entry("fireworks", "fireworks"), Map.entry("fireball", "fireball"),
                Map.entry("unattributed_fireball", "onFire"), Map.entry("thrown", "thrown"),
                Map.entry("explosion", "explosion"), Map.entry("player_explosion", "explosion.player"),
                Map.entry("bad_respawn_point", "badRespawnPoint"));
        static final Map<String, Set<String>> VANILLA_TAGS = Map.of(
                "minecraft:is_explosion", Set.of("minecraft:explosion", "minecraft:player_explosion",
                        "minecraft:fireworks", "minecraft:bad_respawn_point"),
                "minecraft:is_fire", Set.of("minecraft:in_fire", "minecraft:on_fire", "minecraft:lava",
                        "minecraft:hot_floor", "minecraft:unattributed_fireball", "minecraft:fireball"),
                "minecraft:is_projectile", Set.of("minecraft:arrow", "minecraft:mob_projectile", "minecraft:fireball",
                        "minecraft:unattributed_fireball", "minecraft:thrown"),
                "minecraft:is_fall", Set.of("minecraft:fall", "minecraft:falling_stalactite"),
                "minecraft:bypasses_invulnerability", Set.of("minecraft:out_of_world", "minecraft:generic_kill"),
                "minecraft:bypasses_armor", Set.of("minecraft:on_fire", "minecraft:in_wall", "minecraft:cramming",
                        "minecraft:drown", "minecraft:fly_into_wall", "minecraft:generic", "minecraft:magic",
                        "minecraft:out_of_world", "minecraft:generic_kill", "minecraft:fall"));
        private static final Map<ResourceLocation, Set<String>> TAGS = new ConcurrentHashMap<>();

        static Set<String> members(ResourceLocation tag) {
            Set<String> known = TAGS.get(tag);
            if (known != null) return known;
            Set<String> loaded = load(tag);
            TAGS.put(tag, loaded);
            return loaded;
        }

        private static Set<String> load(ResourceLocation t) {
            {
                // The built-in sets hold only types keyed above, which is fewer members than
                // Minecraft's vanilla tags hold.
                Set<String> out = new HashSet<>(VANILLA_TAGS.getOrDefault(t.toString(), Set.of()));
                String path = "data/" + t.getNamespace() + "/tags/damage_type/" + t.getPath() + ".json";
                try {
                    Enumeration<URL> all = loader().getResources(path);
                    while (all.hasMoreElements()) {
                        try (InputStream in = all.nextElement().openStream()) {
                            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                    .getAsJsonObject();
                            if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                            for (JsonElement v : json.getAsJsonArray("values")) {
                                // Object entries are read for their id alone. An entry that names
                                // no known type is kept silently whether or not it is marked
                                // required, whereas Minecraft fails the tag on a missing required
                                // entry.
                                String id = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                                if (id.startsWith("#")) {
                                    out.addAll(members(ResourceLocation.parse(id.substring(1))));
                                } else {
                                    out.add(ResourceLocation.parse(id).toString());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Bad damage type tag " + path, e);
                }
                return out;
            }
        }

        static JsonObject read(String path) {
            try (InputStream in = loader().getResourceAsStream(path)) {
                return in == null ? null
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("Bad damage type " + path, e);
            }
        }

        private static ClassLoader loader() {
            ClassLoader l = Thread.currentThread().getContextClassLoader();
            return l != null ? l : DamageTypes.class.getClassLoader();
        }
    }
}
