/*
 * Recolours a decoded image in place, pixel by pixel, using a per-pixel zone mask and a profile's
 * zone list. apply sends each pixel through hue rotation, colourising or a fixed colour. It then
 * applies brightness scaling, an emissive lift toward white, and an opacity blend back to the
 * original. Pixels are packed ints with red in the low byte, blue at bits 16..23 and alpha on top;
 * every helper keeps the incoming alpha.
 */
package com.brarelin.client.hue

import com.brarelin.data.HueProfile
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import net.minecraft.class_1011

/**
 * Pure, GPU-free recolor math: hue rotation via the rotate-about-grey-axis
 * matrix (identity at 0°), HSV colourising, and zone-weighted per-pixel
 * processing.
 */
object HueRecolor {
    private const val INV_SQRT3 = 0.5773502691896258
    private const val ONE_THIRD = 1.0 / 3.0

    /** Rotation matrix about the grey axis, or null when the shift is the identity. */
    private fun matrix(deg: Int): DoubleArray? {
        // Multiples of 360, negative ones included, yield null so callers skip the multiply.
        if (deg % 360 == 0) return null
        val r = Math.toRadians(deg.toDouble())
        val c = cos(r)
        val s = sin(r)
        val m00 = c + (1.0 - c) * ONE_THIRD
        val m01 = (1.0 - c) * ONE_THIRD - INV_SQRT3 * s
        val m02 = (1.0 - c) * ONE_THIRD + INV_SQRT3 * s
        // Each row is the previous one shifted right. At 120° it becomes a channel permutation
        // (new red = old blue, new green = old red), so pure red turns pure green.
        return doubleArrayOf(
            m00, m01, m02,
            m02, m00, m01,
            m01, m02, m00
        )
    }

    /**
     * Overshoot from rotation, scaling or lifting saturates at 0..255 instead of wrapping into a
     * neighbouring channel.
     */
    private fun clamp(v: Double): Int = Math.round(v).toInt().coerceIn(0, 255)

    /** RGB scale by percent (100 = identity); alpha preserved, clamped. */
    private fun brighten(c: Int, percent: Int): Int {
        if (percent == 100) return c
        // Each channel is clamped on its own, so at 150 a channel of 200 becomes 255.
        val r = clamp((c and 0xFF) * percent / 100.0)
        val g = clamp(((c shr 8) and 0xFF) * percent / 100.0)
        val b = clamp(((c shr 16) and 0xFF) * percent / 100.0)
        return (c and 0xFF000000.toInt()) or (b shl 16) or (g shl 8) or r
    }

    private fun rotate(m: DoubleArray, c: Int): Int {
        val r = c and 0xFF
        val g = (c shr 8) and 0xFF
        val b = (c shr 16) and 0xFF
        val nr = clamp(m[0] * r + m[1] * g + m[2] * b)
        val ng = clamp(m[3] * r + m[4] * g + m[5] * b)
        val nb = clamp(m[6] * r + m[7] * g + m[8] * b)
        return (c and 0xFF000000.toInt()) or (nb shl 16) or (ng shl 8) or nr
    }

    private fun colourise(c: Int, hue: Int, sat: Int): Int {
        // Value comes from the brightest channel; the pixel's own hue and saturation are replaced
        // by the zone's.
        val v = maxOf(c and 0xFF, (c shr 8) and 0xFF, (c shr 16) and 0xFF) / 255f
        val rgb = hsvToRgb(hue / 360f, sat / 100f, v)
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        return (c and 0xFF000000.toInt()) or (b shl 16) or (g shl 8) or r
    }

    /** HSV → packed RGB (0..1 inputs). */
    fun hsvToRgb(h: Float, s: Float, v: Float): Int {
        // Wraps h into [0,1) even when negative, then scales it to six sectors; i is 0..5, and the
        // else branch takes 5.
        val hh = ((h % 1f) + 1f) % 1f * 6f
        val i = floor(hh).toInt()
        val f = hh - i
        val p = v * (1 - s)
        val q = v * (1 - s * f)
        val t = v * (1 - s * (1 - f))
        val (r, g, b) = when (i) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        // Output has red in the high byte, the reverse of the image layout, so colourise swaps it
        // back; h=0.5, s=1, v=1 gives 0x00FFFF.
        return ((r * 255 + 0.5f).toInt() shl 16) or ((g * 255 + 0.5f).toInt() shl 8) or (b * 255 + 0.5f).toInt()
    }

