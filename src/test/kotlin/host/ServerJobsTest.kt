/*
 * Every test boots the game, starts a server and joins one or more players. Where a player's edit
 * is tested, this client joins with its Pokemon, and a second player from joinOther stands in as
 * the audience. The test then sends hue edits, changes settings or spawns Pokemon, and checks what
 * the second player received, what HueServerSettings holds and what reached the config folder. Hue
 * edits reach the server through HueConfig.setHue and commit, or as raw HueSetPayloads. Settings
 * change through applyFromJson on the server, or through HueClientNet.updateSettings from the
 * client. The received list is cleared after joins, so the checks that follow count only what the
 * step under test pushed.
 */
package host

import com.brarelin.client.HueClientNet
import com.brarelin.client.hue.HueConfig
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.brarelin.net.HueRulesPayload
import com.brarelin.net.HueServerSettings
import com.brarelin.net.HueSetPayload
import com.brarelin.net.HueSettingsChangePayload
import com.brarelin.net.HueSettingsSnapshotPayload
import com.brarelin.net.HueSyncPayload
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import host.Game.bytes
import host.Game.mon
import host.Game.settings
import host.Game.syncs
import java.nio.file.Files
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_1297
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Server jobs S1, S2, S3, S5 through BrareLin's entrypoint, with a player joined from this client. */
class ServerJobsTest {
    @BeforeEach fun boot() = Game.boot()
    @AfterEach fun reset() = Game.reset()

    @Test fun `S1 a player's hue edit is saved and broadcast to every player`() {
        val mon = mon(shiny = true)
        val server = Start.server(true)
        Start.join(server, 0, mon)
        val other = Start.joinOther(server, 0)
        // setHue stages the edit and commit sends it; single() then requires exactly one sync for
        // the id to have reached the other player.
        HueConfig.setHue(mon.uuid, 120)
        HueConfig.commit()
        assertEquals(120, HueProfileIO.decode(syncs(other, mon.uuid).single().entries[mon.uuid]!!)!!.hue)
        assertEquals(120, HueConfig.get(mon.uuid)!!.hue)
        // This reads a size above 8 as at least one entry past the header, taking the header as
        // the 4-byte magic and 4-byte count that table() in StartupFilesTest writes.
        assertTrue(Files.size(Game.config.resolve("brarelin-server.dat")) > 8)
    }

    @Test fun `S1 checks ownership, shiny-only, size, decoding and removal in order`() {
        val plain = mon()
        val shiny = mon(shiny = true)
        val inPc = mon()
        val server = Start.server(true)
        val player = Start.join(server, 0, plain, shiny)
        Cobblemon.storage.getPC(player).add(inPc)
        val other = Start.joinOther(server, 0)
        Start.received(other).clear()
        // Sends HueSetPayload directly with any bytes and skips HueConfig, so each server check
        // can be hit on its own.
        fun send(id: java.util.UUID, data: ByteArray) = ClientPlayNetworking.send(HueSetPayload(id, data))

        send(mon().uuid, bytes(10))                       // not the sender's
        // A refused edit sends the other player nothing at all, not even an empty sync.
        assertTrue(Start.received(other).isEmpty())
        send(inPc.uuid, bytes(20))                        // in the PC
        // Ownership covers the PC as well as the party: inPc was added to the PC store only, yet
        // one sync went out.
        assertEquals(1, syncs(other, inPc.uuid).size)
        send(inPc.uuid, ByteArray(0))                     // empty: removal
        // Removal is still broadcast: the last sync carries the id with a zero-length value.
        assertEquals(0, syncs(other, inPc.uuid).last().entries[inPc.uuid]!!.size)
        send(shiny.uuid, ByteArray(30_001) { 1 })         // over 30,000 bytes
        send(shiny.uuid, byteArrayOf(99, 1, 2))           // does not decode
        // 30,001 bytes is one over the 30,000 limit, and neither this send nor the undecodable one
        // was broadcast.
        assertTrue(syncs(other, shiny.uuid).isEmpty())

        // With shinyOnlyEditing on, the same owner's edit passes only for the shiny Pokemon:
        // plain's send is dropped and shiny's goes out once.
        HueServerSettings.applyFromJson(settings("shinyOnlyEditing" to true))
        send(plain.uuid, bytes(30))
        assertTrue(syncs(other, plain.uuid).isEmpty())
        send(shiny.uuid, bytes(40))
        assertEquals(1, syncs(other, shiny.uuid).size)

        send(shiny.uuid, HueProfileIO.encode(HueProfile(0)))  // decodes as empty: removal
        assertEquals(0, syncs(other, shiny.uuid).last().entries[shiny.uuid]!!.size)
        // A player joining after the removal gets no sync for shiny, so the server dropped the id
        // instead of keeping an empty entry.
        assertTrue(syncs(Start.joinOther(server, 0), shiny.uuid).isEmpty())  // gone from the table

        // With enabled off the server relays no edit, even for the shiny Pokemon whose edit passed
        // a moment ago.
        HueServerSettings.applyFromJson(settings("enabled" to false))
        Start.received(other).clear()
        send(shiny.uuid, bytes(50))
        assertTrue(Start.received(other).isEmpty())
    }

