/*
 * Renders a pannable, zoomable top-down map inside one rectangle of a screen, and turns mouse
 * input there into mission-plan edits, launcher selection and reload requests. The camera centre
 * and the scale are static, so every instance, and every reopening of the screen, shares one view
 * until forgetView, restoreView or input changes it. The owning screen must call setBounds before
 * drawing or handling input. It may then move the projection point, add covered rectangles and
 * supply the plan, the edit callback, launchers, a start point and an overlay through the setters.
 * Each frame, render clips to the field and paints the background, terrain tiles, grid, route,
 * overlay, hits, sites, own and foreign forces, vignette and info pill in that order, so later
 * layers sit on top. World X/Z reach the screen only through sx/sy.
 */
package com.vallanor.client.map;

import com.vallanor.client.Geom;
import com.vallanor.client.JamClient;
import com.vallanor.client.JetClient;
import com.vallanor.client.RadarClient;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Jamming;
import com.vallanor.entity.LauncherTruckEntity;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.item.MissionPlan;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.mission.ClientTracks;
import com.vallanor.network.JammersPayload;
import com.vallanor.network.SitesPayload;
import com.vallanor.network.TrackPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Поле карты планшета: рисует местность, план миссии, свои и чужие силы и принимает ввод мыши.
 * Вид (центр и масштаб) хранится в статических полях и общий для всех экземпляров;
 * {@link #screenX}/{@link #screenY} переводят мировые координаты в экранные.
 */
public class TabletMapView {
    /** Цвет зоны обзора РЛС и цвет зоны подавления РЭБ. */
    private static final int RADAR_COVER = 0xFF5BD6C8;
    /**
     * Jammer zones are filled with JAM_COVER. JAM_LINK is the semi-transparent colour of the
     * thinner circle drawn at each active jammer's link-loss radius.
     */
    private static final int JAM_COVER = 0xFFC77DFF;
    private static final int JAM_LINK = 0xC0E0B0FF;
    /** Размер техники на карте: от {@link #VEHICLE_FAR} при отдалении до {@link #VEHICLE_NEAR} при приближении. */
    private static final float VEHICLE_NEAR = 32F;
    private static final float VEHICLE_FAR = 20F;
    /** Размер значка пусковой. */
    private static final float RAMP = 20F;
    /**
     * Base size for jets: JetClient.drawOnMap receives UNIT * 1.225, which is 39.2 pixels.
     */
    private static final float UNIT = 32F;
    /**
     * Own tracked drones are drawn at 28 pixels. The blinking dive marker uses DRONE + 8, which is
     * 36.
     */
    private static final float DRONE = 28F;
    /**
     * Foreign contacts use a 14-pixel icon. Their pulsing ring grows from 14 to 14 * 2.4 = 33.6
     * pixels.
     */
    private static final float HOSTILE = 14F;
    private static final float PLAYER = 18F;
    private static final float LAUNCH = 24F;
    private static final float WAYPOINT = 18F;
    private static final float TARGET = 30F;
    private static final float HIT = 24F;
    /**
     * Scale is in pixels per block. At 0.01, one pixel spans 100 blocks; at 8.0, one block spans 8
     * pixels. Both setScale and wheel zoom clamp to this range.
     */
    private static final double MIN_SCALE = 0.01;
    private static final double MAX_SCALE = 8.0;
    private static final int GRID = 0x22DCE6EE;
    private static final int BG = 0xFF0A0D10;
    private static final int PILL = 0xD00B1016;
    private static final int PILL_TEXT = 0xFFD6DEE8;
    /** Радиус в пикселях, в котором правый клик попадает в точку плана. */
    private static final int PICK_RADIUS = 7;

    /** Инструмент ввода: что ставит левый клик по полю. */
    public enum Tool {LAUNCH, WAYPOINT, TARGET}

    /** Дополнительный рисунок поверх плана, под значками сил. */
    public interface Overlay {
        /**
         * Called once per frame after the route and before hits and forces. Implementations get
         * this map so they can place their drawing through screenX/screenY.
         */
        void draw(GuiGraphics g, TabletMapView map);
    }

    /**
     * Pixels per world block. Because the field is static, all instances share it and it survives
     * the screen being reopened.
     */
    private static double scale = 1;
    /** Вид уже выставлен; сбрасывается {@link #forgetView()}. */
    private static boolean placed;

    /**
     * Read afresh on every frame and on every input. Edits never change the plan in place: they
     * build a new plan through its with/without methods and pass it to edit.
     */
    private final Supplier<MissionPlan> plan;
    private final Consumer<MissionPlan> edit;
    /**
     * Field size in GUI units. It stays zero until setBounds is called, and with zero size
     * isInside rejects every point.
     */
    private int w, h;

    /**
     * x/y is the field's top-left corner. viewX/viewY is the screen point where camX/camZ
     * projects; it defaults to the field centre.
     */
    private int x, y, viewX, viewY;
    /** Прямоугольники {x0, y0, x1, y1}, закрытые другими элементами: там нет ни клика, ни подписей. */
    private final List<int[]> covered = new ArrayList<>();
    /** Нижняя граница, выше которой держится плашка масштаба. */
    private int pillBottom = Integer.MAX_VALUE;
    /** Множитель от координат интерфейса к пикселям окна для ножниц. */
    private float scissorScale = 1F;

    /**
     * The default overlay draws nothing, so render can call overlay.draw unconditionally.
     */
    private Overlay overlay = (g, m) -> {
    };

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    /** Слои карты, которые можно включать и выключать. */
    public enum Layer {
        REACH,
        RADAR,
        JAMMERS,
        DEPOTS,
        SITES,
        OWN,
        OTHERS,
        HITS,
        GRID;

        /**
         * Enum constants are singletons, so this flag is shared by every map view. Toggling a
         * layer in one place hides it everywhere.
         */
        private boolean shown = true;

        public boolean shown() {
            return shown;
        }

        public void toggle() {
            shown = !shown;
        }

        public String key() {
            // Translation key derived from the constant's name; for example, SITES gives
            // "screen.vallanor.tablet.layer.sites".
            return "screen.vallanor.tablet.layer." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Элементы слоя, если он включён, иначе пусто. */
    private static <T> Iterable<T> when(boolean on, Iterable<T> items) {
        // Returning an empty list lets each caller keep one plain for-each loop whether or not the
        // layer is on.
        return on ? items : List.of();
    }

    /** Скрывает свои силы: остаются только чужие позиции. */
    private boolean ownHidden;

    /**
     * One-way switch: no method in this class clears it. It filters own sites out of sites() and
     * makes drawEntities skip drawOwn.
     */
    public void hideOwn() {
        ownHidden = true;
    }

    private List<SitesPayload.Site> sites() {
        // When own forces are hidden, the filter builds a new list on every call. drawSites calls
        // this three times per frame.
        return ownHidden ? ClientTracks.sites().stream().filter(s -> !s.mine()).toList() : ClientTracks.sites();
    }

    public double screenX(double worldX) {
        // Public wrappers over sx/sy, so overlays and other screens can project world points with
        // the same camera as the map.
        return sx(worldX);
    }

    public double screenY(double worldZ) {
        return sy(worldZ);
    }

    /** Пустые пусковые, которые можно зарядить кликом. */
    private Supplier<List<Entity>> emptyRails = List::of;
    /**
     * The default does nothing, so a click on an empty rail is harmless until setEmptyRails
     * installs a real handler.
     */
    private Consumer<Entity> loadRail = e -> {
    };
    /** Подсказка: что будет заряжено. */
    private Supplier<Component> loadWhat = Component::empty;

    /**
     * rails is queried on every frame and on every left-button release. load receives the clicked
     * entity. what supplies the second line of the hover tag over each empty rail.
     */
    public void setEmptyRails(Supplier<List<Entity>> rails, Consumer<Entity> load, Supplier<Component> what) {
        emptyRails = rails;
        loadRail = load;
        loadWhat = what;
    }

    /** Откуда рисовать маршрут, если известна точка старта помимо плана. */
    private Supplier<Optional<Vec3>> start = Optional::empty;
    /**
     * ROUTE colours the route lines, chevrons and waypoint rims. ROUTE_SHADOW is the dark
     * underlay, also used behind captions. DEPOT colours own depot icons and zones.
     */
    private static final int ROUTE = 0xFFFFC24A;
    private static final int ROUTE_SHADOW = 0xB0050608;
    private static final int DEPOT = 0xFFE8B84A;
    /** Через сколько секунд чужая позиция считается устаревшей. */
    private static final int STALE_SIGHTING = 30 * 20;

    /**
     * When this supplier returns a point, drawPlan starts the route there instead of at the plan's
     * launch position.
     */
    public void setStart(Supplier<Optional<Vec3>> start) {
        this.start = start;
    }

    /** Левая кнопка зажата над полем; клик отличается от перетаскивания при отпускании. */
    private boolean pressed, dragged;
    /**
     * pressX/pressY is where the left press began; mouseReleased compares against it.
     * mouseX/mouseY is the cursor of the latest frame, which drawSites, drawRamps and
     * drawEmptyRails use for hover tests.
     */
    private double pressX, pressY;
    private int mouseX, mouseY;

    /**
     * Only the centring is forgotten: the next constructed view jumps to the player, but the scale
     * stays as it was.
     */
    public static void forgetView() {
        placed = false;
    }

    /**
     * The constructor stores the plan source and edit sink; every later read and write of the plan
     * goes through these two.
     */
    public TabletMapView(Supplier<MissionPlan> plan, Consumer<MissionPlan> edit) {
        this.plan = plan;
        this.edit = edit;
        // Первый раз центрируемся на игроке, дальше вид сохраняется между открытиями.
        if (!placed) {
            centerOnPlayer();
            placed = true;
        }
    }

    /**
     * Resets the projection point to the field centre and clears every covered rectangle. A caller
     * that needs a different view centre or covered areas must therefore call setViewCenter and
     * cover again after each setBounds. For example, x = 10 and w = 200 give viewX = 110.
     */
    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        viewX = x + w / 2;
        viewY = y + h / 2;
        covered.clear();
    }

    /** Экранная точка, в которую проецируется центр камеры. */
    public void setViewCenter(int vx, int vy) {
        viewX = vx;
        viewY = vy;
    }

    /**
     * Field corners are multiplied by this factor and rounded before enableScissor. With k = 2, a
     * field from 10 to 210 clips from 20 to 420.
     */
    public void setScissorScale(float k) {
        scissorScale = k;
    }

    /**
     * The info pill's top edge becomes min(y + h - 6, pillBottom) - 16, so a lower value lifts the
     * pill clear of whatever sits below it.
     */
    public void setPillBottom(int y) {
        pillBottom = y;
    }

    /**
     * Rectangles are half-open: x0/y0 are inclusive and x1/y1 exclusive in isInside. Caption, tag
     * and label skip any box that overlaps one. The list is cleared by setBounds.
     */
    public void cover(int x0, int y0, int x1, int y1) {
        covered.add(new int[]{x0, y0, x1, y1});
    }

    public Tool tool() {
        return tool;
    }

    /** Заряженные пусковые и выбранные среди них. */
    private Supplier<List<GuidedMunition>> ramps = List::of;
    /**
     * mouseReleased adds and removes UUIDs in this very set, so the caller sees selection changes
     * through the reference it passed in.
     */
    private Set<UUID> rampsChosen = Set.of();
    /**
     * TARGET is the default, so a fresh view places the target on a left click until setTool
     * changes it.
     */
    private Tool tool = Tool.TARGET;

    public void setRamps(Supplier<List<GuidedMunition>> ramps, Set<UUID> chosen) {
        this.ramps = ramps;
        this.rampsChosen = chosen;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    public static void setScale(double s) {
        // Any requested scale is clamped into [MIN_SCALE, MAX_SCALE]; for example, 20 becomes 8.0.
        scale = Mth.clamp(s, MIN_SCALE, MAX_SCALE);
    }

    public static double scale() {
        return scale;
    }
    // ===== вид =====
    private static double camX, camZ;

    /** Снимок вида {camX, camZ, scale}. */
    public static double[] saveView() {
        // Returns a new array each time, so later panning does not change a saved snapshot.
        return new double[]{camX, camZ, scale};
    }

    /**
     * Expects the layout produced by saveView: index 0 is camX, 1 is camZ, 2 is scale. The scale
     * is written directly, not through setScale.
     */
    public static void restoreView(double[] view) {
        camX = view[0];
        camZ = view[1];
        scale = view[2];
    }

    public void centerOnPlayer() {
        Player p = Minecraft.getInstance().player;
        // Without a player, for example before a world is loaded, the camera keeps its previous
        // position.
        if (p != null) {
            camX = p.getX();
            camZ = p.getZ();
        }
    }

    public void centerOn(BlockPos pos) {
        // Adding 0.5 aims at the middle of the block rather than its north-west corner.
        camX = pos.getX() + 0.5;
        camZ = pos.getZ() + 0.5;
    }

    /** Ставит точку плана текущим инструментом. */
    public void apply(BlockPos pos) {
        // LAUNCH and TARGET replace the plan's single optional point; WAYPOINT passes the block to
        // withWaypoint. The resulting plan goes to edit; the current one is left as is.
        MissionPlan p = plan.get();
        edit.accept(switch (tool) {
            case LAUNCH -> p.withLaunch(Optional.of(pos));
            case WAYPOINT -> p.withWaypoint(pos);
            case TARGET -> p.withTarget(Optional.of(pos));
        });
    }

    private double sx(double worldX) {
        // Projection is a translation plus uniform scale. Example: camX = 100, scale = 2, viewX =
        // 160 maps world X 110 to screen 180. sy does the same for Z with viewY.
        return viewX + (worldX - camX) * scale;
    }

    private double sy(double worldZ) {
        return viewY + (worldZ - camZ) * scale;
    }

    /** Блок мира под экранной точкой; обратное к {@link #sx}/{@link #sy}. */
    private BlockPos blockAt(double mouseX, double mouseY) {
        // Inverts sx/sy with Y fixed at 0; BlockPos.containing floors each coordinate. Continuing
        // the sx example, screen X 180 gives world 110.0, which is block 110.
        return BlockPos.containing(camX + (mouseX - viewX) / scale, 0, camZ + (mouseY - viewY) / scale);
    }

    public boolean isInside(double mouseX, double mouseY) {
        // The field rectangle is also half-open: the right and bottom edges, x + w and y + h, are
        // outside.
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) {
            return false;
        }
        // Закрытые участки поля мышь не видит.
        for (int[] a : covered) {
            if (mouseX >= a[0] && mouseX < a[2] && mouseY >= a[1] && mouseY < a[3]) {
                return false;
            }
        }
        return true;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();

        // The background is filled before the scissor is enabled, so it covers the field even
        // though nothing clips it.
        g.fill(x, y, x + w, y + h, BG);
        g.enableScissor(Math.round(x * scissorScale), Math.round(y * scissorScale), Math.round((x + w) * scissorScale), Math.round((y + h) * scissorScale));
        MapDraw.clip(x, y, w, h);
        // The cursor is saved so that drawing helpers without a mouse parameter can test hover
        // against the same frame.
        this.mouseX = mouseX;
        this.mouseY = mouseY;

        // The order sets the stacking: hatching shows only where no terrain texture is loaded, the
        // overlay sits under all force icons, and the vignette and pill are drawn last.
        drawUnexplored(g);
        drawTerrain(g);
        if (Layer.GRID.shown())  drawGrid(g, mc.font);
        drawPlan(g, mouseX, mouseY);
        overlay.draw(g, this);
        drawEntities(g, mc, partialTick);
        drawVignette(g);

        drawInfoPill(g, mc, mouseX, mouseY);
        g.disableScissor();
    }

    /** Плашка в углу: стрелка севера, линейка масштаба и координаты под курсором. */
    private void drawInfoPill(GuiGraphics g, Minecraft mc, int mouseX, int mouseY) {
        // Линейка — наименьшее круглое число блоков, которое занимает не меньше 48 пикселей.
        int[] levels = {10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 25000};
        // If no level reaches 48 pixels, the largest (25000) is used. Example: at scale 0.3, 250 *
        // 0.3 = 75 is the first to reach 48, so the ruler shows 250 blocks and is 75 pixels long.
        int blocks = levels[levels.length - 1];
        for (int l : levels) {
            if (l * scale >= 48) {
                blocks = l;
                break;
            }
        }
        // The ruler length is truncated to whole pixels, so it can be up to one pixel shorter than
        // blocks * scale.
        int len = (int) (blocks * scale);
        String scaleText = Component.translatable("gui.vallanor.map.scale", blocks).getString();
        String coords = "";
        if (isInside(mouseX, mouseY)) {
            BlockPos b = blockAt(mouseX, mouseY);
            coords = "X " + b.getX() + "  Z " + b.getZ();
        }

        // Pill width adds 22 pixels for the arrow and gap, the ruler, the scale text, a 12-pixel
        // gap plus the coordinate text when the cursor is over the field, and 14 pixels of end
        // padding.
        int px = x + 6, py = Math.min(y + h - 6, pillBottom) - 16;
        int pw = 22 + len + mc.font.width(scaleText) + (coords.isEmpty() ? 0 : 12 + mc.font.width(coords)) + 14;
        g.fill(px, py, px + pw, py + 16, PILL);
        g.fill(px, py, px + pw, py + 1, 0x30FFFFFF);

        // Стрелка севера: светлая и тёмная половины.
        float ax = px + 9, ay = py + 8;
        // Each half of the arrow is a quad with two equal vertices, so it renders as a triangle.
        // The pair shares the tip and the centre point at ay + 3.
        Geom.quad(g, ax, ay - 6, ax, ay + 3, ax - 4, ay + 5, ax - 4, ay + 5,
                0xFFE8EEF4, 0xFFE8EEF4, 0xFFE8EEF4, 0xFFE8EEF4);
        Geom.quad(g, ax, ay - 6, ax + 4, ay + 5, ax + 4, ay + 5, ax, ay + 3,
                0xFF6B7682, 0xFF6B7682, 0xFF6B7682, 0xFF6B7682);

        int bx = px + 20, by = py + 10;
        // Four alternating light and dark segments. Integer division spreads the remainder: with
        // len = 75, the boundaries fall at 0, 18, 37, 56 and 75.
        for (int i = 0; i < 4; i++) {
            int x0 = bx + len * i / 4, x1 = bx + len * (i + 1) / 4;
            g.fill(x0, by - 2, x1, by + 1, i % 2 == 0 ? 0xFFE8EEF4 : 0xFF1A2027);
        }
        MapDraw.outline(g, bx - 1, by - 3, bx + len + 1, by + 2, 0xFFE8EEF4);
        g.drawString(mc.font, scaleText, bx + len + 6, py + 4, PILL_TEXT, false);
        if (!coords.isEmpty()) {
            // The coordinates start 18 pixels after the scale text: the 6-pixel gap before that
            // text plus the 12-pixel separator counted in pw.
            g.drawString(mc.font, coords, bx + len + mc.font.width(scaleText) + 18, py + 4, 0xFF35C7FF, false);
        }
    }

    /** Косая штриховка под ещё не загруженной местностью. */
    private void drawUnexplored(GuiGraphics g) {
        int c = 0x10FFFFFF;
        // Lines run at 45° from the bottom edge to the top edge, 9 pixels apart. Starting at d =
        // -h makes lines that begin left of the field still cross its lower-left part.
        for (int d = -h; d < w; d += 9) {
            Geom.line(g, x + d, y + h, x + d + h, y, 1, c, c);
        }
    }

    /** Рисует только те регионы карты, что попадают в поле. */
    private void drawTerrain(GuiGraphics g) {
        // The visible world bounds come from inverting sx/sy at the four field edges, so an
        // off-centre viewX/viewY is handled.
        double minX = camX - (viewX - x) / scale;
        double maxX = camX + (x + w - viewX) / scale;
        double minZ = camZ - (viewY - y) / scale;
        double maxZ = camZ + (y + h - viewY) / scale;

        int r = MapTileCache.REGION_BLOCKS;
        RenderSystem.enableBlend();
        // Region indices use Mth.floor, so negative coordinates fall into negative regions. Were
        // REGION_BLOCKS 512, world X -1 would be region -1, not 0.
        for (int rx = Mth.floor(minX / r); rx <= Mth.floor(maxX / r); rx++) {
            for (int rz = Mth.floor(minZ / r); rz <= Mth.floor(maxZ / r); rz++) {
                ResourceLocation tex = MapTileCache.texture(rx, rz);
                // A missing texture is skipped, leaving the unexplored hatching visible in that
                // region.
                if (tex == null) {
                    continue;
                }
                g.pose().pushPose();
                // The pose is moved to the region's north-west corner and scaled by pixels per
                // block, then an r × r texture is blitted at r × r. This gives one texel per
                // block.
                g.pose().translate(sx((double) rx * r), sy((double) rz * r), 0);
                g.pose().scale((float) scale, (float) scale, 1);
                g.blit(tex, 0, 0, 0, 0, r, r, r, r);
                g.pose().popPose();
            }
        }
        RenderSystem.disableBlend();
    }

    private void drawGrid(GuiGraphics g, Font font) {
        // Шаг сетки удваивается, пока клетка уже 60 пикселей.
        int step = 16;
        // The step doubles until a cell is at least 60 pixels wide, capped at 65536. At scale 1 it
        // goes 16, 32, 64; at scale 0.01 it stops at 8192, the first power-of-two step at least
        // 6000.
        while (step * scale < 60 && step < 65536) {
            step *= 2;
        }
        double minX = camX - (viewX - x) / scale;
        double minZ = camZ - (viewY - y) / scale;

        g.pose().pushPose();
        // Starting at the grid line at or left of the field edge (floor keeps negative coordinates
        // aligned), lines are drawn until one passes the right edge.
        for (double gx = Math.floor(minX / step) * step; sx(gx) < x + w; gx += step) {
            int px = (int) sx(gx);
            g.fill(px, y, px + 1, y + h, GRID);
            label(g, font, Integer.toString((int) gx), px + 2, y + 3);
        }
        for (double gz = Math.floor(minZ / step) * step; sy(gz) < y + h; gz += step) {
            int py = (int) sy(gz);
            g.fill(x, py, x + w, py + 1, GRID);
            label(g, font, Integer.toString((int) gz), x + 3, py + 2);
        }
        g.pose().popPose();
    }

    private void label(GuiGraphics g, Font font, String text, int lx, int ly) {
        float k = 0.75F;
        // Text is drawn at 0.75 size. The box is the scaled width rounded up plus 3 pixels of
        // padding, and 8 pixels tall.
        int tw = (int) Math.ceil(font.width(text) * k) + 3;
        for (int[] a : covered) {
            if (lx + tw > a[0] && lx < a[2] && ly + 8 > a[1] && ly < a[3]) {
                return;
            }
        }
        // Labels are also dropped when they would stick out past either side of the field, since
        // they are drawn at the line's screen position.
        if (lx < x || lx + tw > x + w) {
            return;
        }
        g.fill(lx, ly, lx + tw, ly + 8, 0x90060A0E);
        g.pose().pushPose();
        g.pose().translate(lx + 1.5F, ly + 1, 0);
        g.pose().scale(k, k, 1);
        g.drawString(font, text, 0, 0, 0xFFB8C4CF, false);
        g.pose().popPose();
    }

    /** Затемнение по краям поля. */
    private void drawVignette(GuiGraphics g) {
        // A dark band 18 pixels wide fades inward on each edge. fillGradient is vertical, so the
        // left and right bands use quads with per-vertex colours.
        int e = 18;
        int dark = 0x70000000;
        int clear = 0x00000000;
        g.fillGradient(x, y, x + w, y + e, dark, clear);
        g.fillGradient(x, y + h - e, x + w, y + h, clear, dark);
        Geom.quad(g, x, y, x + e, y, x + e, y + h, x, y + h,
                dark, clear, clear, dark);
        Geom.quad(g, x + w - e, y, x + w, y, x + w, y + h, x + w - e, y + h,
                clear, dark, dark, clear);
    }

    /** Маршрут миссии: от старта через точки маршрута к цели, с маркерами. */
    private void drawPlan(GuiGraphics g, int mouseX, int mouseY) {
        MissionPlan p = plan.get();
        Font font = Minecraft.getInstance().font;
        Player player = Minecraft.getInstance().player;
        // Без заданного старта маршрут начинается от игрока.
        Vec3 launch = start.get().or(() -> p.launch().map(Vec3::atBottomCenterOf))
                .orElse(player == null ? Vec3.ZERO : player.position());

        // Layout relied on below: index 0 is the start, indices 1 to route size are the waypoints,
        // and the last entry is the target when present.
        List<int[]> pts = new ArrayList<>();
        pts.add(new int[]{(int) sx(launch.x), (int) sy(launch.z)});
        for (BlockPos wp : p.route()) {
            pts.add(new int[]{(int) sx(wp.getX() + 0.5), (int) sy(wp.getZ() + 0.5)});
        }
        p.target().ifPresent(t -> pts.add(new int[]{(int) sx(t.getX() + 0.5), (int) sy(t.getZ() + 0.5)}));

        // Первый проход — тень, второй — сама линия со стрелками.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 1; i < pts.size(); i++) {
                int[] a = pts.get(i - 1), b = pts.get(i);
                if (pass == 0) {
                    MapDraw.line(g, a[0], a[1], b[0], b[1], 2, ROUTE_SHADOW);
                } else {
                    MapDraw.line(g, a[0], a[1], b[0], b[1], 1, ROUTE);
                    MapDraw.chevron(g, a[0], a[1], b[0], b[1], ROUTE);
                }
            }
        }

        if (p.launch().isPresent()) {
            // The launch marker sits at pts[0]. When the start supplier returns a point, that
            // point is used instead of the plan's launch block.
            int[] l = pts.get(0);
            MapIcons.draw(g, MapIcons.Icon.LAUNCH_PLATE, l[0], l[1], LAUNCH);
            MapIcons.draw(g, MapIcons.Icon.LAUNCH_RIM, l[0], l[1], LAUNCH, 0, MapDraw.LAUNCH);
            MapIcons.draw(g, MapIcons.Icon.LAUNCH, l[0], l[1], LAUNCH);
            caption(g, font, l[0], l[1] + 14, Component.translatable("gui.vallanor.map.marker.launch"), MapDraw.LAUNCH);
        }

        for (int i = 0; i < p.route().size(); i++) {
            int[] w = pts.get(i + 1);
            // Hover is an 8-pixel box around the waypoint centre. A hovered waypoint gets an extra
            // ring and a paler rim.
            boolean hover = Math.abs(mouseX - w[0]) <= 8 && Math.abs(mouseY - w[1]) <= 8;
            if (hover) {
                MapIcons.draw(g, MapIcons.Icon.RING, w[0], w[1], WAYPOINT + 9, 0, MapIcons.alpha(ROUTE, 0.9F));
            }
            MapIcons.draw(g, MapIcons.Icon.WAYPOINT_PLATE, w[0], w[1], WAYPOINT);
            MapIcons.draw(g, MapIcons.Icon.WAYPOINT_RIM, w[0], w[1], WAYPOINT, 0, hover ? 0xFFFFE2A0 : ROUTE);
            String n = Integer.toString(i + 1);
            // The index number is centred on the marker; single digits are nudged one pixel right.
            g.drawString(font, n, w[0] - font.width(n) / 2 + (n.length() > 1 ? 0 : 1), w[1] - 3, 0xFFFFFFFF, false);
        }

        if (p.target().isPresent()) {
            int[] t = pts.get(pts.size() - 1);
            // Расходящееся кольцо вокруг цели, период 1,8 с.
            float ping = System.currentTimeMillis() % 1800L / 1800F;
            MapIcons.draw(g, MapIcons.Icon.RING, t[0], t[1], TARGET * (0.7F + 0.9F * ping), 0,
                    MapIcons.alpha(MapDraw.TARGET, 0.8F * (1 - ping)));
            MapIcons.draw(g, MapIcons.Icon.TARGET, t[0], t[1], TARGET);
            caption(g, font, t[0], t[1] + 17, Component.translatable("gui.vallanor.map.marker.target"), MapDraw.TARGET);
        }
    }

    /** Подпись по центру под маркером; не рисуется на закрытых участках. */
    private void caption(GuiGraphics g, Font font, int cx, int y, Component text, int color) {
        // The caption box is text width plus 4, centred on cx, and 10 pixels tall starting one
        // pixel above y.
        int w = font.width(text);
        int x0 = cx - w / 2 - 2;
        for (int[] a : covered) {
            if (x0 + w + 4 > a[0] && x0 < a[2] && y + 9 > a[1] && y < a[3]) {
                return;
            }
        }
        g.fill(x0, y - 1, x0 + w + 4, y + 9, ROUTE_SHADOW);
        g.drawString(font, text, x0 + 2, y, color, false);
    }

    /** Попадания, позиции, свои и чужие силы и игрок. */
    private void drawEntities(GuiGraphics g, Minecraft mc, float partialTick) {
        // Without a loaded level there are no entities to look up, so hits, sites and forces are
        // all skipped.
        if (mc.level == null) {
            return;
        }
        Font font = mc.font;
        long now = System.currentTimeMillis();

        // Попадания гаснут за 8 секунд, первые 1,2 секунды от них расходится кольцо.
        for (ClientTracks.Hit hit : when(Layer.HITS.shown(), ClientTracks.hits())) {
            // age is in seconds. fade goes linearly from 1 to 0 over 8 seconds; at 4 seconds the
            // hit icon is drawn at half alpha.
            float age = (now - hit.time()) / 1000F;
            float fade = Mth.clamp(1F - age / 8F, 0, 1);
            float hx = (float) sx(hit.x());
            float hz = (float) sy(hit.z());
            if (age < 1.2F) {
                // Over the first 1.2 seconds the ring grows from 19.2 to 57.6 pixels (24 × 0.8 to
                // 24 × 2.4) and fades from 0.9 alpha to 0.
                float k = age / 1.2F;
                MapIcons.draw(g, MapIcons.Icon.RING, hx, hz, HIT * (0.8F + 1.6F * k), 0,
                        MapIcons.alpha(0xFFB347, 0.9F * (1F - k)));
            }
            MapIcons.draw(g, MapIcons.Icon.HIT, hx, hz, HIT, 0, MapIcons.alpha(0xFFFFFF, fade));
        }

        drawSites(g, font);

        if (!ownHidden) {
            drawOwn(g, mc, font, partialTick);
        }

        // Свои дроны уже отслежены: среди чужих их не рисуем.
        Set<Integer> shown = new HashSet<>();
        for (TrackPayload.Track t : ClientTracks.tracks()) {
            shown.add(t.id());
        }

        if (Layer.OTHERS.shown()) {
            drawOthers(g, mc, font, partialTick, shown, now);
        }

        Player p = mc.player;
        if (p != null) {
            Vec3 pos = p.getPosition(partialTick);
            // The player arrow is drawn last so it stays above every other icon. The yaw is offset
            // by 180°, as it is for the other rotated icons here.
            MapIcons.draw(g, MapIcons.Icon.PLAYER, (float) sx(pos.x), (float) sy(pos.z), PLAYER,
                    p.getViewYRot(partialTick) + 180, 0xFFFFFFFF);
        }
    }

    /** Свои силы: пусковые, РЛС, РЭБ, самолёты и дроны в полёте. */
    private void drawOwn(GuiGraphics g, Minecraft mc, Font font, float partialTick) {
        long now = System.currentTimeMillis();

        if (Layer.SITES.shown()) {
            drawEmptyRails(g, font, partialTick);
            drawRamps(g, font, partialTick);
        }

        // Зона обзора — только у развёрнутых РЛС.
        for (var r : RadarClient.radars()) {
            // A coverage zone is drawn only for a deployed radar whose radius exceeds 12 pixels on
            // screen; smaller circles are skipped.
            float radius = (float) (r.range() * scale);
            if (r.up() && radius > 12F && Layer.RADAR.shown()) {
                MapDraw.zone(g, (float) sx(r.x()), (float) sy(r.z()), radius, RADAR_COVER);
            }
        }
        for (var r : when(Layer.SITES.shown(), RadarClient.radars())) {
            float rx = (float) sx(r.x());
            float rz = (float) sy(r.z());
            // A folded radar is drawn grey with a half-alpha glow; a deployed one uses the
            // coverage colour at 0.9.
            int color = r.up() ? RADAR_COVER : 0xFF7F8C9A;
            MapIcons.draw(g, r.kasta() ? MapIcons.Icon.KASTA_TOP_GLOW : MapIcons.Icon.TRML_TOP_GLOW, rx, rz,
                    vehicleSize(), r.yaw() + 180F, MapIcons.alpha(color, r.up() ? 0.9F : 0.5F));
            MapIcons.draw(g, r.kasta() ? MapIcons.Icon.KASTA_TOP : MapIcons.Icon.TRML_TOP, rx, rz,
                    vehicleSize(), r.yaw() + 180F, 0xFFFFFFFF);
            tag(g, font, Math.round(rx + 16F), Math.round(rz) - 10,
                    Component.translatable(r.kasta() ? "screen.vallanor.console.radar.kasta"
                            : "screen.vallanor.console.radar.trml"),
                    Component.translatable(r.up() ? "screen.vallanor.console.radar.up"
                            : "screen.vallanor.console.radar.folded"), color);
        }

        drawJammers(g, font);

        // JetClient receives a world-to-screen projection and a callback that places a tag to the
        // right of each jet, at its half-size plus 4 pixels.
        if (Layer.OWN.shown()) JetClient.drawOnMap(g, partialTick, UNIT * 1.225F,
                (x, z) -> new float[]{(float) sx(x), (float) sy(z)},
                (at, half, name, info, color) -> tag(g, font,
                        Math.round(at[0] + half + 4), Math.round(at[1]) - 10, name, info, color));

        for (TrackPayload.Track t : when(Layer.OWN.shown(), ClientTracks.tracks())) {
            // Detonated munitions are dropped from the map even if their tracks are still listed.
            if (t.state() == GuidedMunition.State.DETONATED.ordinal()) {
                continue;
            }

            // Живую сущность берём, если она загружена, иначе последнюю присланную позицию.
            Entity live = mc.level.getEntity(t.id());
            Vec3 pos = live != null ? live.getPosition(partialTick) : new Vec3(t.x(), t.y(), t.z());
            float yaw = live != null ? live.getViewYRot(partialTick) : t.yaw();
            float fx = (float) sx(pos.x), fz = (float) sy(pos.z);
            int ex = (int) fx, ez = (int) fz;

            MapDraw.dotted(g, ex, ez, (int) sx(t.targetX()), (int) sy(t.targetZ()), 0x80FF5A4F);

            // The state ordinal is clamped into the enum's range, so an out-of-range value shows
            // as the first or last state instead of failing.
            GuidedMunition.State state = GuidedMunition.State.values()[Mth.clamp(t.state(), 0, GuidedMunition.State.values().length - 1)];
            int color = stateColor(state);
            MapIcons.Icon icon = droneIcon(t.type());
            // Each icon has a matching glow; any other icon falls back to the GERAN2 glow.
            MapIcons.Icon glow = switch (icon) {
                case FP2 -> MapIcons.Icon.FP2_GLOW;
                case FP5 -> MapIcons.Icon.FP5_GLOW;
                case GERAN2 -> MapIcons.Icon.GERAN2_GLOW;
                case GERAN4 -> MapIcons.Icon.GERAN4_GLOW;
                case GERAN5 -> MapIcons.Icon.GERAN5_GLOW;
                case HORNET -> MapIcons.Icon.HORNET_GLOW;
                case LANCET -> MapIcons.Icon.LANCET_GLOW;
                case ORION -> MapIcons.Icon.ORION_GLOW;
                case MQ9 -> MapIcons.Icon.MQ9_GLOW;
                case TAURUS -> MapIcons.Icon.TAURUS_GLOW;
                case STORM_SHADOW -> MapIcons.Icon.STORM_SHADOW_GLOW;
                case BANDEROL -> MapIcons.Icon.BANDEROL_GLOW;
                default -> MapIcons.Icon.GERAN2_GLOW;
            };
            MapIcons.draw(g, glow, fx, fz, DRONE, yaw + 180F, MapIcons.alpha(color, 0.85F));
            MapIcons.draw(g, icon, fx, fz, DRONE, yaw + 180F, 0xFFFFFFFF);
            // В пикировании значок мигает раз в 250 мс.
            if (state == GuidedMunition.State.DIVE && now / 250 % 2 == 0) {
                MapIcons.draw(g, MapIcons.Icon.DIVE, fx, fz, DRONE + 8, 0, MapIcons.alpha(0xFFFF5A4F, 1F));
            }

            // The tag pairs the type's short name with the current altitude, truncated to whole
            // blocks, and the translated state name.
            Component name = Component.translatable("screen.vallanor.tablet.short." + t.type());
            Component info = Component.translatable("gui.vallanor.map.track",
                    (int) pos.y, Component.translatable("gui.vallanor.state." + state.name().toLowerCase(Locale.ROOT)));
            tag(g, font, ex + 17, ez - 10, name, info, color);
        }
    }

    /** Станции РЭБ: зоны подавления GNSS, радиус потери связи и сами машины. */
    private void drawJammers(GuiGraphics g, Font font) {
        List<JammersPayload.Site> jammers = JamClient.jammers();
        for (var j : jammers) {
            // A switched-off jammer gets no coverage circles. Its vehicle icon is still drawn in
            // the next loop, greyed.
            if (!j.on()) {
                continue;
            }
            float jx = (float) sx(j.x());
            float jz = (float) sy(j.z());
            float gnss = (float) (j.gnss() * scale);
            if (gnss > 12F && Layer.JAMMERS.shown()) {
                MapDraw.zone(g, jx, jz, gnss, JAM_COVER);
            }
            // The link-loss radius comes from Jamming.lostRadius and is rounded to whole pixels;
            // circles of 6 pixels or less are skipped.
            int link = Math.round((float) (Jamming.lostRadius(j.link()) * scale));
            if (link > 6 && Layer.JAMMERS.shown()) {
                MapDraw.circle(g, Math.round(jx), Math.round(jz), link, JAM_LINK);
            }
        }
        for (var s : when(Layer.SITES.shown(), jammers)) {
            float jx = (float) sx(s.x());
            float jz = (float) sy(s.z());
            // MapIcons.jammer returns the top icon at index 0 and its glow at index 1.
            MapIcons.Icon[] pair = MapIcons.jammer(s.kind());
            MapIcons.Icon top = pair[0];
            MapIcons.Icon glow = pair[1];
            float size = vehicleSize() * MapIcons.jammerScale(s.kind());
            int color = s.on() ? JAM_COVER : 0xFF7F8C9A;
            MapIcons.draw(g, glow, jx, jz, size, s.yaw() + 180, MapIcons.alpha(color, s.on() ? 0.9F : 0.5F));
            MapIcons.draw(g, top, jx, jz, size, s.yaw() + 180, 0xFFFFFFFF);
            tag(g, font, Math.round(jx + size * 0.5F + 4), Math.round(jz) - 10,
                    Component.translatable("entity.vallanor." + s.kind()),
                    Component.translatable(s.on() ? "gui.vallanor.map.jammer.on" : "gui.vallanor.map.jammer.off"),
                    color);
        }
    }

    /** Чужие дроны: видимые в мире и засечённые РЛС, каждый не больше одного раза. */
    private void drawOthers(GuiGraphics g, Minecraft mc, Font font, float partialTick, Set<Integer> shown, long now) {
        for (Entity e : mc.level.entitiesForRendering()) {
            // shown.add returns false for an ID already drawn, so each munition appears at most
            // once across own tracks, visible entities and radar contacts.
            if (e instanceof GuidedMunition m && m.isFlying() && shown.add(m.getId())) {
                Vec3 pos = m.getPosition(partialTick);
                float hx = (float) sx(pos.x), hz = (float) sy(pos.z);
                float ping = (now % 1200L) / 1200F;
                MapIcons.draw(g, MapIcons.Icon.RING, hx, hz, HOSTILE * (1 + 1.4F * ping), 0,
                        MapIcons.alpha(0xFFFF5A4F, 0.9F * (1 - ping)));
                MapIcons.draw(g, MapIcons.Icon.HOSTILE, hx, hz, HOSTILE);
            }
        }
        // Radar contacts are drawn after visible entities, so an entity that is both loaded and on
        // radar shows once, without the radar tag.
        for (var c : RadarClient.contacts()) {
            if (!shown.add(c.id())) {
                continue;
            }
            float hx = (float) sx(c.x()), hz = (float) sy(c.z());
            float ping = (now % 1200L) / 1200F;
            MapIcons.draw(g, MapIcons.Icon.RING, hx, hz, HOSTILE * (1 + 1.4F * ping), 0,
                    MapIcons.alpha(0xFFFF5A4F, 0.9F * (1 - ping)));
            MapIcons.draw(g, MapIcons.Icon.HOSTILE, hx, hz, HOSTILE);
            tag(g, font, (int) hx + 12, (int) hz - 10,
                    Component.translatable("screen.vallanor.tablet.short." + c.type()),
                    Component.translatable("gui.vallanor.map.radar_contact", (int) c.y()), 0xFFFF5A4F);
        }
    }

    /** Наземные позиции: ПВО, посты, склады и артиллерия, свои и разведанные чужие. */
    private void drawSites(GuiGraphics g, Font font) {
        // Близкие на экране позиции одной стороны объединяются в группу со счётчиком.
        List<List<SitesPayload.Site>> groups = new ArrayList<>();
        // Greedy grouping against each group's first member only: a site joins the first group of
        // the same side whose leader is within 16 pixels horizontally and 12 vertically. Otherwise
        // it starts a new group. Grouping depends on the scale, so zooming in splits groups.
        for (SitesPayload.Site site : sites()) {
            int ex = (int) sx(site.x()), ez = (int) sy(site.z());
            List<SitesPayload.Site> into = null;
            for (List<SitesPayload.Site> group : groups) {
                SitesPayload.Site first = group.get(0);
                if (first.mine() == site.mine()
                        && Math.abs(sx(first.x()) - ex) < 16 && Math.abs(sy(first.z()) - ez) < 12) {
                    into = group;
                    break;
                }
            }
            if (into == null) {
                groups.add(into = new ArrayList<>());
            }
            into.add(site);
        }

        // Радиус склада хранится в bearing.
        for (SitesPayload.Site site : sites()) {
            float radius = (float) (site.bearing() * scale);
            if (site.kind() == AirDefenceSites.DEPOT && radius > 12F && Layer.DEPOTS.shown()) {
                MapDraw.zone(g, (float) sx(site.x()), (float) sy(site.z()), radius, siteColor(site));
            }
        }
        for (SitesPayload.Site site : sites()) {
            if (!AirDefenceSites.shoots(site.kind())) {
                continue;
            }
            // A reach circle comes from AirDefence.engageRange for each site kind that
            // AirDefenceSites.shoots accepts, skipped below 12 pixels.
            double reach = AirDefence.engageRange(site.kind());
            float radius = (float) (reach * scale);
            if (radius > 12F && Layer.REACH.shown()) {
                MapDraw.zone(g, (float) sx(site.x()), (float) sy(site.z()), radius, siteColor(site));
            }
        }

        // text is a scratch rectangle reused for each candidate tag; tags keeps copies of the
        // rectangles already placed in this frame.
        int[] text = new int[4];
        List<int[]> tags = new ArrayList<>();
        for (List<SitesPayload.Site> group : when(Layer.SITES.shown(), groups)) {
            SitesPayload.Site site = group.get(0);
            int ex = (int) sx(site.x()), ez = (int) sy(site.z());
            int color = siteColor(site);
            boolean gepard = AirDefence.gun(site.kind());
            boolean post = site.kind() == AirDefenceSites.COMMAND_POST;
            boolean depot = site.kind() == AirDefenceSites.DEPOT;
            boolean battery = AirDefenceSites.artillery(site.kind());

            MapIcons.Icon[] top = topIcon(site.kind());
            // Чужая позиция простаивает, если давно не видели; своя — если выключена без расчёта или пуста.
            boolean idle = !site.mine()
                    ? site.seen() > STALE_SIGHTING
                    : !depot && !battery ? site.mode() == Strela10Entity.Mode.OFF.ordinal() && !site.manned()
                            : site.ammo() <= 0;
            // Depots are rotated by -90° and everything else by 180° relative to the reported
            // heading.
            float turn = site.heading() + (depot ? -90 : 180);
            MapIcons.draw(g, top[1], ex, ez, vehicleSize(), turn, MapIcons.alpha(color, idle ? 0.5F : 0.9F));
            MapIcons.draw(g, top[0], ex, ez, vehicleSize(), turn,idle ? 0xFFB4BCC4 : 0xFFFFFFFF);

            // A group of two or more shows only its leader's icon with a count badge; its members
            // get no ammo bar or tooltip.
            if (group.size() > 1) {
                String n = Integer.toString(group.size());
                MapIcons.draw(g, MapIcons.Icon.WAYPOINT_PLATE, ex + 13, ez - 12, 15);
                MapIcons.draw(g, MapIcons.Icon.WAYPOINT_RIM, ex + 13, ez - 12, 15, 0, color);
                int badgeY = ez - 15;
                int px = ex + 13;
                g.drawString(font, n, px - font.width(n) / 2 + (n.length() > 1 ? 0 : 1), badgeY, 0xFFFFFFFF, false);
                continue;
            }

            if (!site.mine()) {
                // Foreign sites show a tag only under the cursor, within a 15-pixel box.
                if (Math.abs(mouseX - ex) <= 15 && Math.abs(mouseY - ez) <= 15) {
                    Component name = Component.translatable(post
                                    ? "gui.vallanor.map.site.post"
                                    : depot ? "gui.vallanor.map.site.depot"
                                    : battery ? artilleryName(site.kind()) : AirDefence.nameKey(site.kind()));
                    // seen() below 60 reads as "now"; otherwise it is shown as seen() / 60 in
                    // whole units, so 150 shows as 2.
                    Component info = site.seen() < 60
                            ? Component.translatable("gui.vallanor.map.site.seen.now")
                            : Component.translatable("gui.vallanor.map.site.seen", site.seen() / 60);
                    tag(g, font, ex + 21, ez - 10, name, info, color);
                }
                continue;
            }

            if (depot) {
                if (Math.abs(mouseX - ex) <= 15 && Math.abs(mouseY - ez) <= 15) {
                    // For an own depot, the tag shows its ammo count and the radius stored in
                    // bearing, rounded.
                    tag(g, font, ex + 21, ez - 10,
                            Component.translatable("gui.vallanor.map.site.depot"),
                            Component.translatable("gui.vallanor.map.site.depot.info",
                                    site.ammo(), Math.round(site.bearing())),
                                    color);
                }
                continue;
            }

            // Дальность своей батареи хранится в bearing и показывается под курсором.
            if (battery) {
                if (Math.abs(mouseX - ex) <= 15 && Math.abs(mouseY - ez) <= 15) {
                    // An own battery's reach circle is drawn only while it is hovered, skipped
                    // below 12 pixels. A non-zero mode reads as ready.
                    float reach = (float) (site.bearing() * scale);
                    if (reach > 12F) {
                        MapDraw.zone(g, ex, ez, reach, color);
                    }
                    tag(g, font, ex + 21, ez - 10, Component.translatable(artilleryName(site.kind())),
                            Component.translatable("gui.vallanor.map.site.artillery.info", site.ammo(),
                                    Component.translatable(site.mode() != 0 ? "gui.vallanor.map.site.artillery.ready"
                                            : "gui.vallanor.map.site.artillery.stowed")), color);
                }
                continue;
            }

            // Полоска боезапаса под машиной; у зенитных пушек — восемь делений.
            int max = AirDefence.maxAmmo(site.kind());
            // Guns get 8 pips 2 pixels wide; other sites get one 3-pixel pip per round of maxAmmo.
            // For a gun with max 680 and 300 rounds, ceil(8 × 300 / 680) = 4 pips are lit.
            int pips = gepard ? 8 : max;
            int full = gepard ? (int) Math.ceil(8.0F * site.ammo() / max) : site.ammo();
            int pw = gepard ? 2 : 3;
            // Pips have a 1-pixel gap; 4 pips 3 pixels wide give width 4 × 4 - 1 = 15. The bar is
            // centred under the icon.
            int width = pips * (pw + 1) - 1;
            int px0 = ex - width / 2;
            // The bar sits one pixel below the icon's bottom edge, half the vehicle size below its
            // centre.
            int py0 = ez + Math.round(vehicleSize() * 0.5F) + 1;
            g.fill(px0 - 2, py0 - 1, px0 + width + 2, py0 + 3, 0xE0060A0E);
            for (int i = 0; i < pips; i++) {
                int x0 = px0 + i * (pw + 1);
                g.fill(x0, py0, x0 + pw, py0 + 2, i < full ? color : 0x40FFFFFF);
            }

            boolean hover = Math.abs(mouseX - ex) <= 15 && Math.abs(mouseY - ez) <= 15;
            if (!hover) {
                continue;
            }

            // The mode ordinal is clamped to 0–2 before indexing. Manned sites read as manned
            // whatever their mode.
            Strela10Entity.Mode mode = Strela10Entity.Mode.values()[Mth.clamp(site.mode(), 0, 2)];
            Component control = site.manned()
                    ? Component.translatable("gui.vallanor.map.site.manned")
                    : Component.translatable("gui.vallanor.map.site.mode." + mode.name().toLowerCase(Locale.ROOT));
            Component name = Component.translatable(AirDefence.nameKey(site.kind()));
            Component info = Component.translatable("gui.vallanor.map.site.info", site.ammo(), max, control);
            text[0] = ex + 21;
            text[1] = ez - 10;
            // The tag rectangle is 6 pixels wider than its longer line and 20 pixels tall,
            // matching what tag fills.
            text[2] = text[0] + 6 + Math.max(font.width(name), font.width(info));
            text[3] = ez + 10;
            // A tag is placed when hovered or when it overlaps no tag already placed. Placed
            // rectangles are cloned because text is overwritten for the next site.
            if (hover || tags.stream().noneMatch(t -> text[0] < t[2] && t[0] < text[2] && text[1] < t[3] && t[1] < text[3])) {
                tags.add(text.clone());
                tag(g, font, text[0], text[1], name, info, color);
            }
        }
    }

    /** Размер техники растёт с масштабом по логарифму от {@link #VEHICLE_FAR} до {@link #VEHICLE_NEAR}. */
    private static float vehicleSize() {
        // Grows with the logarithm of the scale: at scale 0.25 or below the size is 20, at 0.5 it
        // is 26, at 1 or above it is 32.
        float t = (float) Mth.clamp(Math.log(scale * 4) / Math.log(4), 0, 1);
        return Mth.lerp(t, VEHICLE_FAR, VEHICLE_NEAR);
    }

    private static String artilleryName(byte kind) {
        // Any kind not listed, including M109 itself, gets the M109 key.
        return switch (kind) {
            case AirDefenceSites.HIMARS -> "entity.vallanor.himars";
            case AirDefenceSites.TORNADO -> "entity.vallanor.tornado";
            case AirDefenceSites.AKATSIYA -> "entity.vallanor.akatsiya";
            case AirDefenceSites.PZH2000 -> "entity.vallanor.pzh2000";
            default -> "entity.vallanor.m109";
        };
    }

    /** Значок позиции сверху и его подсветка по виду позиции. */
    public static MapIcons.Icon[] topIcon(byte kind) {
        // Returns a new two-element array: index 0 is the top icon, index 1 its glow. Kinds not
        // listed fall back to the Strela-10 pair.
        return switch (kind) {
            case 1 -> new MapIcons.Icon[]{MapIcons.Icon.GEPARD_TOP, MapIcons.Icon.GEPARD_TOP_GLOW};
            case 2 -> new MapIcons.Icon[]{MapIcons.Icon.SKYNEX_TOP, MapIcons.Icon.SKYNEX_TOP_GLOW};
            case 3 -> new MapIcons.Icon[]{MapIcons.Icon.DERIVATSIYA_TOP, MapIcons.Icon.DERIVATSIYA_TOP_GLOW};
            case 4 -> new MapIcons.Icon[]{MapIcons.Icon.TOR_TOP, MapIcons.Icon.TOR_TOP_GLOW};
            case 5 -> new MapIcons.Icon[]{MapIcons.Icon.ROLAND_TOP, MapIcons.Icon.ROLAND_TOP_GLOW};
            case 6 -> new MapIcons.Icon[]{MapIcons.Icon.PANTSIR_TOP, MapIcons.Icon.PANTSIR_TOP_GLOW};
            case 7 -> new MapIcons.Icon[]{MapIcons.Icon.SHILKA_TOP, MapIcons.Icon.SHILKA_TOP_GLOW};
            case 8 -> new MapIcons.Icon[]{MapIcons.Icon.TUNGUSKA_TOP, MapIcons.Icon.TUNGUSKA_TOP_GLOW};
            case 9 -> new MapIcons.Icon[]{MapIcons.Icon.AVENGER_TOP, MapIcons.Icon.AVENGER_TOP_GLOW};
            case AirDefenceSites.COMMAND_POST -> new MapIcons.Icon[]{MapIcons.Icon.KP_TOP, MapIcons.Icon.KP_TOP_GLOW};
            case AirDefenceSites.DEPOT -> new MapIcons.Icon[]{MapIcons.Icon.CONTAINER_CAMO_TOP,
                    MapIcons.Icon.CONTAINER_CAMO_TOP_GLOW};
            case AirDefenceSites.HIMARS -> new MapIcons.Icon[]{MapIcons.Icon.HIMARS_TOP, MapIcons.Icon.HIMARS_TOP_GLOW};
            case AirDefenceSites.TORNADO -> new MapIcons.Icon[]{MapIcons.Icon.TORNADO_TOP, MapIcons.Icon.TORNADO_TOP_GLOW};
            case AirDefenceSites.AKATSIYA -> new MapIcons.Icon[]{MapIcons.Icon.AKATSIYA_TOP, MapIcons.Icon.AKATSIYA_TOP_GLOW};
            case AirDefenceSites.M109 -> new MapIcons.Icon[]{MapIcons.Icon.M109_TOP, MapIcons.Icon.M109_TOP_GLOW};
            case AirDefenceSites.PZH2000 -> new MapIcons.Icon[]{MapIcons.Icon.PZH2000_TOP, MapIcons.Icon.PZH2000_TOP_GLOW};
            case 17, 18 -> new MapIcons.Icon[]{MapIcons.Icon.BUK_TOP, MapIcons.Icon.BUK_TOP_GLOW};
            default -> new MapIcons.Icon[]{MapIcons.Icon.STRELA10_TOP, MapIcons.Icon.STRELA10_TOP_GLOW};
        };
    }

    /** Значок дрона по типу; неизвестный тип рисуется как Geran-2. */
    private static MapIcons.Icon droneIcon(String type) {
        // Matches exact lower-case type strings; anything else, including "geran2", draws as
        // GERAN2.
        return switch (type) {
            case "fp2" -> MapIcons.Icon.FP2;
            case "fp5" -> MapIcons.Icon.FP5;
            case "geran4" -> MapIcons.Icon.GERAN4;
            case "geran5" -> MapIcons.Icon.GERAN5;
            case "hornet" -> MapIcons.Icon.HORNET;
            case "lancet" -> MapIcons.Icon.LANCET;
            case "orion" -> MapIcons.Icon.ORION;
            case "mq9" -> MapIcons.Icon.MQ9;
            case "taurus" -> MapIcons.Icon.TAURUS;
            case "storm_shadow" -> MapIcons.Icon.STORM_SHADOW;
            case "banderol" -> MapIcons.Icon.BANDEROL;
            default -> MapIcons.Icon.GERAN2;
        };
    }

    /** Заряженные пусковые; выбранные выделены цветом, клик переключает выбор. */
    private void drawRamps(GuiGraphics g, Font font, float partialTick) {
        for (GuidedMunition m : ramps.get()) {
            Vec3 pos = m.getPosition(partialTick);
            float fx = (float) sx(pos.x), fz = (float) sy(pos.z);
            // Chosen launchers get a green rim, unchosen ones grey. The hover tag says whether a
            // click picks or unpicks.
            boolean on = rampsChosen.contains(m.getUUID());
            int color = on ? 0xFF3BD16F : 0xFF7F8C9A;
            MapIcons.draw(g, MapIcons.Icon.WAYPOINT_PLATE, fx, fz, RAMP);
            MapIcons.draw(g, MapIcons.Icon.WAYPOINT_RIM, fx, fz, RAMP, 0, color);
            // The munition's type id drives both the icon and the short-name key, just like the
            // type string of own tracks.
            String type = MunitionTypes.of(m).id;
            // The munition icon is drawn at a fixed 16 pixels, rotated by its body yaw plus 180°
            // like the other icons.
            MapIcons.draw(g, droneIcon(type), fx, fz, 16, m.getYRot() + 180, 0xFFFFFFFF);
            if (Math.abs(mouseX - fx) <= 10 && Math.abs(mouseY - fz) <= 10) {
                tag(g, font, (int) fx + 14, (int) fz - 10,
                        Component.translatable("gui.vallanor.map.ramp",
                                Component.translatable("screen.vallanor.tablet.short." + type)),
                        Component.translatable(on ? "gui.vallanor.map.ramp.chosen" : "gui.vallanor.map.ramp.pick"),
                        color);
            }
        }
    }

    /** Пустые пусковые: значок с крестиком, клик заряжает. */
    private void drawEmptyRails(GuiGraphics g, Font font, float partialTick) {
        for (Entity e : emptyRails.get()) {
            Vec3 pos = e.getPosition(partialTick);
            float fx = (float) sx(pos.x), fz = (float) sy(pos.z);
            MapIcons.draw(g, MapIcons.Icon.WAYPOINT_PLATE, fx, fz, RAMP);
            MapIcons.draw(g, MapIcons.Icon.WAYPOINT_RIM, fx, fz, RAMP, 0, 0xFF55606C);
            int cx = Math.round(fx), cy = Math.round(fz);
            float arm = RAMP * 0.25F;
            // arm is 5 pixels here, so each bar of the cross spans 11 pixels (centre ± 5) and is 2
            // pixels thick.
            int a = Math.max(2, Math.round(arm));
            g.fill(cx - a, cy - 1, cx + a + 1, cy + 1, 0xFF3BD16F);
            g.fill(cx - 1, cy - a, cx + 1, cy + a + 1, 0xFF3BD16F);
            if (Math.abs(mouseX - fx) <= 10 && Math.abs(mouseY - fz) <= 10) {
                // A launcher truck's tag shows its free rail count; any other empty rail gets a
                // generic label.
                Component name = e instanceof LauncherTruckEntity truck
                        ? Component.translatable("gui.vallanor.map.launcher.room", truck.freeRails())
                        : Component.translatable("gui.vallanor.map.ramp.empty");
                tag(g, font, (int) fx + 14, (int) fz - 10, name, loadWhat.get(), 0xFF3BD16F);
            }
        }
    }

    private static int siteColor(SitesPayload.Site site) {
        // Colour priority: own artillery by deployment, then foreign sites by staleness, then own
        // depot, manned, switched off, and finally the ready green.
        Strela10Entity.Mode mode = Strela10Entity.Mode.values()[Mth.clamp(site.mode(), 0, 2)];
        // Своя артиллерия: развёрнута или свёрнута.
        if (site.mine() && AirDefenceSites.artillery(site.kind())) {
            return site.mode() != 0 ? 0xFFFFB347 : 0xFF3BD16F;
        }
        return !site.mine() ? site.seen() > STALE_SIGHTING ? 0xFFB0706A : 0xFFFF5A4F
                : site.kind() == AirDefenceSites.DEPOT ? DEPOT : site.manned() ? 0xFFFFB347 : mode == Strela10Entity.Mode.OFF
                ? 0xFF7F8C9A : 0xFF3BD16F;
    }

    private static int stateColor(GuidedMunition.State state) {
        // LAUNCH, LOITER, DIVE and FALLING have their own colours; every other state is pale grey.
        return switch (state) {
            case LAUNCH -> 0xFF3BD16F;
            case LOITER -> 0xFF35C7FF;
            case DIVE -> 0xFFFF5A4F;
            case FALLING -> 0xFFFFB347;
            default -> 0xFFD6DEE8;
        };
    }

    /** Подпись из двух строк с цветной кромкой; не рисуется на закрытых участках. */
    private void tag(GuiGraphics g, Font font, int x, int y, Component name, Component info, int color) {
        // The two-line tag is 20 pixels tall and 6 pixels wider than its longer line, with a
        // 1-pixel coloured edge on the left.
        int w = Math.max(font.width(name), font.width(info)) + 6;
        for (int[] a : covered) {
            if (x + w > a[0] && x < a[2] && y + 20 > a[1] && y < a[3]) {
                return;
            }
        }
        g.fill(x, y, x + w, y + 20, 0xC0050608);
        g.fill(x, y, x + 1, y + 20, color);
        g.drawString(font, name, x + 4, y + 2, 0xFFFFFFFF, false);
        g.drawString(font, info, x + 4, y + 11, color, false);
    }

    // ===== ввод поля =====

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the field or on covered areas are not consumed, so the owning screen can
        // pass them to other widgets.
        if (!isInside(mouseX, mouseY)) {
            return false;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // The press only arms a click; whether it becomes a plan edit is decided in
            // mouseReleased, after any drag.
            pressed = true;
            dragged = false;
            pressX = mouseX;
            pressY = mouseY;
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // A right click removes a plan point at once, with no drag tracking.
            removeNear(mouseX, mouseY);
        }
        return true;
    }

    /** Перетаскивание левой кнопкой двигает камеру; сдвиг больше 3 пикселей — уже не клик. */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (pressed && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Moving more than 3 pixels (Manhattan distance) from the press point turns the
            // gesture into a drag, so releasing will not place a point.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) {
                dragged = true;
            }
            // The camera moves against the mouse so the map follows the cursor: a 10-pixel drag
            // right at scale 2 lowers camX by 5. Panning starts with the first drag event, even
            // below the 3-pixel threshold.
            camX -= dx / scale;
            camZ -= dy / scale;
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (pressed && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            pressed = false;
            // A drag, or a release over a covered area or outside the field, ends the press
            // without any action.
            if (!dragged && isInside(mouseX, mouseY)) {
                // Сначала заряженные пусковые, затем пустые, иначе точка плана.
                GuidedMunition ramp = rampAt(mouseX, mouseY);
                Entity empty = ramp == null ? emptyRailAt(mouseX, mouseY) : null;
                if (ramp != null) {
                    // Toggle: if the UUID was in the set it is removed, otherwise it is added.
                    if (!rampsChosen.remove(ramp.getUUID())) {
                        rampsChosen.add(ramp.getUUID());
                    }
                } else if (empty != null) {
                    loadRail.accept(empty);
                } else {
                    apply(blockAt(mouseX, mouseY));
                }
            }
            return true;
        }
        return false;
    }

    /** Колесо меняет масштаб в 1,25 раза за шаг, точка под курсором остаётся на месте. */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!isInside(mouseX, mouseY) || delta == 0) {
            return false;
        }
        // The world point under the cursor is saved, the scale changed, and the camera solved so
        // that point stays put. Example: cursor 40 pixels right of viewX at scale 1, one notch up,
        // gives scale 1.25 and moves camX right by 40 - 32 = 8.
        double wx = camX + (mouseX - viewX) / scale;
        double wz = camZ + (mouseY - viewY) / scale;
        scale = Mth.clamp(scale * Math.pow(1.25, delta), MIN_SCALE, MAX_SCALE);
        camX = wx - (mouseX - viewX) / scale;
        camZ = wz - (mouseY - viewY) / scale;
        return true;
    }

    /**
     * Правый клик убирает точку плана под курсором: сначала точки маршрута с конца, затем цель, затем старт.
     */
    private void removeNear(double mouseX, double mouseY) {
        MissionPlan p = plan.get();
        // Waypoints are searched from the last one back, so where several overlap the most
        // recently added is removed first. Only one point is removed per click.
        for (int i = p.route().size() - 1; i >= 0; i--) {
            BlockPos wp = p.route().get(i);
            if (near(wp, mouseX, mouseY)) {
                edit.accept(p.withoutWaypoint(i));
                return;
            }
        }
        if (p.target().isPresent() && near(p.target().get(), mouseX, mouseY)) {
            edit.accept(p.withTarget(Optional.empty()));
        } else if (p.launch().isPresent() && near(p.launch().get(), mouseX, mouseY)) {
            edit.accept(p.withLaunch(Optional.empty()));
        }
    }

    private boolean near(BlockPos pos, double mouseX, double mouseY) {
        // The pick area is a square of ±7 pixels around the block's centre, not a circle.
        return Math.abs(sx(pos.getX() + 0.5) - mouseX) <= PICK_RADIUS && Math.abs(sy(pos.getZ() + 0.5) - mouseY) <= PICK_RADIUS;
    }

    @Nullable
    private GuidedMunition rampAt(double mouseX, double mouseY) {
        for (GuidedMunition m : ramps.get()) {
            if (Math.abs(sx(m.getX()) - mouseX) <= 10
                    && Math.abs(sy(m.getZ()) - mouseY) <= 10) {
                return m;
            }
        }
        return null;
    }

    @Nullable
    private Entity emptyRailAt(double mouseX, double mouseY) {
        for (Entity e : emptyRails.get()) {
            if (Math.abs(sx(e.getX()) - mouseX) <= 10
                    && Math.abs(sy(e.getZ()) - mouseY) <= 10) {
                return e;
            }
        }
        return null;
    }
}
