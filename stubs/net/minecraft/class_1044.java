// Stand-in for Minecraft's AbstractTexture (class_1044): a texture the texture manager can hold; no GPU.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    private static int nextId = 1;
    private final int glId = nextId++;

    /** getGlId: a made-up id; no GPU texture exists. */
    public int method_4624() { return glId; }

    @Override public void close() {}
}
