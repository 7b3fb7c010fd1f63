/*
 * Covers HuePresetStore both through the parts editor and through direct calls. It checks numbered
 * .chp presets, the paged and searchable load browser, and PNG export with an embedded huEd chunk.
 * It also covers texture-only PNG import, PNG integrity checks, name cleaning and the migration of
 * older preset files. Every file lives under brarelin-presets in Game.config, in presets/ and png/
 * subfolders, and Game.boot runs before each test.
 */
package com.brarelin.client.hue

import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import host.Game
import host.Game.click
import host.Game.frame
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO
import net.minecraft.class_1011
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Job C8: presets saved, loaded, exported and imported from the parts editor; then the PNG and name rules.
 *  The job runs first: the rules add files to the same preset folders, which its browser lists. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PresetJobsTest {
    /**
     * A getter, so it follows Game.config as it stands when read.
     */
    private val dir get() = Game.config.resolve("brarelin-presets")
    private val red = 0xFFCC2020.toInt()

    @BeforeEach fun boot() = Game.boot()

    @Test @Order(1) fun `C8 saves, loads, exports and imports presets from the parts editor`() {
        val (mon, s) = Game.openEditor("flaaffy") { x, _ -> if (x < 8) red else 0xFF2020CC.toInt() }
        // Mask byte 17 is texel (1, 1) on a 16-wide texture: 1 * 16 + 1.
        fun zone11() = HueConfig.profile(mon.uuid).masks.values.singleOrNull()?.data?.get(17)?.toInt() ?: 0
        // The action button opens a chooser, and the kind is clicked on whatever screen is current
        // at that point.
        fun choose(action: String, kind: String) { click(s, action); click(Game.screen!!, kind) }
        val k = 185 / 16.0                                   // texel (1, 1) painted in zone A with the pencil
        // Presses and releases at the centre of texel (1,1), 13 + 1.5 * k ≈ 30.3, with no drag in
        // between.
        click(s, "A"); s.method_25402(13 + 1.5 * k, 28 + 1.5 * k, 0); s.method_25406(13 + 1.5 * k, 28 + 1.5 * k, 0)
        assertEquals(2, zone11())

        // The suggested name starts at flaaffy-1.
        assertTrue(frame(s).contains("flaaffy-1"))
        repeat(5) { choose("Save", "Preset (.chp)") }
        // After five saves, the status names the last one and the name field suggests the next
        // free one.
        assertTrue(frame(s).containsAll(listOf("Saved: flaaffy-5", "flaaffy-6")))
        assertTrue((1..5).all { Files.isRegularFile(dir.resolve("presets/flaaffy-$it.chp")) })

        click(s, "Clear")
        choose("Load", "Preset (.chp)")
        val b = Game.screen!!                                // 240 px high: four names a page
        assertEquals(0, zone11())                            // closing the editor committed the cleared mask
        assertTrue(frame(b).containsAll(listOf("flaaffy-1", "flaaffy-4", "Page 1/2")) && "flaaffy-5" !in frame(b))
        click(b, ">")
        assertTrue(frame(b).containsAll(listOf("flaaffy-5", "Page 2/2")) && "flaaffy-1" !in frame(b))
        // Key 257 is GLFW_KEY_ENTER; typing 1 jumps back to page 1.
        click(b, "Page 2/2"); b.method_25400('1', 0); b.method_25404(257, 0, 0)   // typed page
        assertTrue(frame(b).containsAll(listOf("flaaffy-1", "Page 1/2")))
        // Searching for 3 leaves one match on one page.
        click(b, "Search filenames"); b.method_25400('3', 0)
        assertTrue(frame(b).containsAll(listOf("flaaffy-3", "Page 1/1")) && "flaaffy-1" !in frame(b))
        click(b, "flaaffy-3")
        assertTrue(Game.screen === s && frame(s).contains("Loaded: flaaffy-3"))
        // The loaded preset brings back the painted texel.
        assertEquals(2, zone11())

        choose("Save", "Image (.png)")                       // the recoloured texture, under the loaded name
        val out = ImageIO.read(dir.resolve("png/flaaffy-3.png").toFile())
        assertEquals(red, out.getRGB(5, 5))                  // base hue 0 leaves zone 0 as it was
        // The painted texel is recoloured: its green channel (shr 8) is above its red channel (shr
        // 16).
        assertTrue(out.getRGB(1, 1) != red && (out.getRGB(1, 1) shr 8 and 0xFF) > (out.getRGB(1, 1) shr 16 and 0xFF))
        assertTrue(frame(s).containsAll(listOf("Exported PNG: flaaffy-3", "flaaffy-6")))
        // Importing the exported PNG by name gives a profile that encodes byte for byte like the
        // current one.
        assertArrayEquals(HueProfileIO.encode(HueConfig.profile(mon.uuid)), HueProfileIO.encode(HuePresetStore.import("flaaffy-3")!!))

        // An 8x8 PNG, to trigger the size rule.
        Files.write(dir.resolve("png/tiny.png"), Game.png(8, 8) { _, _ -> red })
        click(s, "Clear")
        choose("Load", "Image (.png)")
        val i = Game.screen!!
        click(i, "tiny")
        // The error keeps the browser open.
        assertTrue(Game.screen === i && frame(i).contains("PNG must be 16x16 and under 4 MiB"))
        click(i, "flaaffy-3")                                // exported here: its huEd chunk brings the profile back
        assertTrue(Game.screen === s && frame(s).contains("Loaded: flaaffy-3"))
        assertEquals(2, zone11())
        // Loading a profile from a huEd chunk adds no replaced texture.
        assertTrue(HueConfig.profile(mon.uuid).textures.isEmpty())

        // The same pixels written without a huEd chunk, so the file can only be taken as a
        // texture.
        Files.write(dir.resolve("png/recoloured.png"), Game.png(16, 16) { x, y -> out.getRGB(x, y) })
        choose("Load", "Image (.png)"); click(Game.screen!!, "recoloured")
        assertTrue(Game.screen === s && frame(s).any { it.startsWith("Replaced texture: recoloured") })
        val raw = HueConfig.profile(mon.uuid).textures.values.single()
        assertEquals(listOf(16, 16), listOf(raw.width, raw.height))
        // Pixels are stored as RGBA bytes, 4 per texel, so texel (1,1) starts at (1 * 16 + 1) * 4
        // = 68; they are repacked as ARGB to compare with getRGB.
        assertEquals(out.getRGB(1, 1), (raw.pixels[68].toInt() and 0xFF shl 16) or (raw.pixels[69].toInt() and 0xFF shl 8) or
            (raw.pixels[70].toInt() and 0xFF) or (raw.pixels[71].toInt() shl 24))
        assertEquals(0, zone11())                            // a new texture starts with a blank mask
    }

    @Test fun `PNG checks refuse bad signatures, sizes, forged chunk lengths, bad CRCs and oversized files`() {
        // A 4x4 image filled with one colour.
        val img = class_1011(4, 4, true).also { it.method_4326(0, 0, 4, 4, 0xFF3366CC.toInt()) }
        assertTrue(HuePresetStore.export("good", HueProfile(40), img))
        val good = Files.readAllBytes(dir.resolve("png/good.png"))
        assertEquals(40, HuePresetStore.import("good")!!.hue)
        assertNotNull(HuePresetStore.importTexture("good", 4, 4))
        // ISO-8859-1 maps each byte to one char, so the index is the byte offset of the chunk
        // type.
        val at = String(good, Charsets.ISO_8859_1).indexOf("huEd")
        fun variant(name: String, change: (ByteArray) -> ByteArray) = Files.write(dir.resolve("png/$name.png"), change(good.copyOf()))
        // Corrupts the second byte of the PNG signature.
        variant("sig") { it.also { b -> b[1] = 'Q'.code.toByte() } }
        // The 4-byte length comes before the type; setting its top byte to 0x7F claims a length
        // far past the end of the file.
        variant("length") { it.also { b -> b[at - 4] = 0x7F } }
        // Changes the first data byte, so the stored CRC no longer matches.
        variant("crc") { it.also { b -> b[at + 4] = (b[at + 4] + 1).toByte() } }
        // 4,194,304 extra bytes is 4 MiB, which puts the file over the size limit.
        variant("big") { it + ByteArray(4_194_304) }
        for (bad in listOf("sig", "length", "crc", "big")) assertNull(HuePresetStore.import(bad), bad)
        assertNull(HuePresetStore.importTexture("sig", 4, 4))
        assertNull(HuePresetStore.importTexture("big", 4, 4))
        assertNotNull(HuePresetStore.importTexture("crc", 4, 4))   // only import walks the chunks
        assertNull(HuePresetStore.import("missing"))

        Files.write(dir.resolve("png/plain.png"), Game.png(4, 4) { _, _ -> red }) // no huEd chunk: a texture only
        assertNull(HuePresetStore.import("plain"))
        assertNotNull(HuePresetStore.importTexture("plain", 4, 4))
        // 1024 x 512 is within the export limits but over the 262,144 texels a texture import takes.
        assertTrue(HuePresetStore.export("wide", HueProfile(7), class_1011(1024, 512, true)))
        assertEquals(7, HuePresetStore.import("wide")!!.hue)
        // 1024 * 512 = 524,288 texels, twice the import limit.
        assertNull(HuePresetStore.importTexture("wide", 1024, 512))
        // A width of 4096 is refused at export.
        assertFalse(HuePresetStore.export("huge", HueProfile(7), class_1011(4096, 1, true)))
    }

    @Test fun `safe names and the next free name`() {
        // Runs of spaces collapse, the ends are trimmed, and / becomes _.
        assertEquals("a b_c", HuePresetStore.safeName("  a   b/c "))
        assertEquals("a".repeat(39), HuePresetStore.safeName("a".repeat(39) + " b"))   // capped at 40, then trimmed
        assertFalse(HuePresetStore.save(UUID.randomUUID(), "   ", HueProfile(1)))
        // A blank base falls back to pokemon.
        assertEquals("pokemon-1", HuePresetStore.nextAvailableName(" "))
        // The dot becomes _.
        assertEquals("mr_mime-1", HuePresetStore.nextAvailableName("mr.mime"))
        assertTrue(HuePresetStore.save(UUID.randomUUID(), "ampharos-1", HueProfile(1)))
        assertTrue(HuePresetStore.export("ampharos-2", HueProfile(1), class_1011(2, 2, true)))
        // Names in both presets/ and png/ count as taken, so the next free number is 3.
        assertEquals("ampharos-3", HuePresetStore.nextAvailableName("ampharos"))
    }

    @Test fun `older chp files are found and listed under their plain names`() {
        val id = UUID.randomUUID()
        Files.createDirectories(dir.resolve("presets"))
        // The older layout, with a uuid prefix in the file name.
        Files.write(dir.resolve("presets/${id}_old.chp"), HueProfileIO.encode(HueProfile(90)))
        Files.write(dir.resolve("loose.chp"), HueProfileIO.encode(HueProfile(45)))
        // Listed with the prefix stripped, and the file from the root folder is included.
        assertTrue(HuePresetStore.listSaved(id).containsAll(listOf("old", "loose")))
        assertTrue(Files.isRegularFile(dir.resolve("presets/loose.chp")))    // moved out of the root folder
        // Both files load by their plain names.
        assertEquals(listOf(90, 45), listOf(HuePresetStore.load(id, "old")!!.hue, HuePresetStore.load(id, "loose")!!.hue))
    }
}
