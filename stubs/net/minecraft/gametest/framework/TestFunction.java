// Stand-in for Minecraft's TestFunction: one @GameTest method and its settings.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;

public record TestFunction(String testName, String template, int timeoutTicks, Method method) {
    @Override
    public String toString() {
        return testName;
    }
}
