package com.vallanor.client.map;

import com.vallanor.VallaNor;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Procedural topographic map tiles, drawn from the chunks the client already
 * holds in memory and cached per 512-block region as PNG files.
 *
 * <ul>
 *   <li>every newly loaded chunk queues a scan (plus a one-time fill from the
 *       chunks already loaded on joining a world);</li>
 *   <li>a periodic re-scan of the chunks around the player picks up changed
 *       terrain.</li>
 * </ul>
 *
 * <p>The map is only ever as detailed as those chunks: nothing is generated
 * or loaded just to map it.</p>
 */
public final class MapTileCache {

    private MapTileCache() {}

    private static final class Region {
        static final Region MISSING = new Region();

        final int x, z;
        final NativeImage image;
        final DynamicTexture texture;
        final ResourceLocation id;
        boolean unsaved;

        /**
         * Dirty rectangle in image pixel coordinates; only this part is
         * uploaded. A new region starts fully dirty, and {@code dirtyX0 < 0}
         * means nothing is pending.
         */
        int dirtyX0 = 0, dirtyZ0 = 0, dirtyX1 = REGION_BLOCKS, dirtyZ1 = REGION_BLOCKS;
        long lastUpload = Long.MIN_VALUE;

        private Region() { x = 0; z = 0; image = null; texture = null; id = null; }

        Region(int x, int z, @Nullable NativeImage loaded) {
            this.x = x;
            this.z = z;
            this.image = loaded != null ? loaded : blank();
            this.texture = new DynamicTexture(image);
            this.id = VallaNor.id("map_region/" + (x + "_" + z).replace('-', 'm'));
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }

        void markDirty(int x0, int z0, int x1, int z1) {
            if (dirtyX0 < 0) {
                dirtyX0 = x0; dirtyZ0 = z0; dirtyX1 = x1; dirtyZ1 = z1;
            } else {
                dirtyX0 = Math.min(dirtyX0, x0); dirtyZ0 = Math.min(dirtyZ0, z0);
                dirtyX1 = Math.max(dirtyX1, x1); dirtyZ1 = Math.max(dirtyZ1, z1);
            }
        }

        /**
         * Uploads the dirty rectangle to the GPU, at most once every
         * {@link #UPLOAD_INTERVAL} ticks per region.
         */
        void uploadIfDue() {
            if (dirtyX0 < 0) return;
            if (ticks - lastUpload < UPLOAD_INTERVAL && lastUpload != Long.MIN_VALUE) return;

            texture.bind();
            image.upload(0, dirtyX0, dirtyZ0, dirtyX0, dirtyZ0,
                    dirtyX1 - dirtyX0, dirtyZ1 - dirtyZ0, false, false, false, false);
            dirtyX0 = -1;
            lastUpload = ticks;
        }

        /** A fully transparent image for a region with no saved tiles. */
        private static NativeImage blank() {
            NativeImage img = new NativeImage(REGION_BLOCKS, REGION_BLOCKS, true);
            img.fillRect(0, 0, REGION_BLOCKS, REGION_BLOCKS, UNEXPLORED);
            return img;
        }

        void close() {
            if (this == MISSING) return;
            Minecraft.getInstance().getTextureManager().release(id);
        }
    }

    /** 512x512 blocks per region. */
    public static final int REGION_BLOCKS = 512;
    private static final int REGION_SHIFT = 5; // 32 chunks

    /** Nanoseconds spent on scans per tick while no screen is open. */
    private static final long BUDGET = 2_500_000L;
    /** Nanoseconds spent on scans per tick while a screen is open. */
    private static final long BUDGET_OPEN = 9_000_000L;
    /**
     * Scans a tick takes even past its deadline: a floor, so a slow scan
     * cannot starve the queue entirely.
     */
    private static final int LEAST_PER_TICK = 6;
    /** Upper bound on scans per tick. */
    private static final int MOST_PER_TICK = 400;
    /** Re-scan the ring around the player this often to pick up changed terrain. */
    private static final int RESCAN_RADIUS = 3;
    private static final int RESCAN_INTERVAL = 100;
    /** Persist dirty regions this often (and on world change / logout). */
    private static final int SAVE_INTERVAL = 20 * 60;

    /** Pixel value where nothing has been scanned yet: fully transparent. */
    private static final int UNEXPLORED = 0;
    /** Minimum ticks between uploads of one region. */
    private static final int UPLOAD_INTERVAL = 4;

