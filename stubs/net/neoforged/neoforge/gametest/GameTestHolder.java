// Stand-in for NeoForge's GameTestHolder.
package net.neoforged.neoforge.gametest;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) @java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE) public @interface GameTestHolder {
}
