// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named binding with a press counter
// that the host bumps when the player presses its key.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
    }

    /** Host: one press of the bound key. */
    public synchronized void press() { timesPressed++; }

    /** wasPressed: consumes one press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** getTranslationKey */
    public String method_1431() { return translationKey; }

    /** getCategory */
    public String method_1423() { return category; }
}
