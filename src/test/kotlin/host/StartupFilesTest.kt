/*
 * Boots once for the whole class, after writing config files that the entrypoints then read: a
 * settings file with out-of-range and null values, a 20,001-entry server table under the older
 * name cobblemonhuedmons-server.dat, and a local store under cobblemonhuedmons.dat. The settings
 * snapshot, the rewritten settings file and the local hues are captured straight after that boot
 * into companion fields. The tests check those captures, then start a server on the files that
 * boot left behind.
 */
package host

import com.brarelin.client.hue.HueConfig
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.brarelin.net.HueServerSettings
import com.brarelin.net.HueSyncPayload
import com.google.gson.JsonParser
import host.Game.bytes
import host.Game.mon
import host.Game.settings
import host.Game.syncs
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** S4, S6 and C1: what the entrypoints read from config/ when the game starts. */
class StartupFilesTest {
    companion object {
        /**
         * Also one of the server table's ids, which run from UUID(0, 0) to UUID(0, 19999).
         */
        private val old = UUID(0, 7)
        private lateinit var bootSettings: String
        private lateinit var bootFile: String
        private lateinit var bootLocal: Map<UUID, Int>

        /**
         * Writes a 4-byte magic, a 4-byte entry count, then for each entry the id as two longs, a
         * 4-byte length and the bytes, all big-endian through DataOutputStream.
         */
        private fun table(path: Path, magic: Int, entries: List<Pair<UUID, ByteArray>>) =
            DataOutputStream(Files.newOutputStream(path).buffered()).use { out ->
                out.writeInt(magic)
                out.writeInt(entries.size)
                for ((id, data) in entries) {
                    out.writeLong(id.mostSignificantBits); out.writeLong(id.leastSignificantBits)
                    out.writeInt(data.size); out.write(data)
                }
            }

        /**
         * Files written in this block are in place before the entrypoints read config at startup.
         */
        @JvmStatic @BeforeAll fun start() = Game.boot { dir ->
            Files.writeString(dir.resolve("brarelin-server.json"),
                """{"enabled": true, "wildPokemonRandomHueChance": 250, "wildShinyPokemonRandomHueChance": -3, "shinyOnlyEditing": null}""")
            // A full table (20,000 valid entries) and one that does not decode, under the older name.
            table(dir.resolve("cobblemonhuedmons-server.dat"), 0x48554553,
                List(20_000) { UUID(0, it.toLong()) to bytes(1 + it % 359) } + (UUID(1, 1) to byteArrayOf(99)))
            // Of these three entries only old survives loading: the 99 byte and the empty profile
            // are both dropped, as C1's first check shows.
            table(dir.resolve("cobblemonhuedmons.dat"), 0x48554544,
                listOf(old to bytes(77), UUID(1, 2) to byteArrayOf(99), UUID(1, 3) to HueProfileIO.encode(HueProfile(0))))
        }.also {
            bootSettings = HueServerSettings.snapshot()
            bootFile = Files.readString(Game.config.resolve("brarelin-server.json"))
            bootLocal = HueConfig.localEntries().mapValues { it.value.hue }
        }
    }

    @AfterEach fun reset() = Game.reset()

    @Test fun `S4 the settings file is read leniently and written back whole with its notes`() {
        val read = JsonParser.parseString(bootSettings).asJsonObject
        // Out-of-range chances are clamped: 250 becomes 100.0 and -3 becomes 0.0. The null boolean
        // and the absent wildPokemonRandomHue both read as false.
        assertEquals(100.0, read["wildPokemonRandomHueChance"].asDouble)
        assertEquals(0.0, read["wildShinyPokemonRandomHueChance"].asDouble)
        assertFalse(read["shinyOnlyEditing"].asBoolean)
        assertFalse(read["wildPokemonRandomHue"].asBoolean)
        assertTrue(read["enabled"].asBoolean)
        val written = JsonParser.parseString(bootFile).asJsonObject
        // 12 keys means six settings, each with an _info_ note beside it and the same value as in
        // the snapshot.
        assertEquals(12, written.size())
        assertTrue(read.keySet().all { written.has(it) && written.has("_info_$it") && written[it] == read[it] })
    }

    @Test fun `S6 the table is copied from its older name, keeps valid entries and caps new ids`() {
        assertTrue(Files.exists(Game.config.resolve("brarelin-server.dat")))
        val server = Start.server(true)
        val other = Start.joinOther(server, 0)
        val got = Start.received(other).filterIsInstance<HueSyncPayload>()
        assertEquals(20_001, got.size)                       // the clear, then one per valid entry
        assertTrue(got.none { UUID(1, 1) in it.entries })
        // UUID(0, 1) was written with bytes(1 + 1 % 359) = bytes(2) and comes back as hue 2.
        assertEquals(2, HueProfileIO.decode(got.first { UUID(0, 1) in it.entries }.entries[UUID(0, 1)]!!)!!.hue)

        // UUID(0, 9) is among the 20,000 loaded ids and fresh's id is not, so the full table turns
        // fresh away but takes known's update.
        val known = mon().also { it.uuid = UUID(0, 9) }
        val fresh = mon()
        Start.join(server, 0, known, fresh)
        Start.received(other).clear()
        HueConfig.setHue(fresh.uuid, 30)
        HueConfig.setHue(known.uuid, 35)
        HueConfig.commit()
        assertTrue(syncs(other, fresh.uuid).isEmpty())       // a new id over the cap
        assertEquals(1, syncs(other, known.uuid).size)       // an id already there is updated
        // The cap also covers wild rolls: at chance 100 the spawn adds nothing while the table is
        // full.
        HueServerSettings.applyFromJson(settings("wildPokemonRandomHue" to true, "wildPokemonRandomHueChance" to 100))
        val wild = mon()
        Start.spawn(server, wild)
        assertTrue(syncs(other, wild.uuid).isEmpty())
    }

    @Test fun `C1 the local store comes from its older name once, commit saves and pushes changes`() {
        assertEquals(mapOf(old to 77), bootLocal)
        val server = Start.server(true)
        val other = Start.joinOther(server, 0)
        Start.received(other).clear()
        Start.join(server, 0, mon().also { it.uuid = old })
        // Joining pushes the stored hue of a party Pokemon without any commit.
        assertEquals(1, syncs(other, old).size)              // pushed on join
        HueConfig.commit()
        assertEquals(1, syncs(other, old).size)              // nothing changed, nothing pushed
        HueConfig.setHue(old, 88)
        HueConfig.commit()
        assertEquals(2, syncs(other, old).size)
        HueConfig.load()                                     // the next start reads the saved store
        assertEquals(88, HueConfig.localEntries()[old]!!.hue)
        // The older file is left in place after its store has been read.
        assertTrue(Files.exists(Game.config.resolve("cobblemonhuedmons.dat")))
    }
}
