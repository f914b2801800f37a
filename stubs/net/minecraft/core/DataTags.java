// Host-internal: tag members read from data/<ns>/tags/<registry>/<tag>.json on the class path (for Holder.is(TagKey)).
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class DataTags {
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new HashMap<>();

    private DataTags() {
    }

    public static synchronized boolean contains(TagKey<?> tag, ResourceLocation id) {
        return members(tag).contains(id);
    }

    /**
     * Reads a tag's members from class path files on first use and keeps them for the process; the
     * game loads tags from data packs on each reload and binds them to holders.
     */
    private static Set<ResourceLocation> members(TagKey<?> tag) {
        Set<ResourceLocation> cached = CACHE.get(tag);
        if (cached != null) return cached;
        Set<ResourceLocation> out = new HashSet<>();
        CACHE.put(tag, out); // a tag that names itself stops here
        ResourceLocation reg = tag.registry().location();
        String dir = reg.getNamespace().equals("minecraft") ? reg.getPath() : reg.getNamespace() + "/" + reg.getPath();
        String path = "data/" + tag.location().getNamespace() + "/tags/" + dir + "/" + tag.location().getPath() + ".json";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> all = loader.getResources(path);
            while (all.hasMoreElements()) {
                try (InputStream in = all.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement v : json.getAsJsonArray("values")) {
                        String id = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                        if (id.startsWith("#")) out.addAll(members(TagKey.create(tag.registry(), ResourceLocation.parse(id.substring(1)))));
                        else out.add(ResourceLocation.parse(id));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad tag file " + path, e);
        }
        return out;
    }
}
