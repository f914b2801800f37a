// Stand-in for Minecraft's client Main: a single-player game (integrated server and client) in one process.
package net.minecraft.client.main;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client start: loads the mods for the client, fires the client registration events, starts the
 * integrated server with the client's player, and runs 20 ticks a second (server tick, then client tick:
 * the mirror of the server's entities and the local player, key mappings, screen, particles, sounds)
 * with frames between them (camera, entity renderers, particles, GUI layers, the open screen).
 * Host-internal members are what tests drive the game with.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    private static final int CHUNK_RADIUS = 4;
    private static Main game;

    public final Minecraft minecraft;
    public final IntegratedServer server;
    public final ServerPlayer serverPlayer;
    public final Commands commands = new Commands();
    // The mouse over the screen, in gui pixels.
    public double mouseX, mouseY;
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> menuScreens;
    private final ConcurrentLinkedQueue<Object[]> entityEvents = new ConcurrentLinkedQueue<>();
    private final Set<Long> chunksLoaded = new HashSet<>();
    private AbstractContainerMenu serverMenu;
    private Entity serverCamera;
    private Vec3 syncedPos;
    private float syncedYRot, syncedXRot;

    // Starts the game once for this process (the mods load once); later calls return it.
    public static synchronized Main start() {
        if (game == null) game = new Main();
        return game;
    }

    public static void main(String[] args) throws InterruptedException {
        // The command-line arguments are ignored here, unlike Minecraft's Main, which parses
        // options such as --username and --gameDir from them; this one takes the game directory,
        // the player name and the debug scene from system properties.
        Main g = start();
        String scene = System.getProperty("vallanor.uiShot");
        LOGGER.info(scene == null ? "Single-player game running; Ctrl-C stops it"
                : "Running debug scene '{}' until it stops the client", scene);
        // Ctrl-C stops the game as closing the window would: the loop ends, the player logs out, the server stops.
        Thread loop = Thread.currentThread();
        boolean[] killed = {false};
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            killed[0] = true;
            g.minecraft.stop();
            try {
                loop.join(10_000L);
            } catch (InterruptedException ignored) {
            }
        }));
        g.run();
        g.stop();
        if (!killed[0]) System.exit(0);
    }

    private Main() {
        ModLoader.load(Dist.CLIENT);
        minecraft = new Minecraft(new File(System.getProperty("vallanor.gameDir", ".")), 854, 480);

        RegisterKeyMappingsEvent keys = ModLoader.postModBusEvent(new RegisterKeyMappingsEvent());
        ModLoader.postModBusEvent(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        ModLoader.postModBusEvent(new RegisterShadersEvent(minecraft.getResourceManager()));
        ModLoader.postModBusEvent(new RegisterClientReloadListenersEvent(minecraft.getReloadableResourceManager()));
        ModLoader.postModBusEvent(new RegisterClientExtensionsEvent());
        EntityRenderersEvent.RegisterRenderers renderers = ModLoader.postModBusEvent(new EntityRenderersEvent.RegisterRenderers());
        minecraft.getEntityRenderDispatcher().registerRenderers(renderers.renderers());
        RegisterGuiLayersEvent layers = ModLoader.postModBusEvent(new RegisterGuiLayersEvent());
        minecraft.gui.setLayers(layers.layers());
        menuScreens = ModLoader.postModBusEvent(new RegisterMenuScreensEvent()).screens();
        ModLoader.postModBusEvent(new SoundEngineLoadEvent());
        minecraft.getReloadableResourceManager().reload();
        LOGGER.info("Registered {} entity renderers, {} key mappings, {} GUI layers, {} menu screens",
                renderers.renderers().size(), keys.mappings().size(),
                layers.layers().size() - VanillaGuiLayers.ORDER.size(), menuScreens.size());

        server = new IntegratedServer();
        minecraft.setSingleplayerServer(server);
        for (TicketController c : RegisterTicketControllersEvent.controllers()) c.validate(server.overworld());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        serverPlayer = server.joinPlayer(System.getProperty("vallanor.player", "Dev"));

        ClientLevel level = new ClientLevel();
        level.blockSource = server.overworld();
        minecraft.level = level;
        minecraft.particleEngine.setLevel(level);
        LocalPlayer player = new LocalPlayer(level, serverPlayer.getGameProfile(), new ClientPacketListener());
        player.setId(serverPlayer.getId());
        player.setUUID(serverPlayer.getUUID());
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        player.input = new KeyboardInput(minecraft.options);
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        level.addEntity(player);
        syncedPos = player.position();
        syncedYRot = player.getYRot();
        syncedXRot = player.getXRot();
        mouseX = minecraft.getWindow().getGuiScaledWidth() / 2.0;
        mouseY = minecraft.getWindow().getGuiScaledHeight() / 2.0;

        NetworkRegistry.clientPlayerOf = p -> p == serverPlayer ? minecraft.player : null;
        NetworkRegistry.serverPlayerOfClient = () -> serverPlayer;
        ServerLevel.entityEventSink = (entity, id) -> entityEvents.add(new Object[] {entity.getId(), id});
        ServerPlayer.messageSink = (to, message, actionBar) -> {
            if (to == serverPlayer && minecraft.player != null) minecraft.player.displayClientMessage(message, actionBar);
        };
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.gameMode, player));
        pull();
        LOGGER.info("{} joined the single-player game", serverPlayer.getScoreboardName());
    }

    // Ticks 20 times a second and draws frames between ticks (up to the frame rate limit) until the client stops.
    public void run() throws InterruptedException {
        long next = System.nanoTime();
        // The limit is clamped to between 1 and 60 frames a second here, while Minecraft itself
        // allows higher limits.
        long frameNanos = 1_000_000_000L / Math.max(1, Math.min(60, minecraft.options.framerateLimit().get()));
        while (minecraft.isRunning()) {
            tick();
            next += 50_000_000L;
            long now;
            while ((now = System.nanoTime()) < next && minecraft.isRunning()) {
                frame(1.0F - (next - now) / 50_000_000.0F);
                long wait = Math.min(frameNanos, next - System.nanoTime());
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
            if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
        }
    }

    // One game tick: the server's (unless paused), then the client's.
    public void tick() {
        minecraft.runAllTasks();
        boolean paused = minecraft.isPaused();
        // The integrated server ticks on this same thread, just before the client does, unlike
        // Minecraft, whose integrated server runs on its own thread and talks to the client over a
        // connection.
        if (!paused) server.runTick(null);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        minecraft.gui.tick();
        LocalPlayer player = minecraft.player;
        if (!paused) {
            pick();
            player.input.tick(player.isShiftKeyDown(), 0.3F);
            player.setShiftKeyDown(player.input.shiftKeyDown);
            ClientLevel level = minecraft.level;
            pull();
            if (!player.isPassenger()) level.tickNonPassenger(player);
            level.tickEntities();
            push();
            minecraft.particleEngine.tick();
        }
        if (minecraft.screen != null) minecraft.screen.tick();
        minecraft.getSoundManager().tick(paused);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // After the tick listeners, which take the key clicks their own state calls for (a seated console's use key).
        if (!paused && minecraft.screen == null) {
            handleKeybinds();
            syncMenu();
        }
    }

    // Ticks n times with a frame after each.
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
            frame(1.0F);
        }
    }

    // One frame: the view events, the level's entities through their renderers, particles, hands, GUI layers, the screen.
    public void frame(float partialTick) {
        Minecraft mc = minecraft;
        boolean paused = mc.isPaused();
        mc.getTimer().update(partialTick, 1.0F, paused);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Entity cameraEntity = mc.getCameraEntity();
        if (mc.level != null && cameraEntity != null) {
            Camera camera = mc.gameRenderer.getMainCamera();
            CameraType type = mc.options.getCameraType();
            camera.setup(mc.level, cameraEntity, !type.isFirstPerson(), type.isMirrored(), partialTick);
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                    new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.getYRot(), camera.getXRot(), 0.0F));
            double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partialTick, mc.options.fov().get())).getFOV();
            float far = mc.gameRenderer.getRenderDistance();
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, 0.7F, 0.8F, 1.0F));
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, camera.getFluidInCamera(),
                    camera, partialTick, far * 0.75F, far));
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                    mc.getWindow().getWidth() / (float) mc.getWindow().getHeight(), 0.05F, mc.gameRenderer.getDepthFar());
            Matrix4f modelView = new Matrix4f().rotateZ((float) Math.toRadians(angles.getRoll()))
                    .rotateX((float) Math.toRadians(angles.getPitch())).rotateY((float) Math.toRadians(angles.getYaw() + 180.0F));
            PoseStack pose = new PoseStack();
            // These stage events fire with no sky, terrain or weather drawn; entities and
            // particles are all that this frame draws, unlike Minecraft's level renderer.
            stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, modelView, projection, camera);
            mc.levelRenderer.renderEntities(mc.level, camera, new Frustum(modelView, projection), partialTick, pose, buffers);
            stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, modelView, projection, camera);
            mc.particleEngine.render(camera, partialTick);
            stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, modelView, projection, camera);
            stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, pose, modelView, projection, camera);
            if (type.isFirstPerson() && !mc.options.hideGui && mc.player != null && cameraEntity == mc.player) {
                for (InteractionHand hand : InteractionHand.values())
                    NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, mc.player.getItemInHand(hand), partialTick));
            }
        }
        GuiGraphics graphics = new GuiGraphics(mc, buffers);
        if (mc.player != null) mc.gui.render(graphics, mc.getTimer());
        if (mc.screen != null) mc.screen.render(graphics, (int) mouseX, (int) mouseY, partialTick);
        buffers.endBatch();
        mc.frameDone();
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f modelView, Matrix4f projection, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, modelView, projection, minecraft.getTimer(), camera));
    }

    // Stops the game: the client logs out, the server stops.
    public void stop() {
        minecraft.stop();
        if (minecraft.player != null)
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, minecraft.player));
        server.stopServer();
        LOGGER.info("Stopped");
    }

    // ---- input ----

    // The host's own key mappings the player pressed: attack and use.
    private void handleKeybinds() {
        // Only attack and use are handled; Minecraft's client also handles keys such as inventory,
        // drop, swap hands, hotbar slots and chat at this point.
        while (minecraft.options.keyAttack.consumeClick()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, minecraft.options.keyAttack, InteractionHand.MAIN_HAND));
            if (!event.isCanceled() && minecraft.hitResult instanceof EntityHitResult hit) attack(hit.getEntity());
        }
        while (minecraft.options.keyUse.consumeClick()) startUseItem();
    }

    // The use key: for each hand, the entity looked at is interacted with, else the item is used.
    public void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, minecraft.options.keyUse, hand));
            if (event.isCanceled()) return;
            // A block under the crosshair is not used on: Minecraft's use key first tries the item
            // on the block, and it also sets a short repeat delay that this stub lacks.
            if (minecraft.hitResult instanceof EntityHitResult hit
                    && interact(hit.getEntity(), hand).consumesAction()) return;
            if (minecraft.player.getItemInHand(hand).isEmpty()) continue;
            if (useItem(hand).consumesAction()) return;
        }
    }

    // The item in the hand is used on the client, then on the server (whose result replaces its stack).
    public InteractionResult useItem(InteractionHand hand) {
        LocalPlayer player = minecraft.player;
        InteractionResultHolder<ItemStack> client = player.getItemInHand(hand).use(minecraft.level, player, hand);
        ItemStack held = serverPlayer.getItemInHand(hand);
        // The server's use is called on the stack directly, with no item cooldown check and no
        // right-click item event, both of which Minecraft's server-side item use goes through.
        InteractionResultHolder<ItemStack> result = held.use(serverPlayer.level(), serverPlayer, hand);
        if (result.getObject() != held) serverPlayer.setItemInHand(hand, result.getObject());
        return client.getResult();
    }

    // Interacts with a client entity: the event, then (unless cancelled here) the server's event and interaction.
    public InteractionResult interact(Entity target, InteractionHand hand) {
        LocalPlayer player = minecraft.player;
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        Entity onServer = serverCopy(target);
        if (onServer != null) interactOn(serverPlayer, onServer, hand);
        return interactOn(player, target, hand);
    }

    private static InteractionResult interactOn(Player player, Entity target, InteractionHand hand) {
        if (!player.level().isClientSide()) {
            PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
            if (event.isCanceled()) return event.getCancellationResult();
        }
        InteractionResult result = target.interact(player, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof LivingEntity living)
            return stack.getItem().interactLivingEntity(stack, player, living, hand);
        return InteractionResult.PASS;
    }

    // Attacks a client entity: its server copy is hurt by the server's player.
    public void attack(Entity target) {
        Entity onServer = serverCopy(target);
        // Every attack deals a fixed 1.0 damage here; a Minecraft player's attack takes its damage
        // from the attack damage attribute and the attack cooldown, and it can crit and knock
        // back.
        if (onServer != null) onServer.hurt(serverPlayer.level().damageSources().source(DamageTypes.PLAYER_ATTACK, serverPlayer), 1.0F);
    }

    // Clicks a key mapping once (as a key press does), with it held down for the next tick.
    public void press(KeyMapping key) {
        KeyMapping.click(key.getKey());
        key.setDown(true);
        tick();
        key.setDown(false);
        frame(1.0F);
    }

    // Looks at a position: the local player turns to face it and the pick is redone.
    public void lookAt(Vec3 at) {
        LocalPlayer player = minecraft.player;
        Vec3 d = at.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        pick();
    }

    // What the crosshair is on: the nearest entity within reach, else the block.
    private void pick() {
        LocalPlayer player = minecraft.player;
        // One reach serves both blocks and entities here, whereas Minecraft picks entities only up
        // to 3 blocks in survival, less than the block reach.
        double reach = player.isCreative() ? 5.0 : 4.5;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(reach));
        HitResult block = minecraft.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double blockDist = block.getLocation().distanceToSqr(eye);
        AABB area = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end, area,
                e -> !e.isSpectator() && e.isPickable() && e != player.getVehicle(), blockDist);
        minecraft.hitResult = entity != null ? entity : block;
    }

    // ---- the mirror ----

    // The server's copy of a client entity (a part maps to the same part of its parent's server copy).
    public Entity serverCopy(Entity client) {
        if (client == minecraft.player) return serverPlayer;
        if (client instanceof PartEntity<?> part) {
            Entity parent = serverCopy(part.getParent());
            PartEntity<?>[] mine = part.getParent().getParts(), theirs = parent == null ? null : parent.getParts();
            if (mine == null || theirs == null) return null;
            for (int i = 0; i < mine.length && i < theirs.length; i++) if (mine[i] == part) return theirs[i];
            return null;
        }
        return server.overworld().getEntity(client.getId());
    }

    // Brings the client level to the server's state: time, entities (added, removed, moved as the client moves
    // them, by lerpTo, unless this client drives them), their data and riding, the local player's state, its open
    // menu, queued entity events and chunk loads.
    private void pull() {
        // State is copied from object to object between the server and client levels each tick,
        // whereas Minecraft's single-player client gets it from the integrated server as network
        // packets.
        ServerLevel from = server.overworld();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        level.setGameTime(from.getGameTime());
        level.setDayTime(from.getDayTime());

        List<Entity> served = new ArrayList<>();
        for (Entity e : from.allEntities()) {
            if (e.isRemoved() || e instanceof Player) continue;
            served.add(e);
            Entity copy = level.getEntity(e.getId());
            if (copy != null && copy.getType() != e.getType()) {
                level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
                copy = null;
            }
            if (copy == null) {
                copy = e.getType().create(level);
                if (copy == null) continue;
                copy.recreateFromPacket(new ClientboundAddEntityPacket(e));
                copy.getEntityData().assignValues(e.getEntityData().packAll());
                level.addEntity(copy);
                continue;
            }
            copy.getEntityData().assignValues(e.getEntityData().packAll());
            if (copy.isControlledByLocalInstance()) continue;
            copy.lerpTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), 3);
            copy.setYHeadRot(e.getYHeadRot());
            copy.lerpMotion(e.getDeltaMovement().x, e.getDeltaMovement().y, e.getDeltaMovement().z);
        }
        Set<Integer> ids = new HashSet<>();
        for (Entity e : served) ids.add(e.getId());
        for (Entity e : level.allEntities())
            if (e != player && !ids.contains(e.getId())) level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
        for (Entity e : served) ride(level.getEntity(e.getId()), e);
        ride(player, serverPlayer);

        // What the server changed of the local player since the last push wins; the rest is the client's.
        if (serverPlayer.getYRot() != syncedYRot || serverPlayer.getXRot() != syncedXRot) {
            player.setYRot(serverPlayer.getYRot());
            player.setXRot(serverPlayer.getXRot());
        }
        if (!serverPlayer.position().equals(syncedPos)) player.setPos(serverPlayer.position());
        player.setHealth(serverPlayer.getHealth());
        Inventory inv = serverPlayer.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) player.getInventory().setItem(i, inv.getItem(i).copy());
        player.getAbilities().instabuild = serverPlayer.getAbilities().instabuild;
        minecraft.gameMode.setLocalMode(serverPlayer.gameMode.getGameModeForPlayer());
        syncMenu();
        // The server's camera for the player (spectating an entity) is the client's camera entity.
        Entity camera = serverPlayer.getCamera();
        if (camera != serverCamera) {
            Entity copy = camera == serverPlayer ? player : level.getEntity(camera.getId());
            if (copy != null) {
                serverCamera = camera;
                minecraft.setCameraEntity(copy);
            }
        }

        for (Object[] ev; (ev = entityEvents.poll()) != null; ) {
            Entity e = level.getEntity((Integer) ev[0]);
            if (e != null) e.handleEntityEvent((Byte) ev[1]);
        }
        // Each chunk coordinate within 4 chunks of the player gets one Load event for the life of
        // the game and never an Unload, unlike Minecraft, which loads and unloads chunks as the
        // player moves.
        int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
        for (int x = cx - CHUNK_RADIUS; x <= cx + CHUNK_RADIUS; x++)
            for (int z = cz - CHUNK_RADIUS; z <= cz + CHUNK_RADIUS; z++)
                if (chunksLoaded.add(((long) x << 32) | (z & 0xFFFFFFFFL)))
                    NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunk(x, z), level, false));
    }

    // Sends the server what this client moves: its player (rotation always, position on foot) and what it drives.
    private void push() {
        LocalPlayer player = minecraft.player;
        serverPlayer.setYRot(player.getYRot());
        serverPlayer.setXRot(player.getXRot());
        serverPlayer.setYHeadRot(player.getYRot());
        if (!player.isPassenger()) serverPlayer.setPos(player.position());
        serverPlayer.setShiftKeyDown(player.isShiftKeyDown());
        serverPlayer.getInventory().selected = player.getInventory().selected;
        for (Entity copy : minecraft.level.allEntities()) {
            if (copy == player || !copy.isControlledByLocalInstance()) continue;
            Entity e = server.overworld().getEntity(copy.getId());
            if (e != null) e.absMoveTo(copy.getX(), copy.getY(), copy.getZ(), copy.getYRot(), copy.getXRot());
        }
        syncedPos = serverPlayer.position();
        syncedYRot = serverPlayer.getYRot();
        syncedXRot = serverPlayer.getXRot();
    }

    private void ride(Entity copy, Entity original) {
        if (copy == null) return;
        Entity vehicle = original.getVehicle() == null ? null : minecraft.level.getEntity(original.getVehicle().getId());
        if (copy.getVehicle() == vehicle) return;
        if (vehicle == null) copy.stopRiding();
        else copy.startRiding(vehicle, true);
    }

    // A menu the server opened for the player opens its registered screen here; closed there, closed here.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void syncMenu() {
        AbstractContainerMenu open = serverPlayer.containerMenu;
        AbstractContainerMenu mine = minecraft.player.containerMenu;
        if (open != null && open == serverMenu && mine != null) {
            // The open menu's slots and data, as the server's menu holds them.
            for (int i = 0; i < open.slots.size() && i < mine.slots.size(); i++) {
                ItemStack there = open.slots.get(i).getItem();
                if (!ItemStack.matches(there, mine.slots.get(i).getItem())) mine.slots.get(i).set(there.copy());
            }
            for (int i = 0; i < open.dataCount(); i++) mine.setData(i, open.getData(i));
            return;
        }
        if (open != null && open == serverMenu) {
            // Closed here: closed on the server too.
            serverPlayer.closeContainer();
            serverMenu = null;
            return;
        }
        if (open == serverMenu) return;
        serverMenu = open;
        LocalPlayer player = minecraft.player;
        if (open == null) {
            player.containerMenu = null;
            if (minecraft.screen instanceof AbstractContainerScreen<?>) minecraft.setScreen(null);
            return;
        }
        MenuScreens.ScreenConstructor factory = menuScreens.get(open.getType());
        // A menu type with no registered screen is skipped silently here; Minecraft logs a warning
        // for such a type.
        if (factory == null) return;
        AbstractContainerMenu menu = open.getType().create(open.containerId, player.getInventory());
        player.containerMenu = menu;
        minecraft.setScreen(factory.create(menu, player.getInventory(), serverPlayer.containerTitle));
    }
}
