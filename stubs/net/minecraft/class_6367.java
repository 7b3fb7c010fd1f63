// Stand-in for Minecraft's SimpleFramebuffer (class_6367).
package net.minecraft;

/**
 * Sizes itself through the inherited resize on construction.
 */
public class class_6367 extends class_276 {
    public class_6367(int width, int height, boolean useDepth, boolean getError) {
        super(useDepth);
        method_1234(width, height, getError);
    }
}
