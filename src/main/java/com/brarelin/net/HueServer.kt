/*
 * Keeps a server-wide map from Pokémon UUID to an encoded hue profile and fills it from two
 * sources: player requests and random rolls on wild spawns. After each change it writes the whole
 * map to a config file. init registers every payload type, loads the admin settings and then the
 * table, and hooks joins so each arriving player gets settings, rules and a full copy of the
 * table. Every accepted change goes to all connected players as a single-entry sync payload, and
 * an empty byte array marks an entry that was removed.
 */
package com.brarelin.net

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.util.UUID
import kotlin.random.Random
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/** Server-side table: player sets → validate → persist → broadcast. */
object HueServer {
    /**
     * Shared by load and save; save rewrites this file in full each time.
     */
    private val path = FabricLoader.getInstance().configDir.resolve("brarelin-server.dat")
    /**
     * Values are the encoded bytes themselves, each either accepted by HueProfileIO.decode in
     * handleSet or load, or produced by HueProfileIO.encode for a wild spawn.
     */
    private val table = HashMap<UUID, ByteArray>()
    /**
     * The cap only blocks adding a new UUID, so existing entries can still be replaced or removed
     * once it is reached.
     */
    private const val MAX_ENTRIES = 20_000
    /**
     * Written first by save; load stops reading when the file's first int differs.
     */
    private const val MAGIC = 0x48554553  // "HUES"

