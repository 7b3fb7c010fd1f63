/*
 * Network payload carrying hue bytes per Pokemon UUID plus a replace flag, identified as
 * brarelin:hue_sync.
 */
package com.brarelin.net

import java.util.UUID
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * Payload com os bytes de hue por UUID de Pokemon ([entries]); [replace] indica se os dados
 * recebidos substituem os anteriores.
 */
class HueSyncPayload(
    val entries: Map<UUID, ByteArray>,
    val replace: Boolean,
) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<HueSyncPayload> = class_8710.class_9154(class_2960.method_60655("brarelin", "hue_sync"))
        val CODEC: class_9139<class_2540, HueSyncPayload> = class_9139.method_56438(
            { value, buf ->
                buf.method_52964(value.replace)
                // The count tells the decoder how many UUID/bytes pairs follow; with two entries
                // the stream is flag, 2, pair, pair.
                buf.method_10804(value.entries.size)
                for ((id, data) in value.entries) { buf.method_10797(id); buf.method_10813(data) }
            },
            { buf ->
                val replace = buf.readBoolean()
                val n = buf.method_10816()
                // Pairs fill a new HashMap; a repeated UUID keeps its last bytes, and a count of 0
                // yields an empty map.
                HueSyncPayload(HashMap<UUID, ByteArray>().also { m -> repeat(n) { m[buf.method_10790()] = buf.method_10795() } }, replace)
            },
        )
    }
}