    @Test fun `S2 a joining player gets settings, rules, a clearing sync and the table`() {
        val mon = mon()
        val server = Start.server(true)
        Start.join(server, 0, mon)
        HueConfig.setHue(mon.uuid, 40)
        HueConfig.commit()
        // A join with 2 sees canManage true and one with 0 sees false. The order is fixed:
        // snapshot, rules, a replace sync with no entries, then the table.
        val got = Start.received(Start.joinOther(server, 2))
        assertTrue((got[0] as HueSettingsSnapshotPayload).canManage)
        assertEquals(HueServerSettings.snapshot(), (got[0] as HueSettingsSnapshotPayload).json)
        assertTrue((got[1] as HueRulesPayload).enabled)
        assertTrue((got[2] as HueSyncPayload).replace && (got[2] as HueSyncPayload).entries.isEmpty())
        // The table goes out one entry per non-replace sync, never several in one payload.
        assertTrue(got.drop(3).all { it is HueSyncPayload && !it.replace && it.entries.size == 1 })
        assertTrue(got.any { it is HueSyncPayload && mon.uuid in it.entries })
        assertFalse((Start.received(Start.joinOther(server, 0))[0] as HueSettingsSnapshotPayload).canManage)

        HueServerSettings.applyFromJson(settings("enabled" to false))
        val off = Start.received(Start.joinOther(server, 0))
        // When disabled, a join gets only the snapshot and the rules: 2 payloads, with no clearing
        // sync and no entry for mon.
        assertEquals(2, off.size)
        assertFalse((off[1] as HueRulesPayload).enabled)
    }

    @Test fun `S3 an operator's change is applied, saved and pushed to every player`() {
        val server = Start.server(true)
        Start.join(server, 2)
        val other = Start.joinOther(server, 0)
        Start.received(other).clear()
        // This client joined with 2 and so may manage. The server applies both fields, saves them
        // and pushes a snapshot, rules and a replace sync to the other player, in that order.
        HueClientNet.updateSettings(settings("shinyOnlyEditing" to true, "wildPokemonRandomHueChance" to 12.5))
        assertTrue(HueServerSettings.shinyOnlyEditing)
        assertEquals(12.5, HueServerSettings.wildPokemonRandomHueChance)
        // The file is checked as text, so this assertion needs a space after each colon in the
        // saved JSON.
        assertTrue(Files.readString(Game.config.resolve("brarelin-server.json")).contains("\"shinyOnlyEditing\": true"))
        val got = Start.received(other)
        // The pushed snapshot is built per player: the other player joined with 0 and still sees
        // canManage false.
        assertFalse((got[0] as HueSettingsSnapshotPayload).canManage)
        assertTrue((got[1] as HueRulesPayload).shinyOnlyEditing)
        assertTrue((got[2] as HueSyncPayload).replace)
    }

    @Test fun `S3 a non-operator's change and every non-strict JSON are ignored`() {
        val server = Start.server(true)
        Start.join(server, 0)
        val other = Start.joinOther(server, 0)
        Start.received(other).clear()
        // This client joined with 0, so its change is dropped: the setting keeps its value and
        // nothing is pushed.
        ClientPlayNetworking.send(HueSettingsChangePayload(settings("enabled" to false)))
        assertTrue(HueServerSettings.enabled)
        assertTrue(Start.received(other).isEmpty())

        val before = HueServerSettings.snapshot()
        // Each of these is refused: a quoted or numeric value for a boolean, chances of 100.5 and
        // -1, a missing key, an added _info_ key, an array, a cut-off object, and the defaults
        // padded with 2048 spaces.
        for (bad in listOf(
            settings("enabled" to "\"false\""), settings("wildPokemonRandomHueChance" to 100.5),
            settings("wildShinyPokemonRandomHueChance" to -1), settings("shinyOnlyEditing" to 1),
            Game.DEFAULTS.replace("\"enabled\":true,", ""), Game.DEFAULTS.replace("{", "{\"_info_enabled\":\"x\","),
            "[]", "{", Game.DEFAULTS + " ".repeat(2048),
        )) assertFalse(HueServerSettings.applyFromJson(bad), bad)
        // A refused input changes nothing, not even the fields in it that were valid.
        assertEquals(before, HueServerSettings.snapshot())
        // 100 itself is accepted, so the chance range includes its top end, and an integer passes
        // where a number is expected.
        assertTrue(HueServerSettings.applyFromJson(settings("wildPokemonRandomHueChance" to 100)))
    }

