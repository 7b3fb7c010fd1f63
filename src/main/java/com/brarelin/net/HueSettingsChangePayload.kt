/*
 * Network payload holding a settings JSON string, identified as brarelin:settings_change, with a
 * codec that sends it as one bounded string.
 */
package com.brarelin.net

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/** Payload com as configuracoes do servidor em JSON (ate 2048 caracteres). */
class HueSettingsChangePayload(val json: String) : class_8710 {

    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<HueSettingsChangePayload> =
            class_8710.class_9154(class_2960.method_60655("brarelin", "settings_change"))

        /**
         * Both directions cap the string at 2048, the same bound that
         * HueServerSettings.applyFromJson checks.
         */
        val CODEC: class_9139<class_2540, HueSettingsChangePayload> = class_9139.method_56438(
            { p, b -> b.method_10788(p.json, 2048) },
            { b -> HueSettingsChangePayload(b.method_10800(2048)) },
        )
    }
}
