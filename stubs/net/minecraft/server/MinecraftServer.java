// Stand-in for Minecraft's MinecraftServer.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The stand-in server: one overworld (flat ground), its players, game rules and tick. The host
 * drives it with {@link #runTick}; tasks given to {@link #execute} from other threads run at the
 * start of the next tick.
 */
public class MinecraftServer {
    private final GameRules gameRules = new GameRules();
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final WorldData worldData = new WorldData("world", new java.util.Random().nextLong());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer() {
        this.overworld = new ServerLevel(this, gameRules);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return Level.OVERWORLD.equals(key) ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return Path.of(System.getProperty("vallanor.worldDir", "world")).resolve(resource.getId()).normalize();
    }

    /**
     * Host-internal: where saved data is written when the server stops and read back, or null
     * (kept in memory only) unless -Dvallanor.worldDir names a world folder.
     */
    public Path savedDataDir() {
        return System.getProperty("vallanor.worldDir") == null ? null : getWorldPath(LevelResource.DATA);
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getScaledTrackingDistance(int distance) {
        return distance;
    }

    /** The mean time of the last ticks, in milliseconds. */
    public double getCurrentSmoothedTickTime() {
        long sum = 0;
        int n = Math.min(tickCount, tickTimes.length);
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return n == 0 ? 0.0 : sum / (double) n / 1.0E6;
    }

    public boolean isDedicatedServer() {
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now when on the server thread, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /**
     * Host-internal: one server tick. Queued tasks, ServerTickEvent.Pre, game time + 1, the entities
     * (passengers after their vehicle), the players (PlayerTickEvent.Pre/Post around each), the
     * scheduled callback, ServerTickEvent.Post.
     */
    public void runTick(Runnable scheduled) {
        serverThread = Thread.currentThread();
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        tickCount++;
        overworld.advanceTime();
        overworld.tickEntities();
        for (ServerPlayer player : playerList.getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            if (!player.isRemoved() && !player.isPassenger()) {
                player.setOldPosAndRot();
                player.tickCount++;
                player.tick();
            }
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        if (scheduled != null) scheduled.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }

    /**
     * Host-internal: a player joins by name (offline UUID): placed on the flat ground at the spawn,
     * added to the level and the player list, then PlayerLoggedInEvent is posted.
     */
    public ServerPlayer joinPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        ServerPlayer player = new ServerPlayer(this, overworld, profile);
        player.moveTo(0.5, Level.FLAT_TOP_Y + 1, 0.5, 0.0F, 0.0F);
        profileCache.add(profile);
        playerList.add(player);
        overworld.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Host-internal: a player leaves: PlayerLoggedOutEvent is posted, then off the player list and out of the level. */
    public void leavePlayer(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.remove(player);
        if (!player.isRemoved()) player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** Host-internal: posts ServerStoppingEvent and keeps the saved data (once). */
    public void stopServer() {
        if (!running) return;
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        overworld.getDataStorage().saveAll();
    }
}
