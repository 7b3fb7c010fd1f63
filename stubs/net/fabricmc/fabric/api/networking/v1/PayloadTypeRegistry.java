// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, per direction. A sent
// payload is its identifier followed by its codec's bytes, and is decoded from those bytes.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
    private final Map<class_8710.class_9154<?>, class_9139<? super class_2540, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    /** Client to server. */
    public static PayloadTypeRegistry playC2S() { return C2S; }

    /** Server to client. */
    public static PayloadTypeRegistry playS2C() { return S2C; }

    /** Registers [codec] for [id]; an id can be registered once per direction. */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_2540, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Packet type " + id + " is already registered");
    }

    /** Host: whether [id] has a codec in this direction. */
    public boolean has(class_8710.class_9154<?> id) { return codecs.containsKey(id); }

    /** Host: the identifier, then the payload through its registered codec. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        var codec = (class_9139<class_2540, class_8710>) codecs.get(payload.method_56479());
        if (codec == null) throw new IllegalArgumentException("Packet type " + payload.method_56479() + " is not registered");
        class_2540 buf = new class_2540();
        buf.method_10812(payload.method_56479().method_56839());
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** Host: reads the identifier and decodes the rest with its codec; every byte must be used. */
    public class_8710 decode(byte[] bytes) {
        class_2540 buf = new class_2540(bytes);
        var id = new class_8710.class_9154<>(buf.method_10810());
        var codec = codecs.get(id);
        if (codec == null) throw new IllegalStateException("Unknown payload " + id);
        class_8710 payload = (class_8710) codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected: " + buf.readableBytes() + " bytes extra");
        }
        return payload;
    }
}
