// Stand-in for Minecraft's InGameHud (intermediary class_329): keeps the overlay message shown last.
package net.minecraft;

public class class_329 {
    private volatile class_2561 overlay;

    /** setOverlayMessage */
    public void method_1758(class_2561 message, boolean tinted) { overlay = message; }

    /** Host: the overlay message shown last, or null. */
    public class_2561 lastOverlay() { return overlay; }
}