    private static final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();
    /** Chunks waiting to be scanned, deduplicated through {@link #queued}. */
    private static final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
    private static final LongOpenHashSet queued = new LongOpenHashSet();

    @Nullable
    private static Path folder;
    @Nullable
    private static ClientLevel level;
    private static int ticks;
    /** The next tick fills the view from the chunks already loaded around the player. */
    private static boolean fill;

    // --- Lighting and contours ------------------------------------------

    // The light comes from the north-west, as on hand-drawn relief maps.
    private static final double LIGHT_X = -0.55;
    private static final double LIGHT_Y = 0.75;
    private static final double LIGHT_Z = -0.55;

    // Scales the height gradient before shading; below 1 it softens the relief.
    private static final double RELIEF = 0.90;

    /** Altitude between relief contours. */
    private static final int CONTOUR = 8;
    /** Altitude between the firmer index contours. */
    private static final int INDEX_CONTOUR = 32;

    // --- Event wiring -----------------------------------------------------

    public static void onChunkLoaded(LevelChunk chunk) {
        enqueue(chunk.getPos().toLong());
    }

    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) switchLevel(mc.level);
        if (level == null || mc.player == null) return;

        if (fill) {
            fill = false;
            queueLoaded(mc.player.chunkPosition(), mc.options.getEffectiveRenderDistance() + 1);
        }

        ticks++;
        if (ticks % RESCAN_INTERVAL == 0) {
            ChunkPos c = mc.player.chunkPosition();
            for (int dx = -RESCAN_RADIUS; dx <= RESCAN_RADIUS; dx++)
                for (int dz = -RESCAN_RADIUS; dz <= RESCAN_RADIUS; dz++)
                    enqueue(ChunkPos.asLong(c.x + dx, c.z + dz));
        }

        // Chunks arrive in bursts; spread the rasterisation over ticks.
        long until = System.nanoTime() + (mc.screen != null ? BUDGET_OPEN : BUDGET);
        for (int i = 0; i < MOST_PER_TICK && !queue.isEmpty()
                && (i < LEAST_PER_TICK || System.nanoTime() < until); i++) {
            long key = queue.dequeueLong();
            queued.remove(key);
            // Only read what is actually loaded — never generate chunks just to map them.
            LevelChunk chunk = level.getChunkSource().getChunk(
                    ChunkPos.getX(key), ChunkPos.getZ(key), false);
            if (chunk != null) scan(chunk);
        }

        if (ticks % SAVE_INTERVAL == 0) saveAll();
    }

    public static void onLoggingOut() {
        switchLevel(null);
    }

    // --- Scanning ---------------------------------------------------------

    /** Loaded chunks within {@code radius}, nearest square ring outward. */
    private static void queueLoaded(ChunkPos c, int radius) {
        for (int r = 0; r <= radius; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    if (level.getChunkSource().getChunk(c.x + dx, c.z + dz, false) != null)
                        enqueue(ChunkPos.asLong(c.x + dx, c.z + dz));
                }
    }

    private static void enqueue(long chunk) {
        if (queued.add(chunk)) queue.enqueue(chunk);
    }

    private static void switchLevel(@Nullable ClientLevel next) {
        saveAll();
        regions.values().forEach(Region::close);
        regions.clear();
        queue.clear();
        queued.clear();
        level = next;
        fill = next != null;
        folder = next == null ? null : folderFor(next);
        TabletMapView.forgetView();
    }

    private static Path folderFor(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        String world;
        if (mc.getSingleplayerServer() != null) {
            // The folder name is sanitised below, so a hash of the original
            // name and the world seed keep distinct worlds apart.
            IntegratedServer server = mc.getSingleplayerServer();
            Path save = server.getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath().normalize();
            String name = save.getFileName() == null ? "world" : save.getFileName().toString();
            world = "sp_" + name + "_" + Integer.toHexString(name.hashCode())
                    + "_" + Long.toHexString(server.getWorldData().worldGenOptions().seed());
        } else if (mc.getCurrentServer() != null) {
            world = "mp_" + mc.getCurrentServer().ip;
        } else {
            world = "unknown";
        }

        String dim = level.dimension().location().toString();
        return mc.gameDirectory.toPath()
                .resolve("vallanor").resolve("map_topo")
                .resolve(world.replaceAll("[^A-Za-z0-9._-]", "_"))
                .resolve(dim.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private static void scan(LevelChunk chunk) {
        ChunkPos cp = chunk.getPos();
        Region region = region(cp.x >> REGION_SHIFT, cp.z >> REGION_SHIFT, true);
        int ox = (cp.x & 31) * 16;
        int oz = (cp.z & 31) * 16;

        // One pass pulls every surface in the chunk and a ring past it, so
        // the shading matches the neighbours: a local estimate at the edges
        // would show a seam on every chunk border.
        int[] h = new int[18 * 18];
        for (int z = -1; z <= 16; z++)
            for (int x = -1; x <= 16; x++)
                h[(z + 1) * 18 + x + 1] = surface(chunk, x, z);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int color = columnColor(chunk, pos, x, z, h);
                if (region.image.getPixelRGBA(ox + x, oz + z) != color) {
                    region.image.setPixelRGBA(ox + x, oz + z, color);
                    changed = true;
                }
            }
        }
        if (changed) {
            region.markDirty(ox, oz, ox + 16, oz + 16);
            region.unsaved = true;
        }
    }

    // The surfaces outside the chunk being scanned. Loaded chunks only: the
    // client never generates or decodes terrain just to shade a neighbour,
    // and where there is no data the edge of the chunk is clamped to itself,
    // which under-shades rather than inventing a cliff.
    private static int surface(LevelChunk chunk, int x, int z) {
        if (x >= 0 && x < 16 && z >= 0 && z < 16)
            return chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);

        int wx = chunk.getPos().getMinBlockX() + x;
        int wz = chunk.getPos().getMinBlockZ() + z;
        if (level != null && level.getChunkSource().getChunk(wx >> 4, wz >> 4, false) != null)
            return level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);

        return chunk.getHeight(Heightmap.Types.WORLD_SURFACE,
                Mth.clamp(x, 0, 15), Mth.clamp(z, 0, 15));
    }

    /** Colours of shallow and deep water, blended by depth. */
    private static final int[] SHALLOW = {0x5C, 0x9C, 0xC4};
    private static final int[] DEEP = {0x1E, 0x46, 0x74};

    /**
     * Map colour of one column: water shaded by its depth, land by hillshade
     * and contour lines.
     */
    private static int columnColor(LevelChunk chunk, BlockPos.MutableBlockPos pos, int x, int z, int[] h) {
        int top = h[(z + 1) * 18 + x + 1];
        int minY = chunk.getMinBuildHeight();

        // Descend past blocks that have no map colour.
        int y = top;
        BlockState state;
        do {
            pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
            state = chunk.getBlockState(pos);
        } while (--y > minY && state.getMapColor(chunk, pos) == MapColor.NONE);

        MapColor color = state.getMapColor(chunk, pos);
        if (color == MapColor.NONE) return abgr(0x10, 0x14, 0x10);

        if (!state.getFluidState().isEmpty()) {
            // Walk down the column to measure the depth (up to 12 blocks),
            // then shade water by it.
            int depth = 0;
            while (depth < 12 && !chunk.getBlockState(pos.move(0, -1, 0)).getFluidState().isEmpty()) depth++;
            if (color != MapColor.WATER) return shade(color.col, 1.0F);

            float k = Math.min(1.0F, depth / 9.0F);
            return abgr(
                    (int) Mth.lerp(k, SHALLOW[0], DEEP[0]),
                    (int) Mth.lerp(k, SHALLOW[1], DEEP[1]),
                    (int) Mth.lerp(k, SHALLOW[2], DEEP[2]));
        }

        int w = h[(z + 1) * 18 + x];
        int e = h[(z + 1) * 18 + x + 2];
        int n = h[z * 18 + x + 1];
        int s = h[(z + 2) * 18 + x + 1];

        // Hillshade from the surface normal of the central differences.
        double gx = (e - w) / 2.0 * RELIEF;
        double gz = (s - n) / 2.0 * RELIEF;
        double len = Math.sqrt(gx * gx + 1.0 + gz * gz);
        double lit = (-gx * LIGHT_X + LIGHT_Y - gz * LIGHT_Z) / len / LIGHT_Y;

        // Ambient first, shadow over it: with no ambient term the darkest
        // slope goes flat black, which stops being a fall in brightness and
        // becomes a loss of detail exactly where the terrain is steepest.
        float light = (float) Mth.clamp(0.78 + 0.32 * lit, 0.55, 1.22);

        // Contour lines at fixed altitudes; index contours are drawn darker.
        int band = Math.floorDiv(top, CONTOUR);
        boolean contour = band > Math.floorDiv(w, CONTOUR) || band > Math.floorDiv(n, CONTOUR);
        boolean index = contour
                && (Math.floorDiv(top, INDEX_CONTOUR) > Math.floorDiv(w, INDEX_CONTOUR)
                        || Math.floorDiv(top, INDEX_CONTOUR) > Math.floorDiv(n, INDEX_CONTOUR));
        // Skip steps larger than one contour interval, such as cliffs.
        if (contour && Math.abs(top - w) < CONTOUR && Math.abs(top - n) < CONTOUR)
            light *= index ? 0.66F : 0.82F;

        return shade(color.col, light);
    }

    /**
     * Slightly desaturates and warms the map colour, then scales it by the
     * light.
     */
    private static int shade(int rgb, float light) {
        float r = (rgb >> 16 & 0xFF), g = (rgb >> 8 & 0xFF), b = (rgb & 0xFF);
        // A slight desaturation first.
        float lum = 0.30F * r + 0.59F * g + 0.11F * b;
        r = Mth.lerp(0.25F, r, lum) * 0.96F + 6F;
        g = Mth.lerp(0.25F, g, lum) * 0.98F + 6F;
        b = Mth.lerp(0.25F, b, lum) * 0.92F + 2F;
        return abgr((int) Mth.clamp(r * light, 0, 255),
                (int) Mth.clamp(g * light, 0, 255),
                (int) Mth.clamp(b * light, 0, 255));
    }

    private static int abgr(int r, int g, int b) {
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    // --- Serving -----------------------------------------------------------

    /** Most region lookups per frame that may read a file from disk. */
    private static final int READS_PER_FRAME = 48;

    private static long readFrame;
    private static int readsLeft;

    /**
     * Texture for the given region, or null if it has no tiles or its read
     * has to wait for a later frame. Looking up a region never creates one.
     *
     * <p>Reading and decoding a region PNG is synchronous, and an open map
     * may touch many regions in one frame. {@link #READS_PER_FRAME} spreads
     * those reads over frames instead; a region not yet granted its turn
     * simply draws as nothing.</p>
     */
    @Nullable
    public static ResourceLocation texture(int regionX, int regionZ) {
        if (!regions.containsKey(ChunkPos.asLong(regionX, regionZ)) && !readBudget()) return null;
        Region r = region(regionX, regionZ, false);
        if (r == null) return null;
        r.uploadIfDue();
        return r.id;
    }

    private static boolean readBudget() {
        long frame = System.nanoTime() / 16_000_000L; // 60 fps; close enough for a throttle
        if (frame != readFrame) {
            readFrame = frame;
            readsLeft = READS_PER_FRAME;
        }
        return readsLeft-- > 0;
    }

    @Nullable
    private static Region region(int rx, int rz, boolean create) {
        long key = ChunkPos.asLong(rx, rz);
        Region r = regions.get(key);
        if (r != null) {
            return r == Region.MISSING ? (create ? replaceMissing(key, rx, rz) : null) : r;
        }

        NativeImage loaded = load(rx, rz);
        if (loaded == null && !create) {
            regions.put(key, Region.MISSING);
            return null;
        }
        r = new Region(rx, rz, loaded);
        regions.put(key, r);
        return r;
    }

    private static Region replaceMissing(long key, int rx, int rz) {
        Region r = new Region(rx, rz, null);
        regions.put(key, r);
        return r;
    }

    @Nullable
    private static NativeImage load(int rx, int rz) {
        if (folder == null) return null;
        Path file = folder.resolve("r." + rx + "." + rz + ".png");
        if (!Files.exists(file)) {
            // Fall back to the same tile in the sibling "map" folder.
            Path world = folder.getParent();
            file = world.getParent().resolveSibling("map")
                    .resolve(world.getFileName()).resolve(folder.getFileName())
                    .resolve("r." + rx + "." + rz + ".png");
            if (!Files.exists(file)) return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage img = NativeImage.read(in);
            if (img.getWidth() == REGION_BLOCKS && img.getHeight() == REGION_BLOCKS) return img;
            img.close();
        } catch (IOException e) {
            VallaNor.LOGGER.warn("Could not read map region {}", file, e);
        }
        return null;
    }

    private static void saveAll() {
        if (folder == null) return;
        for (Region r : regions.values()) {
            if (r == Region.MISSING || !r.unsaved) continue;
            try {
                Files.createDirectories(folder);
                r.image.writeToFile(folder.resolve("r." + r.x + "." + r.z + ".png"));
                r.unsaved = false;
            } catch (IOException e) {
                VallaNor.LOGGER.warn("Could not save map region {} {}", r.x, r.z, e);
            }
        }
    }
}
