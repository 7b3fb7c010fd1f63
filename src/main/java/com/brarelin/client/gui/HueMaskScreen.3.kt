package com.brarelin.client.gui

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.brarelin.client.hue.HueConfig
import com.brarelin.client.hue.HueRecolor
import java.util.ArrayDeque
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_1011
import net.minecraft.class_2561
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437

/** Screen for painting a Pokémon's recolor zone mask, with a live model preview. */
class HueMaskScreen(private val pokemonId: UUID) : class_437(class_2561.method_43473()) {
    private var loaded = false
    private var image: class_1011? = null
    private var texW = 0
    private var texH = 0
    private val undo = ArrayDeque<ByteArray>()
    /**
     * 0 is the Base zone and 1 is the Lock zone. Values from 2 up select custom zones, stored in
     * the profile's zones list at index zone - 2.
     */
    private var zone = 0
    private var drawTool = DrawTool.PENCIL
    private var brush = 12
    private var tolerance = 50
    private var globalFill = false
    private var filledShapes = false
    private var flashZone = -1
    private var flashUntil = 0L
    private var flashStart = 0L
    private var previewDrag = false
    private var previewPanDrag = false
    private var previewPanX = 0
    private var previewPanY = 0
    private var modelX = 0
    private var modelY = 0
    private var modelSizePx = 0
    private var previewMain = false
    private var previewViewportX = 0
    private var previewViewportY = 0
    private var previewViewportW = 0
    private var previewViewportH = 0
    private var zoneButtonY = 0
    private var zoneButtonX = 0
    private var zoneButtonColumns = 1
    private var zoneButtonW = 0
    private var previewRotationX = -10
    private var previewRotationY = 24
    private var cameraMenuOpen = false
    private val cameraButtonWidth = 44
    private var trackCursor = false
    private var previewWidget: ModelWidget? = null
    private var previewZoom = 100
    private var textureDrawEnabled = false
    private var animationMenuOpen = false
    private var animationActionAppliedState: Any? = null
    private var animationMenuPage = 0
    private var previewDrawEnabled = false
    private var previewPaintMode = false
    private var zonePage = 0
    private var zonePageField: class_342? = null
    private var zonePageButton: class_4185? = null
    private var zonePageMax = 0
    private var visibleZoneButtons: List<Int> = emptyList()
    private var pendingDeleteZone = -1
    private var presetName = ""
    private var presetField: class_342? = null
    private var colorPickerOpen = false
    private var colorSampling = false
    private var colorHex = ""
    private var colorError = ""
    private var colorWheelOpen = false
    private var colorField: class_342? = null
    private val pickerW = 286
    private var cX = 0
    private var cY = 0
    private var cW = 0
    private var cH = 0
    private var fitScale = 1f
    private var painting = false
    private var panning = false
    private var rx = 0
    private var viewReady = false

    /**
     * The declaration order is also the order the Tool button steps through, wrapping from LASSO
     * back to PENCIL.
     */
    private enum class DrawTool {
        PENCIL,
        LINE,
        RECTANGLE,
        ELLIPSE,
        FILL,
        LASSO
    }

