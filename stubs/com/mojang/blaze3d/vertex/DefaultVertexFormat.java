// Stand-in for Mojang's DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("Position", "Color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("Position", "UV0", "Color");
    public static final VertexFormat PARTICLE = new VertexFormat("Position", "UV0", "Color", "UV2");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("Position", "Color", "UV0", "UV1", "UV2", "Normal");
}
