// Stand-in for Minecraft's Resource (class_3298): the bytes of one asset.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class class_3298 {
    private final byte[] bytes;

    public class_3298(byte[] bytes) { this.bytes = bytes; }

    /** getInputStream. */
    public InputStream method_14482() { return new ByteArrayInputStream(bytes); }
}
