/*
 * Checks the hue-profile model and its versioned binary codec: a round trip through encode and
 * decode, hand-built byte layouts of versions 1 to 7 that must decode with defaults for missing
 * fields, malformed or oversized inputs that must decode to null, and zone add and remove edits
 * with their mask remapping. The private helpers build raw input with a DataOutputStream and a
 * deflater, so the tests can write layouts that encode itself would not produce.
 */
package com.brarelin.data

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.DeflaterOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** D1: the profile model and its versioned binary codec. */
class HueProfileIOTest {

    /**
     * Runs the write block on a DataOutputStream over a memory buffer and flushes it before the
     * bytes are taken, so nothing stays behind in the stream.
     */
    private fun bytes(write: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).apply(write).flush() }.toByteArray()

    /**
     * use closes the deflater stream, which finishes the compressed data before toByteArray reads
     * the buffer.
     */
    private fun deflate(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { bos -> DeflaterOutputStream(bos).use { it.write(data) } }.toByteArray()

    /** A version-[v] profile with one zone, written the way that version laid it out. */
    private fun legacy(v: Int, rgb: Int = 0x123456, maskId: Int = 2, zones: Int = 1) = bytes {
        // A version byte, then a short hue; 400 is written and 40 is expected, so the decoded hue
        // is taken modulo 360.
        writeByte(v); writeShort(400)
        // From version 3 a zone count byte precedes the zones; earlier layouts always hold three
        // zones.
        if (v >= 3) writeByte(zones)
        repeat(if (v >= 3) zones else 3) {
            // Hue 30, a flag and a saturation of 150; the assertions expect saturation 100, so a
            // higher value is brought down to 100.
            writeShort(30); writeBoolean(true); writeByte(150)
            // Each later field appears only from its version: brightness from 2, emissive from 4,
            // opacity from 5, rgb from 6. Where it is absent, the expected defaults are 100, 0,
            // 100 and -1.
            if (v >= 2) writeByte(180)
            if (v >= 4) writeByte(40)
            if (v >= 5) writeByte(70)
            if (v >= 6) writeInt(rgb)
        }
        // One mask, keyed "tex", 2 by 1 pixels, followed by its deflated data with an int length
        // prefix.
        writeByte(1); writeUTF("tex"); writeShort(2); writeShort(1)
        // Pixel 0 is zone 0 and pixel 1 is zone maskId; the single zone has id 2, so the default
        // is valid and 4 names no zone.
        deflate(byteArrayOf(0, maskId.toByte())).let { writeInt(it.size); write(it) }
        // Version 7 adds a count byte after the masks; 0 here leaves textures empty.
        if (v >= 7) writeByte(0)
    }

    @Test
    fun `a layered profile survives the codec round trip`() {
        // HueProfile(725) gets a fourth zone through withAddedZone, and index 3 is then replaced
        // with every field set. 725 decodes to 5, since 725 − 720 = 5.
        val p = HueProfile(725).withAddedZone().withZone(3, ZoneStyle(10, true, 55, 130, 20, 60, 0xABCDEF))
            .withMask("a", HueMask(2, 2, byteArrayOf(0, 1, 5, 2)))
            .withTexture("b", RawTexture(1, 2, ByteArray(8) { it.toByte() }))
        val back = HueProfileIO.decode(HueProfileIO.encode(p))!!
        assertEquals(5, back.hue)
        assertEquals(4, back.zones.size)
        val z = back.zones[3]
        assertEquals(listOf(10, 55, 130, 20, 60, 0xABCDEF), listOf(z.hue, z.sat, z.brightness, z.emissive, z.opacity, z.rgb))
        assertArrayEquals(byteArrayOf(0, 1, 5, 2), back.masks["a"]!!.data)
        assertArrayEquals(ByteArray(8) { it.toByte() }, back.textures["b"]!!.pixels)
        // Plain profiles render as their hue; layered ones get a fixed registry code from 1000 up.
        assertEquals(5, HueProfile(5).renderCode)
        assertTrue(back.renderCode >= 1000)
        // The registry hands back the same instance for its code, and release returns that code
        // and frees it.
        assertSame(back, HueProfiles.get(back.renderCode))
        assertEquals(back.renderCode, HueProfiles.release(back))
        assertNull(HueProfiles.get(back.renderCode))
    }

    @Test
    fun `each older version decodes with the defaults of the fields it lacks`() {
        for (v in 1..7) {
            val p = HueProfileIO.decode(legacy(v)) ?: error("version $v")
            assertEquals(40, p.hue)
            assertEquals(if (v >= 3) 1 else 3, p.zones.size)
            val z = p.zones[0]
            assertEquals(30, z.hue); assertEquals(100, z.sat)
            assertEquals(if (v >= 2) 180 else 100, z.brightness)
            assertEquals(if (v >= 4) 40 else 0, z.emissive)
            assertEquals(if (v >= 5) 70 else 100, z.opacity)
            assertEquals(if (v >= 6) 0x123456 else -1, z.rgb)
            assertTrue(p.textures.isEmpty())
        }
    }

    @Test
    fun `caps and malformed input decode to null`() {
        val good = legacy(7)
        assertNotNull(HueProfileIO.decode(good))
        assertNull(HueProfileIO.decode(byteArrayOf()))
        assertNull(HueProfileIO.decode(legacy(7).also { it[0] = 8 }), "unknown version")
        assertNull(HueProfileIO.decode(legacy(7).also { it[0] = 0 }), "version 0")
        assertNull(HueProfileIO.decode(legacy(7, zones = 0)), "no zones")
        // 27 is one zone over the 26 limit.
        assertNull(HueProfileIO.decode(legacy(7, zones = 27)), "over 26 zones")
        // 0x1000000 is the first value over 24 bits.
        assertNull(HueProfileIO.decode(legacy(6, rgb = 0x1000000)), "rgb out of range")
        assertNull(HueProfileIO.decode(legacy(7, maskId = 4)), "mask names a missing zone")
        assertNull(HueProfileIO.decode(good + 0), "trailing bytes")
        assertNull(HueProfileIO.decode(good.copyOf(good.size - 1)), "truncated")
        assertNull(HueProfileIO.decode(ByteArray(2 * 1024 * 1024 + 1)), "over 2 MiB")
        // Version 7, hue 0, one zone with every field zero and rgb -1, then a mask count of 9.
        val nineMasks = bytes {
            writeByte(7); writeShort(0); writeByte(1); writeShort(0); writeBoolean(false)
            repeat(4) { writeByte(0) }; writeInt(-1); writeByte(9)
        }
        assertNull(HueProfileIO.decode(nineMasks), "more than 8 masks")
        // 1024 × 512 = 524,288 pixels, twice the cap. encode still writes it, but decode refuses
        // it.
        val hugeTexture = HueProfile(1).withTexture("t", RawTexture(1024, 512, ByteArray(1024 * 512 * 4)))
        assertNull(HueProfileIO.decode(HueProfileIO.encode(hugeTexture)), "texture over 262,144 pixels")
    }

    @Test
    fun `zones are added up to 26 and removal remaps the masks`() {
        var p = HueProfile(0)
        // Thirty additions stop at 26 zones. An added zone at index i gets hue (i × 47 + 17) mod
        // 360, which is 158 for index 3.
        repeat(30) { p = p.withAddedZone() }
        assertEquals(26, p.zones.size)
        assertEquals((3 * 47 + 17) % 360, p.zones[3].hue)
        // Four zones, ids 2..5; removing index 1 (id 3) clears it and shifts 4 and 5 down.
        val four = HueProfile(0).withAddedZone().withMask("m", HueMask(6, 1, byteArrayOf(0, 1, 2, 3, 4, 5)))
        // The mask maps 0, 1 and 2 unchanged, 3 (the removed id) to 0, and 4 and 5 to 3 and 4.
        val removed = four.withRemovedZone(1)
        assertEquals(3, removed.zones.size)
        assertArrayEquals(byteArrayOf(0, 1, 2, 0, 3, 4), removed.masks["m"]!!.data)
        // A mask left blank by the removal is dropped; the last zone and a bad index are kept.
        assertTrue(HueProfile(0).withMask("m", HueMask(1, 1, byteArrayOf(2))).withRemovedZone(0).masks.isEmpty())
        val one = HueProfile(0, listOf(ZoneStyle(1, false, 1)))
        // Removing the only zone returns the same instance, as does an index past the end.
        assertSame(one, one.withRemovedZone(0))
        assertSame(four, four.withRemovedZone(9))
        // A blank mask is never stored, and a texture replaces that key's mask.
        assertTrue(HueProfile(0).withMask("k", HueMask(1, 1, byteArrayOf(0))).isEmpty())
        assertTrue(four.withTexture("m", RawTexture(1, 1, ByteArray(4))).masks.isEmpty())
        assertTrue(HueProfile(0).isEmpty() && !HueProfile(1).isEmpty())
    }
}
