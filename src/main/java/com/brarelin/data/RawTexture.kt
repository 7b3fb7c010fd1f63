package com.brarelin.data

/** Raw pixel bytes of a texture together with its size. */
class RawTexture(val width: Int, val height: Int, val pixels: ByteArray)
