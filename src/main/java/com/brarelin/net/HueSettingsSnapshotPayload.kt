/*
 * Network payload pairing the server-wide settings JSON with a canManage flag, identified as
 * brarelin:settings_snapshot; its codec sends the string first, then the flag.
 */
package com.brarelin.net

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * Payload com as configuracoes server-wide do mod em JSON ([json]) e se o jogador pode
 * gerencia-las ([canManage]).
 */
class HueSettingsSnapshotPayload(val json: String, val canManage: Boolean) : class_8710 {

    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<HueSettingsSnapshotPayload> =
            class_8710.class_9154(class_2960.method_60655("brarelin", "settings_snapshot"))

        /**
         * The JSON is capped at 2048 both ways.
         */
        val CODEC: class_9139<class_2540, HueSettingsSnapshotPayload> = class_9139.method_56438(
            { p, b ->
                b.method_10788(p.json, 2048)
                b.method_52964(p.canManage)
            },
            { b ->
                val json = b.method_10800(2048)
                // The string is read into a local first so it is consumed before the boolean,
                // mirroring the encoder.
                HueSettingsSnapshotPayload(json, b.readBoolean())
            },
        )
    }
}
