/*
 * Keeps an optional WebSocket link to a relay room shared by everyone who joined the same server
 * address, used to publish and receive per-Pokémon appearance profiles while
 * HueClientNet.serverSupported() is false. connect() derives the room from a hash of the address
 * and opens the socket on a single daemon thread. Once the socket is open, it replays profiles
 * buffered in pending and texts queued while no socket existed. A generation counter, bumped by
 * every connect and disconnect, lets late callbacks, pings and retries see that they belong to an
 * older link and do nothing. Lost links are retried with backoff, and both the cloudAllowed switch
 * and the per-profile write tokens are kept in properties files.
 */
package com.brarelin.client

import com.brarelin.client.hue.HueConfig
import com.brarelin.data.HueProfileIO
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_310
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object HueCloud {
    private val ENDPOINT: String = System.getProperty("brarelin.cloudEndpoint", "wss://relay.example/connect")
    /**
     * One daemon thread runs pings, connection starts and retry timers, so none of them overlap
     * and none keep the process alive.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "BrareLin-cloud").apply { isDaemon = true } }
    private val log: Logger = LoggerFactory.getLogger("BrareLin/Cloud")

    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build() }
    /**
     * One write token per profile id, created on first publish and saved to tokenFile; it is sent
     * with every appearance for that id.
     */
    private val tokens = ConcurrentHashMap<UUID, String>()
    private val queue = ConcurrentLinkedQueue<String>()
    /**
     * Latest profile per id published while unconnected; a later publish for the same id replaces
     * the earlier one.
     */
    private val pending = ConcurrentHashMap<UUID, ByteArray>()
    @Volatile private var socket: WebSocket? = null
    /**
     * Incremented by each connectInternal and disconnect; any work that captured an older value
     * treats itself as stale.
     */
    @Volatile private var generation = 0
    @Volatile private var enabled = false
    private var room = ""

    @Volatile private var lastServerAddress = ""

    @Volatile private var reconnectAttempts = 0

    /**
     * Generation whose retry is already scheduled, or -1, so onClose, onError and a failed ping
     * for one link schedule only one retry.
     */
    @Volatile private var retryScheduledFor = -1

    /**
     * Time of the last hello or pong; 0 means no link and disables the timeout check.
     */
    @Volatile private var lastPongMillis = 0L

    // The socket takes one text at a time, so each send starts once the one before it is done.
    private var lastSend: CompletableFuture<*> = CompletableFuture.completedFuture(null)

    private val settingsFile: Path = FabricLoader.getInstance().configDir.resolve("brarelin-cloud.properties")
	/**
	 * The setter saves the choice, logging any failure. When disabled, it tears down the link and
	 * clears remote colors. When enabled, it reconnects to the current entry's address or
	 * lastServerAddress, provided a world is loaded and serverSupported() is false.
	 */
	@Volatile var cloudAllowed: Boolean = readCloudAllowed(); set(v) { field = v; try { Files.createDirectories(settingsFile.parent)
	val p = Properties(); p.setProperty("enabled", v.toString()); Files.newOutputStream(settingsFile).use { p.store(it, "Cobblemon Colors cloud preferences") } } catch (t: Throwable) { log.warn("Could not save cloud preference", t) }; if (!v) { disconnect(); HueConfig.clearRemote() } else { val mc = class_310.method_1551(); if (mc.method_1562() != null && mc.field_1687 != null && !HueClientNet.serverSupported()) { val entry = mc.method_1558(); val address = entry?.field_3761 ?: lastServerAddress; if (address.isNotBlank()) connect(address) } } }

	private val tokenFile: Path = FabricLoader.getInstance().configDir.resolve("brarelin-cloud-tokens.properties")
    init {
		// Keep-alive ping; reconnect when the relay stops answering
		executor.scheduleAtFixedRate({
			val current = socket
			if (current != null && enabled && cloudAllowed) {
				val expected = generation
				val now = System.currentTimeMillis()
				// With pings every 45 seconds, 135 seconds of silence means about three missed
				// answers; socket is cleared only if it still holds this link.
				if (lastPongMillis > 0L && now - lastPongMillis > 135_000L) {
                    log.warn("Cloud relay stopped answering pings; reconnecting")
					if (socket === current) socket = null
					try { current.abort() } catch (_: Throwable) {}
					scheduleReconnect(expected)
					return@scheduleAtFixedRate
				}
				try { sendText(current, "{\"type\":\"ping\"}") } catch (t: Throwable) { log.warn("Cloud ping failed", t); scheduleReconnect(expected) }
			}
		}, 45, 45, TimeUnit.SECONDS)
		// When only cobblemonhuedmons-cloud-tokens.properties exists, it is copied into place
		// first; keys that are not UUIDs are skipped.
		try {
            val oldFile = tokenFile.resolveSibling("cobblemonhuedmons-cloud-tokens.properties")
            if (!Files.exists(tokenFile) && Files.exists(oldFile)) Files.copy(oldFile, tokenFile)
            if (Files.exists(tokenFile)) { val p = Properties(); Files.newInputStream(tokenFile).use { p.load(it) }
		for (k in p.stringPropertyNames()) try { tokens[UUID.fromString(k)] = p.getProperty(k) } catch (_: Throwable) {} }
        } catch (_: Exception) {}
    }
	/**
	 * A missing file, a missing key or a read error all count as allowed.
	 */
	private fun readCloudAllowed(): Boolean = try { val p = Properties(); if (Files.exists(settingsFile)) Files.newInputStream(settingsFile).use { p.load(it) }; p.getProperty("enabled", "true").toBoolean() } catch (_: Throwable) { true }

	fun connect(serverAddress: String) { connectInternal(serverAddress, false) }
	/**
	 * disconnect() clears pending, so buffered profiles are copied first and restored, even when
	 * the checks below return early.
	 */
	private fun connectInternal(serverAddress: String, automatic: Boolean) { if (!automatic) reconnectAttempts = 0; val buffered = pending.toMap(); disconnect(); pending.putAll(buffered); if (!cloudAllowed || !HueClientNet.serverEnabled || java.lang.Boolean.getBoolean("brarelin.disableCloud")) return
		if (serverAddress.isBlank()) return
		lastServerAddress = serverAddress
		val expected = ++generation
		// Room id is derived from the hashed server address
		val digest = MessageDigest.getInstance("SHA-256").digest(serverAddress.lowercase().toByteArray())
        room = "mc-" + digest.take(16).joinToString("") { "%02x".format(it) }
		val connectedRoom = room
		enabled = true
		executor.execute {
			if (expected != generation || !enabled) return@execute
			try {
                val uri = URI.create("$ENDPOINT?room=$connectedRoom")
				http.newWebSocketBuilder()
					.connectTimeout(Duration.ofSeconds(8))
					.buildAsync(uri, Listener(expected))
					.whenComplete { ws, error ->
						if (error != null) { log.warn("Cloud relay unavailable; local colors remain active", error); scheduleReconnect(expected); return@whenComplete }
                        // A socket that opens after a newer connect or a disconnect is closed at
                        // once instead of replacing the current link.
                        if (expected != generation || !enabled) { ws.sendClose(WebSocket.NORMAL_CLOSURE, "leaving"); return@whenComplete }
						socket = ws
						// Starting the clock here keeps the ping timeout from firing before the
						// relay's first answer.
						lastPongMillis = System.currentTimeMillis()
                        log.info("Cloud connected to room {} (awaiting relay hello)", room)
						send("""{"type":"snapshot"}""")
						// Buffered profiles are replayed only if this link is still current when
						// the task runs; the queued texts are flushed after them.
						class_310.method_1551().execute {
							if (expected == generation && enabled && !HueClientNet.serverSupported()) {
								val buffered = pending.toMap(); pending.clear()
								for ((id, bytes) in buffered) publish(id, bytes)
								flush()
							}
						}
					}
			} catch (error: Exception) { log.warn("Cloud connection failed; local colors remain active", error); scheduleReconnect(expected) }
		}
	}

	private fun scheduleReconnect(expected: Int) {
		if (expected != generation || !enabled || !cloudAllowed) return
		// Backoff example: attempts 1 to 6 give delays of 2, 4, 8 and 16 seconds, then 30 and 30,
		// because 1 shl 5 = 32 is capped at 30.
		val delaySeconds = synchronized(this) {
			if (expected != generation || retryScheduledFor == expected) return
			retryScheduledFor = expected
			reconnectAttempts = minOf(reconnectAttempts + 1, 6)
			minOf(1L shl reconnectAttempts, 30L)
		}
		log.warn("Cloud relay disconnected; will try again in {} seconds", delaySeconds)
		executor.schedule({
			if (retryScheduledFor == expected) retryScheduledFor = -1
			class_310.method_1551().execute {
				// automatic=true leaves reconnectAttempts growing, so repeated failures keep
				// lengthening the delay.
				if (expected == generation && enabled && cloudAllowed && class_310.method_1551().method_1562() != null && class_310.method_1551().field_1687 != null && !HueClientNet.serverSupported() && lastServerAddress.isNotBlank()) connectInternal(lastServerAddress, true)
			}
		}, delaySeconds, TimeUnit.SECONDS)
	}
	/**
	 * Bumping generation makes every callback, retry and listener of the old link ignore itself;
	 * queued texts and buffered profiles are discarded.
	 */
	fun disconnect() { enabled = false; generation++; try { socket?.sendClose(WebSocket.NORMAL_CLOSURE, "leaving") } catch (_: Throwable) {}; socket = null; lastPongMillis = 0L; retryScheduledFor = -1; queue.clear(); pending.clear() }

	/**
	 * A profile over 8000 bytes, or one that HueProfileIO.decode rejects, is dropped; an empty
	 * array passes this check.
	 */
	fun publish(id: UUID, bytes: ByteArray) { if (!HueClientNet.serverEnabled) return; if (bytes.size > 8_000 || (bytes.isNotEmpty() && HueProfileIO.decode(bytes) == null)) { log.warn("Cloud profile {} not sent: invalid or larger than 8000 bytes ({})", id, bytes.size); return }
		if (!cloudAllowed) return
		// A copy is stored so that later changes to the caller's array cannot alter what is
		// replayed.
		if (!enabled || socket == null) { pending[id] = bytes.copyOf(); return }
		val token = tokens.computeIfAbsent(id) { createToken(id) }
		// The whole token map is rewritten on each publish, so a new token reaches disk before it
		// is sent; write errors are ignored.
		persistTokens()
		val profile = Base64.getEncoder().encodeToString(bytes)
		if (profile.length > 11_000) { log.warn("Cloud profile {} not sent: encoded size {}", id, profile.length); return }
		send("""{"type":"appearance","pokemonId":"$id","token":"$token","profile":"$profile"}""")
		log.info("Cloud profile queued for {} ({} bytes)", id, bytes.size)
	}

	private fun persistTokens() { try { val p = Properties(); for ((id, t) in tokens) p.setProperty(id.toString(), t); Files.createDirectories(tokenFile.parent); Files.newOutputStream(tokenFile).use { p.store(it, "Private cloud write capabilities. Never share this file.") } } catch (_: Exception) {} }

	/**
	 * With no socket, the message waits in queue, and is dropped once 128 are waiting; send
	 * failures are swallowed.
	 */
	private fun send(message: String) { val current = socket; if (current == null) { if (queue.size < 128) queue.add(message); return }
		try { sendText(current, message) } catch (_: Throwable) {}
	}

	/**
	 * handle() turns a failed earlier send into normal completion so it cannot block later ones;
	 * thenCompose starts this text only after the previous send finishes.
	 */
	@Synchronized private fun sendText(ws: WebSocket, text: String) { lastSend = lastSend.handle { _, _ -> }.thenCompose { ws.sendText(text, true) } }

	// Each queued message is tried once: with the socket gone, send() queues it again, and looping
	// until the queue is empty would then never end.
	private fun flush() { repeat(queue.size) { send(queue.poll() ?: return) } }

	/**
	 * 32 random bytes encode to a 43-character URL-safe string without padding.
	 */
	private fun createToken(@Suppress("UNUSED_PARAMETER") pokemonId: UUID): String { val bytes = ByteArray(32); SecureRandom().nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) }

	private class Listener(val expected: Int) : WebSocket.Listener { private val incoming = StringBuilder()
		/**
		 * The socket delivers nothing until request() is called, so each handled message asks for
		 * exactly one more.
		 */
		override fun onOpen(webSocket: WebSocket) { webSocket.request(1) }
		override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
			// A stale listener returns without requesting more, so it stops receiving.
			if (expected != generation || !enabled) return null
			// A message growing past 16384 characters is discarded, but reading continues.
			if (incoming.length + data.length > 16_384) { incoming.clear(); webSocket.request(1); return null }
			incoming.append(data)
			if (last) { val message = incoming.toString(); incoming.clear(); try { val json = JsonParser.parseString(message).asJsonObject
					val type = json.get("type")?.asString
					if (type == "hello" || type == "pong") lastPongMillis = System.currentTimeMillis()
					if (type == "hello") { reconnectAttempts = 0; log.info("Cloud relay hello: protocol {}", json.get("protocol")?.asInt) }
					if (type == "error") log.warn("Cloud relay rejected request: {}. Local edits are unchanged; never delete write tokens to bypass a lock.", json.get("reason")?.asString ?: "unknown")
					// Bad JSON, a bad UUID or bad Base64 throws into the catch below, and the
					// message is ignored.
					if (type == "appearance") { val id = UUID.fromString(json.get("pokemonId").asString)
						val bytes = Base64.getDecoder().decode(json.get("profile").asString); if (bytes.size <= 8_000) {
						val profile = if (bytes.isEmpty()) null else HueProfileIO.decode(bytes)
						if (bytes.isNotEmpty() && profile == null) { log.warn("Cloud profile rejected for {}: invalid format", id) } else {
						log.info("Cloud profile received for {} ({} bytes)", id, bytes.size)
						// Applied only if this link is still current when the task runs; an empty
						// profile is passed on as null.
						class_310.method_1551().execute { if (expected == generation && enabled && !HueClientNet.serverSupported()) HueConfig.applyRemote(mapOf(id to profile), false) }
						} }
					}
			} catch (_: Exception) {} }
			webSocket.request(1); return null
		}
		/**
		 * Only a close of the current link clears socket and starts a retry.
		 */
		override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? { if (expected == generation) { socket = null; scheduleReconnect(expected) }; return null }
		override fun onError(webSocket: WebSocket, error: Throwable) { if (expected == generation) { socket = null; log.warn("Cloud socket error", error); scheduleReconnect(expected) }
		}
	}
}
