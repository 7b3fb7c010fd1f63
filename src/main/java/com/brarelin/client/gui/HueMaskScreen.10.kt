package com.brarelin.client.gui

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.brarelin.client.hue.HueConfig
import com.brarelin.client.hue.HuePresetStore
import com.brarelin.client.hue.PreviewMeshPicker
import com.brarelin.data.RawTexture
import com.brarelin.data.ZoneStyle
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_1060
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_357
import net.minecraft.class_437
import net.minecraft.class_6367

class HueMaskScreen(private val pokemonId: UUID) : class_437(class_2561.method_43473()) {

    private enum class DrawTool {
        PENCIL, LINE, RECTANGLE, ELLIPSE, FILL, LASSO
    }

    private var loaded = false
    private var image: class_1011? = null
    private var overlay: class_1011? = null
    private var baseTex: class_1043? = null
    private var livePreviewImage: class_1011? = null
    private var overlayTex: class_1043? = null
    private val baseTexId = class_2960.method_60655("brarelin", "hue_mask/base")
    private val overlayTexId = class_2960.method_60655("brarelin", "hue_mask/overlay")
    private var texW = 0; private var texH = 0

    private lateinit var textureKey: String

    private var mask = ByteArray(0)
    private val undo = ArrayDeque<ByteArray>()
    private val redoHistory = ArrayDeque<ByteArray>()
    private var zone = 0

    // Pencil brush / magic-wand tolerance.
    private var brush = 0
    private var tolerance = 0

    private var scale = 0f

    private var viewReady = false

    private var eraseStroke = false

    private var flashImage: class_1011? = null
    private var flashTexture: class_1043? = null
    private val flashTexId = class_2960.method_60655("brarelin", "hue_mask/flash")
    private var previewWidget: ModelWidget? = null
    private var previewHoverImage: class_1011? = null
    private var previewHoverTexture: class_1043? = null
    private val previewHoverTexId = class_2960.method_60655("brarelin", "hue_mask/preview_hover")
    private var previewCompositeFramebuffer: class_6367? = null
    private var previewCompositeW = 0
    private var previewCompositeH = 0

    private var presetName = ""; private var presetStatus = ""

    override fun method_25421() = false

    /**
     * Closing releases the composite framebuffer and the registered textures, commits pending
     * config, and resets the mesh picker. Reopening then has to reload everything, because loaded
     * and viewReady go false.
     */
    override fun method_25432() {
        previewCompositeFramebuffer?.method_1238()
        previewCompositeFramebuffer = null
        previewCompositeW = 0; previewCompositeH = 0
        HueConfig.commit()
        val tm: class_1060 = getMc().method_1531()
        if (baseTex != null) tm.method_4615(baseTexId)
        if (overlayTex != null) tm.method_4615(overlayTexId)
        if (flashTexture != null) tm.method_4615(flashTexId)
        if (previewHoverTexture != null) tm.method_4615(previewHoverTexId)
        baseTex = null; livePreviewImage = null; overlayTex = null
        flashTexture = null; flashImage = null
        previewHoverTexture = null
        previewHoverImage?.close(); previewHoverImage = null
        PreviewMeshPicker.reset()
        PreviewMeshPicker.setTextureAlpha(null, 0, 0)
        image?.close(); image = null
        overlay = null
        previewWidget = null
        loaded = false; viewReady = false
        super.method_25432()
    }

    private fun isNonBlank(name: String): Boolean = name.isNotBlank()

    private fun onBrushChanged(v: Int) { brush = v }
    private fun onToleranceChanged(v: Int) { tolerance = v }

    // The effective current style for a zone, falling back to `fallback` when the
    // zone index is out of range; the callbacks below each replace one trait of it.
    private fun currentStyle(zone: Int, fallback: ZoneStyle): ZoneStyle =
        HueConfig.profile(pokemonId).zones.getOrElse(zone) { fallback }

