// Stand-in for Minecraft's Framebuffer (class_276): sizes and a made-up id; no GPU target exists.
package net.minecraft;

public abstract class class_276 {
    private static int nextId = 1;

    /** fbo id. */
    public int field_1476 = nextId++;
    /** textureWidth / textureHeight. */
    public int field_1482, field_1481;
    private final float[] clearColor = new float[4];

    protected class_276(boolean useDepth) {}

    /** resize. */
    public void method_1234(int width, int height, boolean getError) { field_1482 = width; field_1481 = height; }

    /** delete. */
    public void method_1238() { field_1476 = -1; }

    /** beginWrite(setViewport). */
    public void method_1235(boolean setViewport) {}

    /** setClearColor. */
    public void method_1236(float r, float g, float b, float a) {
        clearColor[0] = r; clearColor[1] = g; clearColor[2] = b; clearColor[3] = a;
    }
}