    /**
     * Lays out every widget. It runs again after each toggle below, so state that must outlive a
     * rebuild is kept in fields rather than in the widgets.
     */
    override fun method_25426() {
        // The texture is loaded only once, unless no image is held yet. Later rebuilds reuse it,
        // so edits to the mask are kept.
        if (!loaded || image == null) loadTexture()
        val pokemon = getParty().firstOrNull { it.uuid == pokemonId }
        val profile = HueConfig.profile(pokemonId)
        // The side panel takes 38% of the width, clamped to 184..270. For example, a width of 640
        // gives 243, 400 gives 184, and 800 gives 270.
        val sideW = min(270, max(184, field_22789 * 38 / 100))
        rx = field_22789 - sideW - 7
        val margin = 8
        val workbenchX = margin
        val workbenchW = max(48, rx - workbenchX - 6)
        val topToolbar = 28
        val bottomActions = field_22790 - 22
        // The preview takes 22% of the height, clamped to 56..72. For example, a height of 300
        // gives 66.
        val previewH = (field_22790 * 22 / 100).coerceIn(56, 72)
        val previewY = 28
        val workbenchY = topToolbar
        val workbenchH = max(58, field_22790 - workbenchY - 27)
        // previewMain swaps the texture canvas and the model preview between the large workbench
        // and the small side slot.
        cX = if (previewMain) rx + 3 else workbenchX
        cY = if (previewMain) previewY else workbenchY
        cW = if (previewMain) sideW - 6 else workbenchW
        cH = if (previewMain) previewH else workbenchH
        if (image != null) {
            // This is a uniform scale that fits the whole texture in the canvas. For example, a
            // 64x64 texture in a 200x150 canvas gives min(3.125, 2.34) = 2.34.
            fitScale = min(cW.toFloat() / texW, cH.toFloat() / texH)
            // The view is fitted only once. Later rebuilds keep the user's pan and zoom until
            // viewReady is cleared.
            if (!viewReady) {
                fitView()
                viewReady = true
            }
        }
        // While a zone removal awaits confirmation, only the Yes/No buttons are built. The early
        // return leaves every other control off the screen.
        if (pendingDeleteZone >= 0) {
            val y = field_22790 / 2 + 17
            method_37063(class_4185.method_46430(class_2561.method_43471("gui.yes")) { completeRemoveZone(true) }
                .method_46434(field_22789 / 2 - 86, y, 80, 19).method_46431())
            method_37063(class_4185.method_46430(class_2561.method_43471("gui.no")) { completeRemoveZone(false) }
                .method_46434(field_22789 / 2 + 6, y, 80, 19).method_46431())
            return
        }
        modelX = if (previewMain) workbenchX else rx + 3
        modelY = if (previewMain) workbenchY else previewY
        previewViewportX = modelX
        previewViewportY = modelY
        previewViewportW = if (previewMain) workbenchW else sideW - 6
        previewViewportH = if (previewMain) workbenchH else previewH
        modelSizePx = min(previewViewportW, previewViewportH)
        visibleZoneButtons = emptyList()
        if (pokemon != null) {
            // Model size is relative to a 66 px reference. For example, a 132 px viewport gives
            // scale 2, so the model scale is 5.8 at 100% zoom.
            val scale = modelSizePx / 66f
            val previousWidget = previewWidget
            previewWidget = ModelWidget(
                modelX,
                modelY,
                previewViewportW,
                previewViewportH,
                pokemon.asRenderablePokemon(),
                2.9f * scale * previewZoom / 100f,
                previewRotationY.toFloat(),
                -10.0 * scale,
                false,
                trackCursor
            )
            // Carrying the previous widget's state over keeps the running animation across
            // rebuilds. Only a fresh preview clears the applied animation state.
            if (previousWidget != null) previewWidget!!.state = previousWidget.state
            else animationActionAppliedState = null
            // Rotation lives in fields, so a rebuilt widget resumes the user's camera angle.
            previewWidget!!.rotationVector.set(previewRotationX.toFloat(), previewRotationY.toFloat(), 0f)
        }
        method_37063(class_4185.method_46430(class_2561.method_43470(if (previewDrawEnabled) "Draw" else "Move")) {
            previewDrawEnabled = !previewDrawEnabled
            // Cursor tracking would turn the model under the brush, so it is switched off when
            // painting on the preview. Any drag in progress is dropped.
            if (previewDrawEnabled) trackCursor = false
            previewDrag = false
            previewPanDrag = false
            previewPaintMode = false
            painting = false
            method_41843()
        }.method_46434(previewViewportX + previewViewportW - 41, previewViewportY + 3, 38, 14).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470(if (textureDrawEnabled) "Draw" else "Move")) {
            textureDrawEnabled = !textureDrawEnabled
            painting = false
            panning = false
            method_41843()
        }.method_46434(cX + cW - 41, cY + 3, 38, 14).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470(if (previewMain) "2D Main" else "3D Main")) {
            previewMain = !previewMain
            previewDrag = false
            previewPanDrag = false
            previewPanX = 0
            previewPanY = 0
            // Clearing viewReady makes the canvas refit to its new size after the swap.
            viewReady = false
            method_41843()
        }.method_46434(rx, 5, 69, 16).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("View ▼")) {
            cameraMenuOpen = !cameraMenuOpen
        }.method_46434(cameraMenuX(), previewViewportY + 3, cameraButtonWidth, 14).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("Track: ${if (trackCursor) "ON" else "OFF"}")) {
            trackCursor = !trackCursor
            method_41843()
        }.method_46434(rx + sideW - 76, 5, 76, 16).method_46431())
        val animationY = previewY + previewH + 3
        method_37063(class_4185.method_46430(class_2561.method_43470("Animations ${if (animationMenuOpen) "▲" else "▼"}")) {
            animationMenuOpen = !animationMenuOpen
            animationMenuPage = 0
            method_41843()
        }.method_46434(rx + 3, animationY, sideW - 6, 16).method_46431())
        val actionTop = animationY + 22
        val actionBottom = bottomActions - 4
        val toolsX = rx + 3
        val toolsW = (sideW * 54 / 100).coerceAtLeast(95)
        method_37063(class_4185.method_46430(class_2561.method_43470("Color")) {
            // Only custom zones carry a color. The button does nothing for Base and Lock.
            if (zone >= 2) {
                val style = HueConfig.profile(pokemonId).zones.getOrNull(zone - 2)
                // A negative rgb means no explicit color is stored, so the color is derived from
                // hue and saturation at full value.
                val color = style?.rgb?.takeIf { it >= 0 }
                    ?: HueRecolor.hsvToRgb((style?.hue ?: 0) / 360f, (style?.sat ?: 100) / 100f, 1f)
                colorHex = String.format("#%06X", color)
                colorPickerOpen = !colorPickerOpen
                colorWheelOpen = false
                colorSampling = false
                colorError = ""
                method_41843()
            }
        }.method_46434(toolsX + toolsW - 39, actionTop - 1, 39, 13).method_46431())
        val zonesX = toolsX + toolsW + 4
        val zonesW = max(54, rx + sideW - 3 - zonesX)
        val zonesH = (actionBottom - actionTop).coerceAtLeast(48)
        zoneButtonX = zonesX
        zoneButtonY = actionTop + 15
        zoneButtonColumns = 1
        zoneButtonW = zonesW
        val drawingControlH = 13
        var y = actionTop + 15
        val drawName = drawTool.name.lowercase().replaceFirstChar { it.uppercase() }
        method_37063(class_4185.method_46430(class_2561.method_43470("Tool: $drawName")) {
            // Cycles to the next tool, wrapping after the last one.
            drawTool = DrawTool.entries[(drawTool.ordinal + 1) % DrawTool.entries.size]
            method_41843()
        }.method_46434(toolsX, y, toolsW, 12).method_46431())
        y += drawingControlH
        // Fill and lasso have no brush width, so their slider is left out.
        if (drawTool != DrawTool.FILL && drawTool != DrawTool.LASSO) {
            method_37063(
                IntSlider(
                    toolsX,
                    y,
                    toolsW,
                    12,
                    "brarelin.mask.brush",
                    1,
                    12,
                    1,
                    brush
                ) { brush = it })
            y += drawingControlH
        }
        when (drawTool) {
            DrawTool.FILL -> {
                method_37063(
                    class_4185.method_46430(class_2561.method_43470("Fill: ${if (globalFill) "Global" else "Local"}")) {
                        globalFill = !globalFill
                        method_41843()
                    }.method_46434(toolsX, y, toolsW, 12).method_46431()
                )
                y += drawingControlH
                method_37063(
                    IntSlider(
                        toolsX,
                        y,
                        toolsW,
                        12,
                        "brarelin.mask.tolerance",
                        0,
                        100,
                        5,
                        tolerance
                    ) { tolerance = it })
                y += drawingControlH
            }

            DrawTool.RECTANGLE, DrawTool.ELLIPSE -> {
                method_37063(
                    class_4185.method_46430(class_2561.method_43470(if (filledShapes) "Filled" else "Outline")) {
                        filledShapes = !filledShapes
                        method_41843()
                    }.method_46434(toolsX, y, toolsW, 12).method_46431()
                )
                y += drawingControlH
            }

            else -> Unit
        }
        // The bounds check guards against a zone index left over after zones were removed.
        if (zone >= 2 && zone - 2 in profile.zones.indices) {
            val idx = zone - 2
            val style = profile.zones[idx]
            val controlH = 13
            // A slider is added only if it ends above actionBottom. y still advances, so on short
            // screens the lower sliders are dropped rather than overlapping.
            if (y + controlH - 1 <= actionBottom) {
                method_37063(
                    IntSlider(
                        toolsX,
                        y,
                        toolsW,
                        controlH - 1,
                        "brarelin.mask.zone_hue",
                        0,
                        355,
                        5,
                        style.hue
                    ) { v ->
                        HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withZone(idx) { style.copy(hue = v) })
                    })
            }
            y += controlH
            if (y + controlH - 1 <= actionBottom) {
                method_37063(
                    IntSlider(
                        toolsX,
                        y,
                        toolsW,
                        controlH - 1,
                        "brarelin.mask.zone_sat",
                        0,
                        100,
                        5,
                        style.sat
                    ) { v ->
                        HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withZone(idx) { style.copy(sat = v) })
                    })
            }
            y += controlH
            if (y + controlH - 1 <= actionBottom) {
                method_37063(
                    IntSlider(
                        toolsX,
                        y,
                        toolsW,
                        controlH - 1,
                        "brarelin.mask.zone_brightness",
                        0,
                        200,
                        5,
                        style.brightness
                    ) { v ->
                        HueConfig.update(
                            pokemonId,
                            HueConfig.profile(pokemonId).withZone(idx) { style.copy(brightness = v) })
                    })
            }
            y += controlH
            if (y + controlH - 1 <= actionBottom) {
                method_37063(
                    IntSlider(
                        toolsX,
                        y,
                        toolsW,
                        controlH - 1,
                        "brarelin.mask.opacity",
                        0,
                        100,
                        5,
                        style.opacity
                    ) { v -> HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withZone(idx) { style.copy(opacity = v) }) })
            }
            y += controlH
            if (y + controlH - 1 <= actionBottom) {
                method_37063(
                    IntSlider(
                        toolsX,
                        y,
                        toolsW,
                        controlH - 1,
                        "brarelin.mask.emissive",
                        0,
                        100,
                        5,
                        style.emissive
                    ) { v ->
                        HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withZone(idx) { style.copy(emissive = v) })
                    })
            }
            y += controlH
        }
        // These refer to widgets from the previous layout and are reset before new ones are made.
        zonePageField = null
        zonePageButton = null
        run {
            val zoneCount = 2 + profile.zones.size
            val rowHeight = 14
            val footerH = 54
            val controlsTop = zoneButtonY
            val zonePagerY = actionBottom - footerH + 18
            val centerY = zonePagerY
            // Rows per page are set by the space between the first zone button and the pager,
            // clamped to 1..5. Pages use ceiling division: for example, 7 zones at 5 rows give 2
            // pages.
            val maxRows = min(5, max((centerY - controlsTop) / rowHeight, 1))
            val pages = (zoneCount + maxRows - 1) / maxRows
            zonePageMax = pages
            // This keeps the page in range after zones shrink. coerceAtLeast keeps it at 0 or
            // above.
            zonePage = min(zonePage, zonePageMax - 1).coerceAtLeast(0)
            val start = zonePage * maxRows
            val end = min(start + maxRows, zoneCount)
            visibleZoneButtons = (start until end).toList()
            visibleZoneButtons.forEachIndexed { row, z ->
                val label = when (z) {
                    0 -> "Base"
                    1 -> "Lock"
                    else -> ('A'.code + z - 2).toChar().toString()
                }
                method_37063(
                    class_4185.method_46430(class_2561.method_43470(label)) {
                        zone = z
                        flashZone = z
                        flashStart = System.currentTimeMillis()
                        // Selecting a zone flashes it on the canvas for 380 ms.
                        flashUntil = flashStart + 380
                        rebuildZoneFlash()
                        method_41843()
                    }.method_46434(zonesX, controlsTop + row * rowHeight, zonesW, rowHeight).method_46431()
                )
            }
            method_37063(
                class_4185.method_46430(class_2561.method_43470("◀")) {
                    zonePage = (zonePage - 1).coerceAtLeast(0); method_41843()
                }.method_46434(zonesX, zonePagerY, 17, 16).method_46431()
            )
            zonePageButton = method_37063(
                class_4185.method_46430(class_2561.method_43470("${zonePage + 1}/$zonePageMax")) { beginZonePageEdit() }
                    .method_46434(zonesX + 17, zonePagerY, max(18, zonesW - 34), 16).method_46431()
            )
            method_37063(
                class_4185.method_46430(class_2561.method_43470("▶")) {
                    // The last page index is (zoneCount - 1) / maxRows. For example, 7 zones at 5
                    // rows give 1.
                    zonePage = (zonePage + 1).coerceAtMost((zoneCount - 1) / maxRows); method_41843()
                }.method_46434(zonesX + zonesW - 17, zonePagerY, 17, 16).method_46431()
            )
            val actionsY = actionBottom - 18
            method_37063(
                class_4185.method_46430(class_2561.method_43470("−")) {
                    requestRemoveZone()
                }.method_46434(zonesX, actionsY, max(22, zonesW / 2 - 1), 16).method_46431()
            )
            method_37063(
                class_4185.method_46430(class_2561.method_43470("+")) {
                    val current = HueConfig.profile(pokemonId)
                    if (current.zones.size < 26) {
                        HueConfig.update(pokemonId, current.withAddedZone())
                        // current was read before the update, so 2 + its old size is the index of
                        // the zone just appended.
                        zone = 2 + current.zones.size
                        zonePage = (zone + 2) / maxRows
                        method_41843()
                    }
                }.method_46434(zonesX + zonesW / 2 + 1, actionsY, max(22, zonesW / 2 - 1), 16).method_46431()
            )
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Undo")) { undo() }
            .method_46434(workbenchX, 5, 40, 16).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("Redo")) { redo() }
            .method_46434(workbenchX + 43, 5, 40, 16).method_46431())
        val nameW = max(45, workbenchW - 114)
        val field = class_342(
            field_22793,
            workbenchX,
            bottomActions + 2,
            nameW,
            16,
            class_2561.method_43471("brarelin.mask.preset_name")
        )
        // The preset name is capped at 40 characters.
        field.method_1880(40)
        field.method_1852(presetName)
        field.method_1863 { presetName = it }
        presetField = method_37063(field)
        method_37063(class_4185.method_46430(class_2561.method_43470("Save")) {
            openSaveLoadChoice(true)
        }.method_46434(workbenchX + nameW + 3, bottomActions + 2, 51, 16).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("Load")) {
            openSaveLoadChoice(false)
        }.method_46434(workbenchX + nameW + 57, bottomActions + 2, 51, 16).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("Clear")) {
            clearMask()
        }.method_46434(rx + 3, bottomActions + 2, (sideW - 9) / 2, 16).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done")) { method_25419() }
            .method_46434(rx + 6 + (sideW - 9) / 2, bottomActions + 2, (sideW - 9) / 2, 16).method_46431())
        if (colorPickerOpen && zone >= 2 && zone - 2 in profile.zones.indices) {
            val x = pickerX()
            val y = pickerY()
            val field = class_342(
                field_22793, x + 43, y + 37, pickerW - 54, 17, class_2561.method_43470("HEX RGB")
            )
            // Seven characters fit "#RRGGBB".
            field.method_1880(7)
            field.method_1852(colorHex)
            field.method_1863 {
                colorHex =
                    it; colorError = ""
            }
            colorField = method_37063(field)
            // Focusing the hex field lets typing go straight to it when the picker opens.
            method_25395(field)
            field.method_25365(true)
            method_37063(class_4185.method_46430(class_2561.method_43470("Apply")) {
                applyHexColor()
            }.method_46434(x + 8, y + getPickerH() - 24, 51, 16).method_46431())
            method_37063(class_4185.method_46430(class_2561.method_43470("Pick")) {
                // Sampling and the open picker are exclusive. Pick closes the picker so the next
                // canvas click samples a color.
                colorSampling = true; colorPickerOpen = false; colorField = null; method_41843()
            }.method_46434(x + pickerW - 59, y + getPickerH() - 24, 51, 16).method_46431())
            method_37063(class_4185.method_46430(class_2561.method_43470("X")) {
                colorPickerOpen = false; colorField = null; method_41843()
            }.method_46434(x + pickerW - 21, y + 5, 15, 15).method_46431())
        } else colorField = null
    }

}
