// Stand-in for the hosted cloud relay that HueCloud reaches (brarelin.cloudEndpoint points at it).
// A small WebSocket server on Java-WebSocket with the rooms kept in memory:
//   connect to ws://127.0.0.1:<port>/connect?room=<room>; the relay greets {"type":"hello","protocol":1};
//   {"type":"ping"} -> {"type":"pong"}; {"type":"snapshot"} -> every stored profile of the room as
//   {"type":"appearance","pokemonId":...,"profile":...}; {"type":"appearance","pokemonId":...,"token":...,
//   "profile":...} stores the profile (empty removes it) under the first token that wrote that Pokémon and
//   passes it to the room's other clients; another token gets {"type":"error","reason":...}.
package relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class CloudRelay extends WebSocketServer {
    public static final int PROTOCOL = 1;

    /** One room: its open sockets, the stored profiles and the token that owns each Pokémon. */
    private static final class Room {
        final Set<WebSocket> clients = ConcurrentHashMap.newKeySet();
        final Map<String, String> profiles = new LinkedHashMap<>();
        final Map<String, String> owners = new HashMap<>();
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    public CloudRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts a relay on the loopback port and waits until it listens. */
    public static CloudRelay start(int port) throws InterruptedException {
        CloudRelay relay = new CloudRelay(port);
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS) || relay.failure != null)
            throw new IllegalStateException("relay did not start on port " + port, relay.failure);
        return relay;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Cloud relay listening on ws://127.0.0.1:" + port + "/connect"
                + " (point the client at it with -Dbrarelin.cloudEndpoint=ws://127.0.0.1:" + port + "/connect)");
    }

    /** How many sockets are open in [room]: who is in it, as the relay sees it. */
    public int clients(String room) {
        Room r = rooms.get(room);
        return r == null ? 0 : r.clients.size();
    }

    private static String roomOf(ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
        if (query == null) return null;
        for (String part : query.split("&")) if (part.startsWith("room=") && part.length() > 5) return part.substring(5);
        return null;
    }

    private static String message(String type, String key, Object value) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        if (value instanceof Number) json.addProperty(key, (Number) value); else if (key != null) json.addProperty(key, (String) value);
        return json.toString();
    }

    private static String appearance(String pokemonId, String profile) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "appearance");
        json.addProperty("pokemonId", pokemonId);
        json.addProperty("profile", profile);
        return json.toString();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String name = roomOf(handshake);
        if (name == null) { conn.close(1008, "room required"); return; }
        conn.setAttachment(name);
        rooms.computeIfAbsent(name, k -> new Room()).clients.add(conn);
        conn.send(message("hello", "protocol", PROTOCOL));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String name = conn.getAttachment();
        Room room = name == null ? null : rooms.get(name);
        if (room != null) room.clients.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Room room = rooms.get((String) conn.getAttachment());
        if (room == null) return;
        JsonObject json;
        String type;
        try {
            json = JsonParser.parseString(text).getAsJsonObject();
            type = json.get("type").getAsString();
        } catch (RuntimeException e) {
            conn.send(message("error", "reason", "malformed message"));
            return;
        }
        switch (type) {
            case "ping" -> conn.send(message("pong", null, null));
            case "snapshot" -> {
                synchronized (room) { room.profiles.forEach((id, profile) -> conn.send(appearance(id, profile))); }
            }
            case "appearance" -> {
                String id = string(json, "pokemonId"), token = string(json, "token"), profile = string(json, "profile");
                if (id == null || token == null || profile == null) { conn.send(message("error", "reason", "pokemonId, token and profile required")); return; }
                synchronized (room) {
                    String owner = room.owners.putIfAbsent(id, token);
                    if (owner != null && !owner.equals(token)) { conn.send(message("error", "reason", "pokemon " + id + " is locked to another writer")); return; }
                    if (profile.isEmpty()) room.profiles.remove(id); else room.profiles.put(id, profile);
                    String out = appearance(id, profile);
                    for (WebSocket other : room.clients) if (other != conn && other.isOpen()) other.send(out);
                }
            }
            default -> conn.send(message("error", "reason", "unknown type " + type));
        }
    }

    private static String string(JsonObject json, String key) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null; } catch (RuntimeException e) { return null; }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // Without a connection the server itself failed (e.g. the port is taken): start() reports it.
        if (conn == null) { failure = ex; started.countDown(); } else System.err.println("Cloud relay: " + ex);
    }

    @Override
    public void onStart() { started.countDown(); }
}
