package com.vallanor.client;

import com.vallanor.client.map.MapIcons;
import com.vallanor.client.map.TabletMapView;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.item.MissionPlan;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * The jet's strike planner: the tablet's map view used to set, switch between and clear two
 * target points, with distance and flight time shown for each.
 */
public class JetStrikeScreen extends Screen {
    private static final int BAR = 22;
    private static final int FOOT = 34;
    private static final int PANEL = 0xFF080C10;
    private static final int LINE = 0xFF1E2B38;

    private final Su24mEntity jet;
    private final TabletMapView map;
    /** The laptop map's view from before this screen opened; its pan is restored on close. */
    private final double[] laptopView;
    /**
     * The map's plan getter and setter read this at each call, so changing it moves editing to the
     * other target.
     */
    private int slot;
    /**
     * Makes the view restore in removed() happen once.
     */
    private boolean closed;
    /** The GUI scale expressed as a screen-coordinate divisor — see init(). */
    private float k = 1.0F;

    public JetStrikeScreen(Su24mEntity jet) {
        super(Component.translatable("screen.vallanor.jet_strike.title"));
        this.jet = jet;
        // Saved before centerOn below moves the pan, so the view restored on close is the one from
        // before.
        this.laptopView = TabletMapView.saveView();
        this.map = new TabletMapView(
                () -> MissionPlan.EMPTY.withTarget(Optional.ofNullable(JetClient.target(slot))),
                plan -> JetClient.setTarget(slot, plan.target().orElse(null)));
        map.setStart(() -> Optional.of(jet.position()));
        map.centerOn(jet.blockPosition());
        map.setTool(TabletMapView.Tool.TARGET);
        // Both stored points and their slot numbers, so the planner shows the whole pending
        // set, not just the slot being edited.
        map.setOverlay((g, m) -> {
            for (int i = 0; i < JetClient.TARGETS; i++) {
                BlockPos t = JetClient.target(i);
                if (t == null) continue;
                float x = (float) m.screenX(t.getX() + 0.5), y = (float) m.screenY(t.getZ() + 0.5);
                // Only the other slots get a dimmed marker here; the edited slot's point comes
                // through the map's plan.
                if (i != slot)
                    MapIcons.draw(g, MapIcons.Icon.TARGET, x, y, 22f, 0, MapIcons.alpha(0xFFFFFF, 0.55f));
                g.drawString(font, Integer.toString(i + 1), Math.round(x + 10), Math.round(y - 13),
                        i == slot ? 0xFFFFB347 : 0xFFD6DEE8, true);
            }
        });
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // Above GUI scale 2 the screen is drawn at an effective scale of 2 and the cursor is
        // divided back by k.  Everything below works in screen coordinates from here on.
        double gs = minecraft.getWindow().getGuiScale();
        // Example: GUI scale 4 gives k 0.5, so a 480 wide GUI becomes 960 screen units, drawn at
        // half size.
        this.k = gs > 2.0 ? (float) (2.0 / gs) : 1.0f;
        // Rounded up so the scaled area covers the whole window.
        this.width = Mth.ceil(this.width / k);
        this.height = Mth.ceil(this.height / k);

        map.setScissorScale(k);
        map.setBounds(0, BAR, width, height - BAR - FOOT);

        // Target slot switchers sit in the bar after the title; clicking one makes it the slot
        // being edited.
        int tx = 8 + font.width(title) + 12;
        for (int i = 0; i < JetClient.TARGETS; i++) {
            final int n = i;
            addRenderableWidget(new TabletWidgets.Button(tx + i * 64, 3, 60, 16,
                    Component.translatable("screen.vallanor.jet_strike.slot", i + 1), () -> this.slot = n)
                    .selected(() -> this.slot == n));
        }
        int y = height - FOOT + 7;
        addRenderableWidget(new TabletWidgets.Button(width - 8 - 70, y, 70, 20,
                Component.translatable("screen.vallanor.jet_strike.done"), this::onClose));
        // Clear sits left of Done; together they take 70 + 6 + 70 = 146 units, the width the hint
        // check in render() keeps free.
        addRenderableWidget(new TabletWidgets.Button(width - 8 - 70 - 6 - 70, y, 70, 20,
                Component.translatable("screen.vallanor.jet_strike.clear"), () -> JetClient.clearTargets()).danger());
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The planner only works for a rider of this jet; leaving it or losing the jet closes the
        // screen.
        if (mc.player == null || mc.player.getVehicle() != jet || jet.isRemoved() || jet.isWreck()) onClose();
    }

