/*
 * Carries two flags from the server to the client: whether hue editing is enabled, and whether
 * only shiny Pokémon may be edited. CODEC writes enabled and then shinyOnlyEditing, and reads them
 * back in that same order, so changing one side means changing the other.
 */
package com.brarelin.net

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/** Server → client: gameplay rules (can the client edit hues at all). */
class HueRulesPayload(val enabled: Boolean, val shinyOnlyEditing: Boolean) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<HueRulesPayload> =
            class_8710.class_9154(class_2960.method_60655("brarelin", "rules"))
        val CODEC: class_9139<class_2540, HueRulesPayload> = class_9139.method_56438<class_2540, HueRulesPayload>(
            { p, buf -> buf.method_52964(p.enabled); buf.method_52964(p.shinyOnlyEditing) },
            { buf -> HueRulesPayload(buf.readBoolean(), buf.readBoolean()) })
    }
}
