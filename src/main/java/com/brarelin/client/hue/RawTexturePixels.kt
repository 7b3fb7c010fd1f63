package com.brarelin.client.hue

import com.brarelin.data.RawTexture
import net.minecraft.class_1011

/**
 * Run-applier for an edited raw pixel replacement: when [replacement]'s
 * dimensions match [image] exactly and its payload holds four RGBA bytes per
 * pixel, overwrites every pixel and returns true; otherwise (null, mismatched,
 * or truncated payload) leaves [image] untouched and returns false. Pure,
 * GPU-free.
 */
object RawTexturePixels {
    fun apply(image: class_1011, replacement: RawTexture?): Boolean {
        // The exact size check keeps every read of i + 3 within the payload.
        if (replacement == null || image.method_4307() != replacement.width ||
            image.method_4323() != replacement.height ||
            replacement.pixels.size != image.method_4307() * image.method_4323() * 4
        ) {
            return false
        }
        var i = 0
        // Row-major order, matching the payload's layout of four bytes per pixel.
        for (y in 0 until image.method_4323()) for (x in 0 until image.method_4307()) {
            // Payload bytes are R, G, B, A, packed with red in the low byte and alpha in the high
            // byte.
            val c = (replacement.pixels[i].toInt() and 0xFF) or
                ((replacement.pixels[i + 1].toInt() and 0xFF) shl 8) or
                ((replacement.pixels[i + 2].toInt() and 0xFF) shl 16) or
                ((replacement.pixels[i + 3].toInt() and 0xFF) shl 24)
            image.method_4305(x, y, c)
            i += 4
        }
        return true
    }
}
