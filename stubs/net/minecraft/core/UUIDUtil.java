// Stand-in for Minecraft's UUIDUtil.
package net.minecraft.core;

public final class UUIDUtil {
}
