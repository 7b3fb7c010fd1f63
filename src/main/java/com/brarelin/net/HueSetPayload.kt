/*
 * Network payload pairing one Pokemon UUID with its hue bytes, identified as brarelin:hue_set; its
 * codec writes and reads the two fields in one fixed order.
 */
package com.brarelin.net

import java.util.UUID
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * Payload com o UUID do Pokemon ([pokemon]) e os bytes do hue ([data]).
 */
class HueSetPayload(val pokemon: UUID, val data: ByteArray) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<HueSetPayload> = class_8710.class_9154(class_2960.method_60655("brarelin", "hue_set"))
        /**
         * The encoder writes the UUID, then the bytes, and the decoder must read them back in that
         * order.
         */
        val CODEC: class_9139<class_2540, HueSetPayload> = class_9139.method_56438(
            { value, buf ->
                buf.method_10797(value.pokemon)
                buf.method_10813(value.data)
            },
            { buf -> HueSetPayload(buf.method_10790(), buf.method_10795()) },
        )
    }
}
