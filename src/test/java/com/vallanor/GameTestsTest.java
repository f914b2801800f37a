package com.vallanor;

import java.util.stream.Stream;
import net.minecraft.gametest.framework.GameTestRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Hands each of the mod's game tests to the stand-in host's runner, one dynamic test each, in one server. */
class GameTestsTest {
    private static GameTestRunner runner;

    private static synchronized GameTestRunner runner() {
        if (runner == null) runner = new GameTestRunner();
        return runner;
    }

    @TestFactory
    Stream<DynamicTest> gameTests() {
        return GameTestRunner.findTests().stream().map(test -> DynamicTest.dynamicTest(test.testName(), () -> {
            GameTestRunner.Result result = runner().run(test);
            if (!result.passed()) throw new AssertionError(result.describe(), result.error());
        }));
    }

    @AfterAll
    static void stopServer() {
        if (runner != null) runner.stop();
    }
}
