package com.brarelin.net

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader

/**
 * Config "per-server": fica em `config/brarelin-server.json` do SERVIDOR.
 *
 * [enabled] (padrao: true) é a chave mestra SERVER-SIDE do mod para os jogadores conectados;
 * recolors existentes sao mantidos.
 */
object HueServerSettings {
    var enabled = true
        private set

    /**
     * Config SERVER-SIDE (padrao: false) que atribui um hue aleatorio a Pokemon selvagens
     * NAO-shiny elegiveis ao nascerem, com a chance de [wildPokemonRandomHueChance].
     */
    var wildPokemonRandomHue = false
        private set

    /** Porcentagem (0.0-100.0) de chance para [wildPokemonRandomHue]. */
    var wildPokemonRandomHueChance = 5.0
        private set

    /**
     * Config SERVER-SIDE (padrao: false) que liga, de forma independente de [wildPokemonRandomHue],
     * hues aleatorios para Pokemon selvagens SHINY ao nascerem, com a chance de
     * [wildShinyPokemonRandomHueChance].
     */
    var wildShinyPokemonRandomHue = false
        private set

    /** Porcentagem (0.0-100.0) de chance para [wildShinyPokemonRandomHue]. */
    var wildShinyPokemonRandomHueChance = 33.0
        private set

    /**
     * Config SERVER-SIDE (padrao: false) que restringe as edicoes enviadas ao servidor a Pokemon
     * SHINY quando ligada. Nao apaga edicoes existentes.
     */
    var shinyOnlyEditing = false
        private set

    private val path = FabricLoader.getInstance().configDir.resolve("brarelin-server.json")
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** Serializa o estado inteiro como JSON. */
    @Synchronized
    fun snapshot(): String = JsonObject().apply {
        // These names must stay identical to the list in applyFromJson, or a snapshot cannot be
        // applied back.
        addProperty("enabled", enabled)
        addProperty("wildPokemonRandomHue", wildPokemonRandomHue)
        addProperty("wildPokemonRandomHueChance", wildPokemonRandomHueChance)
        addProperty("wildShinyPokemonRandomHue", wildShinyPokemonRandomHue)
        addProperty("wildShinyPokemonRandomHueChance", wildShinyPokemonRandomHueChance)
        addProperty("shinyOnlyEditing", shinyOnlyEditing)
    }.let(gson::toJson)

    /**
     * Aplica um JSON recebido. Formato estrito, tamanho maximo e chaves completas:
     * payload malformado nunca altera o estado nem escreve arquivo.
     */
    @Synchronized
    fun applyFromJson(json: String): Boolean {
        // Checked before parsing, so an oversized payload is never parsed; 2048 matches the cap
        // used by the settings payload codecs.
        if (json.length > 2048) return false
        return try {
            val o = JsonParser.parseString(json).asJsonObject
            val names = arrayOf(
                "enabled", "wildPokemonRandomHue", "wildPokemonRandomHueChance",
                "wildShinyPokemonRandomHue", "wildShinyPokemonRandomHueChance", "shinyOnlyEditing"
            )
            // The key set must match exactly: a missing or extra key, including the `_info_` notes
            // written to the file, is rejected, so only output shaped like snapshot() is accepted.
            require(o.keySet() == names.toSet())
            // Every value is parsed into a local first; if a later key fails, the exception is
            // caught and no field has changed yet.
            val newEnabled = o.parseBool(names[0])
            val newWildPokemonRandomHue = o.parseBool(names[1])
            val newWildPokemonRandomHueChance = o.parsePercent(names[2])
            val newWildShinyPokemonRandomHue = o.parseBool(names[3])
            val newWildShinyPokemonRandomHueChance = o.parsePercent(names[4])
            val newShinyOnlyEditing = o.parseBool(names[5])
            enabled = newEnabled
            wildPokemonRandomHue = newWildPokemonRandomHue
            wildPokemonRandomHueChance = newWildPokemonRandomHueChance
            wildShinyPokemonRandomHue = newWildShinyPokemonRandomHue
            wildShinyPokemonRandomHueChance = newWildShinyPokemonRandomHueChance
            shinyOnlyEditing = newShinyOnlyEditing
            // writeCurrent catches and logs its own errors, so true is returned once the fields
            // are updated even if the file write fails.
            save()
            true
        } catch (_: Exception) { false }
    }

