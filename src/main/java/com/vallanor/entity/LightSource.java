package com.vallanor.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Something that emits light from points on its body.
 */
public interface LightSource {
    /** Reports each light's offset and color to the sink. */
    void lights(Sink sink);

    interface Sink {
        void add(Vec3 offset, int color);
    }
}
