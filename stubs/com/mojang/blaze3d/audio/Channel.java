// Stand-in for Mojang's Channel.
package com.mojang.blaze3d.audio;

public class Channel {
}
