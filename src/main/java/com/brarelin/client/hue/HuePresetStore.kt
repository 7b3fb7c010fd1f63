package com.brarelin.client.hue

import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.brarelin.data.RawTexture
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1011
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.zip.CRC32
import javax.imageio.ImageIO

/**
 * Presets live in two folders under config/brarelin-presets:
 *
 *   saves  -> presets/<name>.chp  (encoded HueProfile)
 *   import -> png/<name>.png      (exported textures, read back for import)
 *
 * Loose .png / .chp files found directly in the root folder are moved into the matching
 * subfolder when the folders are prepared; the root folder is still searched as a fallback.
 * A PNG carrying a "huEd" chunk can be imported back as a HueProfile; a plain PNG can only
 * be imported as a texture.
 */
object HuePresetStore {

    private const val MAX_FILE = 67_108_864
    private const val MAX_PNG_BYTES = 4_194_304
    private const val MAX_METADATA_BYTES = 1_048_576
    private const val MAX_PNG_DIM = 2048
    private const val MAX_PNG_PIXELS = 4_194_304L

    private val root: Path get() = FabricLoader.getInstance().configDir.resolve("brarelin-presets")

    /** Trims [input], replaces every character outside letters, digits, space, `_` and `-` with `_`,
     *  collapses whitespace and caps the result at 40 characters. */
    fun safeName(input: String): String =
        input.trim().replace(Regex("[^A-Za-z0-9 _-]"), "_").replace(Regex("\\s+"), " ").take(40).trim()

    private val presetDir: Path get() = root.resolve("presets")

    // Folder for exported PNGs; import also falls back to PNGs left in the root folder.
    private val pngDir: Path get() = root.resolve("png")

    /**
     * A name that sanitizes to empty gives null, and callers then return false or null.
     */
    private fun pngFile(name: String): Path? = safeName(name).takeIf { it.isNotEmpty() }?.let { pngDir.resolve("$it.png") }
    private fun chpFile(name: String): Path? = safeName(name).takeIf { it.isNotEmpty() }?.let { presetDir.resolve("$it.chp") }

    // Older .chp locations, only read by load() as fallbacks.
    private fun legacyChpFile(id: UUID, name: String): Path? = safeName(name).takeIf { it.isNotEmpty() }?.let { presetDir.resolve("${id}_$it.chp") }
    private fun flatChpFile(name: String): Path? = safeName(name).takeIf { it.isNotEmpty() }?.let { root.resolve("$it.chp") }
    private fun legacySlotChpFile(id: UUID, name: String): Path? = safeName(name).takeIf { it.isNotEmpty() }?.let { root.resolve("${id}_$it.chp") }

    // PNG left directly in the root folder, used as an import fallback.
    private fun flatPngFile(name: String): Path? = safeName(name).takeIf { it.isNotEmpty() }?.let { root.resolve("$it.png") }

    /** An auto name `species-n`, using the first number not already taken by a saved .chp
     *  or an exported .png. */
    fun nextAvailableName(species: String): String {
        val base = safeName(species).ifBlank { "pokemon" }
        try {
            prepareDirs()
        } catch (_: Exception) {
            // The folders could not be made, so nothing can be probed.
            return "$base-1"
        }
        // Only the two subfolders are probed. If all 100,000 names are taken, a timestamp suffix
        // is used.
        return (1..100_000).firstNotNullOfOrNull { n -> "$base-$n".takeIf { !Files.exists(presetDir.resolve("$it.chp")) && !Files.exists(pngDir.resolve("$it.png")) } } ?: "$base-${System.currentTimeMillis()}"
    }

    fun save(id: UUID, name: String, profile: HueProfile): Boolean {
        return try {
            prepareDirs()
            // Always writes the current layout, replacing any .chp of the same name.
            val path = chpFile(name) ?: return false
            Files.write(path, HueProfileIO.encode(profile))
            true
        } catch (_: Exception) {
            false
        }
    }

    fun load(id: UUID, name: String): HueProfile? {
        return try {
            prepareDirs()
            // The current layout is tried first, then the older locations in this order.
            val path = listOf(
                chpFile(name),
                legacyChpFile(id, name),
                flatChpFile(name),
                legacySlotChpFile(id, name),
            ).filterNotNull().firstOrNull { Files.isRegularFile(it) } ?: return null
            // Files over 64 MiB are not read.
            if (Files.size(path) > MAX_FILE) return null
            HueProfileIO.decode(Files.readAllBytes(path))
        } catch (_: Exception) {
            null
        }
    }

