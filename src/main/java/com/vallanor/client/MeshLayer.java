/*
 * Draws extra meshes, read from JSON resources, on top of each bone of a GeckoLib model. load
 * parses a model's file into Mesh records, meshes caches that list per model, and byBone groups it
 * by bone name. renderForBone looks up the current bone's meshes, transforms each indexed vertex
 * by the pose stack and writes it to the buffer. clear empties both caches and bumps generation,
 * so every layer fetches its bone map again on its next render.
 */
package com.vallanor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallanor.VallaNor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
* Draws each bone's mesh, loaded from meshes/&lt;model&gt;.json, after the geo
* model has rendered. Hidden bones are skipped, entities with a thermal
* signature are tinted, and models listed in BAKED are skipped while baked
* models are available.
*/
public class MeshLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
	/**
	 * Keyed by model name; a missing or failed file caches an empty list, so it is not retried
	 * until clear runs.
	 */
	private static final Map<String, List<Mesh>> CACHE = new HashMap<>();
	private static final Map<String, Map<String, List<Mesh>>> BY_BONE = new HashMap<>();
	/**
	 * Compared with each layer's seen value to tell when the caches were cleared after the layer
	 * last fetched its map.
	 */
	private static int generation;

	// Never drawn while baked models are available.
	private static final Set<String> BAKED = Set.of("strela10");

	private final String model;
	private Map<String, List<Mesh>> bones = Map.of();
	/**
	 * Starts at -1 so that it differs from generation, which starts at 0, and the first render
	 * fetches the map.
	 */
	private int seen = -1;

	public MeshLayer(GeoRenderer<T> renderer, String model) {
		super(renderer);
		this.model = model;
	}

	static List<Mesh> meshes(String model) {
		return CACHE.computeIfAbsent(model, MeshLayer::load);
	}

	static Map<String, List<Mesh>> byBone(String model) {
		return BY_BONE.computeIfAbsent(model, m -> {
			Map<String, List<Mesh>> out = new HashMap<>();
			for (Mesh mesh : meshes(m))
				out.computeIfAbsent(mesh.bone, k -> new ArrayList<>()).add(mesh);
			return out;
		});
	}

	/** Drop parsed meshes; they rebuild on demand. */
	static void clear() {
		CACHE.clear();
		BY_BONE.clear();
		generation++;
	}

	@Override
	public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		if (BakedModels.available() && BAKED.contains(model)) return;
		// Holding the map directly skips both cache lookups on later renders, but the map must be
		// refetched after clear or it keeps meshes from before the reload.
		if (seen != generation) {
			bones = byBone(model);
			seen = generation;
		}
		List<Mesh> meshes = bone.isHidden() ? null : bones.get(bone.getName());
		if (meshes == null) return;

		Matrix4f pose = poseStack.last().pose();
		Matrix3f normalMatrix = poseStack.last().normal();
		// Opaque magenta for entities with a thermal signature; otherwise opaque white, which
		// leaves the texture untinted.
		int color = animatable instanceof Entity e && ThermalSight.signature(e) ? 0xFFFF00FF : 0xFFFFFFFF;
		// Reused for every vertex to avoid allocating per vertex.
		Vector4f pos = new Vector4f();
		Vector3f normal = new Vector3f();

		for (Mesh mesh : meshes) {
			// Each entry of quads is a vertex index that selects three position floats, three
			// normal floats and two UV floats; index 5 reads positions and normals 15 to 17 and
			// uvs 10 and 11.
			for (int index : mesh.quads) {
				// A w of 1 makes the pose's translation apply to the point; normals go through the
				// separate normal matrix.
				pose.transform(pos.set(mesh.positions[index * 3], mesh.positions[index * 3 + 1],
						mesh.positions[index * 3 + 2], 1));
				normalMatrix.transform(normal.set(mesh.normals[index * 3], mesh.normals[index * 3 + 1],
						mesh.normals[index * 3 + 2]));
				buffer.addVertex(pos.x(), pos.y(), pos.z(), color,
						mesh.uvs[index * 2], mesh.uvs[index * 2 + 1],
						packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
			}
		}
	}

	private static List<Mesh> load(String model) {
		List<Mesh> out = new ArrayList<>();
		ResourceLocation location = VallaNor.id("meshes/" + model + ".json");
		Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
		// An absent file yields an empty list, so the model simply draws no meshes.
		if (resource.isEmpty()) return out;
		try (Reader reader = resource.get().openAsReader()) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			// UVs are stored in texels; the texture size normalizes them.
			float texWidth = json.get("texture_width").getAsFloat();
			float texHeight = json.get("texture_height").getAsFloat();
			for (JsonElement mesh : json.getAsJsonArray("meshes"))
				out.add(Mesh.parse(mesh.getAsJsonObject(), texWidth, texHeight));
		} catch (Exception e) {
			VallaNor.LOGGER.error("Could not load meshes {}", location, e);
		}
		return out;
	}

	/** One bone's mesh, UV normalized by the declared texture size. */
	record Mesh(String bone, float[] positions, float[] normals, float[] uvs, int[] quads) {

		/** Largest bounding-box axis. */
		float size() {
			float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
			float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
			// i % 3 maps each float to its x, y or z axis.
			for (int i = 0; i < positions.length; i++) {
				lo[i % 3] = Math.min(lo[i % 3], positions[i]);
				hi[i % 3] = Math.max(hi[i % 3], positions[i]);
			}
			// With no positions, hi minus lo overflows to negative infinity.
			return Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2]));
		}

		static Mesh parse(JsonObject json, float texWidth, float texHeight) {
			float[] uvs = floats(json.getAsJsonArray("uvs"), 1);
			// UVs come in pairs; u = 32 on a 64-texel-wide texture becomes 0.5.
			for (int i = 0; i < uvs.length; i += 2) {
				uvs[i] /= texWidth;
				uvs[i + 1] /= texHeight;
			}
			JsonArray quadArray = json.getAsJsonArray("quads");
			int[] quads = new int[quadArray.size()];
			for (int i = 0; i < quads.length; i++)
				quads[i] = quadArray.get(i).getAsInt();
			// Positions are divided by 16, so 16 becomes 1.0; normals keep their scale.
			return new Mesh(json.get("bone").getAsString(), floats(json.getAsJsonArray("positions"), 1 / 16f),
					floats(json.getAsJsonArray("normals"), 1), uvs, quads);
		}

		private static float[] floats(JsonArray array, float scale) {
			float[] out = new float[array.size()];
			for (int i = 0; i < out.length; i++)
				out[i] = array.get(i).getAsFloat() * scale;
			return out;
		}
	}
}
