// Stand-in for Fabric API's ServerPlayNetworking: the server's global receivers, and sending to one
// player's client, whose receiver gets the payload decoded from the sent bytes.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** Registers the handler for a client-to-server payload; false when the id already has one. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().has(id)) throw new IllegalArgumentException("Payload " + id + " is not registered for C2S");
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Host: whether a server running the mod receives [id]. */
    public static boolean hasReceiver(class_8710.class_9154<?> id) { return RECEIVERS.containsKey(id); }

    /** Whether [player]'s client has a receiver for [id]. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        class_3244 h = player.field_13987;
        return h != null && h.client.open && ClientPlayNetworking.hasReceiver(id);
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_3244 h = player.field_13987;
        if (h == null || !h.client.open) throw new IllegalStateException("Player " + player.method_5667() + " is not connected");
        ClientPlayNetworking.deliver(h.client, PayloadTypeRegistry.playS2C().encode(payload));
    }

    /** Host: bytes from [handler]'s client; a server without the mod ignores them. */
    @SuppressWarnings("unchecked")
    public static void deliver(class_3244 handler, byte[] bytes) {
        MinecraftServer server = handler.field_14140.field_13995;
        if (!server.hasMod()) return;
        class_8710 payload = PayloadTypeRegistry.playC2S().decode(bytes);
        var receiver = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) return;
        receiver.receive(payload, new Context() {
            @Override public class_3222 player() { return handler.field_14140; }
            @Override public MinecraftServer server() { return server; }
            @Override public PacketSender responseSender() { return p -> send(handler.field_14140, p); }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();
        MinecraftServer server();
        PacketSender responseSender();
    }
}
