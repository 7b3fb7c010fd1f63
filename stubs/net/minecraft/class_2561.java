// Stand-in for Minecraft's Text (class_2561): literal, translatable and empty texts.
package net.minecraft;

public interface class_2561 {
    /** The text as a plain string; translatable parts resolve against the en_us lang files on the classpath. */
    String getString();

    /** Text.literal. */
    static class_5250 method_43470(String s) { return new class_5250(s, null, new Object[0]); }

    /** Text.translatable. */
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }

    /** Text.translatable with arguments (texts or plain values) for %s / %1$s. */
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }

    /** Text.empty. */
    static class_5250 method_43473() { return new class_5250("", null, new Object[0]); }
}
