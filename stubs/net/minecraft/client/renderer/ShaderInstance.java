// Stand-in for Minecraft's ShaderInstance.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.jetbrains.annotations.Nullable;

/** A core shader read from shaders/core/<name>.json: its uniforms with their defaults. Nothing is compiled. */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat vertexFormat) throws IOException {
        this.name = shaderLocation.toString();
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(shaderLocation.getNamespace(),
                "shaders/core/" + shaderLocation.getPath() + ".json");
        try (Reader reader = provider.getResourceOrThrow(json).openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("uniforms")) {
                for (JsonElement e : root.getAsJsonArray("uniforms")) {
                    JsonObject u = e.getAsJsonObject();
                    // A missing count becomes 1 and a missing values array leaves the uniform's
                    // defaults in this stub, while Minecraft's loader requires both and rejects a
                    // values list whose length does not match count.
                    int count = u.has("count") ? u.get("count").getAsInt() : 1;
                    Uniform uniform = new Uniform(u.get("name").getAsString(), u.get("type").getAsString(), count);
                    if (u.has("values")) {
                        float[] values = new float[u.getAsJsonArray("values").size()];
                        for (int i = 0; i < values.length; i++) values[i] = u.getAsJsonArray("values").get(i).getAsFloat();
                        uniform.set(values);
                    }
                    uniforms.put(uniform.getName(), uniform);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + json, e);
        }
    }

    public String getName() { return name; }

    @Nullable
    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    /**
     * Frees nothing here, while Minecraft's close releases the compiled GL program.
     */
    @Override
    public void close() {
    }
}
