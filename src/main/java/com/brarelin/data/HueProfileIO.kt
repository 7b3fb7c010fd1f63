/*
 * Turns a HueProfile into a compact byte stream and back: a header with the base hue and per-zone
 * styles, then each zone-id mask and each raw texture as a DEFLATE'd block behind its key, width,
 * height and compressed length. encode and decode must walk the fields in the same order, and
 * decode branches on the version byte so streams from versions 1 to 7 still load with defaults for
 * absent fields. decode rejects rather than repairs structural problems, returning null for bad
 * counts, sizes, ids, truncation or trailing bytes, while per-zone byte values are clamped into
 * range.
 */
package com.brarelin.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * Binary codec for [HueProfile], with a version byte for migration.
 *
 * Decoding enforces every size/range cap ([decode] returns null on any
 * violation) so untrusted input can't OOM or corrupt a client.
 */
object HueProfileIO {
    /**
     * Written by encode and also the highest version decode accepts, so raising it needs a
     * matching read branch in decode.
     */
    private const val VERSION = 7
    private const val MAX_DIM = 1024 // width/height cap
    private const val MAX_MASKS = 8
    const val MAX_ENCODED = 30_000

    /**
     * Header: [1] version  [2] baseHue(00-359)  [1] zoneCount  then per zone
     * [2] hue(00-359) + [1] colour flag + [1] sat + [1] brightness + [1] emissive
     * + [1] opacity + [4] RGB (-1 = none). Masks: [1] count, then
     * per key [UTF] name + [2] width + [2] height + [4] cLen + [cLen]
     * DEFLATE'd mask bytes.
     *
     * Raw textures follow: [1] count (<= 8), then per key [UTF] name +
     * [2] width + [2] height + [4] cLen + [cLen] DEFLATE'd 4-byte pixels.
     * Older versions lack the later fields; unknown versions decode to null.
     */
    fun encode(p: HueProfile): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        out.writeByte(VERSION)
        out.writeShort(p.hue)
        // The count is clamped to the 1..26 range decode accepts, and take(26) keeps the written
        // zone records in line with it.
        out.writeByte(p.zones.size.coerceIn(1, 26))
        for (z in p.zones.take(26)) {
            out.writeShort(z.hue)
            out.writeBoolean(z.colour)
            out.writeByte(z.sat)
            out.writeByte(z.brightness.coerceIn(0, 200))
            out.writeByte(z.emissive.coerceIn(0, 100))
            out.writeByte(z.opacity.coerceIn(0, 100))
            // Clamped so -1 stays the "no RGB" marker and real colours fit in 24 bits, which is
            // the only range decode allows.
            out.writeInt(z.rgb.coerceIn(-1, 0xFF_FFFF))
        }
        out.writeByte(p.masks.size)
        for ((key, m) in p.masks) {
            out.writeUTF(key)
            out.writeShort(m.width)
            out.writeShort(m.height)
            val c = deflate(m.data)
            out.writeInt(c.size)
            out.write(c)
        }
        // Texture count and the entries written are both capped at MAX_MASKS, so the header count
        // always matches what follows.
        out.writeByte(p.textures.size.coerceAtMost(MAX_MASKS))
        for ((key, texture) in p.textures.entries.take(MAX_MASKS)) {
            out.writeUTF(key)
            out.writeShort(texture.width)
            out.writeShort(texture.height)
            val compressed = deflate(texture.pixels)
            out.writeInt(compressed.size)
            out.write(compressed)
        }
        out.flush()
        return bos.toByteArray()
    }

    private fun deflate(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        val d = Deflater(Deflater.BEST_COMPRESSION)
        DeflaterOutputStream(bos, d).use { it.write(data) }
        // A Deflater passed in explicitly is not ended by closing the stream, so this frees its
        // native zlib memory.
        d.end()
        return bos.toByteArray()
    }

    /**
     * The 2 MiB check runs before any parsing, so oversized input costs nothing beyond this size
     * test.
     */
    fun decode(bytes: ByteArray): HueProfile? = try {
        if (bytes.size > 2 * 1024 * 1024) null // wire/file upper bound
        else {
            val inp = DataInputStream(ByteArrayInputStream(bytes))
            val version = inp.readUnsignedByte()
            if (version !in 1..VERSION) null else {
                // norm folds any 16-bit value into 0..359, e.g. 400 becomes 40.
                val hue = HueProfile.norm(inp.readUnsignedShort())
                // Version 1 and 2 streams carry no count and always hold three zones.
                val zoneCount = if (version >= 3) inp.readUnsignedByte() else 3
                // List and repeat are inline, so return null here and inside their lambdas leaves
                // decode itself.
                if (zoneCount !in 1..26) return null
                val zones = List(zoneCount) {
                    val h = HueProfile.norm(inp.readUnsignedShort())
                    val colour = inp.readBoolean()
                    val sat = inp.readUnsignedByte().coerceIn(0, 100)
                    val brightness =
                        if (version >= 2) inp.readUnsignedByte().coerceIn(0, 200)
                        else 100
                    val emissive =
                        if (version >= 4) inp.readUnsignedByte().coerceIn(0, 100) else 0
                    val opacity =
                        if (version >= 5) inp.readUnsignedByte().coerceIn(0, 100) else 100
                    val rgb =
                        if (version >= 6) inp.readInt().takeIf { it in -1..0xFF_FFFF }
                            ?: return null else -1
                    ZoneStyle(h, colour, sat, brightness, emissive, opacity, rgb)
                }

                val count = inp.readUnsignedByte()
                if (count > MAX_MASKS) return null else {
                    val masks = HashMap<String, HueMask>()
                    for (i in 0 until count) {
                        val key = inp.readUTF()
                        if (key.length > 256) return null else {
                            val w = inp.readUnsignedShort()
                            val h = inp.readUnsignedShort()
                            if (w !in 1..MAX_DIM || h !in 1..MAX_DIM) return null else {
                                val clen = inp.readInt()
                                // The compressed-length cap is MAX_ENCODED * 4, i.e. 120,000
                                // bytes.
                                if (clen < 0 || clen > MAX_ENCODED * 4) return null else {
                                    val comp = ByteArray(clen).also { inp.readFully(it) }
                                    // Each pixel holds one id byte, so a 32×32 mask must inflate
                                    // to exactly 1,024 bytes.
                                    val data = inflate(comp, w * h) ?: return null
                                    // ids must name the base or an existing zone
                                    if (data.any { it.toInt() !in 0 until 2 + zones.size }) return null
                                    // With three zones only ids 0..4 pass the check above, so
                                    // every stored mask points at the base or a real zone.
                                    masks[key] = HueMask(w, h, data)
                                }
                            }
                        }
                    }

                    val textures = HashMap<String, RawTexture>()
                    // Streams older than version 7 have no texture section and decode with no
                    // textures.
                    if (version >= 7) {
                        val textureCount = inp.readUnsignedByte()
                        if (textureCount > MAX_MASKS) return null else repeat(textureCount) {
                            val key = inp.readUTF()
                            if (key.length > 256) return null
                            val width = inp.readUnsignedShort()
                            val height = inp.readUnsignedShort()
                            if (
                                width !in 1..MAX_DIM ||
                                    height !in 1..MAX_DIM ||
                                    width.toLong() * height > 262_144L
                            ) return null
                            val length = inp.readInt()
                            if (length !in 1..(1024 * 1024)) return null
                            val compressed = ByteArray(length).also(inp::readFully)
                            textures[key] =
                                RawTexture(width, height, inflate(compressed, width * height * 4) ?: return null)
                        }
                    }

                    // Any bytes left after the last field make the stream invalid rather than
                    // being ignored.
                    if (inp.available() != 0) null
                    else HueProfile(hue, zones, masks, textures)
                }
            }
        }
    } catch (e: Exception) {
        // Catches the EOFException from a truncated stream, malformed UTF keys and zlib errors
        // alike.
        null // truncated / corrupt stream
    }

    /** Inflate to exactly [size] bytes; null if short or over-long. */
    private fun inflate(comp: ByteArray, size: Int): ByteArray? {
        InflaterInputStream(ByteArrayInputStream(comp)).use { s ->
            val out = s.readNBytes(size)
            // The extra read must hit end of stream, so data that inflates past size is rejected
            // as well as data that falls short.
            return if (out.size == size && s.read() == -1) out else null
        }
    }
}
