package host

import com.brarelin.client.gui.HueMaskScreen
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.brarelin.net.HueServerSettings
import com.brarelin.net.HueSyncPayload
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import javax.imageio.ImageIO
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3222
import net.minecraft.class_3300
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_437

/** One game per test class (each class runs in its own JVM), with its config in a temporary folder. */
object Game {
    lateinit var config: Path

    const val DEFAULTS = """{"enabled":true,"wildPokemonRandomHue":false,"wildPokemonRandomHueChance":5,
        "wildShinyPokemonRandomHue":false,"wildShinyPokemonRandomHueChance":33,"shinyOnlyEditing":false}"""

    /** [prepare] writes files into the config folder before the entrypoints run. */
    fun boot(prepare: (Path) -> Unit = {}) {
        if (::config.isInitialized) return
        config = Files.createTempDirectory("brarelin-config")
        System.setProperty("fabric.configDir", config.toString())
        System.setProperty("brarelin.disableCloud", "true")
        prepare(config)
        Start.boot()
    }

    /** Settings as an operator would send them: the defaults with [changes]. */
    fun settings(vararg changes: Pair<String, Any>): String =
        changes.fold(DEFAULTS) { json, (k, v) -> json.replace(Regex("\"$k\":[^,}]+"), "\"$k\":$v") }

    fun reset() {
        Start.leave()
        class_437.controlDown = false; class_437.shiftDown = false
        check(HueServerSettings.applyFromJson(DEFAULTS))
    }

    fun mon(shiny: Boolean = false, species: String = "eevee") =
        Pokemon().also { it.shiny = shiny; it.species = Species(species) }

    /** A [w] x [h] PNG whose texel (x, y) has the colour [argb]. */
    fun png(w: Int, h: Int, argb: (Int, Int) -> Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, argb(x, y))
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Joins with a [species] Pokémon whose 16x16 texture is [argb], opens HueScreen with the key and
     *  clicks "Edit parts". */
    fun openEditor(species: String, argb: (Int, Int) -> Int): Pair<Pokemon, HueMaskScreen> {
        class_3300.put(class_2960.method_60655("cobblemon", "textures/pokemon/$species.png"), png(16, 16, argb))
        val mon = mon(species = species)
        Start.join(Start.server(true), 0, mon)
        Start.press("key.brarelin.open")
        Start.tick(1)
        click(screen!!, "Edit parts")
        return mon to screen as HueMaskScreen
    }

    fun bytes(hue: Int): ByteArray = HueProfileIO.encode(HueProfile(hue))

    /** The syncs another player received that carry [id]. */
    fun syncs(other: class_3222, id: UUID) =
        Start.received(other).filterIsInstance<HueSyncPayload>().filter { id in it.entries }

    val screen: class_437? get() = class_310.method_1551().field_1755

    fun widget(s: class_437, label: String): class_339 =
        s.method_25396().first { it.method_25369().string == label }

    /** Clicks (press and release) at a fraction [fx] across the widget. */
    fun click(s: class_437, w: class_339, fx: Double = 0.5) {
        val x = w.method_46426() + w.method_25368() * fx
        val y = w.method_46427() + w.method_25364() / 2.0
        s.method_25402(x, y, 0)
        s.method_25406(x, y, 0)
    }

    fun click(s: class_437, label: String) = click(s, widget(s, label))

    fun frame(s: class_437): List<String> = class_332.renderFrame(s, 0, 0, 0f)
}
