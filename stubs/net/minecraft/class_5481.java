// Stand-in for Minecraft's OrderedText (class_5481): one laid-out line of text.
package net.minecraft;

public interface class_5481 {
    /** The characters of the line. */
    String text();
}
