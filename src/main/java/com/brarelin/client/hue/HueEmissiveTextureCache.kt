package com.brarelin.client.hue

import com.brarelin.data.HueProfiles
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310

/**
 * The matching emissive layer for a recoloured model texture, per palette slot.
 *
 * It scales the recoloured texture's own alpha by the emissive weight of the
 * mask zone each pixel falls in, so the glow follows the shape of the zones.
 */
object HueEmissiveTextureCache {

    private const val NAMESPACE = "brarelin"

    /** The emissive companion of [base] for palette slot [code], or `null` when no glow applies. */
    fun emissive(base: class_2960, code: Int): class_2960? {
        if (code < 1000) return null
        val key = base to code
        // Checked with `in` because a cached null, meaning no glow, must not look like a missing
        // entry.
        if (key in resolved) return resolved[key]
        val texture = build(base, code)
        if (texture == null) {
            // Caching the miss stops the image being reloaded every frame for non-glowing
            // textures.
            resolved[key] = null
            return null
        }
        // The path carries the source namespace, path and slot code, so each slot gets its own
        // texture id.
        val id = class_2960.method_60655(NAMESPACE, "${base.method_12836()}/${base.method_12832()}_${code}_emissive")
        class_310.method_1551().method_1531().method_4616(id, texture)
        resolved[key] = id
        // Tracked per code so release can unregister exactly these textures.
        byCode.getOrPut(code) { mutableListOf() }.add(id)
        return id
    }

    // Memoised, and keyed by slot so a released slot purges everything made for it.
    private val resolved = HashMap<Pair<class_2960, Int>, class_2960?>()
    private val byCode = HashMap<Int, MutableList<class_2960>>()

    /** Drop the layers of a slot whose last reference just went away. */
    fun release(code: Int) {
        val tm = class_310.method_1551().method_1531()
        byCode.remove(code)?.forEach(tm::method_4615)
        // Cached misses for the slot are dropped too, so a reused code is built fresh.
        resolved.keys.removeIf { it.second == code }
    }

    private fun build(base: class_2960, code: Int): class_1043? {
        val profile = HueProfiles.get(code) ?: return null
        if (profile.zones.none { it.emissive > 0 }) return null
        val recoloured = HueTextureCache.loadOriginal(base) ?: return null
        try {
            // The loaded image is recoloured in place and closed at the end.
            val w = recoloured.method_4307()
            val h = recoloured.method_4323()
            val hueMask = profile.masks[base.toString()] ?: return null
            // A mask of another size would index the wrong pixels.
            if (hueMask.width != w || hueMask.height != h) return null
            val mask = hueMask.data
            // Skip when no masked pixel falls in a glowing zone.
            val lit = mask.any { it.toInt() in 2 until 2 + profile.zones.size && profile.zones[it - 2].emissive > 0 }
            if (!lit) return null
            // Recolour only once a glowing pixel is known to exist.
            HueRecolor.apply(recoloured, profile.hue, profile, base.toString())
            val out = class_1011(w, h, true)
            for (y in 0 until h) for (x in 0 until w) {
                val zone = mask[y * w + x].toInt()
                if (zone !in 2 until 2 + profile.zones.size) {
                    out.method_4305(x, y, 0)
                    continue
                }
                val style = profile.zones[zone - 2]
                val argb = recoloured.method_4315(x, y)
                val alpha = (argb ushr 24)
                if (alpha == 0 || style.emissive <= 0) {
                    out.method_4305(x, y, 0)
                    continue
                }
                // Alpha 200 at weight 50 gives 100. Weights over 100 can pass 255, which the clamp
                // caps.
                val emit = (alpha * style.emissive / 100).coerceIn(0, 255)
                // Keep the recoloured colour, with its alpha scaled by the zone's emissive weight.
                out.method_4305(x, y, (emit shl 24) or (argb and 0x00FFFFFF))
            }
            return class_1043(out)
        } finally {
            recoloured.close()
        }
    }
}
