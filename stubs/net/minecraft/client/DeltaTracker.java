// Stand-in for Minecraft's DeltaTracker.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new Fixed(1.0F);
    DeltaTracker ZERO = new Fixed(0.0F);

    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();

    // The host's frame timer: the partial tick of the frame being drawn, held at 1 while paused.
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks;
        private boolean paused;

        public void update(float partialTick, float deltaTicks, boolean paused) {
            this.partialTick = partialTick;
            this.deltaTicks = deltaTicks;
            this.paused = paused;
        }

        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return runsNormally || !paused ? partialTick : 1.0F;
        }
        /**
         * Minecraft keeps real-time ticks apart from game time; here both give deltaTicks.
         */
        @Override public float getRealtimeDeltaTicks() { return deltaTicks; }
    }

    record Fixed(float value) implements DeltaTracker {
        @Override public float getGameTimeDeltaTicks() { return value; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }
}