    private fun onHueChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        // Changing hue or saturation sets the colour flag and resets rgb to -1. The other trait
        // callbacks keep both as they were.
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(v, true, c.sat, c.brightness, c.emissive, c.opacity, -1))
    }

    private fun onSaturationChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, true, v, c.brightness, c.emissive, c.opacity, -1))
    }

    private fun onBrightnessChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, c.colour, c.sat, v, c.emissive, c.opacity, c.rgb))
    }

    private fun onOpacityChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, c.colour, c.sat, c.brightness, c.emissive, v, c.rgb))
    }

    private fun onEmissiveChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, c.colour, c.sat, c.brightness, v, c.opacity, c.rgb))
    }

    private fun onPresetChosen(name: String) {
        // On a failed load the current preset name and profile are left as they were.
        val profile = HuePresetStore.load(pokemonId, name)
        if (profile == null) {
            presetStatus = "Could not load: $name"
            return
        }
        presetName = name
        applyLoadedPreset(profile)
        presetStatus = "Loaded: $name"
    }

    private fun onTextureImported(name: String, texture: RawTexture) {
        presetName = name
        val updated = HueConfig.profile(pokemonId)
            .withTexture(textureKey, texture)
        HueConfig.update(pokemonId, updated)
        HueConfig.commit()
        // The new texture gets a fresh all-zero mask of one byte per texel. Undo and redo are
        // cleared because their snapshots belong to the old mask.
        mask = ByteArray(texW * texH)
        undo.clear(); redoHistory.clear()
        rebuildOverlay()
        updateLivePreview()
        presetStatus = "Replaced texture: $name (no zone layers)"
        method_41843()
    }

    // ── Custom-canvas rendering (guiGraphics pipeline) ────────────────────
    private fun paintLassoRow(y: Int, left: Int, right: Int) {
        // An erase stroke writes 0. Otherwise the active zone is written.
        for (x in left..right) setPixel(x, y, if (eraseStroke) 0 else zone)
    }

    /**
     * Rounding both edges of each texel keeps neighbours touching with no gaps. At scale 2.4,
     * texel 0 spans 0..2 and texel 1 spans 2..5.
     */
    private fun lassoScreenX(x0: Int, x: Int): Int = x0 + kotlin.math.round(x * scale).toInt()

    private fun lassoScreenY(y0: Int, y: Int): Int = y0 + kotlin.math.round(y * scale).toInt()

    private fun fillTexel(
        context: class_332,
        x0: Int,
        y0: Int,
        x: Int,
        y: Int,
        color: Int = -1711276033
    ) {
        // Texels off the canvas are skipped, so a shape that leaves the texture draws only its
        // inside part.
        if (x !in 0 until texW || y !in 0 until texH) return
        context.method_25294(
            lassoScreenX(x0, x), lassoScreenY(y0, y),
            lassoScreenX(x0, x + 1), lassoScreenY(y0, y + 1), color
        )
    }

    // Bresenham line between two texels.
    private fun drawEdge(
        context: class_332,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int
    ) {
        var x = x1;
        var y = y1
        val dx = kotlin.math.abs(x2 - x1);
        val dy = kotlin.math.abs(y2 - y1)
        val sx = if (x1 < x2) 1 else -1;
        val sy = if (y1 < y2) 1 else -1;
        var err = dx - dy
        // Both endpoints are drawn. On a diagonal step x and y both advance in one pass.
        while (true) {
            fillTexel(context, x0, y0, x, y)
            if (x == x2 && y == y2) break
            val e2 = 2 * err
            if (e2 > -dy) {
                err -= dy; x += sx
            }
            if (e2 < dx) {
                err += dx; y += sy
            }
        }
    }

    /**
     * The right bound is inclusive, hence right + 1 as the exclusive screen edge.
     */
    private fun drawLassoRow(context: class_332, x0: Int, y0: Int, y: Int, left: Int, right: Int) {
        context.method_25294(
            lassoScreenX(x0, left), lassoScreenY(y0, y),
            lassoScreenX(x0, right + 1), lassoScreenY(y0, y + 1), 0x70FFFFFF
        )
    }

    /**
     * Blank names and the "cry" pose are excluded from selection, in any letter case.
     */
    private fun isSelectablePoseName(name: String): Boolean =
        name.isNotBlank() && !name.equals("cry", ignoreCase = true)

    private fun isPoseSuitable(state: FloatingState, entry: Map.Entry<*, *>): Boolean {
        @Suppress("UNCHECKED_CAST")
        val pose = entry.value as Pose
        // A cast failure or an exception from isSuitable counts as not suitable.
        return runCatching { pose.isSuitable(state as PosableState) }.getOrDefault(false)
    }

    private fun keyOf(entry: Map.Entry<*, *>): String = entry.key as String

    // Reflectively looks for an animation length in seconds (0.1..120) on the object,
    // then follows nested animation fields up to a depth of 5.
    private fun findDurationSeconds(seen: MutableSet<Any>, value: Any?, depth: Int): Double? {
        // The seen set stops cycles between objects, and depth 5 bounds the recursion. A repeated
        // object or null yields null.
        if (value == null || depth > 5 || !seen.add(value)) return null
        val type = value::class.java
        val durationKeys =
            setOf("animationlength", "duration", "length", "durationseconds")

        type.methods.forEach { method ->
            if (method.parameterCount != 0) return@forEach
            // Zero-argument getters are matched by name without "get", so getAnimationLength and
            // animationLength both match.
            val key = method.name.removePrefix("get").lowercase(Locale.ROOT)
            if (key !in durationKeys) return@forEach
            val seconds = runCatching { (method.invoke(value) as? Number)?.toDouble() }.getOrNull()
            // Values outside 0.1..120 seconds, such as zero or negative, are skipped and the
            // search goes on.
            if (seconds != null && seconds in 0.1..120.0) return seconds
        }

        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                val key = field.name.lowercase(Locale.ROOT)
                if (key !in durationKeys) continue
                val seconds =
                    runCatching {
                        field.isAccessible = true
                        (field.get(value) as? Number)?.toDouble()
                    }.getOrNull()
                if (seconds != null && seconds in 0.1..120.0) return seconds
            }
            current = current.superclass
        }

        // Nested animation objects are searched only after this object's own methods and fields,
        // so a direct length always wins.
        current = type
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                val key = field.name.lowercase(Locale.ROOT)
                if (key !in setOf("animation", "bedrockanimation", "delegate", "primaryanimation")) continue
                val nested = runCatching {
                    field.isAccessible = true
                    field.get(value)
                }.getOrNull()
                val nestedResult = findDurationSeconds(seen, nested, depth + 1)
                if (nestedResult != null) return nestedResult
            }
            current = current.superclass
        }

        return null
    }

    /**
     * Rows are 16 px high. A row that would extend past the box bottom is never hit, which matches
     * drawMenuLine skipping it.
     */
    private fun isRowHit(mouseY: Double, y: Int, h: Int, yy: Int): Boolean =
        mouseY >= yy && mouseY < yy + 16 && yy + 16 <= y + h

    private fun drawMenuLine(
        y: Int,
        h: Int,
        context: class_332,
        renderX: Int,
        renderY: Int,
        w: Int,
        message: String, highlighted: Boolean = false
    ) {
        if (renderY + 16 > y + h) return
        context.method_25294(
            renderX + 3,
            renderY,
            renderX + w - 3,
            renderY + 16,
            if (highlighted) 0xFF587094.toInt() else 0xFF414141.toInt()
        )
        // Text is cut to about 6 px per character after 12 px of padding, with at least one
        // character. For example, w = 100 gives 14 characters.
        context.method_25303(
            field_22793,
            message.take(((w - 12) / 6).coerceAtLeast(1)),
            renderX + 6,
            renderY + 4,
            0xFFFFFF
        )

    }

    private class IntSlider(
        x: Int, y: Int, w: Int, h: Int,
        private val labelKey: String,
        private val min: Int,
        private val max: Int,
        private val step: Int,
        initial: Int,
        private val onChange: (Int) -> Unit,
        private val onFinish: (() -> Unit)?,
    ) : class_357(x, y, w, h, class_2561.method_43473(), ((initial - min).toDouble() / (max - min))) {
        /**
         * Sets the label from the initial value so it is correct before the first drag.
         */
        init { method_25346() }
        private fun current(): Int {
            // Snaps the slider position to the step grid, then clamps. For example, min 0, max
            // 100, step 5 and position 0.42 give round(8.4) = 8 steps, so 40.
            val steps = Math.round(field_22753 * (max - min) / step).toInt()
            return (min + steps * step).coerceIn(min, max)
        }
        override fun method_25346() { method_25355(class_2561.method_43469(labelKey, current())) }
        override fun method_25344() { onChange(current()) }
        /**
         * onFinish runs once per release, after the base handling, so per-drag side effects stay
         * off the continuous onChange path.
         */
        override fun method_25357(mouseX: Double, mouseY: Double) {
            super.method_25357(mouseX, mouseY)
            onFinish?.invoke()
        }
    }
}
