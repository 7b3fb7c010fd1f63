/*
 * Drives client jobs through the Start and Game harness. Each test joins a server with or without
 * the mod, then checks what a second joined player receives as HueSyncPayloads, what HueConfig.get
 * returns, which screen the wheel or key opens, and how the Mod Menu settings screen behaves.
 * Game.boot only starts the game for the first test in the JVM. Cleanup restores the cloud flag
 * and calls Game.reset, which leaves the server and reapplies the default settings, so later tests
 * start from them.
 */
package host

import com.brarelin.client.HueClientNet
import com.brarelin.client.HueCloud
import com.brarelin.client.gui.HueMaskScreen
import com.brarelin.client.gui.HueScreen
import com.brarelin.client.hue.HueConfig
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.brarelin.data.RawTexture
import com.brarelin.net.HueRulesPayload
import com.brarelin.net.HueServerSettings
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import host.Game.click
import host.Game.frame
import host.Game.mon
import host.Game.settings
import host.Game.syncs
import java.nio.file.Files
import kotlin.random.Random
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_310
import net.minecraft.class_357
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Client jobs C2–C5 and C9 through BrareLinClient's entrypoint and the Mod Menu one. */
class ClientJobsTest {
    private val client get() = class_310.method_1551()

    /**
     * Game.boot returns at once when the config folder is already set, so only the first test
     * really boots.
     */
    @BeforeEach fun boot() = Game.boot()
    /**
     * Tests toggle cloudAllowed, so it is restored here. Game.reset then leaves, clears the
     * control and shift flags and reapplies DEFAULTS.
     */
    @AfterEach fun reset() { HueCloud.cloudAllowed = true; Game.reset() }

    /**
     * Decodes a sync entry's bytes; the !! fails the test if they do not decode.
     */
    private fun hue(data: ByteArray) = HueProfileIO.decode(data)!!.hue

    @Test fun `C2 the client pushes its profiles on join and follows settings, rules and table`() {
        val mine = mon()
        HueConfig.update(mine.uuid, HueProfile(70))
        HueConfig.commit()                                   // offline: nothing reaches a server
        val server = Start.server(true)
        // The other player's received list is how pushes are seen; it is cleared so that only
        // syncs sent after the main join count.
        val other = Start.joinOther(server, 0)
        Start.received(other).clear()
        val player = Start.join(server, 2, mine)
        // The profile committed offline is pushed on join, and the other player gets exactly one
        // sync carrying hue 70.
        assertEquals(70, hue(syncs(other, mine.uuid).single().entries[mine.uuid]!!))
        assertTrue(HueClientNet.canManageSettings)
        assertEquals(HueServerSettings.snapshot(), HueClientNet.settingsJson)

        // A chance of 100 makes the next spawned wild Pokémon always get a rolled profile.
        HueClientNet.updateSettings(settings("wildPokemonRandomHue" to true, "wildPokemonRandomHueChance" to 100))
        val wild = mon()
        Start.spawn(server, wild)
        assertNotNull(HueConfig.get(wild.uuid))

        // With the mod disabled, nothing is editable, even with rules sent afterwards. Receiving
        // the rules drops the remote profiles already held.
        HueClientNet.updateSettings(settings("enabled" to false))
        assertFalse(HueClientNet.serverEnabled)
        assertFalse(HueClientNet.canEdit(true))
        ServerPlayNetworking.send(player, HueRulesPayload(true, true))   // rules alone, no table
        assertNull(HueConfig.get(wild.uuid))                              // remote profiles were dropped
        assertFalse(HueClientNet.canEdit(false))

        // Leaving clears the server's settings and permission, and editing is allowed again.
        Start.leave()
        assertNull(HueClientNet.settingsJson)
        assertFalse(HueClientNet.canManageSettings)
        assertTrue(HueClientNet.serverEnabled && HueClientNet.canEdit(false))
    }

    @Test fun `C2 too big profiles and servers without the mod`() {
        val mine = mon()
        val server = Start.server(true)
        val other = Start.joinOther(server, 0)
        Start.join(server, 0, mine)
        Start.received(other).clear()
        // 100 × 100 pixels at 4 bytes each is 40,000 bytes, random, so compression gains little.
        // commit shows the overlay and sends nothing.
        val big = HueProfile(0, textures = mapOf("t" to RawTexture(100, 100, Random(1).nextBytes(40_000))))
        HueConfig.update(mine.uuid, big)
        HueConfig.commit()
        assertEquals("This colour profile is too large to send to the server", client.field_1705.lastOverlay()!!.string)
        assertTrue(Start.received(other).isEmpty())
        Start.leave()

        HueConfig.update(mine.uuid, HueProfile(90))
        // Start.server(false) has no mod, so serverSupported is false and no settings arrive.
        Start.join(Start.server(false), 0, mine)
        assertFalse(HueClientNet.serverSupported())
        assertNull(HueClientNet.settingsJson)
        HueConfig.commit()                                   // goes to the cloud path, not the server
        assertEquals(90, HueConfig.get(mine.uuid)!!.hue)
    }

