// Stand-in for Mojang's Lighting.
package com.mojang.blaze3d.platform;

public class Lighting {
}
