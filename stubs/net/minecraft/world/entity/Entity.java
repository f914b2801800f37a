// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

public abstract class Entity {
    @FunctionalInterface public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
    public enum RemovalReason {
    }
}
