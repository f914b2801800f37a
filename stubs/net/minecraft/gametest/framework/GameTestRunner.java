// Host-internal: runs the mod's game tests one by one on one server, each in a fresh flat room far from the last.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ClassPathScanner;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.gametest.GameTestHolder;

public final class GameTestRunner {
    public static final String TEST_PACKAGE = "com.vallanor.test";
    private static final int ROOM_SPACING = 4096;

    public record Result(TestFunction test, boolean passed, long ticks, Throwable error) {
        public String describe() {
            return (passed ? "PASS " : "FAIL ") + test.testName() + " (" + ticks + " ticks)"
                    + (error == null ? "" : ": " + error);
        }
    }

    private final MinecraftServer server;
    private int rooms;

    public GameTestRunner() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        server = new MinecraftServer();
        for (TicketController c : RegisterTicketControllersEvent.controllers()) c.validate(server.overworld());
    }

    public MinecraftServer server() {
        return server;
    }

    // The @GameTest methods of the @GameTestHolder classes in the test package, by class then method name.
    public static List<TestFunction> findTests() {
        List<TestFunction> tests = new ArrayList<>();
        for (Class<?> holder : ClassPathScanner.findAnnotated(GameTestHolder.class, TEST_PACKAGE)) {
            Method[] methods = holder.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) {
                GameTest gt = m.getAnnotation(GameTest.class);
                if (gt == null) continue;
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.getParameterTypes()[0] != GameTestHelper.class)
                    throw new IllegalStateException("@GameTest " + holder.getName() + "." + m.getName() + " must be static and take a GameTestHelper");
                m.setAccessible(true);
                tests.add(new TestFunction(holder.getSimpleName() + "." + m.getName(), gt.template(), gt.timeoutTicks(), m));
            }
        }
        return tests;
    }

    // Runs one test to its end (success, failure or timeout), then clears the entities it left.
    public Result run(TestFunction test) {
        ServerLevel level = server.overworld();
        rooms++;
        // The floor's top block is at relative y=1.
        BlockPos origin = new BlockPos(rooms * ROOM_SPACING, Level.FLAT_TOP_Y - 1, 0);
        GameTestHelper helper = new GameTestHelper(level, origin, test.timeoutTicks());
        // Only the name flat is built; any other name fails the test at once, whereas Minecraft
        // places the named structure template.
        if (!test.template().equals("flat")) {
            helper.fail(new IllegalStateException("Unknown template '" + test.template() + "' (only 'flat' stands in)"));
        } else {
            try {
                test.method().invoke(null, helper);
            } catch (InvocationTargetException e) {
                helper.fail(e.getCause());
            } catch (ReflectiveOperationException e) {
                helper.fail(e);
            }
        }
        while (!helper.isDone()) {
            try {
                server.runTick(helper::tick);
            } catch (RuntimeException | Error e) {
                helper.fail(e);
            }
        }
        long ticks = helper.getTick();
        for (Entity e : level.allEntities()) if (!(e instanceof ServerPlayer) && !e.isRemoved()) e.discard();
        return new Result(test, helper.error() == null, ticks, helper.error());
    }

    public void stop() {
        server.stopServer();
    }

    // java ... net.minecraft.gametest.framework.GameTestRunner [name filter...]
    public static void main(String[] args) {
        List<TestFunction> tests = findTests();
        if (args.length > 0)
            tests.removeIf(t -> Arrays.stream(args).noneMatch(a -> t.testName().toLowerCase().contains(a.toLowerCase())));
        GameTestRunner runner = new GameTestRunner();
        System.out.println("Running " + tests.size() + " game tests");
        int passed = 0, failed = 0;
        for (TestFunction test : tests) {
            Result r = runner.run(test);
            System.out.println(r.describe());
            if (r.passed()) passed++;
            else {
                failed++;
                if (r.error() != null && !(r.error() instanceof GameTestAssertException)) r.error().printStackTrace(System.out);
            }
        }
        runner.stop();
        System.out.println(passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }
}
