// Stand-in for Minecraft's PostChain.
package net.minecraft.client.renderer;

public class PostChain implements AutoCloseable {
    @Override
    public void close() {
    }

}
