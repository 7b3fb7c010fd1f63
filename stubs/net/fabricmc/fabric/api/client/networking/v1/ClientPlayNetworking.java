// Stand-in for Fabric API's ClientPlayNetworking: the client's global receivers, and sending to the
// joined server, whose receiver gets the payload decoded from the sent bytes.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** Registers the handler for a server-to-client payload; false when the id already has one. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().has(id)) throw new IllegalArgumentException("Payload " + id + " is not registered for S2C");
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Host: whether the client receives [id]. */
    public static boolean hasReceiver(class_8710.class_9154<?> id) { return RECEIVERS.containsKey(id); }

    /** Whether the joined server receives [id]; false when not joined or the server lacks the mod. */
    public static boolean canSend(class_8710.class_9154<?> id) {
        class_634 h = class_310.method_1551().method_1562();
        return h != null && h.open && h.server != null && h.server.field_14140.field_13995.hasMod()
            && ServerPlayNetworking.hasReceiver(id);
    }

    public static void send(class_8710 payload) {
        class_634 h = class_310.method_1551().method_1562();
        if (h == null || !h.open) throw new IllegalStateException("Cannot send packets when not in game");
        ServerPlayNetworking.deliver(h.server, PayloadTypeRegistry.playC2S().encode(payload));
    }

    /** Host: bytes from the server on [handler]'s connection. */
    @SuppressWarnings("unchecked")
    public static void deliver(class_634 handler, byte[] bytes) {
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(bytes);
        if (handler.recorded != null) { handler.recorded.add(payload); return; }
        var receiver = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) return;
        class_310 client = class_310.method_1551();
        receiver.receive(payload, new Context() {
            @Override public class_310 client() { return client; }
            @Override public class_746 player() { return client.field_1724; }
            @Override public PacketSender responseSender() { return ClientPlayNetworking::send; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
        class_746 player();
        PacketSender responseSender();
    }
}
