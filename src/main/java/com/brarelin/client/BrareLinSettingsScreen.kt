/*
 * Shows a settings screen with six rows, each with a label, a help line and either an ON/OFF
 * toggle or −/+ buttons for a percentage. Edits go into a JsonObject that is filled on the first
 * init from HueClientNet.settingsJson, or from defaults when there is no snapshot or it fails to
 * parse. Each button changes that object and calls refresh, which runs method_41843. The
 * initialized flag stops the values from being reloaded when init runs again. Save to server sends
 * the whole object as JSON through HueClientNet.updateSettings, and every editing button is
 * disabled unless the server granted operator access.
 */
package com.brarelin.client

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * Mod Menu settings screen. Wild-encounter defaults are server-global: operators can edit
 * them; other players, or clients without server settings, see the values as read-only.
 */
class BrareLinSettingsScreen(private val parent: class_437?) :
    class_437(class_2561.method_43470("BrareLin Settings")) {

    /**
     * keys, labels and help are parallel lists read by the same index. Indices 2 and 4 are the
     * percentage rows, so reordering them means updating the `when` branches in both method_25426
     * and method_25394.
     */
    private val keys = listOf(
        "enabled",
        "wildPokemonRandomHue", "wildPokemonRandomHueChance",
        "wildShinyPokemonRandomHue", "wildShinyPokemonRandomHueChance",
        "shinyOnlyEditing",
    )
    private val labels = listOf(
        "Enable BrareLin",
        "Wild random hue",
        "Wild hue chance",
        "Wild shiny random hue",
        "Shiny hue chance",
        "Shiny-only editing",
    )
    private val help = listOf(
        "(Default ON; affects all players on this server running the mod)",
        "(Default OFF; wild non-shiny Pokemon spawned on this server)",
        "(Default 5%; chance for wild non-shiny Pokemon, 0-100%)",
        "(Default OFF; wild shiny Pokemon spawned on this server)",
        "(Default 33%; chance for wild shiny Pokemon, 0-100%)",
        "(Default OFF; server enforces shiny-only editing for players)",
    )
    /**
     * Holds the working copy of all settings. It is replaced only on the first init, so edits
     * survive a refresh.
     */
    private var values = JsonObject()
    private var editable = false
    private var sourceNotice = ""
    /**
     * Set only after a save is sent; it is never cleared while the screen exists.
     */
    private var status = ""
    private var initialized = false

    override fun method_25426() {
        super.method_25426()
        val existing = HueClientNet.settingsJson
        // Editable only when the server sent a settings snapshot and grants operator access.
        editable = HueClientNet.canManageSettings && existing != null
        sourceNotice = when {
            existing == null -> "No compatible server settings available (read-only defaults)"
            editable -> "Server settings — operator access"
            else -> "Server settings — read only (requires operator permission)"
        }
        // Keep unsaved edits across re-initialisation (refresh, resize).
        if (!initialized) {
            values = try {
                existing?.let { JsonParser.parseString(it).asJsonObject.deepCopy() } ?: defaults()
            } catch (e: Exception) {
                defaults()
            }
            initialized = true
        }
        // The 360-wide block is centred. For a height of 300, top = (300−260)/2+34 = 54; for a
        // height of 200 the difference is clamped to 4, giving 36. Rows are 33 apart.
        val left = (field_22789 - 360) / 2
        val top = ((field_22790 - 260).coerceAtLeast(4)) / 2 + 34
        keys.forEachIndexed { i, key ->
            val y = top + i * 33
            when (i) {
                2, 4 -> {
                    method_37063(class_4185.method_46430(class_2561.method_43470("−")) {
                        // The value is clamped, so pressing − at 0 stays at 0 and pressing + at
                        // 100 stays at 100.
                        values.addProperty(key, (numberSetting(key) - 1).coerceIn(0, 100)); refresh()
                    }.method_46434(left + 260, y, 24, 19).method_46431()).field_22763 = editable
                    method_37063(class_4185.method_46430(class_2561.method_43470("+")) {
                        values.addProperty(key, (numberSetting(key) + 1).coerceIn(0, 100)); refresh()
                    }.method_46434(left + 333, y, 24, 19).method_46431()).field_22763 = editable
                }
                else -> method_37063(class_4185.method_46430(class_2561.method_43470(if (booleanSetting(key)) "ON" else "OFF")) {
                    // A missing key reads as false, so the first press stores true.
                    values.addProperty(key, !booleanSetting(key)); refresh()
                }.method_46434(left + 275, y, 82, 19).method_46431()).field_22763 = editable
            }
        }
        // With top = 54 the buttons sit at 54+6·33+6 = 258, pulled up to height−30 on short
        // screens so they stay visible.
        val buttonY = (top + keys.size * 33 + 6).coerceAtMost(field_22790 - 30)
        method_37063(class_4185.method_46430(class_2561.method_43470("Save to server")) {
            // The button is already disabled when not editable; this check also guards the send
            // itself.
            if (editable) {
                val json = values.toString()
                HueClientNet.updateSettings(json)
                status = "Settings sent to server; changes will be synchronized."
            }
        }.method_46434(field_22789 / 2 - 155, buttonY, 150, 20).method_46431()).field_22763 = editable
        method_37063(class_4185.method_46430(class_2561.method_43470("Done")) { method_25419() }
            .method_46434(field_22789 / 2 + 5, buttonY, 150, 20).method_46431())
    }

    private fun refresh() { method_41843() }

    /**
     * Used when no server snapshot exists or it fails to parse; the keys match the keys list.
     */
    private fun defaults(): JsonObject = JsonObject().apply {
        addProperty("enabled", true)
        addProperty("wildPokemonRandomHue", false)
        addProperty("wildPokemonRandomHueChance", 5)
        addProperty("wildShinyPokemonRandomHue", false)
        addProperty("wildShinyPokemonRandomHueChance", 33)
        addProperty("shinyOnlyEditing", false)
    }

    /**
     * A missing key reads as false here and as 0 below.
     */
    private fun booleanSetting(key: String): Boolean = values.get(key)?.asBoolean ?: false
    private fun numberSetting(key: String): Int = values.get(key)?.asInt ?: 0

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
        super.method_25394(context, mouseX, mouseY, deltaTicks)
        context.method_27534(field_22793, field_22785, field_22789 / 2, 10, 0xFFFFFF)
        context.method_25300(field_22793, sourceNotice, field_22789 / 2, 22, 0xAAAAAA)
        val left = (field_22789 - 360) / 2
        // Recomputes the same left and top as method_25426 so the text lines up with the buttons.
        val top = ((field_22790 - 260).coerceAtLeast(4)) / 2 + 34
        labels.forEachIndexed { i, label ->
            val y = top + i * 33
            context.method_25303(field_22793, label, left, y + 2, 0xFFFFFF)
            context.method_25303(field_22793, help[i], left, y + 21, 0x999999)
            when (i) {
                // The percentage is drawn centred at left+309, between the − button (260–284) and
                // the + button (333–357).
                2, 4 -> context.method_25300(field_22793, "${numberSetting(keys[i])}%", left + 309, y + 5, 0xFFFFFF)
            }
        }
        if (status.isNotEmpty()) context.method_25300(field_22793, status, field_22789 / 2, field_22790 - 12, 0xAAAAAA)
    }

    /**
     * Returns to whatever screen opened this one, which may be null.
     */
    override fun method_25419() { field_22787?.method_1507(parent) }
}
