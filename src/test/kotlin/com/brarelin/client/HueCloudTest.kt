/*
 * Runs HueCloud end to end against a CloudRelay on a free loopback port, with Peer websocket
 * clients acting as other players in the same relay room. The companion object boots the relay and
 * the game client once. Before Start.boot, system properties point the client's config folder at a
 * temp directory and its cloud endpoint at the relay. The tests run in @Order and share the
 * companion's state: the first one performs the join and sets address, and the later ones reuse
 * that session through joined() or connected(). Relay callbacks run on client ticks, so every wait
 * goes through until, which ticks Start and polls a condition.
 */
package com.brarelin.client

import com.brarelin.client.hue.HueConfig
import com.brarelin.data.HueMask
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import host.Start
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import net.minecraft.class_310
import net.minecraft.class_339
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import relay.CloudRelay

/** C10 through the relay stand-in (relay.CloudRelay) on a loopback port; the server lacks the mod. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class HueCloudTest {
    companion object {
        /**
         * Binds port 0 so the OS picks a free port, then closes the socket at once through use, so
         * CloudRelay.start can bind the same number.
         */
        private val port = ServerSocket(0).use { it.localPort }
        /**
         * Serves as fabric.configDir; the first test reads the token file the client writes here.
         */
        private val config = Files.createTempDirectory("brarelin-cloud")
        private lateinit var relay: CloudRelay
        /**
         * The local Pokemon whose uuid the client publishes; every join passes this same instance.
         */
        private val mine = Pokemon()
        /**
         * Address of the server currently joined, set by the first test or by joined(); roomOf
         * turns it into the relay room name.
         */
        private var address = ""

        /**
         * Both properties are set and the relay is listening before Start.boot, so the booted
         * client uses the temp folder and the loopback endpoint.
         */
        @BeforeAll @JvmStatic fun boot() {
            System.setProperty("fabric.configDir", config.toString())
            System.setProperty("brarelin.cloudEndpoint", "ws://127.0.0.1:$port/connect")
            relay = CloudRelay.start(port)
            Start.boot()
        }

        /**
         * Leaves the game first, then stops the relay.
         */
        @AfterAll @JvmStatic fun stop() { Start.leave(); relay.stop(500) }

        /** The relay room of a server address, as the relay protocol names it. */
        fun roomOf(address: String) = "mc-" + MessageDigest.getInstance("SHA-256")
            .digest(address.lowercase().toByteArray()).take(16).joinToString("") { "%02x".format(it) }

        /** Ticks the client (which runs the relay's callbacks) until [done] or [seconds] pass. */
        fun until(seconds: Long = 10, done: () -> Boolean): Boolean {
            // The deadline uses nanoTime, which is monotonic, so wall-clock changes cannot shorten
            // or stretch the wait.
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
            // Each pass ticks once before checking, so work queued for the client thread runs
            // before done is read; the 10 ms sleep keeps the loop from spinning.
            while (System.nanoTime() < end) { Start.tick(1); if (done()) return true; Thread.sleep(10) }
            // One last check after the deadline, so a condition that came true during the final
            // sleep still counts.
            return done()
        }

        /**
         * Encodes profiles with HueProfileIO, the format that peers send and HueCloud.publish
         * takes.
         */
        fun bytes(p: HueProfile) = HueProfileIO.encode(p)
    }

    /** Another player's client in a relay room. */
    private class Peer(room: String) : WebSocketClient(URI("ws://127.0.0.1:$port/connect?room=$room")) {
        /**
         * Filled on the websocket reader thread; LinkedBlockingQueue lets the test thread poll it
         * without extra locking.
         */
        val inbox = LinkedBlockingQueue<JsonObject>()
        /**
         * Construction blocks up to 5 s for the handshake and requires the relay's first message
         * to be of type hello, so later next() calls begin after it.
         */
        init { assertTrue(connectBlocking(5, TimeUnit.SECONDS)); assertEquals("hello", next()?.get("type")?.asString) }
        override fun onOpen(h: ServerHandshake) {}
        /**
         * Each text frame is parsed as a JSON object.
         */
        override fun onMessage(m: String) { inbox.add(JsonParser.parseString(m).asJsonObject) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(e: Exception) {}
        /**
         * Sends an appearance with the profile in Base64, the same shape that appearance()
         * decodes.
         */
        fun put(id: UUID, token: String, data: ByteArray) = send(JsonObject().apply {
            addProperty("type", "appearance"); addProperty("pokemonId", id.toString()); addProperty("token", token)
            addProperty("profile", Base64.getEncoder().encodeToString(data)) }.toString())
        /**
         * Polls through until, so the game client keeps ticking while the peer waits; returns null
         * if nothing arrives within seconds, 20 by default.
         */
        fun next(seconds: Long = 20): JsonObject? { var m: JsonObject? = null; until(seconds) { m = inbox.poll(); m != null }; return m }
        /** The next appearance (skipping other messages) and its profile bytes. */
        fun appearance(): Pair<UUID, ByteArray>? { while (true) { val m = next() ?: return null
            // Messages of any other type, such as error, are skipped; a null from next ends the
            // loop with null, so a missing appearance fails at the caller's !! instead of hanging.
            if (m["type"].asString == "appearance") return UUID.fromString(m["pokemonId"].asString) to Base64.getDecoder().decode(m["profile"].asString) } }
    }

    private val mc get() = class_310.method_1551()

    /** Joined to a server without the mod, relay connected through the join (C10 runs first). */
    private fun joined() {
        // Returns at once when method_1562 is non-null, so later tests reuse the join made by the
        // first test.
        if (mc.method_1562() != null) return
        // The address comes from the same Start.server(false) that is joined, so roomOf names the
        // room the client enters.
        address = Start.server(false).address()
        Start.join(Start.server(false), 0, mine)
        // A count of exactly one means only the game client is in the room, with no peer.
        assertTrue(until(20) { relay.clients(roomOf(address)) == 1 })
    }

    /** Joined and in the server's relay room (before any peer comes in). */
    private fun connected() {
        joined()
        // Connects only when the room is empty, for example after the fourth test disconnected, so
        // a second socket is not opened beside a live one.
        if (relay.clients(roomOf(address)) == 0) HueCloud.connect(address)
        assertTrue(until { relay.clients(roomOf(address)) == 1 })
    }

    /**
     * Matches on the label prefix because the label ends in ON or OFF; field_1755 must hold an
     * open screen, or !! throws.
     */
    private fun cloudButton() = mc.field_1755!!.method_25396().first { it.method_25369().string.startsWith("Cloud Sharing") }
    /**
     * Clicks 2 px inside the widget's top-left corner with button 0.
     */
    private fun click(w: class_339) = mc.field_1755!!.method_25402(w.method_46426() + 2.0, w.method_46427() + 2.0, 0)

    @Test @Order(1)
    fun `C10 shares profiles through the relay room of a server without the mod`() {
        // Stored before the join, so the client's first publish carries hue 120.
        HueConfig.update(mine.uuid, HueProfile(120))
        val server = Start.server(false)
        address = server.address()
        // The peer enters the room before the join, so it is already there to receive the client's
        // first appearance.
        val peer = Peer(roomOf(address))
        Start.join(server, 0, mine)
        // 12 s after joining the client is in the room and has published its local profile.
        val (id, data) = peer.appearance()!!
        assertEquals(mine.uuid, id)
        assertEquals(120, HueProfileIO.decode(data)!!.hue)
        // The client keeps its per-Pokemon tokens in this properties file, keyed by uuid string.
        val token = Properties().apply { Files.newInputStream(config.resolve("brarelin-cloud-tokens.properties")).use { load(it) } }
        assertTrue(token.getProperty(mine.uuid.toString()).length >= 40)
        // Another player's profile is applied; writing ours with another token is refused.
        val theirs = UUID.randomUUID()
        // An appearance for a uuid the client does not own is applied locally.
        peer.put(theirs, "peer-token", bytes(HueProfile(240)))
        assertTrue(until { HueConfig.get(theirs)?.hue == 240 })
        peer.put(mine.uuid, "peer-token", bytes(HueProfile(10)))
        // Writing mine.uuid with peer-token, which is not the token stored for it, brings back an
        // error message.
        assertEquals("error", peer.next()!!["type"].asString)
        // The Cloud Sharing toggle in HueScreen: off disconnects and drops remote profiles, on rejoins.
        Start.press("key.brarelin.open"); Start.tick(1)
        click(cloudButton())
        assertEquals("Cloud Sharing: OFF", cloudButton().method_25369().string)
        // Turning sharing off removes the peer's profile at once, with no wait.
        assertNull(HueConfig.get(theirs))
        // Only the peer stays in the room once the client's socket closes.
        assertTrue(until { relay.clients(roomOf(address)) == 1 })
        click(cloudButton())
        // After rejoining, the peer's hue 240 is applied again, so the profile has to be delivered
        // anew on reconnect.
        assertTrue(until { HueConfig.get(theirs)?.hue == 240 })
        // Two clients: the peer and the rejoined game client.
        assertEquals(2, relay.clients(roomOf(address)))
        // Closes the screen so the later tests start without it.
        mc.field_1755!!.method_25419()
        peer.closeBlocking()
    }

    @Test @Order(2)
    fun `profiles over 8000 bytes or undecodable are refused both ways`() {
        // Reuses the session and makes sure the client's socket is in the room before the peer
        // joins.
        connected()
        val peer = Peer(roomOf(address))
        // Random(1) is seeded and each value is masked to 0..3, so the mask is the same on every
        // run; the next assertion checks that its encoding falls in 8001..30000 bytes.
        val big = HueProfile(10, masks = mapOf("t" to HueMask(192, 192, Random(1).nextBytes(192 * 192).map { (it.toInt() and 3).toByte() }.toByteArray())))
        val (bigId, badId, okId) = List(3) { UUID.randomUUID() }
        assertTrue(bytes(big).size in 8_001..30_000)
        // Of the three publishes, only okId should go out: the first is over 8000 bytes, and 99,
        // 1, 2 is not a profile HueProfileIO can decode.
        HueCloud.publish(bigId, bytes(big))
        HueCloud.publish(badId, byteArrayOf(99, 1, 2))
        HueCloud.publish(okId, bytes(HueProfile(30)))
        // appearance() returns the first appearance the peer sees, so okId arriving first shows
        // the two earlier publishes were never sent.
        assertEquals(okId, peer.appearance()!!.first)
        peer.put(badId, "p", byteArrayOf(99, 1, 2))
        peer.put(bigId, "p", bytes(big))
        val later = UUID.randomUUID()
        // A valid profile sent after the bad ones; once it is applied, the two before it have been
        // handled too, so the null checks below are meaningful.
        peer.put(later, "p", bytes(HueProfile(60)))
        assertTrue(until { HueConfig.get(later) != null })
        assertNull(HueConfig.get(badId)); assertNull(HueConfig.get(bigId))
        peer.closeBlocking()
    }

    @Test @Order(3)
    fun `profiles published before the socket opens wait in the buffer, latest only`() {
        joined()
        val peer = Peer(roomOf(address))
        // Disconnects first, so the next publishes find no open socket and are held in the buffer.
        HueCloud.disconnect()
        val id = UUID.randomUUID()
        HueCloud.publish(id, bytes(HueProfile(70)))
        // The same id is published twice; only the latest, hue 80, is kept.
        HueCloud.publish(id, bytes(HueProfile(80)))
        HueCloud.connect(address)
        // The first appearance the peer gets already carries hue 80, so hue 70 was replaced rather
        // than sent.
        val (got, data) = peer.appearance()!!
        assertEquals(id, got)
        assertEquals(80, HueProfileIO.decode(data)!!.hue)
        peer.closeBlocking()
    }

    @Test @Order(4)
    fun `a newer connect or a disconnect leaves the older socket unused`() {
        joined()
        // The room of an address the game never joined; the client only connects to its relay
        // room.
        val other = "other.example:25565"
        val peer = Peer(roomOf(other))
        // Two connects back to back; only the second socket should stay open.
        HueCloud.connect(address)
        HueCloud.connect(other)
        // Two clients in the other room (the peer and the client) and none in the joined server's
        // room.
        assertTrue(until { relay.clients(roomOf(other)) == 2 && relay.clients(roomOf(address)) == 0 })
        val id = UUID.randomUUID()
        HueCloud.publish(id, bytes(HueProfile(90)))
        // The publish goes out through the newer socket.
        assertEquals(id, peer.appearance()!!.first)
        // A connect followed at once by a disconnect: neither the pending socket nor the replaced
        // one may deliver anything afterwards.
        HueCloud.connect(address)
        HueCloud.disconnect()
        // After the disconnect nothing more reaches the older room.
        HueCloud.publish(UUID.randomUUID(), bytes(HueProfile(30)))
        // Gives a stray message time to arrive; the poll then waits one more second before the
        // inbox must still be empty.
        Thread.sleep(1000)
        assertNull(peer.inbox.poll(1, TimeUnit.SECONDS))
        peer.closeBlocking()
    }

    @Test @Order(5)
    fun `a dropped relay is retried after 2 then 4 seconds`() {
        connected()
        // The relay goes away; a plain socket on its port records each retry and refuses it.
        relay.stop(500)
        // Reference time for measuring both retry delays.
        val dropped = System.nanoTime()
        val attempts = LinkedBlockingQueue<Long>()
        // reuseAddress lets this socket bind the port the relay has just released.
        val fake = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
        // Records the time of each accepted connection, reads the handshake, and answers 503 so
        // the websocket upgrade fails and the client schedules another try; runCatching ends the
        // loop when fake.close makes accept throw.
        val refusing = Thread { runCatching { while (true) fake.accept().use { s -> attempts.add(System.nanoTime()); s.getInputStream().read(ByteArray(4096))
            s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()) } } }.apply { isDaemon = true; start() }
        // 12 s leaves room for the 2 s and 4 s delays, with slack.
        assertTrue(until(12) { attempts.size >= 2 })
        // Milliseconds from the drop to each of the first two attempts.
        val (first, second) = attempts.toList().map { (it - dropped) / 1_000_000 }
        // A window of 1500..3500 ms around the 2 s delay.
        assertTrue(first in 1_500..3_500, "first retry after $first ms")
        // A gap of 3500..5500 ms around 4 s, so the second delay doubles the first.
        assertTrue(second - first in 3_500..5_500, "second retry ${second - first} ms later")
        fake.close(); refusing.join(5000)              // the last refused socket is closed too
        // Restarts the relay on the same port, for the check below and for stop() in @AfterAll.
        relay = CloudRelay.start(port)
        // Connects directly instead of waiting for the next backoff retry.
        HueCloud.connect(address)
        assertTrue(until { relay.clients(roomOf(address)) == 1 })
    }
}