    @Test fun `S5 wild spawns roll a hue with the shiny or non-shiny toggle and chance`() {
        val server = Start.server(true)
        val other = Start.joinOther(server, 0)
        Start.received(other).clear()
        // At chance 100 every non-shiny spawn without an entry rolls.
        HueServerSettings.applyFromJson(settings("wildPokemonRandomHue" to true, "wildPokemonRandomHueChance" to 100))
        val wild = mon()
        Start.spawn(server, wild)
        val hue = HueProfileIO.decode(syncs(other, wild.uuid).single().entries[wild.uuid]!!)!!.hue
        assertTrue(hue in 1..359)
        assertTrue(Files.size(Game.config.resolve("brarelin-server.dat")) > 8)

        Start.spawn(server, wild)                       // never over an existing entry
        val shiny = mon(shiny = true)
        Start.spawn(server, shiny)                      // shiny toggle is off
        // Still one sync for wild, so the second spawn left its entry alone. Shiny got nothing
        // because only the non-shiny toggle is on.
        assertEquals(1, syncs(other, wild.uuid).size)
        assertTrue(syncs(other, shiny.uuid).isEmpty())

        HueServerSettings.applyFromJson(settings("wildShinyPokemonRandomHue" to true, "wildShinyPokemonRandomHueChance" to 0))
        repeat(50) { Start.spawn(server, mon(shiny = true)) }
        // The one payload is wild's sync from the first spawn. Fifty shiny spawns at chance 0
        // added none, and applyFromJson called on the server pushed nothing either.
        assertEquals(1, Start.received(other).size)     // only the first roll

        HueServerSettings.applyFromJson(settings("wildShinyPokemonRandomHue" to true, "wildShinyPokemonRandomHueChance" to 100))
        // This handler runs at HIGHEST, and the ditto ends up with no entry, so the hue roll runs
        // after the cancel and skips canceled events.
        CobblemonEvents.POKEMON_ENTITY_SPAWN.subscribe(Priority.HIGHEST) { if (it.entity.pokemon.species.name == "ditto") it.cancel() }
        val canceled = mon(shiny = true, species = "ditto")
        assertTrue(Start.spawn(server, canceled).isCanceled)
        assertTrue(syncs(other, canceled.uuid).isEmpty())
        Start.spawn(server, shiny)
        // Shiny, passed over earlier while the toggle was off, now rolls at chance 100.
        assertEquals(1, syncs(other, shiny.uuid).size)

        // A rolled hue stays while its chunk unloads or once caught; a despawn takes it out of the table.
        val (caught, gone) = List(2) { mon(shiny = true) }
        // Both spawn with the shiny toggle on at chance 100, so each starts with one rolled entry.
        val (caughtEntity, goneEntity) = listOf(caught, gone).map { Start.spawn(server, it).entity }
        Cobblemon.storage.getParty(other).add(caught)
        Start.despawn(server, caughtEntity, class_1297.class_5529.field_26999)
        Start.despawn(server, goneEntity, class_1297.class_5529.field_27000)
        Start.despawn(server, goneEntity, class_1297.class_5529.field_26999)
        Start.spawn(server, gone)                       // rolls again: its entry is gone
        // Caught kept its single sync through its field_26999 despawn while in the other player's
        // party.
        assertEquals(1, syncs(other, caught.uuid).size)
        // Gone's three syncs are its roll, the removal from the field_27000 despawn and the new
        // roll at respawn. The field_26999 despawn in between sent nothing.
        assertEquals(listOf(false, true, false), syncs(other, gone.uuid).map { it.entries[gone.uuid]!!.isEmpty() })
    }
}
