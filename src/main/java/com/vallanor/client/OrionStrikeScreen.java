/*
 * Lets a player plan a flying Orion drone's route and launch its carried munition from a tablet
 * map drawn at a reduced scale. One TabletMapView edits either the course plan or the strike plan,
 * chosen by the striking flag. Its change callback stores the edited plan and, on the course page,
 * sends the course to the server as soon as the target moves. Firing sends a CarryReleasePayload
 * and closes the screen, and tick closes it once the camera leaves the drone or the drone stops
 * flying. The strike target and altitude are static, so they survive reopening, and the laptop map
 * view saved at construction is restored on removal.
 */
package com.vallanor.client;

import com.vallanor.client.map.TabletMapView;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.OrionEntity;
import com.vallanor.item.MissionPlan;
import com.vallanor.mission.ClientTracks;
import com.vallanor.network.CarryReleasePayload;
import com.vallanor.network.DroneCoursePayload;
import com.vallanor.network.TrackPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mission screen for a flying Orion, on the shared tablet map.
 *
 * <p>Two pages. <b>Course</b> paints a route for the drone to fly. <b>Strike</b> paints the
 * release point with the {@link TabletMapView.Tool#TARGET target tool} and launches the carried
 * payload at it.
 */
public class OrionStrikeScreen extends Screen {

    // Bar and footer heights in draw pixels.
    private static final int BAR = 22;
    private static final int FOOT = 34;
    private static final int PANEL = 0xFF080C10;
    private static final int LINE = 0xFF1E2B38;

    /** Strike target remembered between openings of the screen. */
    private static Optional<BlockPos> marked = Optional.empty();
    /**
     * Static, so it is shared across openings and read through altitude(); it is sent as the last
     * field of CarryReleasePayload, and the stepper moves it in steps of ALTITUDE_STEP between 50
     * and 250.
     */
    private static int altitude = 50;
    private static final int ALTITUDE_STEP = 5;

    private final OrionEntity orion;
    private final TabletMapView map;
    /**
     * The shared map's view captured before this screen recentres it; removed() puts back its
     * first two entries with the current scale.
     */
    private final double[] laptopView;
    private boolean striking;
    /**
     * Guards removed() so the laptop view is restored only once.
     */
    private boolean closed;

    private MissionPlan strike;
    private MissionPlan course;
    /**
     * True while the course on the map matches the course last sent; render then shows the sent
     * line in green.
     */
    private boolean sent;
    /** The route last sent with the course — what {@link #sent} refers to. */
    private List<BlockPos> sentRoute = List.of();
    private TabletMapView.Tool tool = TabletMapView.Tool.WAYPOINT;

    private com.vallanor.client.TabletWidgets.Button launch;
    private com.vallanor.client.TabletWidgets.Stepper flightHeight;
    /**
     * Draw scale: init sets it to 2 / guiScale when the GUI scale exceeds 2, so at scale 4 it is
     * 0.5 and the screen draws as if at scale 2. Every mouse handler divides by it to reach draw
     * space.
     */
    private float k = 1f;

    public OrionStrikeScreen(OrionEntity orion) {
        super(Component.translatable("screen.vallanor.strike.title", orion.getType().getDescription()));
        this.orion = orion;
        laptopView = TabletMapView.saveView();

        // Opened from the camera with an aim point: that point becomes the strike target.
        Vec3 aim = OrionCameraView.aim();
        // A nonzero aim vector wins; a zero vector means no aim and falls back to the remembered
        // target. Only x and z matter, so y is 0.
        strike = MissionPlan.EMPTY.withTarget(aim.lengthSqr() > 0
                ? Optional.of(BlockPos.containing(aim.x, 0, aim.z)) : marked);
        // The course starts at the target the drone is already tracked towards, if any.
        course = MissionPlan.EMPTY.withTarget(currentTarget());
        striking = orion.carried() != null; // carrying, default to the payload page

        // The map serves both pages; which plan it edits is decided by the page.
        map = new TabletMapView(() -> striking ? strike : course, p -> {
            if (striking) {
                strike = p.withoutRoute(); // a release point carries no route
                marked = strike.target();
            } else {
                // A route-only edit or a cleared target does not count as a move, so neither one
                // resends.
                boolean moved = p.target().isPresent() && !p.target().equals(course.target());
                course = p;
                // Stays true only if it was true, the target did not move and the route equals the
                // one last sent; adding a waypoint clears it until the course is sent again.
                sent = sent && !moved && p.route().equals(sentRoute);
                // A moved target is sent at once, which sets sent back to true.
                if (moved) sendCourse();
            }
        });
        // The course begins wherever the drone currently is.
        map.setStart(() -> Optional.of(orion.position()));
        map.centerOn(orion.blockPosition());
        map.setTool(striking ? TabletMapView.Tool.TARGET : tool);
    }

    private Optional<BlockPos> currentTarget() {
        // The first track whose id equals the drone's entity id gives the target; with no match
        // the result is empty.
        for (TrackPayload.Track t : ClientTracks.tracks())
            if (t.id() == orion.getId())
                return Optional.of(BlockPos.containing(t.targetX(), 0, t.targetZ()));
        return Optional.empty();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the drone keeps flying
    }

    @Override
    protected void init() {
        double scale = minecraft.getWindow().getGuiScale();
        k = scale > 2d ? (float) (2d / scale) : 1f;
        // Width and height become draw-space sizes: a 480-pixel-wide screen at k 0.5 lays out as
        // 960, and all positions below use these values.
        width = Mth.ceil(width / k);
        height = Mth.ceil(height / k);
        map.setScissorScale(k);
        // The map fills the space between the top bar and the footer.
        map.setBounds(0, BAR, width, height - BAR - FOOT);

        // Page buttons start 12 pixels after the title, which is drawn at x 8.
        int tx = 8 + font.width(title) + 12;
        addRenderableWidget(new com.vallanor.client.TabletWidgets.Button(
                tx, 3, 56, 16, Component.translatable("screen.vallanor.strike.mode.course"), () -> select(false))
                .selected(() -> !striking));
        // The strike page button exists only for a banderol carrier; select and the Tab key apply
        // the same check.
        if (orion.carriesBanderols())
            addRenderableWidget(new com.vallanor.client.TabletWidgets.Button(
                    tx + 60, 3, 56, 16, Component.translatable("screen.vallanor.strike.mode.strike"), () -> select(true))
                    .selected(() -> striking));

        // Centres the 20-pixel buttons in the 34-pixel footer: 7 + 20 + 7.
        int y = height - FOOT + 7;
        launch = addRenderableWidget(new com.vallanor.client.TabletWidgets.Button(
                width - 8 - 76, y, 76, 20,
                Component.translatable("screen.vallanor.strike.launch"), this::fire).danger());
        // The back button sits 6 pixels left of launch; render uses its left edge to decide
        // whether the hint fits.
        addRenderableWidget(new com.vallanor.client.TabletWidgets.Button(
                width - 8 - 76 - 6 - 60, y, 60, 20,
                Component.translatable("screen.vallanor.strike.back"), this::onClose));

        flightHeight = addRenderableWidget(new com.vallanor.client.TabletWidgets.Stepper(
                8, height - FOOT + 18, 150, 13,
                Component.translatable("screen.vallanor.strike.altitude"),
                () -> altitude, v -> altitude = v, 50, () -> 250,
                ALTITUDE_STEP, m -> Component.translatable("gui.vallanor.map.scale", m)));
        // The page widgets exist only from here on, so visibility is set now.
        showPage();
    }

    public void select(boolean strikePage) {
        // Asking for the strike page without banderols lands on the course page.
        striking = strikePage && orion.carriesBanderols();
        map.setTool(striking ? TabletMapView.Tool.TARGET : tool);
        showPage();
    }

    /** Picks the course page's tool: waypoints or the target. */
    public void useTool(boolean waypoints) {
        tool = waypoints ? TabletMapView.Tool.WAYPOINT : TabletMapView.Tool.TARGET;
        // On the strike page the map keeps the target tool, and the chosen tool takes effect when
        // select returns to the course page.
        if (!striking) map.setTool(tool);
    }

    private void showPage() {
        // Before init the widgets do not exist yet.
        if (launch == null) return;
        launch.visible = striking;
        // Height is an arming parameter, so it is only shown on the strike page.
        flightHeight.visible = striking;
    }

    @Override
    public void tick() {
        // The screen only works while the player views through this drone and it flies.
        if (!OrionCameraView.active() || minecraft.getCameraEntity() != orion || !orion.isFlying()) {
            onClose();
            return;
        }
        // Recomputed every tick; Enter reads it as well, so it can lag one tick behind the plan.
        launch.active = orion.carried() != null && strike.target().isPresent();
    }

    private void fire() {
        // The carried load or target may have changed since the last tick.
        if (orion.carried() == null || strike.target().isEmpty()) return;
        var t = strike.target().get();
        // Aims at the centre of the target block, with y sent as NaN and the current altitude.
        PacketDistributor.sendToServer(
                new CarryReleasePayload(
                        orion.getId(), t.getX() + 0.5, Double.NaN, t.getZ() + 0.5, altitude));
        onClose();
    }

    /** Sends the painted course to the drone. */
    private void sendCourse() {
        // Without a target nothing is sent and sent keeps its value.
        if (course.target().isEmpty()) return;
        PacketDistributor.sendToServer(
                new DroneCoursePayload(
                        orion.getId(), course.route(), course.target().get()));
        sent = true;
        // Remembered so the map callback can tell whether later edits changed the route.
        sentRoute = course.route();
    }

    /** Restore the laptop's map position, keeping the current zoom. */
    @Override
    public void removed() {
        if (!closed) {
            closed = true;
            // Restores only the position; the zoom chosen here carries over.
            TabletMapView.restoreView(new double[] { laptopView[0], laptopView[1], TabletMapView.scale() });
        }
        super.removed();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Transparent — the world keeps rendering behind the screen.
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float partial) {
        // The pose is scaled by k, so the scaled width fills the window and the mouse must be
        // scaled the same way.
        int mouseX = (int) (realMouseX / k), mouseY = (int) (realMouseY / k);
        g.pose().pushPose();
        g.pose().scale(k, k, 1f);

        map.render(g, mouseX, mouseY, partial);

        // Bars are drawn after the map so they cover anything it paints over its edge. LINE is
        // the bottom pixel row of the bar.
        g.fill(0, 0, width, BAR, PANEL);
        g.fill(0, BAR - 1, width, BAR, LINE);
        g.drawString(font, title, 8, 7, 0xFFD6DEE8, false);
        GuidedMunition carried = orion.carried();
        if (striking) {
            Component load = carried == null ? Component.translatable("screen.vallanor.strike.empty")
                    : Component.translatable("screen.vallanor.strike.carry",
                            Component.translatable("screen.vallanor.tablet.short."
                                    + MunitionTypes.of(carried).id), orion.carriedCount());
            g.drawString(font, load, width - 8 - font.width(load), 7, carried == null ? 0xFF7F8C9A : 0xFFFFB347, false);
        }

        int fy = height - FOOT;
        g.fill(0, fy, width, height, PANEL);
        g.fill(0, fy, width, fy + 1, LINE);
        Component line, hint;
        boolean ready;
        if (striking) {
            ready = strike.target().isPresent();
            if (ready) {
                var p = strike.target().get();
                // Horizontal distance from the drone to the target block's centre, rounded.
                int dist = (int) Math.round(Math.hypot(p.getX() + 0.5 - orion.getX(), p.getZ() + 0.5 - orion.getZ()));
                // With nothing carried, the estimate assumes a banderol.
                double speed = carried != null ? MunitionTypes.of(carried).speed : MunitionTypes.BANDEROL.speed;
                // For example, 300 blocks at speed 20 gives round(15 + 1.5) = 17.
                int eta = (int) Math.round(dist / speed + 1.5); // +1.5s release beat
                line = Component.translatable("screen.vallanor.strike.target", p.getX(), p.getZ(), dist, eta);
            } else {
                line = Component.translatable("screen.vallanor.strike.no_target");
            }
            hint = Component.translatable("screen.vallanor.strike.hint");
        } else {
            ready = course.target().isPresent();
            if (ready) {
                var p = course.target().get();
                line = Component.translatable(sent ? "screen.vallanor.strike.course_sent"
                        : "screen.vallanor.strike.course", course.route().size(), p.getX(), p.getZ(),
                        (int) Math.round(courseLength()));
            } else {
                line = Component.translatable("screen.vallanor.strike.no_course");
            }
            hint = Component.translatable("screen.vallanor.strike.course_hint");
        }
        // Green once the course is sent, blue when a target exists, grey otherwise.
        g.drawString(font, line, 8, fy + 7, sent && !striking ? 0xFF3BD16F
                : ready ? 0xFF35C7FF : 0xFFD6DEE8, false);
        // The hint is drawn only if it ends at least 6 pixels before the back button.
        if (!striking && 8 + font.width(hint) < width - 8 - 76 - 6 - 60 - 6)
            g.drawString(font, hint, 8, fy + 19, 0xFF7F8C9A, false);

        // Widgets render inside the scaled pose, using scaled mouse coordinates.
        super.render(g, mouseX, mouseY, partial);
        g.pose().popPose();
    }

    /**
     * Sums horizontal legs from the drone through each waypoint to the target, using block
     * centres: a drone at (0.5, 0.5), a waypoint at (3, 4) and a target at (3, 10) give 5 + 6 =
     * 11.
     */
    private double courseLength() {
        double total = 0;
        double x = orion.getX(), z = orion.getZ();
        // A copy, so adding the target leaves the plan's route untouched.
        var points = new ArrayList<>(course.route());
        course.target().ifPresent(points::add);
        for (var p : points) {
            total += Math.hypot(p.getX() + 0.5 - x, p.getZ() + 0.5 - z);
            x = p.getX() + 0.5;
            z = p.getZ() + 0.5;
        }
        return total;
    }

    // Scaled mouse → draw coordinate space.
    @Override
    public boolean mouseClicked(double realX, double realY, int button) {
        double mouseX = realX / k, mouseY = realY / k;
        // Widgets get the click first, and the map only gets it if no widget uses it.
        return super.mouseClicked(mouseX, mouseY, button) || map.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double realX, double realY) {
        super.mouseMoved(realX / k, realY / k);
    }

    @Override
    public boolean mouseDragged(double realX, double realY, int button, double realDx, double realDy) {
        double mouseX = realX / k, mouseY = realY / k, dx = realDx / k, dy = realDy / k;
        // The map takes drags first, so panning works even when a drag starts over a widget.
        return map.mouseDragged(mouseX, mouseY, button, dx, dy)
                || super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double realX, double realY, int button) {
        double mouseX = realX / k, mouseY = realY / k;
        // Runs before the map handles the release: holding Shift makes this release place a
        // waypoint, and otherwise the chosen tool is restored.
        if (!striking)
            map.setTool(hasShiftDown() ? TabletMapView.Tool.WAYPOINT : tool);
        return map.mouseReleased(mouseX, mouseY, button) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double realX, double realY, double scrollX, double scrollY) {
        double mouseX = realX / k, mouseY = realY / k;
        // The map zooms on vertical scroll only.
        return map.mouseScrolled(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Tab switches pages, Enter launches or sends the course.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB && orion.carriesBanderols()) {
            select(!striking);
            return true;
        }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            // Relies on launch.active from the last tick.
            if (striking && launch.active) { fire(); return true; }
            // Resends the course even when it is unchanged.
            if (!striking && course.target().isPresent()) { sendCourse(); return true; }
        }
        return super.keyPressed(key, scan, modifiers);
    }

    public static int altitude() {
        return altitude;
    }

    /** Applies the given position to the map with its active tool. */
    public void mark(BlockPos pos) {
        // Goes through the map's change callback, so the plan of the current page changes.
        map.apply(pos);
    }

    static void open(OrionEntity orion) {
        Minecraft.getInstance().setScreen(new OrionStrikeScreen(orion));
    }
}
