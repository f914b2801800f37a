// Stand-in for Minecraft's ParticleEngine.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;

/**
 * The client's particles: providers by type, the live particles by render type (at most 16384 each),
 * ticked every client tick and rendered into batches that draw nothing.
 */
public class ParticleEngine {
    private static final int MAX_PER_GROUP = 16384;

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleRenderType, Queue<Particle>> particles = new LinkedHashMap<>();
    private final Queue<Particle> toAdd = new ArrayDeque<>();
    @Nullable private ClientLevel level;

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        clearParticles();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** Registers a provider built over the type's sprites, read from particles/<name>.json on the class path. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // The frames are read once here at registration, unlike Minecraft, which fills the sprite
        // set from the particle atlas on each resource reload.
        providers.put(type, registration.create(new Sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
    }

    /** Creates the particle with its type's provider and adds it; null if the type has no provider. */
    @SuppressWarnings("unchecked")
    @Nullable
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        // With no level set this falls back to the game's current level, unlike Minecraft, which
        // hands the provider the engine's own level even when that is null.
        ClientLevel in = level != null ? level : Minecraft.getInstance() == null ? null : Minecraft.getInstance().level;
        if (provider == null || in == null) return null;
        Particle particle = provider.createParticle(options, in, x, y, z, dx, dy, dz);
        if (particle != null) add(particle);
        return particle;
    }

    public void add(Particle particle) {
        toAdd.add(particle);
    }

    public void tick() {
        for (Queue<Particle> group : particles.values()) {
            for (Iterator<Particle> it = group.iterator(); it.hasNext(); ) {
                Particle p = it.next();
                p.tick();
                if (!p.isAlive()) it.remove();
            }
        }
        Particle p;
        while ((p = toAdd.poll()) != null) {
            Queue<Particle> group = particles.computeIfAbsent(p.getRenderType(), t -> new ArrayDeque<>());
            if (group.size() >= MAX_PER_GROUP) group.poll();
            group.add(p);
        }
    }

    /** Renders every live particle into its render type's batch. */
    public void render(Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        for (Map.Entry<ParticleRenderType, Queue<Particle>> e : particles.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            BufferBuilder buffer = e.getKey().begin(Tesselator.getInstance(), mc.getTextureManager());
            if (buffer == null) continue;
            for (Particle p : e.getValue()) p.render(buffer, camera, partialTick);
            MeshData mesh = buffer.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        }
    }

    public void clearParticles() {
        particles.clear();
        toAdd.clear();
    }

    /** A type's frames; a type without a particle description has one frame named after the type. */
    private static final class Sprites implements SpriteSet {
        private final List<TextureAtlasSprite> frames = new ArrayList<>();

        Sprites(@Nullable ResourceLocation type) {
            ResourceLocation id = type == null ? ResourceLocation.withDefaultNamespace("missingno") : type;
            String path = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ParticleEngine.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (JsonElement t : json.getAsJsonArray("textures")) {
                        // Each frame is a sprite at 0,0 of size 1 named by the texture id, not a
                        // region of a stitched atlas as in Minecraft.
                        frames.add(new TextureAtlasSprite(ResourceLocation.parse(t.getAsString()), 0, 0, 1, 1));
                    }
                }
            } catch (Exception ignored) {
                // an unreadable description leaves the single default frame
            }
            if (frames.isEmpty()) frames.add(new TextureAtlasSprite(id, 0, 0, 1, 1));
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return frames.get(Math.max(0, Math.min(frames.size() - 1, age * (frames.size() - 1) / Math.max(1, lifetime))));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return frames.get(random.nextInt(frames.size()));
        }
    }
}
