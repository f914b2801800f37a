// Stand-in for Minecraft's GameTestSequence: steps run in order, a wait retried each tick until it holds.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private enum Kind { AFTER, WAIT, EXECUTE, SUCCEED }

    private record Step(Kind kind, long delay, Runnable task) {
    }

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int index;
    private long stepStart;
    GameTestAssertException lastWaitError;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        this.stepStart = helper.getTick();
    }

    public GameTestSequence thenExecuteAfter(int delay, Runnable task) {
        steps.add(new Step(Kind.AFTER, delay, task));
        return this;
    }

    public GameTestSequence thenIdle(int delay) {
        return thenExecuteAfter(delay, () -> { });
    }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        steps.add(new Step(Kind.WAIT, 0, condition));
        return this;
    }

    public GameTestSequence thenExecute(Runnable task) {
        steps.add(new Step(Kind.EXECUTE, 0, task));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(Kind.SUCCEED, 0, null));
    }

    // Runs the steps that are due this tick; assertion errors of a wait leave it for the next tick.
    void tick(long now) {
        while (index < steps.size() && !helper.isDone()) {
            Step step = steps.get(index);
            switch (step.kind()) {
                case AFTER -> {
                    if (now < stepStart + step.delay()) return;
                    step.task().run();
                }
                case WAIT -> {
                    try {
                        step.task().run();
                        lastWaitError = null;
                    } catch (GameTestAssertException e) {
                        lastWaitError = e;
                        return;
                    }
                }
                case EXECUTE -> step.task().run();
                case SUCCEED -> helper.succeed();
            }
            index++;
            stepStart = now;
        }
    }
}
