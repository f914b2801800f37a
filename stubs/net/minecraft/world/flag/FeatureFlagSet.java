// Stand-in for Minecraft's FeatureFlagSet.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<FeatureFlag> flags) {
    public static FeatureFlagSet of(FeatureFlag... flags) { return new FeatureFlagSet(Set.of(flags)); }

    public boolean contains(FeatureFlag flag) { return flags.contains(flag); }
}
