// Stand-in for LWJGL's OpenGL 3.0 binding: framebuffer binding and blits, which do nothing without a GPU.
package org.lwjgl.opengl;

public class GL30 extends GL11 {
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;

    protected GL30() {}

    public static void glBindFramebuffer(int target, int framebuffer) {}

    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1,
                                         int mask, int filter) {}
}
