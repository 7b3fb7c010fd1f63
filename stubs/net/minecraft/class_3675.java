// Stand-in for Minecraft's InputUtil (intermediary class_3675): only the key type the mod names.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /** InputUtil.Type */
    public enum class_307 { field_1668 }
}