    fun init() {
        // Payload types are registered before the receivers and the join hook that send or receive
        // them.
        PayloadTypeRegistry.playC2S().register(HueSetPayload.ID, HueSetPayload.CODEC)
        PayloadTypeRegistry.playS2C().register(HueSyncPayload.ID, HueSyncPayload.CODEC)
        PayloadTypeRegistry.playS2C().register(HueRulesPayload.ID, HueRulesPayload.CODEC)
        PayloadTypeRegistry.playS2C().register(HueSettingsSnapshotPayload.ID, HueSettingsSnapshotPayload.CODEC)
        PayloadTypeRegistry.playC2S().register(HueSettingsChangePayload.ID, HueSettingsChangePayload.CODEC)

        // Admin settings: load this world's values, then allow operators to
        // change them live.
        HueServerSettings.load()
        // An operator's settings change is re-sent to every online player only if applyFromJson
        // accepts it, followed by the rules and, when hues are enabled, a full table resend.
        ServerPlayNetworking.registerGlobalReceiver(HueSettingsChangePayload.ID) { payload, context ->
            val player = context.player()
            if (!player.method_5687(2)) return@registerGlobalReceiver   // op-only
            if (!HueServerSettings.applyFromJson(payload.json)) return@registerGlobalReceiver
            // Re-push state + settings to everyone so changes take effect live.
            for (other in player.field_13995.method_3760().method_14571()) {
                sendSettings(other)
                if (ServerPlayNetworking.canSend(other, HueRulesPayload.ID)) {
                    ServerPlayNetworking.send(
                        other, HueRulesPayload(HueServerSettings.enabled, HueServerSettings.shinyOnlyEditing))
                }
                // The table goes out as one replace message that clears client state, then one
                // payload per entry; with hues disabled nothing is sent, including the clear.
                if (HueServerSettings.enabled && ServerPlayNetworking.canSend(other, HueSyncPayload.ID)) {
                    ServerPlayNetworking.send(other, HueSyncPayload(emptyMap(), replace = true))
                    for ((id, data) in table) ServerPlayNetworking.send(other, HueSyncPayload(mapOf(id to data), false))
                }
            }
        }
        registerWildSpawnHues()
        // load clears the table before reading, so after startup the map holds only what the file
        // contains.
        load()

        ServerPlayNetworking.registerGlobalReceiver(HueSetPayload.ID) { payload, context ->
            handleSet(context.player(), payload)
        }

        // Join order is settings snapshot, then rules, then table, each sent only if the client
        // can receive that payload type.
        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            val p = handler.field_14140
            // Admin settings + gameplay rules first, so clients render correctly.
            sendSettings(p)
            if (ServerPlayNetworking.canSend(p, HueRulesPayload.ID)) {
                ServerPlayNetworking.send(p,
                    HueRulesPayload(HueServerSettings.enabled, HueServerSettings.shinyOnlyEditing))
            }
            if (HueServerSettings.enabled && ServerPlayNetworking.canSend(p, HueSyncPayload.ID)) {
                // Force-clear any stale client-side hues, then send the
                // authoritative table.
                ServerPlayNetworking.send(p, HueSyncPayload(emptyMap(), replace = true))
                // One payload per entry, so a table at the 20,000 cap means 20,000 sends to the
                // joining player.
                for ((id, data) in table) ServerPlayNetworking.send(p, HueSyncPayload(mapOf(id to data), false))
            }
        }
    }

    /** Sends the current settings to one player, along with whether they may change them. */
    private fun sendSettings(player: class_3222) {
        // Clients that cannot receive this payload type are skipped.
        if (!ServerPlayNetworking.canSend(player, HueSettingsSnapshotPayload.ID)) return
        ServerPlayNetworking.send(player, HueSettingsSnapshotPayload(
            HueServerSettings.snapshot(), player.method_5687(2)))
    }

    /**
     * Applies one player's edit request; every failed check returns before save or broadcast, so a
     * rejected request changes nothing.
     */
    private fun handleSet(player: class_3222, payload: HueSetPayload) {
        if (!HueServerSettings.enabled) return                    // server forbids editing
        val id = payload.pokemon
        // Owning means the UUID is in the player's party or PC; any other Pokémon, wild ones
        // included, is rejected.
        val owns = Cobblemon.storage.getParty(player).any { it.uuid == id } ||
            Cobblemon.storage.getPC(player).any { it.uuid == id }
        if (!owns) return
        if (HueServerSettings.shinyOnlyEditing) {
            val pk = Cobblemon.storage.getParty(player).firstOrNull { it.uuid == id }
                ?: Cobblemon.storage.getPC(player).firstOrNull { it.uuid == id }
            // A null lookup counts as not shiny.
            if (pk?.shiny != true) return                         // non-shinies can't be edited
        }
        val data = payload.data
        val stored: ByteArray
        // An empty payload is a delete request; stored stays empty and is broadcast as the removal
        // marker.
        if (data.isEmpty()) {
            table.remove(id); stored = ByteArray(0)
        } else {
            // The size limit is checked before decoding, so oversized input is never parsed.
            if (data.size > HueProfileIO.MAX_ENCODED) return
            val profile = HueProfileIO.decode(data) ?: return     // reject malformed/malicious
            // A profile that decodes but is empty is handled as a delete, so this path never
            // stores an empty profile.
            if (profile.isEmpty()) { table.remove(id); stored = ByteArray(0) }
            else {
                // Example: at 20,000 entries a new UUID is refused, while a UUID already in the
                // table is overwritten.
                if (!table.containsKey(id) && table.size >= MAX_ENTRIES) return
                // The bytes sent by the player are stored, not a re-encoding of profile.
                table[id] = data; stored = data
            }
        }
        // Save and broadcast also run when a delete names a UUID that was not in the table.
        save()
        // Broadcast to everyone so all observers see it live.
        broadcast(player.field_13995, HueSyncPayload(mapOf(id to stored), false))
    }

    /** Rolls hues for newly spawned wild Pokémon and drops them when those leave for good. */
    private fun registerWildSpawnHues() {
        // Settings are read on each spawn, so changes from the settings receiver apply to later
        // spawns without re-registering.
        CobblemonEvents.POKEMON_ENTITY_SPAWN.subscribe { event ->
            if (!HueServerSettings.enabled || event.isCanceled) return@subscribe
            val pk = event.entity.pokemon
            val shiny = pk.shiny
            val enabled = if (shiny) HueServerSettings.wildShinyPokemonRandomHue
                          else HueServerSettings.wildPokemonRandomHue
            val chance = if (shiny) HueServerSettings.wildShinyPokemonRandomHueChance
                         else HueServerSettings.wildPokemonRandomHueChance
            // The roll lies in [0, 100): with chance 25 only rolls below 25 pass, about one spawn
            // in four; chance 0 never passes and chance 100 always does.
            if (!enabled || Random.nextDouble(100.0) >= chance) return@subscribe
            // The upper bound is exclusive, so rolled hues run from 1 to 359.
            val hue = Random.nextInt(1, 360)   // integer hues
            val bytes = HueProfileIO.encode(HueProfile(hue))
            val id = pk.uuid
            // Never overwrite a deliberate player hue, respect the table cap.
            if (table.containsKey(id) || table.size >= MAX_ENTRIES) return@subscribe
            table[id] = bytes
            save()
            // With no server reference the broadcast is skipped, but the entry is already saved.
            event.entity.method_5682()?.let { broadcast(it, HueSyncPayload(mapOf(id to bytes), false)) }
        }
        // A wild Pokémon that despawns or dies takes its rolled hue with it, so old spawns never fill
        // the table; one that was caught keeps it.
        ServerEntityEvents.ENTITY_UNLOAD.register { entity, world ->
            val pk = (entity as? PokemonEntity)?.pokemon ?: return@register
            // Only a Pokémon that passes the entity check, is still wild and had a table entry
            // gets removed; anything else returns before saving.
            if (entity.method_35049()?.method_31486() != true || !pk.isWild() || table.remove(pk.uuid) == null) return@register
            save()
            // The same empty-array removal marker that handleSet broadcasts.
            broadcast(world.method_8503(), HueSyncPayload(mapOf(pk.uuid to ByteArray(0)), false))
        }
    }

    /**
     * Players whose client cannot receive HueSyncPayload are skipped.
     */
    private fun broadcast(server: MinecraftServer, payload: HueSyncPayload) {
        for (p in server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(p, HueSyncPayload.ID)) ServerPlayNetworking.send(p, payload)
        }
    }

    private fun load() {
        table.clear()
        // The old file is copied, not moved; if the copy fails, the check below finds no file and
        // the table stays empty.
        if (!Files.exists(path)) {   // migrate table from the old file name
            val old = path.resolveSibling("cobblemonhuedmons-server.dat")
            if (Files.exists(old)) runCatching { Files.copy(old, path) }
        }
        if (!Files.exists(path)) return
        try {
            DataInputStream(Files.newInputStream(path).buffered()).use { inp ->
                if (inp.readInt() != MAGIC) return
                // The count and each length come straight from the file; a truncated file throws
                // inside the loop, and the entries read before that point stay in the table.
                val n = inp.readInt()
                repeat(n) {
                    val id = UUID(inp.readLong(), inp.readLong())
                    val data = ByteArray(inp.readInt()).also { b -> inp.readFully(b) }
                    // Entries that fail decode are dropped silently; the rest keep their stored
                    // bytes.
                    if (HueProfileIO.decode(data) != null) table[id] = data   // validate on load
                }
            }
        } catch (e: Exception) {
            // A read failure is only logged, and the server continues with whatever the table
            // holds.
            println("[BrareLin] Could not read server table: $e")
        }
    }

    /**
     * Rewrites the whole file from the current table after every change.
     */
    private fun save() {
        try {
            // Layout mirrors load: the marker, the entry count, then for each entry the UUID as
            // two longs, the byte length and the bytes.
            DataOutputStream(Files.newOutputStream(path).buffered()).use { out ->
                out.writeInt(MAGIC)
                out.writeInt(table.size)
                for ((id, data) in table) {
                    out.writeLong(id.mostSignificantBits)
                    out.writeLong(id.leastSignificantBits)
                    out.writeInt(data.size)
                    out.write(data)
                }
            }
        } catch (e: Exception) {
            // A failed write is only logged; the in-memory table keeps the change, and the next
            // successful save writes it out.
            println("[BrareLin] Could not save server table: $e")
        }
    }
}