    @Override
    public void removed() {
        if (!closed) {
            closed = true;
            // The laptop map gets its earlier pan back, keeping the current zoom.
            double[] laptop = laptopView;
            // Pan from the saved view, zoom from the current scale.
            TabletMapView.restoreView(new double[]{laptop[0], laptop[1], TabletMapView.scale()});
        }
        super.removed();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // The map is the backdrop — no dim panel.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cursor turned into screen coordinates first; the pose scale below maps screen
        // coordinates back onto the GUI.
        mx = (int) (mx / k);
        my = (int) (my / k);
        g.pose().pushPose();
        g.pose().scale(k, k, 1f);

        // Drawn first so the bars cover its edges.
        map.render(g, mx, my, pt);

        g.fill(0, 0, width, BAR, PANEL);
        g.fill(0, BAR - 1, width, BAR, LINE);
        g.drawString(font, title, 8, 7, 0xFFD6DEE8, false);
        int n = jet.missiles();
        Component carry = n > 0 ? Component.translatable("hud.vallanor.jet.weapon", n)
                : Component.translatable("hud.vallanor.jet.no_weapon");
        g.drawString(font, carry, width - 8 - font.width(carry), 7,
                n > 0 ? 0xFFFFB347 : 0xFF7F8C9A, false);

        int fy = height - FOOT;
        g.fill(0, fy, width, height, PANEL);
        g.fill(0, fy, width, fy + 1, LINE);
        // One line per target slot with its distance and estimated flight time; the selected
        // slot is highlighted.
        for (int i = 0; i < JetClient.TARGETS; i++) {
            BlockPos t = JetClient.target(i);
            Component row;
            if (t != null) {
                // Horizontal distance only, from the block centre.
                int dist = (int) Math.round(Math.hypot(t.getX() + 0.5 - jet.getX(), t.getZ() + 0.5 - jet.getZ()));
                // Distance over the missile's speed plus a fixed 2.2, rounded.
                int flight = (int) Math.round(dist / MunitionTypes.STORM_SHADOW.speed + 2.2);
                row = Component.translatable("screen.vallanor.jet_strike.target",
                        i + 1, t.getX(), t.getZ(), dist, flight);
            } else row = Component.translatable("screen.vallanor.jet_strike.none", i + 1);
            g.drawString(font, row, 8, fy + 5 + i * 11,
                    i == slot ? 0xFF35C7FF : t != null ? 0xFFD6DEE8 : 0xFF7F8C9A, false);
        }
        Component hint = Component.translatable("screen.vallanor.jet_strike.hint");
        // The hint is drawn only if its right edge stays left of the 146-wide button block and its
        // 6 and 8 unit margins.
        if (width / 2 + font.width(hint) / 2 < width - 8 - 146 - 6)
            g.drawString(font, hint, (width - font.width(hint)) / 2, BAR + 6, 0xFF7F8C9A, true);

        // Widgets draw inside the scaled pose with the converted cursor, so they line up with the
        // screen coordinates set in init().
        super.render(g, mx, my, pt);
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        mx /= k; my /= k;
        // Buttons get a click before the map, so a click on a bar button never places a target.
        return super.mouseClicked(mx, my, b) || map.mouseClicked(mx, my, b);
    }

    @Override
    public void mouseMoved(double mx, double my) { super.mouseMoved(mx / k, my / k); }

    @Override
    public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        mx /= k; my /= k; dx /= k; dy /= k;
        // Drag, release and scroll go to the map first.
        return map.mouseDragged(mx, my, b, dx, dy) || super.mouseDragged(mx, my, b, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int b) {
        mx /= k; my /= k;
        return map.mouseReleased(mx, my, b) || super.mouseReleased(mx, my, b);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        mx /= k; my /= k;
        return map.mouseScrolled(mx, my, sy) || super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Tab / 1 / 2 switch the target being edited; Enter closes the screen.
        if (key == GLFW.GLFW_KEY_TAB) {
            slot = (slot + 1) % JetClient.TARGETS;
            return true;
        }
        // GLFW digit key codes are consecutive, so keys 1 up to TARGETS map to slots 0 up to
        // TARGETS - 1.
        if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + JetClient.TARGETS) {
            slot = key - GLFW.GLFW_KEY_1;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
