package com.brarelin.client.hue

import com.cobblemon.mod.common.client.CobblemonClient
import com.brarelin.client.HueClientNet
import com.brarelin.client.HueCloud
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.brarelin.data.HueProfiles
import net.fabricmc.loader.api.FabricLoader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.util.UUID

/**
 * Hue profiles per Pokemon UUID.
 *
 * Two layers.  [local] is what this player set and is saved to disk and pushed
 * to the server.  [remote] is what the server streamed back.  [get] picks
 * between them: your own party mon prefers [local], everyone else's prefers
 * [remote], and each falls back to the other layer.
 */
object HueConfig {

    const val STEP = 5

    private val path = FabricLoader
        .getInstance()
        .configDir
        .resolve("brarelin.dat")
    private const val MAGIC = 0x48554544 // 'HUED'

    private val local = HashMap<UUID, HueProfile>()
    private val remote = HashMap<UUID, HueProfile>()
    private val dirty = HashSet<UUID>()

    /** Load the on-disk store. */
    fun load() {
        // Cleared first, so a missing file or a bad header leaves the store empty rather than
        // holding stale entries.
        local.clear()
        // A file under the older name is copied to the current name when only
        // the old one exists, then read from there.
        if (!Files.exists(path)) {
            val old = path.resolveSibling("cobblemonhuedmons.dat")
            if (Files.exists(old)) {
                // A failed copy is ignored; the exists check below then decides whether anything
                // is read.
                runCatching { Files.copy(old, path) }
            }
        }
        if (!Files.exists(path)) return
        try {
            Files.newInputStream(path).buffered().use { inp ->
                val data = DataInputStream(inp)
                if (data.readInt() != MAGIC) return
                // Each record is two UUID longs, an int length and that many profile bytes. This
                // layout must match what save writes.
                for (i in 0 until data.readInt()) {
                    val id = UUID(data.readLong(), data.readLong())
                    val bytes = ByteArray(data.readInt())
                    data.readFully(bytes)
                    // The record's bytes are already read, so skipping an undecodable one keeps
                    // the next record aligned.
                    val profile = HueProfileIO.decode(bytes) ?: continue
                    // Empty profiles are never held, the same rule update applies.
                    if (!profile.isEmpty()) local[id] = profile
                }
            }
        } catch (e: Exception) {
            println("[BrareLin] Could not read config: $e")
        }
    }

    /** Write the local store out. */
    fun save() {
        try {
            // Any existing file is overwritten, so a failure partway through leaves a truncated
            // file.
            Files.newOutputStream(path).buffered().use { out ->
                val data = DataOutputStream(out)
                data.writeInt(MAGIC)
                data.writeInt(local.size)
                for ((id, p) in local) {
                    data.writeLong(id.mostSignificantBits)
                    data.writeLong(id.leastSignificantBits)
                    val bytes = HueProfileIO.encode(p)
                    data.writeInt(bytes.size)
                    data.write(bytes)
                }
            }
        } catch (e: Exception) {
            println("[BrareLin] Could not save config: $e")
        }
    }

    /**
     * The profile for [uuid].  A mon in your own party comes from [local] first,
     * falling back to [remote].  Someone else's mon comes from [remote], falling
     * back to [local].
     */
    fun get(uuid: UUID): HueProfile? {
        // The server has not enabled colouring: no profile applies.
        if (!HueClientNet.serverEnabled) return null
        // Are these mine?  Then I should check local options first.
        val mine = runCatching { CobblemonClient.storage.party.slots.filterNotNull().any { it.uuid == uuid } }
            .getOrDefault(false)
        // Cloud sync not allowed: only the local store counts.
        if (!HueCloud.cloudAllowed) return local[uuid]
        // Your own mon set in both layers shows local; someone else's shows remote.
        val preferred = (if (mine) local[uuid] else null) ?: remote[uuid]
        return preferred ?: local[uuid]
    }

    /** The profile to draw with, or the empty no-op profile. */
    fun profile(uuid: UUID): HueProfile = get(uuid) ?: HueProfile(0)

    /** Hue offset for [uuid] in degrees (0 = unchanged). */
    fun degrees(uuid: UUID): Int = profile(uuid).hue

    /** Set the hue offset for [uuid]. */
    fun setHue(uuid: UUID, degrees: Int) {
        // Starts from the profile currently shown, which may come from remote, so its other fields
        // are copied into local.
        update(uuid, profile(uuid).withHue(degrees))
    }

    /** Set [uuid]'s local profile; anything empty removes it.  Marks it for sync. */
    fun update(uuid: UUID, p: HueProfile?) {
        val old = local[uuid]
        if (p == null || p.isEmpty()) local.remove(uuid) else local[uuid] = p
        // Release the palette slot of the profile this edit replaced.
        if (old != null && old !== p) free(old)
        // Removals are marked too, so commit pushes them as null.
        dirty.add(uuid)
    }

    /** Flush the store to disk and stream every changed entry to the server. */
    fun commit() {
        // The file is written before the server push, so local edits survive even if the push is
        // lost.
        save()
        dirty.forEach { HueClientNet.push(it, local[it]) }
        // Cleared only after every pending entry has been pushed.
        dirty.clear()
    }

    /** A copy of my own stored profiles. */
    fun localEntries(): Map<UUID, HueProfile> = HashMap(local)

    /** Replace (or add to) the remote store with server-supplied entries. */
    fun applyRemote(entries: Map<UUID, HueProfile?>, replace: Boolean) {
        if (replace) {
            // Each dropped profile gives back its palette reference before the map forgets it.
            remote.values.forEach(::free)
            remote.clear()
        }
        for ((id, p) in entries) {
            // A null or empty incoming entry only deletes; it never adds.
            remote.remove(id)?.let(::free) // an overwritten entry releases its slot
            if (p != null && !p.isEmpty()) remote[id] = p
        }
    }

    fun clearRemote() {
        remote.values.forEach(::free)
        remote.clear()
    }

    /** Hand a dropped profile's palette reference back. */
    private fun free(p: HueProfile) {
        // The texture cache hears only of a non-null result from release.
        HueProfiles.release(p)?.let(HueTextureCache::release)
    }
}
