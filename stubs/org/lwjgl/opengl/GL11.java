// Stand-in for LWJGL's OpenGL 1.1 binding: the constants and calls the editor's preview uses. No GPU context
// exists here and a real GL call without one aborts the JVM, so these calls do nothing.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_NEAREST = 0x2600;

    protected GL11() {}

    public static void glClear(int mask) {}
}
