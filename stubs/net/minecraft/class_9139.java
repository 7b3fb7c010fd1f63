// Stand-in for Minecraft's PacketCodec (intermediary class_9139): encodes a value into a buffer and back.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface class_9139<B, V> {
    /** decode */
    V decode(B buf);

    /** encode */
    void encode(B buf, V value);

    /** of(encoder, decoder): the encoder takes the value first, then the buffer. */
    static <B, V> class_9139<B, V> method_56438(BiConsumer<V, B> encoder, Function<B, V> decoder) {
        return new class_9139<>() {
            @Override public V decode(B buf) { return decoder.apply(buf); }
            @Override public void encode(B buf, V value) { encoder.accept(value, buf); }
        };
    }
}