    /** Names of every .chp preset in the preset folder and the root folder, with the
     *  `<id>_` prefix of older saves removed, without duplicates and sorted case-insensitively. */
    fun listSaved(id: UUID): List<String> {
        return try {
            prepareDirs()
            // A name found in both folders is listed once.
            listOf(presetDir, root).flatMap { dir ->
                Files.list(dir).use { files ->
                    files.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".chp", ignoreCase = true) }
                        .map { it.fileName.toString().dropLast(4) }
                        .map { it.removePrefix("${id}_") }
                        .toList()
                }
            }.distinct()
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Writes [finalTexture], with [profile] in a huEd chunk, as `<name>.png` into the png folder, after checking its
     *  dimensions and the encoded size. */
    fun export(name: String, profile: HueProfile, finalTexture: class_1011): Boolean {
        return try {
            prepareDirs()
            val path = pngFile(name) ?: return false
            require(allowedDimensions(finalTexture.method_4307(), finalTexture.method_4323())) { "PNG resolution exceeds safety limits" }
            val buffer = ByteArrayOutputStream()
            writeNativeImagePng(finalTexture, buffer)
            val bytes = withProfileChunk(buffer.toByteArray(), HueProfileIO.encode(profile))
            // Checked before writing, so an oversized export leaves any existing file untouched.
            require(bytes.size <= MAX_PNG_BYTES) { "PNG exceeds 4 MiB" }
            Files.write(path, bytes)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Inserts [meta] as a huEd chunk (length, type, data, CRC-32 of type and data) before the
     *  closing IEND chunk, the last 12 bytes of the PNG, so [import] can read the profile back. */
    private fun withProfileChunk(png: ByteArray, meta: ByteArray): ByteArray {
        require(meta.size <= MAX_METADATA_BYTES) { "Profile exceeds 1 MiB" }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(png, 0, png.size - 12)
        data.writeInt(meta.size); data.write(chunkType); data.write(meta)
        val crc = CRC32(); crc.update(chunkType); crc.update(meta)
        data.writeInt(crc.value.toInt())
        data.write(png, png.size - 12, 12)
        return out.toByteArray()
    }

    // The image can only be written to a file, so it goes through a temporary one.
    private fun writeNativeImagePng(image: class_1011, out: ByteArrayOutputStream) {
        // The finally block deletes this file even if writing or reading it fails.
        val temporary = Files.createTempFile("brarelin-export-", ".png")
        try {
            image.method_4314(temporary)
            out.write(Files.readAllBytes(temporary))
        } finally { Files.deleteIfExists(temporary) }
    }

    /** Reads `<name>.png` from the png folder (or the root folder) as RGBA pixels. Returns null
     *  unless it is a valid PNG of exactly [expectedWidth] x [expectedHeight], at most 262,144 pixels. */
    fun importTexture(name: String, expectedWidth: Int, expectedHeight: Int): RawTexture? {
        return try {
            prepareDirs()
            val path = listOf(pngFile(name), flatPngFile(name))
                .filterNotNull().firstOrNull { Files.isRegularFile(it) } ?: return null
            val size = Files.size(path)
            // Accepts 45 bytes up to exactly 4 MiB.
            if (size !in 45..MAX_PNG_BYTES) return null
            val data = Files.readAllBytes(path)
            // The header must start with an IHDR chunk of length 13. The 45-byte minimum is an
            // 8-byte signature, a 25-byte IHDR chunk and a 12-byte IEND chunk.
            if (!data.copyOfRange(0, 8).contentEquals(signature) || readInt(data, 8) != 13 || String(data, 12, 4, Charsets.US_ASCII) != "IHDR") return null
            val width = readInt(data, 16); val height = readInt(data, 20)
            // 262,144 is 512 x 512. A 1024 x 512 texture passes allowedDimensions but is rejected
            // here.
            if (width != expectedWidth || height != expectedHeight || !allowedDimensions(width, height) || width.toLong() * height > 262_144) return null
            val image = ImageIO.read(ByteArrayInputStream(data)) ?: return null
            // The decoded image must agree with the header that was already validated.
            if (image.width != width || image.height != height) return null
            // At most 262,144 pixels times 4 bytes is 1 MiB, so this cannot overflow.
            val raw = ByteArray(width * height * 4)
            var offset = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val argb = image.getRGB(x, y)
                    // The ARGB int is stored as RGBA bytes. For example, 0x80FF0000 becomes FF 00
                    // 00 80.
                    raw[offset++] = (argb ushr 16 and 0xff).toByte()
                    raw[offset++] = (argb ushr 8 and 0xff).toByte()
                    raw[offset++] = (argb and 0xff).toByte()
                    raw[offset++] = (argb ushr 24 and 0xff).toByte()
                }
            }
            RawTexture(width, height, raw)
        } catch (_: Exception) {
            null
        }
    }