    @Test fun `C1 get picks local or remote by owner, cloud preference and server rules`() {
        val mine = mon()
        val theirs = mon()
        val server = Start.server(true)
        Start.join(server, 2, mine)
        HueClientNet.updateSettings(settings("wildPokemonRandomHue" to true, "wildPokemonRandomHueChance" to 100))
        HueConfig.setHue(mine.uuid, 10)
        HueConfig.commit()                                   // echoed back: remote 10 too
        HueConfig.update(mine.uuid, HueProfile(20))
        Start.spawn(server, theirs)                          // remote: a rolled hue
        HueConfig.update(theirs.uuid, HueProfile(50).withAddedZone())
        assertEquals(20, HueConfig.get(mine.uuid)!!.hue)     // mine: local first
        assertEquals(3, HueConfig.get(theirs.uuid)!!.zones.size)  // theirs: remote first

        // With cloud sharing off, the later Pokémon's remote profile is ignored, while the local
        // one for theirs still counts. The choice is written to brarelin-cloud.properties in the
        // config folder.
        HueCloud.cloudAllowed = false
        val later = mon()
        Start.spawn(server, later)
        assertNull(HueConfig.get(later.uuid))                // only the local store counts
        assertEquals(50, HueConfig.get(theirs.uuid)!!.hue)
        assertTrue(Files.readString(Game.config.resolve("brarelin-cloud.properties")).contains("enabled=false"))
        HueCloud.cloudAllowed = true
        // Turning the cloud back on shows the remote profile again, so it was kept while hidden.
        assertNotNull(HueConfig.get(later.uuid))

        // A server with the mod disabled hides even the local profile.
        HueClientNet.updateSettings(settings("enabled" to false))
        assertNull(HueConfig.get(mine.uuid))
    }

    @Test fun `C3 the wheel's hue option opens HueScreen on the aimed or awaited Pokémon`() {
        val mine = mon(shiny = true, species = "pikachu")
        val wild = mon(species = "zubat")
        Start.join(Start.server(true), 2, mine)
        val world = client.field_1687!!
        // field_1692 holds the entity the wheel acts on here. The screen then lists the party
        // Pokémon and the aimed one, with ▶ marking the selection.
        client.field_1692 = PokemonEntity(world, wild).also(world::addEntity)
        Start.wheel(wild.uuid).single { it.tooltipText == "brarelin.interact.color" }.press()
        assertTrue(frame(Game.screen as HueScreen).containsAll(listOf("Pikachu", "▶ Zubat", "Zubat")))

        client.field_1692 = null
        val awaited = mon(species = "oddish")
        // With no entity yet for that uuid, the screen waits. Once the entity is added, one tick
        // selects it.
        Start.wheel(awaited.uuid).single().press()
        assertTrue(frame(Game.screen!!).contains("Waiting for the Pokémon..."))
        world.addEntity(PokemonEntity(world, awaited))
        Start.tick(1)
        assertTrue(frame(Game.screen!!).contains("▶ Oddish"))

        // Under shinyOnlyEditing a non-shiny target gets no hue option at all.
        HueClientNet.updateSettings(settings("shinyOnlyEditing" to true))
        client.field_1692 = PokemonEntity(world, wild)
        assertTrue(Start.wheel(wild.uuid).isEmpty())         // not shiny: no hue option
    }

    @Test fun `C4 the key opens HueScreen only in a world with no screen open`() {
        // Before any world is joined, the key opens nothing.
        Start.press("key.brarelin.open")
        Start.tick(1)
        assertNull(Game.screen)
        Start.join(Start.server(true), 0, mon())
        Start.press("key.brarelin.open")
        Start.tick(1)
        val opened = Game.screen
        assertTrue(opened is HueScreen)
        // A second press while HueScreen is open keeps the same screen instance.
        Start.press("key.brarelin.open")
        Start.tick(1)
        assertSame(opened, Game.screen)
    }

