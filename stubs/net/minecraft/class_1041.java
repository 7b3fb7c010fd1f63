// Stand-in for Minecraft's Window (intermediary class_1041): no real window; fixed sizes and a
// non-zero handle (GLFW answers "released" for it).
package net.minecraft;

public class class_1041 {
    /** getFramebufferWidth */
    public int method_4489() { return 800; }

    /** getFramebufferHeight */
    public int method_4506() { return 480; }

    /** getScaledWidth */
    public int method_4486() { return 400; }

    /** getScaledHeight */
    public int method_4502() { return 240; }

    /** getHandle */
    public long method_4490() { return 1L; }
}
