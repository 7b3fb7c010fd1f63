package com.brarelin.data

/**
 * Per-pixel zone ids for an item/block texture, packed row-major as they
 * appear in the PNG. Index 0 = transparent/untouched; 1 = base (embedded
 * colours); 2..(1+zones) = the custom zones. Kept as raw bytes so a 32×32
 * texture costs only ~1KB before DEFLATE.
 */
class HueMask(val width: Int, val height: Int, val data: ByteArray) {
    /**
     * True when every byte is 0, so a zero-length mask also counts as blank.
     */
    fun isBlank(): Boolean = data.all { it.toInt() == 0 }
}
