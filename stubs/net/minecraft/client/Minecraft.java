// Stand-in for Minecraft's Minecraft.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

// The client: its player, level, screen, options and renderers. The client start (host) builds it,
// sets player/level/the single-player server and drives ticks and frames.
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    @Nullable private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public HitResult hitResult;
    @Nullable private Entity cameraEntity;
    @Nullable private IntegratedServer singleplayerServer;
    @Nullable private ServerData currentServer;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager;
    private final SoundManager soundManager;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    private volatile boolean running = true;
    private int fps;
    private int framesThisSecond;
    private long secondStart = System.nanoTime();

    public Minecraft(File gameDirectory, int width, int height) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = new Window(width, height);
        this.mainRenderTarget = new RenderTarget(width, height);
        this.options = new Options();
        this.font = new Font();
        this.gui = new Gui(this);
        this.textureManager = new TextureManager();
        this.soundManager = new SoundManager();
        this.entityRenderDispatcher = new EntityRenderDispatcher();
        this.gameRenderer = new GameRenderer();
        this.levelRenderer = new LevelRenderer();
        this.particleEngine = new ParticleEngine();
        resizeDisplay();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ReloadableResourceManager getReloadableResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public DeltaTracker.Timer getTimer() { return timer; }

    @Nullable public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(@Nullable IntegratedServer server) { this.singleplayerServer = server; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    /**
     * No code here ever sets currentServer, so this always gives null, while the real client
     * records the server it connects to.
     */
    @Nullable public ServerData getCurrentServer() { return currentServer; }

    @Nullable public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    @Nullable public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    // The game pauses under a pausing screen, in single player only.
    public boolean isPaused() {
        // Unlike the real client, this does not check whether the single-player server is open to
        // LAN, so a published game still pauses here.
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    // Closes the old screen (removed) and opens the new one at the gui size (added, init).
    public void setScreen(@Nullable Screen next) {
        if (screen != null && next != screen) screen.removed();
        // A null screen simply stays null here, even with no level loaded, while the real client
        // opens the title screen in that case and also grabs or releases the mouse when screens
        // change.
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // Applies the gui scale option (0 = as large as fits) and the window size; the open screen is re-laid out.
    public void resizeDisplay() {
        // The unicode-font argument is always false here, where the real client passes its
        // force-unicode option into the scale calculation.
        window.setGuiScale(window.calculateScale(options.guiScale().get(), false));
        mainRenderTarget.resize(window.getWidth(), window.getHeight());
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public int getFps() { return fps; }

    // Host-internal: counts a drawn frame; fps is the count of the last whole second.
    public void frameDone() {
        framesThisSecond++;
        long now = System.nanoTime();
        if (now - secondStart >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStart = now;
        }
    }

    // Runs the task on the client thread: at once when already there, else at the next runAllTasks.
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    // Host-internal: runs the tasks other threads queued.
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    public void stop() { running = false; }
    public boolean isRunning() { return running; }
}
