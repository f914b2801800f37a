// Stand-in for Minecraft's GameTestHelper: one test's room (origin, ticks, callbacks) and its asserts.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private record Timed(long tick, Runnable task) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final long startTime;
    private final int timeoutTicks;
    private final List<Timed> timed = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private boolean done;
    private Throwable error;

    GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin;
        this.startTime = level.getGameTime();
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getTick() {
        return level.getGameTime() - startTime;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(origin);
    }

    public BlockState getBlockState(BlockPos relative) {
        return level.getBlockState(absolutePos(relative));
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlockAndUpdate(absolutePos(relative), state);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        done = true;
    }

    public void succeedWhen(Runnable condition) {
        startSequence().thenWaitUntil(condition).thenSucceed();
    }

    public void runAtTickTime(long tick, Runnable task) {
        timed.add(new Timed(tick, task));
    }

    public void runAfterDelay(long delay, Runnable task) {
        runAtTickTime(getTick() + delay, task);
    }

    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public Player makeMockPlayer(GameType gameType) {
        // Places the player two blocks above the test origin; the game's mock player is made at
        // the world origin.
        return new MockPlayer(level, absolutePos(new BlockPos(0, 2, 0)), gameType);
    }

    boolean isDone() {
        return done;
    }

    Throwable error() {
        return error;
    }

    int timeoutTicks() {
        return timeoutTicks;
    }

    void fail(Throwable t) {
        if (done) return;
        done = true;
        error = t;
    }

    // The test's callbacks for this tick: timed ones that are due, each-tick ones, then sequences; then the timeout.
    void tick() {
        long now = getTick();
        try {
            for (Timed t : new ArrayList<>(timed)) {
                if (done) return;
                if (t.tick() > now) continue;
                timed.remove(t);
                t.task().run();
            }
            for (Runnable r : new ArrayList<>(eachTick)) {
                if (done) return;
                r.run();
            }
            for (GameTestSequence s : new ArrayList<>(sequences)) {
                if (done) return;
                s.tick(now);
            }
        } catch (Throwable t) {
            fail(t);
            return;
        }
        if (!done && now >= timeoutTicks) {
            GameTestAssertException last = null;
            for (GameTestSequence s : sequences) if (s.lastWaitError != null) last = s.lastWaitError;
            fail(new GameTestAssertException("Timed out after " + timeoutTicks + " ticks"
                    + (last != null ? ": " + last.getMessage() : "")));
        }
    }
}
