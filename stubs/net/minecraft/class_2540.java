// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a growable byte buffer with
// separate reader and writer indexes, in the wire formats the payload codecs use.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class class_2540 {
    private byte[] bytes;
    private int reader;
    private int writer;

    public class_2540() { bytes = new byte[64]; }

    /** Host: a buffer to read [data] from. */
    public class_2540(byte[] data) { bytes = data.clone(); writer = data.length; }

    public int readableBytes() { return writer - reader; }

    /** Host: the written bytes. */
    public byte[] toByteArray() { return Arrays.copyOfRange(bytes, reader, writer); }

    public class_2540 writeByte(int b) {
        if (writer == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writer++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (reader >= writer) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return bytes[reader++];
    }

    public class_2540 writeBytes(byte[] b) { for (byte x : b) writeByte(x); return this; }

    public byte[] readBytes(int n) {
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("cannot read " + n + " bytes");
        byte[] out = Arrays.copyOfRange(bytes, reader, reader + n);
        reader += n;
        return out;
    }

    public class_2540 writeLong(long v) { for (int i = 7; i >= 0; i--) writeByte((int) (v >>> (i * 8))); return this; }

    public long readLong() { long v = 0; for (int i = 0; i < 8; i++) v = (v << 8) | (readByte() & 0xFF); return v; }

    /** writeBoolean */
    public class_2540 method_52964(boolean v) { return writeByte(v ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    /** writeVarInt: 7 bits a byte, high bit set while more follow. */
    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) { writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte(v);
    }

    /** readVarInt: at most 5 bytes. */
    public int method_10816() {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            byte b = readByte();
            v |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** writeUuid */
    public class_2540 method_10797(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }

    /** readUuid */
    public UUID method_10790() { return new UUID(readLong(), readLong()); }

    /** writeByteArray: varint length, then the bytes. */
    public class_2540 method_10813(byte[] b) { method_10804(b.length); return writeBytes(b); }

    /** readByteArray: the length may not exceed what the buffer still holds. */
    public byte[] method_10795() { return readBytes(method_10816()); }

    /** writeString with a maximum length in characters; longer strings are refused. */
    public class_2540 method_10788(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        return method_10813(s.getBytes(StandardCharsets.UTF_8));
    }

    /** readString with a maximum length in characters. */
    public String method_10800(int maxLength) {
        int n = method_10816();
        if (n > maxLength * 3) throw new IllegalStateException("String too big (" + n + " bytes, max " + maxLength * 3 + ")");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("String too big (" + s.length() + " characters, max " + maxLength + ")");
        return s;
    }

    /** writeIdentifier */
    public class_2540 method_10812(class_2960 id) { return method_10788(id.toString(), 32767); }

    /** readIdentifier */
    public class_2960 method_10810() { return class_2960.parse(method_10800(32767)); }
}
