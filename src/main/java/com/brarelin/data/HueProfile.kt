package com.brarelin.data

/**
 * One cosmetic's surface: the base (0 = as authored) hue plus its zones.
 * Masks are sparse — absent keys mean "everything untouched".
 *
 * [withMask] normalises blank masks away instead of storing them.
 *
 * @property masks zone-id mask per texture key (see [HueMask]).
 */
class HueProfile(
    val hue: Int,
    val zones: List<ZoneStyle> = DEFAULT_ZONES.take(3),
    val masks: Map<String, HueMask> = emptyMap(),
    val textures: Map<String, RawTexture> = emptyMap(),
) {
    val isPlain: Boolean get() = masks.isEmpty() && textures.isEmpty()

    /**
     * True for a neutral profile: no base hue, no masks or textures, and
     * exactly the three default zones unchanged.
     */
    fun isEmpty(): Boolean =
        hue == 0 &&
            masks.isEmpty() &&
            textures.isEmpty() &&
            zones.size == 3 &&
            zones.indices.all { i -> val a = zones[i]; val b = DEFAULT_ZONES[i]
                a.hue == b.hue && a.colour == b.colour && a.sat == b.sat && a.brightness == b.brightness
                    && a.emissive == b.emissive && a.opacity == b.opacity && a.rgb == b.rgb }

    /**
     * The single int the codec bakes — plain profiles are just their hue,
     * layered ones get a registry code.
     */
    val renderCode: Int by lazy(LazyThreadSafetyMode.NONE) {
        // Only layered profiles enter the registry, on first read; the code is then fixed for this
        // instance. The NONE mode assumes single-threaded access.
        if (isPlain) hue else HueProfiles.register(this)
    }

    fun withHue(h: Int) = HueProfile(norm(h), zones, masks, textures)

    fun withZone(index: Int, style: ZoneStyle) =
        if (index !in zones.indices) this
        else HueProfile(hue, zones.toMutableList().also { it[index] = style }, masks, textures)

    /**
     * The cap of 26 matches DEFAULT_ZONES and the codec's zone limit.
     */
    fun withAddedZone() =
        if (zones.size >= 26) this
        else HueProfile(hue, zones + DEFAULT_ZONES[zones.size], masks, textures)

    fun withRemovedZone(index: Int): HueProfile {
        // At least one zone always remains, and a bad index is a no-op.
        if (zones.size <= 1 || index !in zones.indices) return this
        val removedId = 2 + index
        val nextZones = zones.toMutableList().also { it.removeAt(index) }
        val nextMasks = masks.mapValues { (_, oldMask) ->
            val remapped = oldMask.data.copyOf()
            for (i in remapped.indices) {
                val id = remapped[i].toInt()
                remapped[i] = when {
                    id == removedId -> 0
                    // Ids above the removed zone shift down by one; ids past the old zone count
                    // stay as they are. Example: with 4 zones, removing index 1 (id 3) maps 3 to 0
                    // and 4,5 to 3,4, leaving 0..2 as they were.
                    id > removedId && id < 2 + zones.size -> (id - 1).toByte()
                    else -> remapped[i]
                }
            }
            HueMask(oldMask.width, oldMask.height, remapped)
        }.filterValues { !it.isBlank() }
        return HueProfile(hue, nextZones, nextMasks, textures)
    }

    /** Blank masks are dropped, not stored. */
    fun withMask(key: String, mask: HueMask?): HueProfile {
        val m = HashMap(masks)
        if (mask == null || mask.isBlank()) m.remove(key) else m[key] = mask
        return HueProfile(hue, zones, m, textures)
    }

    /**
     * Sets or clears [key]'s raw texture. Setting one drops that key's
     * colour mask, so each texture key uses exactly one source.
     */
    fun withTexture(key: String, texture: RawTexture?): HueProfile {
        val updated = HashMap(textures)
        if (texture == null) updated.remove(key) else updated[key] = texture
        val updatedMasks = HashMap(masks)
        // Clearing a texture leaves the masks as they are.
        if (texture != null) updatedMasks.remove(key)
        return HueProfile(hue, zones, updatedMasks, updated)
    }

    companion object {
        /**
         * Wraps any int, including negatives, into 0..359: -30 becomes 330, 725 becomes 5.
         */
        fun norm(d: Int) = ((d % 360) + 360) % 360

        /** Visually distinct default styles, one per possible zone; new
         *  zones take the next entry. */
        val DEFAULT_ZONES: List<ZoneStyle> = (0 until 26).map { i ->
            when (i) {
                // Later zones spread their hues by 47°: zone 3 gets (3*47+17)%360 = 158.
                0 -> ZoneStyle(120, false, 80)
                1 -> ZoneStyle(240, false, 80)
                2 -> ZoneStyle(60, false, 80)
                else -> ZoneStyle((i * 47 + 17) % 360, false, 80)
            }
        }
    }
}
