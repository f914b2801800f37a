// Stand-in for Mojang's Channel.
package com.mojang.blaze3d.audio;

/** One OpenAL source in the real game; the stand-in plays nothing through it. */
public class Channel {
    private final int source;

    public Channel(int source) {
        this.source = source;
    }
}
