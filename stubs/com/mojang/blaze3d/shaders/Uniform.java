// Stand-in for Mojang's Uniform.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** A shader uniform: its name, type and current values (the stand-in never sends them to a GPU). */
public class Uniform {
    private final String name;
    private final float[] floats;
    private final int[] ints;

    public Uniform(String name, String type, int count) {
        this.name = name;
        boolean integer = type.startsWith("int");
        this.floats = integer ? new float[0] : new float[count];
        this.ints = integer ? new int[count] : new int[0];
    }

    public String getName() { return name; }

    public void set(float... values) {
        System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length));
        for (int i = 0; i < Math.min(values.length, ints.length); i++) ints[i] = (int) values[i];
    }

    public void set(int x, int y) {
        if (ints.length >= 2) { ints[0] = x; ints[1] = y; }
        else set((float) x, (float) y);
    }

    public void set(Matrix4f m) {
        float[] v = new float[16];
        m.get(v);
        set(v);
    }

    public void set(Matrix3f m) {
        float[] v = new float[9];
        m.get(v);
        set(v);
    }
}
