package com.brarelin.data

import java.util.IdentityHashMap

/**
 * Interns layered profiles into plain ints, keyed by identity, so any
 * render code (plain hue or registry code) can be resolved back.
 */
object HueProfiles {
    /**
     * Codes start at 1000 so they never collide with plain hues 0..359. They only increase and are
     * never reused.
     */
    private var next = 1000 // codes; real hues are 0..359
    private val byCode = HashMap<Int, HueProfile>()
    /**
     * Keyed by instance: each profile object gets its own code.
     */
    private val codes = IdentityHashMap<HueProfile, Int>()

    /**
     * Repeat calls return the same code.
     */
    fun register(p: HueProfile): Int = codes[p] ?: run {
        val c = next++
        byCode[c] = p
        codes[p] = c
        c
    }

    fun get(code: Int): HueProfile? = byCode[code]

    /** Drops [p]'s code and returns it, or null if [p] had none. */
    fun release(p: HueProfile): Int? {
        val c = codes.remove(p) ?: return null
        byCode.remove(c)
        return c
    }
}
