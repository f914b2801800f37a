// Stand-in for Mojang's TextureUtil.
package com.mojang.blaze3d.platform;

public class TextureUtil {
}