    /** Per-zone opacity: blend between the original pixel and the changed one. */
    private fun blendOriginal(original: Int, changed: Int, opacity: Int): Int {
        if (opacity >= 100) return changed
        if (opacity <= 0) return original
        fun mix(sh: Int): Int {
            val a = (original ushr sh) and 0xFF
            val b = (changed ushr sh) and 0xFF
            // Only colour channels are mixed; at opacity 25 an original 200 and changed 100 give
            // 175.
            val t = opacity / 100.0
            return clamp(a * (1 - t) + b * t)
        }
        val r = mix(0)
        val g = mix(8)
        val b = mix(16)
        return (original and 0xFF000000.toInt()) or (b shl 16) or (g shl 8) or r
    }

    /** Recolor [image] in place using [profile]'s zones and the mask stored under [maskKey] (a texture resource string). */
    fun apply(image: class_1011, baseHue: Int, profile: HueProfile?, maskKey: String) {
        val w = image.method_4307()
        val h = image.method_4323()
        // A mask whose size differs from the image is ignored, so every pixel falls to zone 0.
        val mask: ByteArray? = profile?.masks?.get(maskKey)?.takeIf { it.width == w && it.height == h }?.data
        val baseM = matrix(baseHue)
        // Matrices are built once per zone outside the pixel loop; colour zones get null because
        // they use colourise instead.
        val shiftM: List<DoubleArray?> = profile?.zones?.map { if (!it.colour) matrix(it.hue) else null } ?: emptyList()

        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = image.method_4315(x, y)
                if (c ushr 24 == 0) continue
                // Bytes are signed, so mask values of 128 or more read as negative and reach the
                // unchanged branch.
                val zone = mask?.get(y * w + x)?.toInt() ?: 0
                val out = when {
                    zone == 0 -> if (baseM != null) rotate(baseM, c) else c
                    zone == 1 -> c
                    // Zone 0 takes the base rotation and zone 1 is kept as is. Zones from 2 index
                    // the profile list at zone - 2, and indexes past its end leave the pixel
                    // alone.
                    zone >= 2 && zone < 2 + (profile?.zones?.size ?: 0) -> {
                        val z = profile!!.zones[zone - 2]
                        val recoloured = when {
                            // A non-negative rgb wins over colour and hue; its 0xRRGGBB is swapped
                            // into blue-high order.
                            z.rgb >= 0 -> (c and 0xFF000000.toInt()) or (((z.rgb and 0xFF)) shl 16) or (z.rgb and 0xFF00) or (((z.rgb ushr 16) and 0xFF))
                            z.colour -> colourise(c, z.hue, z.sat)
                            else -> shiftM.getOrNull(zone - 2)?.let { rotate(it, c) } ?: c
                        }
                        // The opacity blend comes last and mixes against the untouched original.
                        // With emissive 100, a channel of 100 lifts to 154.
                        val lit = brighten(recoloured, z.brightness)
                        val full = if (z.emissive > 0) {
                            // Glow approximation: lift the lit pixel toward white by the emissive
                            // strength, up to 35% of the remaining gap at 100.
                            val s = z.emissive / 100.0
                            val r = clamp((lit and 0xFF) + (255 - (lit and 0xFF)) * s * 0.35)
                            val g = clamp(((lit shr 8) and 0xFF) + (255 - ((lit shr 8) and 0xFF)) * s * 0.35)
                            val b = clamp(((lit shr 16) and 0xFF) + (255 - ((lit shr 16) and 0xFF)) * s * 0.35)
                            (lit and 0xFF000000.toInt()) or (b shl 16) or (g shl 8) or r
                        } else lit
                        blendOriginal(c, full, z.opacity)
                    }
                    else -> c
                }
                // Only changed pixels are written back.
                if (out != c) image.method_4305(x, y, out)
            }
        }
    }
}
