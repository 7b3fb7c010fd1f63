package com.brarelin.data

/**
 * Resolved drawing style of one zone: hue plus colour/grayscale, saturation,
 * brightness, emissive strength, colour opacity and an optional RGB tint.
 */
class ZoneStyle(
    val hue: Int, val colour: Boolean, val sat: Int,
    val brightness: Int = 100, val emissive: Int = 0, val opacity: Int = 100,
    val rgb: Int = -1,     // -1 = no explicit tint (default)
)
