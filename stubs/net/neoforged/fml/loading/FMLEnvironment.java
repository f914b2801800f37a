// Stand-in for FML's FMLEnvironment: the stand-in host is a development run.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Always false here, unlike FML, where it is true in a production launch.
     */
    public static final boolean production = false;
    public static Dist dist;
}