    fun import(name: String): HueProfile? {
        return try {
            prepareDirs()
            val path = listOf(pngFile(name), flatPngFile(name))
                .filterNotNull().firstOrNull { Files.isRegularFile(it) } ?: return null
            // Same 45-byte minimum as importTexture, with a 4 MiB maximum.
            val fileSize = Files.size(path); if (fileSize < 45 || fileSize > MAX_PNG_BYTES) return null
            val data = Files.readAllBytes(path)
            if (!data.copyOfRange(0, 8).contentEquals(signature) || readInt(data, 8) != 13 || String(data, 12, 4, Charsets.US_ASCII) != "IHDR") return null
            // IHDR bytes 24 to 28 are bit depth, colour type, compression, filter and interlace.
            // The colour type is not checked, and the last three must be zero.
            if (!allowedDimensions(readInt(data, 16), readInt(data, 20)) || data[24].toInt() !in listOf(8, 16, 1, 2, 4) || data[26].toInt() != 0 || data[27].toInt() != 0 || data[28].toInt() != 0) return null
            // Skips the 8-byte signature so that reading starts at the first chunk.
            val input = DataInputStream(ByteArrayInputStream(data, 8, data.size - 8))
            // 12 bytes is the smallest chunk: a 4-byte length, a 4-byte type and a 4-byte CRC with
            // no data.
            while (input.available() >= 12) {
                val length = input.readInt()
                // The chunk data plus its 4-byte type and 4-byte CRC must fit in what is left, so
                // a forged length is rejected before a buffer of that size is allocated.
                if (length < 0 || length > MAX_PNG_BYTES || length > input.available() - 8) return null
                val type = ByteArray(4); input.readFully(type)
                if (type.contentEquals(chunkType) && length > MAX_METADATA_BYTES) return null
                val chunk = ByteArray(length); input.readFully(chunk)
                val expected = input.readInt()
                val crc = CRC32(); crc.update(type); crc.update(chunk)
                // The CRC covers the type and data but not the length. Both sides are the same 32
                // bits as an Int, so the signed comparison matches.
                if (expected != crc.value.toInt()) return null
                // The first huEd chunk wins. Every chunk before it must also pass its CRC, or the
                // import fails.
                if (type.contentEquals(chunkType)) return HueProfileIO.decode(chunk)
                if (String(type, Charsets.US_ASCII) == "IEND") break
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private val signature = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val chunkType = "huEd".toByteArray(Charsets.US_ASCII)
    /**
     * toLong avoids Int overflow. 2048 x 2048 is exactly 4,194,304 pixels, so it is still
     * accepted.
     */
    private fun allowedDimensions(width: Int, height: Int) = width in 1..MAX_PNG_DIM && height in 1..MAX_PNG_DIM && width.toLong() * height <= MAX_PNG_PIXELS
    /**
     * Reads a big-endian 32-bit value, masking each byte so it is not sign-extended.
     */
    private fun readInt(data: ByteArray, index: Int): Int = ((data[index].toInt() and 255) shl 24) or ((data[index+1].toInt() and 255) shl 16) or ((data[index+2].toInt() and 255) shl 8) or (data[index+3].toInt() and 255)

    private fun prepareDirs() {
        Files.createDirectories(pngDir); Files.createDirectories(presetDir)
        // A file is moved only if nothing of that name is in the subfolder. A failed move is
        // ignored, and the file stays in the root folder, where the fallbacks still find it.
        Files.list(root).use { files -> files.filter { Files.isRegularFile(it) }.forEach { path -> val name = path.fileName.toString(); val target = when { name.endsWith(".png", true)->pngDir.resolve(name); name.endsWith(".chp", true)->presetDir.resolve(name); else->null }; if (target != null && !Files.exists(target)) try { Files.move(path, target) } catch (_: Exception) {} } }
    }

    /** Names of every .png in the png folder and the root folder, without duplicates and
     *  sorted case-insensitively, so the UI can offer them for import. */
    fun listImportable(): List<String> {
        return try {
            prepareDirs()
            listOf(pngDir, root).flatMap { dir ->
                Files.list(dir).use { files ->
                    files.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".png", ignoreCase = true) }
                        .map { it.fileName.toString().dropLast(4) }
                        .toList()
                }
            }.distinct()
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
        } catch (_: Exception) {
            emptyList()
        }
    }

}
