package com.brarelin.client.gui

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.brarelin.client.hue.HueRecolor
import com.mojang.blaze3d.systems.RenderSystem
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

class HueMaskScreen(
    private val parent: class_437?,
) : class_437(class_2561.method_43473()) {

    private var image: class_1011? = null
    /** Overlay texture drawn on top of the base texture; re-uploaded when [overlayDirty] is set. */
    private var overlayTex: class_1043? = null
    private val baseTexId: class_2960
    private val overlayTexId: class_2960
    private var overlayDirty = false
    private var texW = 0
    private var texH = 0
    private val undo = ArrayDeque<ByteArray>()
    private var zone = 1

    /** Active drawing tool. See [DrawTool]. */
    private enum class DrawTool { PENCIL, LINE, RECTANGLE, ELLIPSE, FILL, LASSO }
    private lateinit var drawTool: DrawTool

    /** Captured lasso boundary points. */
    private val lassoPoints = mutableListOf<Pair<Int, Int>>()

    /** Visual-only zone selection feedback. */
    private var flashZone = -1
    private var flashStart = 0L
    private var flashTexture: class_1043? = null
    private val flashTexId: class_2960

    private var previewPanX = 0
    private var previewPanY = 0
    private var modelX = 0
    private var modelY = 0
    private var modelSizePx = 0
    private var previewViewportX = 0
    private var previewViewportY = 0
    private var previewViewportW = 0
    private var previewViewportH = 0
    private var zoneButtonY = 0
    private var zoneButtonX = 0
    private var zoneButtonColumns = 0
    private var zoneButtonW = 0
    private var cameraMenuOpen = false
    private var previewWidget: ModelWidget? = null
    private var previewZoom = 100
    private var animationMenuOpen = false
    private var animationPaused = false
    private var hoverTexelX = -1
    private var hoverTexelY = -1
    private var previewHoverTexture: class_1043? = null
    private val previewHoverTexId: class_2960
    private var zonePageField: class_342? = null
    private var visibleZoneButtons: List<Int> = emptyList()
    private var pendingDeleteZone = -1
    private var presetStatus = ""
    private var colorPickerOpen = false
    private var colorSampling = false
    private var colorHex = ""
    private var colorError = ""
    private var colorWheelOpen = false
    private var colorField: class_342? = null
    private val pickerW: Int
    private val wheelRadius: Int

    // Canvas view (scroll zooms)
    private var cX = 0; private var cY = 0; private var cW = 0; private var cH = 0
    private var scale = 1f; private var offX = 0f; private var offY = 0f
    private var fitScale = 1f
    private var rx = 0

    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (animationMenuOpen) {
            val menu = animationMenuBounds()
            // The wheel pages the animation menu only when the cursor is inside it and it is at
            // least 65 tall. Otherwise the event falls through to preview or canvas zoom.
            if (menu[3] >= 65 && mouseX >= menu[0] && mouseX < menu[0] + menu[2] && mouseY >= menu[1] && mouseY < menu[1] + menu[3]) {
                if (verticalAmount != 0.0) changeAnimationPage(if (verticalAmount > 0.0) -1 else 1)
                return true
            }
        }
        if (inPreview(mouseX, mouseY)) {
            val oldZoom = previewZoom
            // Each wheel step moves zoom by 10, clamped to 30..450. An unchanged value skips the
            // pan update.
            val newZoom = (oldZoom + (if (verticalAmount > 0.0) 10 else -10)).coerceIn(30, 450)
            if (newZoom != oldZoom) {
                val ratio = newZoom.toDouble() / oldZoom.toDouble()
                val centerX = modelX + previewViewportW / 2.0
                val centerY = modelY + previewViewportH / 2.0
                // Zooms around the cursor. The cursor's offset from the viewport centre keeps
                // pointing at the same model spot. With offset 50, pan 0 and zoom 100 to 110, the
                // new pan is 50 - 50*1.1 = -5. Pan is then clamped to plus or minus the larger of
                // the viewport size and three model sizes.
                previewPanX = kotlin.math.round(mouseX - centerX - (mouseX - centerX - previewPanX) * ratio)
                    .toInt().coerceIn(-maxOf(previewViewportW, modelSizePx * 3), maxOf(previewViewportW, modelSizePx * 3))
                previewPanY = kotlin.math.round(mouseY - centerY - (mouseY - centerY - previewPanY) * ratio)
                    .toInt().coerceIn(-maxOf(previewViewportH, modelSizePx * 3), maxOf(previewViewportH, modelSizePx * 3))
                previewZoom = newZoom
                method_41843()
            }
            return true
        }
        if (inCanvas(mouseX, mouseY)) {
            val f = if (verticalAmount > 0) 1.25f else 0.8f
            // 1.25 and 0.8 are reciprocals, so zooming in and then out returns to the same scale.
            // The scale stays between half and 24 times the fitted scale.
            val ns = (scale * f).coerceIn(fitScale * 0.5f, fitScale * 24f)
            // keep the point under the cursor stationary
            val px = (mouseX - cX).toFloat(); val py = (mouseY - cY).toFloat()
            // Rescales the offset about the cursor. With px 100, offX 20 and scale 2 zoomed to
            // 2.5, offX becomes 100 - 80*1.25 = 0, so the texel under the cursor stays put.
            offX = px - (px - offX) * (ns / scale); offY = py - (py - offY) * (ns / scale)
            scale = ns
            return true
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // While the zone page field is open it consumes every key. Enter commits and Escape
        // cancels, so Escape never reaches the screen and never closes it.
        zonePageField?.let { field ->
            when (keyCode) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { finishZonePageEdit(true); return true }
                GLFW.GLFW_KEY_ESCAPE -> { finishZonePageEdit(false); return true }
                else -> { field.method_25404(keyCode, scanCode, modifiers); return true }
            }
        }
        // The open colour picker swallows all keys. Escape closes only the picker and wheel, not
        // the screen. Focus is forced onto the hex field before each key so typing always lands
        // there.
        if (colorPickerOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { colorPickerOpen = false; colorWheelOpen = false; colorField = null; method_41843(); return true }
            colorField?.let {
                method_25395(it)
                it.method_25365(true)
                if (it.method_25404(keyCode, scanCode, modifiers)) return true
            }
            return true
        }
        // Canvas history shortcuts: Ctrl+Z undoes; Ctrl+Y and Ctrl+Shift+Z redo.
        if (keyCode == GLFW.GLFW_KEY_Y && method_25441()) {
            redo()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_Z && method_25441()) {
            if (method_25442()) redo() else undo()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            fitView()
            return true
        }
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    /**
     * Typed characters follow the same routing as key presses: zone page field first, then the
     * colour picker's field.
     */
    override fun method_25400(chr: Char, modifiers: Int): Boolean {
        if (zonePageField != null) { zonePageField?.method_25400(chr, modifiers); return true }
        if (colorPickerOpen) {
            val field = colorField ?: return true
            method_25395(field)
            field.method_25365(true)
            field.method_25400(chr, modifiers)
            return true
        }
        return super.method_25400(chr, modifiers)
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        updateHoverFromMouse(mouseX.toDouble(), mouseY.toDouble())
        context.method_25294(0, 0, field_22789, field_22790, 0xD9101010.toInt())

        // Right panel: tools on the left, zones on the right.
        val previewBottom = 28 + (field_22790 * 22 / 100).coerceIn(56, 72) + 3
        val controlsTop = previewBottom + 22
        val controlsW = field_22789 - rx - 7
        // Tools take 54% of the controls width but never less than 95. Zones get the rest.
        val toolsW = (controlsW * 54 / 100).coerceAtLeast(95)
        context.method_25294(rx + 1, controlsTop - 3, rx + toolsW + 5, field_22790 - 22, 0xB4181818.toInt())
        context.method_25294(rx + toolsW + 6, controlsTop - 3, rx + controlsW - 1, field_22790 - 22, 0xB4181818.toInt())
        context.method_25303(field_22793, "Tools", rx + 7, controlsTop, 0xFFE0E0E0.toInt())
        context.method_25303(field_22793, "Zones", rx + toolsW + 11, controlsTop, 0xFFE0E0E0.toInt())

        // Canvas: the image is clipped to the panel; the overlay is re-uploaded only when it
        // changed and drawn on top of the base.
        context.method_25294(cX, cY, cX + cW, cY + cH, 0xFF1A1A1A.toInt())
        context.method_49601(cX, cY, cW, cH, 0xFF666666.toInt())
        if (image == null) {
            context.method_27534(field_22793, class_2561.method_43471("brarelin.mask.unavailable"),
                cX + cW / 2, cY + cH / 2, 0xFFAAAA)
        } else {
            // Uploading only on a dirty flag avoids pushing the overlay to the GPU every frame.
            if (overlayDirty) { overlayTex?.method_4524(); overlayDirty = false }
            val dx = cX + offX.toInt(); val dy = cY + offY.toInt()
            val dw = (texW * scale).toInt(); val dh = (texH * scale).toInt()
            // Clipping keeps a zoomed or panned image inside the canvas panel. It must be switched
            // off again after the canvas draws.
            context.method_44379(cX, cY, cX + cW, cY + cH)
            RenderSystem.enableBlend()
            context.method_25293(baseTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
            context.method_25293(overlayTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
            flashTexture?.let {
                if (flashZone >= 0) {
                    // Flash lasts 380 ms. The lower bound of 0 keeps a clock step backwards from
                    // producing negative progress. Alpha (1 - progress) * 1.6 stays at full until
                    // progress 0.375, about 142 ms, then fades linearly. The pulse swings between
                    // 0.78 and 1.0 twice over the flash.
                    val decayingTicks = (System.currentTimeMillis() - flashStart).coerceAtLeast(0L)
                    if (decayingTicks < 380L) {
                        val progress = decayingTicks / 380f
                        val pulse = 0.78f + 0.22f * abs(sin(progress * Math.PI.toFloat() * 2f))
                        val alpha = (1f - progress).coerceIn(0f, 1f) * 1.6f
                        RenderSystem.setShaderColor(1f, 1f, 1f, pulse * alpha.coerceIn(0f, 1f))
                        // The shader colour is reset in finally so a failed draw cannot tint
                        // everything drawn afterwards.
                        try {
                            context.method_25293(flashTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
                        } finally {
                            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
                        }
                    }
                }
            }
            if (hoverTexelX >= 0 && hoverTexelY >= 0 && previewHoverTexture != null) {
                context.method_25293(previewHoverTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
            }
            if (drawTool == DrawTool.LASSO && lassoPoints.isNotEmpty()) drawLassoOverlay(context, dx, dy)
            context.method_44380()
        }

        // Delete-zone confirmation box.
        if (pendingDeleteZone >= 0) {
            val dw = min(field_22789 - 32, 290); val dx = (field_22789 - dw) / 2; val dy = field_22790 / 2 - 57
            context.method_25294(dx, dy, dx + dw, dy + 101, 0xFA202020.toInt())
            context.method_49601(dx, dy, dw, 101, 0xFFFFFFFF.toInt())
        }

        // The model preview draws after the flat panels and before the widgets.
        if (pendingDeleteZone < 0 && !colorPickerOpen) {
            val previewHover = if (hoverTexelX >= 0 && hoverTexelY >= 0) previewHoverTexId else null
            renderPreviewWidget(context, mouseX, mouseY, delta, null, previewHover)
            context.method_51452()
        }

        super.method_25394(context, mouseX, mouseY, delta)
        // Redraw the preview frame border over the widgets.
        if (pendingDeleteZone < 0) {
            context.method_49601(previewViewportX, previewViewportY, previewViewportW, previewViewportH, 0xFF666666.toInt())
            if (colorSampling) {
                context.method_25303(field_22793, "Eyedropper: click 2D or 3D texture", 8, 23, 0xFFFFFF55.toInt())
            }
        }
        // Animation playback state badge.
        if (pendingDeleteZone < 0) {
            val barTop = 28 + (field_22790 * 22 / 100).coerceIn(56, 72) + 3
            val stateText = if (animationPaused) "Paused" else "Playing"
            val right = rx + (field_22789 - rx - 7) - 11
            val tw = field_22793.method_1727(stateText)
            context.method_25294(right - tw - 5, barTop + 3, right + 3, barTop + 15, 0xFF252525.toInt())
            context.method_25303(field_22793, stateText, right - tw, barTop + 5,
                if (animationPaused) 0xFFFFCC66.toInt() else 0xFF99DD99.toInt())
        }
        if (pendingDeleteZone < 0) {
            val butW = zoneButtonW
            visibleZoneButtons.forEachIndexed { i, z ->
                val bx2 = zoneButtonX + (i % zoneButtonColumns) * (butW + 3); val by2 = zoneButtonY + (i / zoneButtonColumns) * 14
                // Zone 0 shows grey, zone 1 red, and higher zones their own zone colour.
                val zc = when { z >= 2 -> zoneRgb(z); z == 1 -> intArrayOf(230, 50, 50); else -> intArrayOf(160, 160, 160) }
                // Opaque alpha is ORed with the packed red, green and blue bytes.
                context.method_25294(bx2 + 2, by2 + 4, bx2 + 6, by2 + 11, 0xFF000000.toInt() or (zc[0] shl 16) or (zc[1] shl 8) or zc[2])
                if (z == zone) context.method_49601(bx2, by2, butW, 15, 0xFFFFFF55.toInt())
            }
        }
        // Dialog geometry must match the box drawn earlier so the text lands inside it.
        if (pendingDeleteZone >= 0) {
            val dw = min(field_22789 - 32, 290); val dx = (field_22789 - dw) / 2; val dy = field_22790 / 2 - 57
            // Zones are labelled by letter: zone 0 is A and zone 2 is C.
            val letter = ('A' + pendingDeleteZone).toString()
            field_22793.method_1728(
                class_2561.method_43469("brarelin.mask.delete_zone_confirm", letter), dw - 20)
                .take(4).forEachIndexed { i, line -> context.method_35719(field_22793, line, field_22789 / 2, dy + 13 + i * 12, 0xFFFFFF) }
        }
        if (presetStatus.isNotEmpty()) {
            val statusX = 10
            val statusY = field_22790 - 33
            val statusMaxWidth = (rx - statusX - 8).coerceAtLeast(24)
            val shown = field_22793.method_27523(presetStatus, statusMaxWidth - 8)
            val width = field_22793.method_1727(shown)
            context.method_25294(statusX - 2, statusY - 2, statusX + width + 5, statusY + 11, 0xE0101010.toInt())
            context.method_27535(field_22793, class_2561.method_43470(shown), statusX + 2, statusY, 0xFFCC88)
        }
        // Draw the fixed preview and canvas buttons again in a raised layer above the 3D model.
        if (pendingDeleteZone < 0 && !colorPickerOpen) {
            context.method_51452()
            context.method_51448().method_22903()
            // Depth testing is off and the layer is raised to 450 so these buttons draw over the
            // model. Buttons are picked by exact position, so these coordinates must equal where
            // the buttons are placed.
            context.method_51448().method_46416(0f, 0f, 450f)
            RenderSystem.disableDepthTest()
            try {
                for (widget in method_25396()) {
                    if (widget is class_4185 && (
                            (widget.method_46426() == cameraMenuX() && widget.method_46427() == previewViewportY + 3) ||
                            (widget.method_46426() == previewViewportX + previewViewportW - 41 && widget.method_46427() == previewViewportY + 3) || (widget.method_46426() == cX + cW - 41 && widget.method_46427() == cY + 3))
                    ) widget.method_25394(context, mouseX, mouseY, delta)
                }
                // The camera menu draws in the same raised layer as its button.
                if (cameraMenuOpen) renderCameraMenu(context)
                context.method_51452()
            } finally {
                // Depth test and matrix are restored in finally so later rendering is unaffected
                // even if a widget throws.
                RenderSystem.enableDepthTest()
                context.method_51448().method_22909()
            }
        }
        // The animation menu draws above the preview controls.
        if (animationMenuOpen && pendingDeleteZone < 0 && previewWidget != null) {
            context.method_51448().method_22903()
            // 400 puts the menu above the preview but below the colour picker at 500.
            context.method_51448().method_46416(0f, 0f, 400f)
            try { renderAnimationMenu(context) } finally { context.method_51448().method_22909() }
        }
        if (pendingDeleteZone < 0 && colorPickerOpen) {
            context.method_51452(); context.method_51448().method_22903(); context.method_51448().method_46416(0f,0f,500f); RenderSystem.disableDepthTest()
            try {
                if (colorPickerOpen) {
                    val px = pickerX(); val py = pickerY(); context.method_25294(px,py,px+pickerW,py+getPickerH(),0xFF111111.toInt()); context.method_49601(px,py,pickerW,getPickerH(),0xFFE0E0E0.toInt())
                    context.method_25303(field_22793, "HEX Color Picker", px+8, py+10, 0xFFFFFFFF.toInt())
                    context.method_25303(field_22793, "HEX", px+8, py+41, 0xFFFFFFFF.toInt())
                    val hex = colorHex.trim().removePrefix("#")
                    // Only exactly six hex digits count, after trimming whitespace and one leading
                    // '#'. Anything else shows a grey swatch.
                    val rgb = if (hex.matches(Regex("[0-9a-fA-F]{6}"))) hex.toIntOrNull(16) else null
                    // Alpha is ORed as a Long, then narrowed, giving an opaque ARGB int.
                    if (rgb != null) context.method_25294(swatchX(), swatchY(), swatchX()+18, swatchY()+18, (0xFF000000 or rgb.toLong()).toInt())
                    else context.method_25294(swatchX(), swatchY(), swatchX()+18, swatchY()+18, 0xFF777777.toInt())
                    context.method_49601(swatchX(), swatchY(), 18, 18, 0xFFFFFFFF.toInt())
                    if (!colorWheelOpen) context.method_25303(field_22793, "Click swatch for color wheel", px+8, py+65, 0xFFCCCCCC.toInt())

                    if (colorWheelOpen) {
                        val cx = wheelX(); val cy = wheelY()
                        // The wheel is filled in 2 px cells to limit draw calls. Angle gives hue,
                        // distance from centre gives saturation, and value is fixed at 1. Point
                        // (radius, 0) is hue 0 at full saturation.
                        for (yy in -wheelRadius..wheelRadius step 2) {
                            for (xx in -wheelRadius..wheelRadius step 2) {
                                val d = sqrt((xx*xx + yy*yy).toDouble())
                                if (d <= wheelRadius) {
                                    // Adding 360 before the modulo maps atan2's -180..180 range
                                    // onto 0..360.
                                    val hue = ((Math.toDegrees(atan2(yy.toDouble(), xx.toDouble())) + 360.0) % 360.0).toFloat()
                                    val sat = (d / wheelRadius).toFloat()
                                    val c = HueRecolor.hsvToRgb(hue / 360f, sat, 1f)
                                    context.method_25294(cx+xx, cy+yy, cx+xx+2, cy+yy+2, (0xFF000000 or c.toLong()).toInt())
                                }
                            }
                        }
                        wheelMarker()?.let { (mx, my) ->
                            // Crosshair marker at the selected color.
                            context.method_25294(mx - 3, my - 3, mx + 4, my + 4, 0xFF111111.toInt())
                            context.method_49601(mx - 3, my - 3, 7, 7, 0xFFFFFFFF.toInt())
                            context.method_25294(mx - 1, my - 5, mx + 2, my + 6, 0xFFFFFFFF.toInt())
                            context.method_25294(mx - 5, my - 1, mx + 6, my + 2, 0xFFFFFFFF.toInt())
                        }
                    }
                    if (colorError.isNotEmpty()) context.method_25303(field_22793, colorError, px+8, py+59, 0xFFFF6666.toInt())
                    colorField?.method_25394(context, mouseX, mouseY, delta)
                    for (widget in method_25396()) {
                        // Picker buttons are redrawn in this top layer so they show above the
                        // panel fill.
                        if (widget is class_4185 && widget.method_46426() >= px && widget.method_46426() < px + pickerW && widget.method_46427() >= py && widget.method_46427() < py + getPickerH()) widget.method_25394(context, mouseX, mouseY, delta)
                    }
                }
                context.method_51452()
            } finally {
                RenderSystem.enableDepthTest(); context.method_51448().method_22909()
            }
        }
    }

    /**
     * Closing returns to the screen that opened this one, which may be null.
     */
    override fun method_25419() { getMc().method_1507(parent) }
}
