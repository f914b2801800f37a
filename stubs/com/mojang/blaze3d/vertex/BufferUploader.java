// Stand-in for Mojang's BufferUploader.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
