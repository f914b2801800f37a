// Stand-in for Mojang's RecordCodecBuilder.
package com.mojang.serialization.codecs;

public final class RecordCodecBuilder<O, F> {
}