    /**
     * Lenient, unlike applyFromJson: missing or null keys take defaults, and with no file the
     * defaults are kept and written out.
     */
    fun load() {
        try {
            Files.createDirectories(path.parent)
            if (Files.exists(path)) {
                val o = JsonParser.parseString(Files.readString(path)).asJsonObject
                // An exception partway through keeps the fields already read and skips the rewrite
                // below.
                enabled = o.loadBool("enabled", true)
                wildPokemonRandomHue = o.loadBool("wildPokemonRandomHue", false)
                wildPokemonRandomHueChance = o.loadPercent("wildPokemonRandomHueChance", 5.0)
                wildShinyPokemonRandomHue = o.loadBool("wildShinyPokemonRandomHue", false)
                wildShinyPokemonRandomHueChance = o.loadPercent("wildShinyPokemonRandomHueChance", 33.0)
                shinyOnlyEditing = o.loadBool("shinyOnlyEditing", false)
            }
            // Grava sempre o arquivo completo, incluindo toggles ausentes.
            writeCurrent()
        } catch (e: Exception) {
            println("[BrareLin] Cannot read server settings: $e")
        }
    }

    @Synchronized private fun writeCurrent() {
        try {
            Files.createDirectories(path.parent)
            val o = JsonObject()
            // load reads only the value keys, so these `_info_` notes never affect state.
            o.addProperty("_info_enabled", "(Default: true. Server-wide; controls BrareLin behavior for connected players running the mod. Existing recolors are retained.)")
            o.addProperty("enabled", enabled)
            o.addProperty("_info_wildPokemonRandomHue", "(Default: false. Server-wide; assigns a random hue to eligible wild non-shiny Pokemon on spawn. Visible to players with a compatible mod client.)")
            o.addProperty("wildPokemonRandomHue", wildPokemonRandomHue)
            o.addProperty("_info_wildPokemonRandomHueChance", "(Default: 5%. Server-wide; percent chance from 0 to 100. Only used when wildPokemonRandomHue is true.)")
            o.addProperty("wildPokemonRandomHueChance", wildPokemonRandomHueChance)
            o.addProperty("_info_wildShinyPokemonRandomHue", "(Default: false. Server-wide; independently enables random hues for wild shiny Pokemon on spawn. Shiny and non-shiny chances do not stack.)")
            o.addProperty("wildShinyPokemonRandomHue", wildShinyPokemonRandomHue)
            o.addProperty("_info_wildShinyPokemonRandomHueChance", "(Default: 33%. Server-wide; percent chance from 0 to 100. Only used when wildShinyPokemonRandomHue is true.)")
            o.addProperty("wildShinyPokemonRandomHueChance", wildShinyPokemonRandomHueChance)
            o.addProperty("_info_shinyOnlyEditing", "(Default: false. Server-wide and server-enforced for edits sent to the server; true limits editing to shiny Pokemon. Existing edits are not erased.)")
            o.addProperty("shinyOnlyEditing", shinyOnlyEditing)
            Files.writeString(path, gson.toJson(o))
        } catch (e: Exception) {
            println("[BrareLin] Cannot write server settings: $e")
        }
    }
    fun save() = writeCurrent()

    /**
     * Only a real JSON boolean passes, so "true" as a string is rejected; get(k) is non-null
     * because of the key-set check.
     */
    private fun JsonObject.parseBool(k: String): Boolean = get(k).let { e ->
        require(e.isJsonPrimitive && e.asJsonPrimitive.isBoolean)
        e.asBoolean
    }
    private fun JsonObject.parsePercent(k: String): Double = get(k).let { e ->
        require(e.isJsonPrimitive && e.asJsonPrimitive.isNumber)
        // Bounds are inclusive, so 100.0 passes and 100.5 fails; isFinite also rejects NaN and
        // infinities.
        e.asDouble.also { require(it.isFinite() && it in 0.0..100.0) }
    }
    private fun JsonObject.loadBool(k: String, d: Boolean): Boolean = get(k)?.takeUnless(JsonElement::isJsonNull)?.asBoolean ?: d
    /**
     * Out-of-range values are clamped rather than rejected, so 250 loads as 100.0 and -3 as 0.0;
     * non-finite values fall back to the default.
     */
    private fun JsonObject.loadPercent(k: String, d: Double): Double = get(k)?.takeUnless(JsonElement::isJsonNull)
        ?.asDouble?.takeIf { it.isFinite() }?.coerceIn(0.0, 100.0) ?: d
}
