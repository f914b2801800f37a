// Stand-in for Minecraft's TickRateManager.
package net.minecraft.world;

public class TickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    /**
     * Negated frozen flag only; unlike Minecraft, this stub has no way to step ticks while frozen.
     */
    public boolean runsNormally() {
        return !frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float rate) {
        this.tickrate = Math.max(rate, 1.0F);
    }
}