    @Test fun `C5 HueScreen picks a companion, slides in 5 degree steps, resets, shares and saves`() {
        val a = mon(shiny = true, species = "pikachu")
        val b = mon(species = "eevee")
        val server = Start.server(true)
        val other = Start.joinOther(server, 0)
        Start.join(server, 2, a, b)
        Start.press("key.brarelin.open")
        Start.tick(1)
        val s = Game.screen!!
        assertEquals("Pokémon Colours", s.field_22785.string)
        assertTrue(frame(s).containsAll(listOf("▶ Pikachu", "Eevee", "Cloud Sharing: ON", "Hue: 0°", "Reset", "Edit parts", "Done")))

        click(s, "Eevee")
        // The single slider widget. The press and release points sit 61 px in and 10 px down from
        // its corner.
        val slider = s.method_25396().single { it is class_357 }
        val y = slider.method_46427() + 10.0
        s.method_25402(slider.method_46426() + 61.0, y, 0)  // drag: in memory only
        val deg = HueConfig.degrees(b.uuid)
        // The dragged value must be a positive multiple of 5, and until release no sync carries
        // it.
        assertTrue(deg > 0 && deg % 5 == 0)
        assertTrue(syncs(other, b.uuid).isEmpty())
        s.method_25406(slider.method_46426() + 61.0, y, 0)  // release: saved and pushed
        assertEquals(deg, hue(syncs(other, b.uuid).last().entries[b.uuid]!!))
        assertTrue(frame(s).containsAll(listOf("▶ Eevee", "Hue: $deg°")))

        // Reset removes the profile, and the sync then carries empty bytes for that uuid.
        click(s, "Reset")
        assertNull(HueConfig.get(b.uuid))
        assertEquals(0, syncs(other, b.uuid).last().entries[b.uuid]!!.size)

        // The cloud toggle's label flips with the flag, so the second click finds it by its new
        // text.
        click(s, "Cloud Sharing: ON")
        assertFalse(HueCloud.cloudAllowed)
        click(s, "Cloud Sharing: OFF")
        assertTrue(HueCloud.cloudAllowed)

        // Done closes the screen and pushes the current value, here the 45 set directly.
        HueConfig.setHue(b.uuid, 45)
        click(s, "Done")
        assertNull(Game.screen)
        assertEquals(45, hue(syncs(other, b.uuid).last().entries[b.uuid]!!))

        Start.press("key.brarelin.open")
        Start.tick(1)
        click(Game.screen!!, "Edit parts")
        assertTrue(Game.screen is HueMaskScreen)
    }

    /**
     * A non-shiny party under shinyOnlyEditing shows the list and Done, but no hue, reset or parts
     * controls.
     */
    @Test fun `C5 HueScreen offers no editing where the rules forbid it`() {
        val plain = mon(species = "eevee")
        Start.join(Start.server(true), 2, plain)
        HueClientNet.updateSettings(settings("shinyOnlyEditing" to true))
        Start.press("key.brarelin.open")
        Start.tick(1)
        val shown = frame(Game.screen!!)
        assertTrue(shown.contains("▶ Eevee") && shown.contains("Done"))
        assertFalse(shown.any { it.startsWith("Hue:") || it == "Reset" || it == "Edit parts" })
    }

    @Test fun `C9 an operator changes the server's settings from Mod Menu, others only read them`() {
        // Outside a world the screen can only show the read-only defaults.
        assertTrue(frame(Start.modMenuScreen(null)).contains("No compatible server settings available (read-only defaults)"))
        val server = Start.server(true)
        Start.join(server, 2)
        val s = Start.modMenuScreen(null)
        assertTrue(frame(s).contains("Server settings — operator access"))
        // Widgets are picked by index: 1 is the wild random hue toggle, 3 raises its chance by 1%
        // per click (5 → 8), and 7 is shiny-only editing.
        click(s, s.method_25396()[1])                        // Wild random hue: OFF → ON
        repeat(3) { click(s, s.method_25396()[3]) }          // its chance: 5% → 8%
        click(s, s.method_25396()[7])                        // Shiny-only editing: OFF → ON
        click(s, "Save to server")
        assertTrue(HueServerSettings.wildPokemonRandomHue && HueServerSettings.shinyOnlyEditing)
        assertEquals(8.0, HueServerSettings.wildPokemonRandomHueChance)
        assertTrue(frame(s).containsAll(listOf("8%", "Settings sent to server; changes will be synchronized.")))

        Start.leave()
        // Rejoining at level 0 gives a read-only view. Every widget but the last is inactive, so
        // clicking the first and saving leaves enabled unchanged.
        Start.join(server, 0)
        val ro = Start.modMenuScreen(null)
        assertTrue(frame(ro).containsAll(listOf("Server settings — read only (requires operator permission)", "8%")))
        assertTrue(ro.method_25396().dropLast(1).none { it.field_22763 })
        click(ro, ro.method_25396()[0])
        click(ro, "Save to server")
        assertTrue(HueServerSettings.enabled)
        click(ro, "Done")
        assertNull(Game.screen)
    }
}
