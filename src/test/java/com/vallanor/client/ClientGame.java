package com.vallanor.client;

import java.util.function.Supplier;

import com.vallanor.client.map.TabletMapView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;

/** The screen tests' single-player game (the stand-in's client start), and the few moves they make in it. */
abstract class ClientGame {
    /**
     * Started once and shared by every test class, so reset must undo whatever a test leaves in
     * the world.
     */
    static final Main game = Main.start();
    static final Minecraft mc = game.minecraft;
    static final ServerPlayer sp = game.serverPlayer;

    static {
        // Fixed screen points in tests, such as (20, 53) in MarkingScreenTest, assume a GUI scale
        // of 1.
        mc.options.guiScale().set(1);
        mc.resizeDisplay();
    }

    static ServerLevel level() {
        return game.server.overworld();
    }

    @AfterEach
    void reset() {
        mc.setScreen(null);
        sp.stopRiding();
        sp.closeContainer();
        // Players are kept: discarding the server player would end the game all tests share.
        for (Entity e : level().allEntities()) if (!(e instanceof Player)) e.discard();
        sp.getInventory().clearContent();
        // spawn places things relative to x 0.5, z 0.5 with the player facing +z, so each test
        // starts from exactly here.
        sp.teleportTo(level(), 0.5, Level.FLAT_TOP_Y + 1, 0.5, 0.0F, 0.0F);
        // An empty literal message makes hint() return null, so a key left by the last test can't
        // pass the next one.
        mc.gui.setOverlayMessage(Component.empty(), false);
        // Two ticks let the client see the discards and the teleport before the next test starts.
        game.ticks(2);
    }

    /** An entity of the type on the ground `ahead` blocks before the player (who faces +z), facing `yaw`. */
    static <T extends Entity> T spawn(Supplier<? extends EntityType<T>> type, double ahead, float yaw) {
        T e = type.get().create(level());
        // For example, ahead 8 puts it at x 0.5, z 8.5, eight blocks in front of the reset player.
        e.moveTo(0.5, Level.FLAT_TOP_Y + 1, 0.5 + ahead, yaw, 0.0F);
        level().addFreshEntity(e);
        // One tick so the client has its copy before client() or use() looks it up by id.
        game.ticks(1);
        return e;
    }

    /** The client's copy of a server entity. */
    @SuppressWarnings("unchecked")
    static <T extends Entity> T client(T server) {
        // Gives null if the client has not received the entity yet.
        return (T) mc.level.getEntity(server.getId());
    }

    static void hold(Item item) {
        sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        game.ticks(1);
    }

    /** Clicks (press and release at its middle) the open screen's widget labelled with the translation key. */
    static void click(String key) {
        AbstractWidget w = widget(key);
        // The exact centre, e.g. x 10 and width 100 give 60.
        double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
        // Kept because the click may close the screen and null mc.screen; the release must still
        // reach the same screen.
        var screen = mc.screen;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        game.ticks(1);
    }

    static AbstractWidget widget(String key) {
        // A frame is drawn first, so the lookup sees the widgets as the screen last rendered them.
        game.frame(1.0F);
        // Only visible widgets count, and the first match in children() order wins.
        for (GuiEventListener l : mc.screen.children())
            if (l instanceof AbstractWidget w && w.visible && w.getMessage().getContents() instanceof TranslatableContents t
                    && t.getKey().equals(key)) return w;
        throw new AssertionError("No widget '" + key + "' on " + mc.screen);
    }

    /** Looks at the client copy of a server entity and presses use. */
    static void use(Entity server) {
        game.lookAt(client(server).getBoundingBox().getCenter());
        game.press(mc.options.keyUse);
    }

    static void type(String text) {
        // Only charTyped is sent, with no key presses, so only character handlers see the text.
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
        game.ticks(1);
    }

    /** Clicks the world position on the open screen's map (its TabletMapView field `map`), centred there first. */
    static void clickMap(BlockPos at) {
        clickMap(at, 0);
    }

    /** The same with a mouse button: 0 left (places the map's point), 1 right (removes the one there). */
    static void clickMap(BlockPos at, int button) {
        try {
            // getDeclaredField searches only the screen's own class, so the field must be declared
            // there, not in a superclass.
            var f = mc.screen.getClass().getDeclaredField("map");
            f.setAccessible(true);
            var map = (TabletMapView) f.get(mc.screen);
            // Centring first keeps the point inside the drawn map however far away it lies.
            map.centerOn(at);
            // The +0.5 aims at the block's centre; the Y of `at` is never used.
            double x = map.screenX(at.getX() + 0.5), y = map.screenY(at.getZ() + 0.5);
            var screen = mc.screen;
            screen.mouseClicked(x, y, button);
            screen.mouseReleased(x, y, button);
            game.ticks(1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The translation key of the action-bar message the client shows, or null. */
    static String hint() {
        var m = mc.gui.getOverlayMessage();
        // A literal message gives null too, not only a missing one.
        return m != null && m.getContents() instanceof TranslatableContents t ? t.getKey() : null;
    }

    /** Presses Escape on the open screen. */
    static void escape() {
        // 256 is GLFW's Escape key code.
        mc.screen.keyPressed(256, 0, 0);
        game.ticks(1);
    }
}
