package com.brarelin.client.gui

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import net.minecraft.class_1011
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import kotlin.math.floor
import kotlin.math.max

class HueMaskScreen : class_437(class_2561.method_43470("Hue-Mask Editor")) {
    private var image: class_1011? = null
    private var shapeStartX = -1; private var shapeStartY = -1; private var shapeSnapshot: ByteArray? = null; private val lassoPoints = mutableListOf<Pair<Int, Int>>()
    private var lassoPreviewX = -1; private var lassoPreviewY = -1

    private var drawTool = DrawTool.PENCIL

    private var eraseStroke = false; private var previewDrag = false; private var previewPanDrag = false; private var previewPanX = 0; private var previewPanY = 0
    private var modelSizePx = 0
    private var previewViewportX = 0; private var previewViewportY = 0; private var previewViewportW = 0; private var previewViewportH = 0
    private var previewRotationX = 0; private var previewRotationY = 180
    private var cameraPresetIndex = 0; private var cameraMenuOpen = false
    private val cameraButtonWidth = 38
    private var trackCursor = true
    private var previewWidget: ModelWidget? = null
    private var textureDrawEnabled = false
    private var animationMenuOpen = false; private var animationPoseName: String? = null
    private var animationActionName: String? = null; private var animationPaused = false; private var animationPausedAtSeconds = 0f; private var animationActionAppliedState: Any? = null; private var animationLoopInstance: Any? = null; private var animationLoopLastStartNs = 0L; private var animationReplayDurationNs = 0L; private var animationPauseStartedNs = 0L
    private var animationMenuPage = 0
    private var animationPoseChoices = emptyList<String>()
    private var animationMessage = "Ready to pose"
    private var previewDrawEnabled = true
    private var previewPaintMode = false; private var previewStrokePartId = 0; private var previewScreenStartX = -1; private var previewScreenStartY = -1; private var previewScreenLastX = -1; private var previewScreenLastY = -1
    private var zonePageField: class_342? = null
    private var pendingDeleteZone = -1
    private var colorPickerOpen = false; private var colorSampling = false; private var colorWheelOpen = false; private var colorField: class_342? = null
    private val pickerW = 250
    /**
     * From the texel formulas, cX..cH is the canvas rectangle on screen, scale is screen pixels
     * per texel and offX/offY is the pan. For example, with cX=100, offX=20, scale=4 and mx=130,
     * the texel column is floor(10/4) = 2.
     */
    private var cX = 0; private var cY = 0; private var cW = 0; private var cH = 0; private var scale = 1f; private var offX = 0f; private var offY = 0f
    private var painting = false; private var lastPreviewSampleNs = 0L; private var panning = false; private var edited = false; private var lastX = -1
    private enum class DrawTool { PENCIL, LINE, RECTANGLE, ELLIPSE, FILL, LASSO }


    private fun handleAnimationClick(mouseX: Double, mouseY: Double): Boolean {
        // Returning false when the menu is too short or the click lands outside lets the other
        // click handlers run.
        val menu = animationMenuBounds(); val x = menu[0]; val y = menu[1]; val w = menu[2]; val h = menu[3]; if (h < 65 || mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) return false
        val nextY = y + h - 17
        if (handleAnimationClickHit(mouseY, y, h, nextY)) {
            // The pager row splits into a back zone (left 28 px) and a forward zone (right 28 px).
            // A click in the middle is consumed without effect.
            if (mouseX < x + 28) {
                changeAnimationPage(-1)
            } else if (mouseX >= x + w - 28) {
                changeAnimationPage(1)
            }
            return true
        }
        if (handleAnimationClickHit(mouseY, y, h, y + 18)) {
            if (!animationPaused) {
                animationPausedAtSeconds = previewWidget?.state?.animationSeconds ?: 0f
                animationPaused = true
                animationPauseStartedNs = System.nanoTime()
                animationMessage = "Paused"
            } else {
                // Shift the loop start forward by the paused time so the looping action's replay
                // timing ignores the pause. For example, a 2 s pause moves the start 2 s later.
                // This only applies while an action is looping.
                if (animationActionName != null && animationPauseStartedNs > 0L) animationLoopLastStartNs += System.nanoTime() - animationPauseStartedNs
                animationPauseStartedNs = 0L
                animationPaused = false
                animationMessage = "Playing"
            }
            return true
        }
        if (handleAnimationClickHit(mouseY, y, h, y + 36)) {
            val state = previewWidget?.state
            if (state != null) runCatching {
                state.activeAnimations.clear()
                // Cry toggles: a second press while cry loops clears it and stops. Both paths
                // clear the running animations first, and a failure only changes the message.
                val stop = animationActionName == "cry"
                if (!stop) state.addFirstAnimation(setOf("cry"))
                animationActionName = if (stop) null else "cry"
                animationActionAppliedState = if (stop) null else state
                animationLoopInstance = if (stop) null else state.activeAnimations.firstOrNull()
                animationLoopLastStartNs = System.nanoTime()
                animationReplayDurationNs = previewActionDurationNs(animationLoopInstance)
                animationMessage = if (stop) "Stopped: cry" else "Looping: cry"
            }.onFailure { animationMessage = "Cry unavailable" }
            // Any Cry press resumes playback, even when it failed.
            animationPaused = false
            return true
        }
        // Row positions (first at y + 56, 17 px apart) must match the rendering so hits line up
        // with the drawn rows.
        val firstChoiceY = y + 56; val pageSize = animationPageSize()
        // For example, page 2 with a page size of 5 drops 10 choices and shows choices 10 to 14.
        val pageChoices = animationPoseChoices.drop(animationMenuPage * pageSize).take(pageSize)
        pageChoices.forEachIndexed { index, choice ->
            if (handleAnimationClickHit(mouseY, y, h, firstChoiceY + index * 17)) {
                if (choice.startsWith("Anim: ")) playPreviewAnimation(choice.removePrefix("Anim: "))
                else if (choice.startsWith("Pose: ")) {
                    animationPoseName = choice.removePrefix("Pose: ")
                    // Choosing a pose drops any looping action so it cannot override the pose.
                    animationActionName = null; animationActionAppliedState = null; animationLoopInstance = null; previewWidget?.state?.activeAnimations?.clear()
                    applyAnimationPose()
                    animationMessage = "Pose: ${animationPoseName ?: "unavailable"}"
                }
                return true
            }
        }
        // Any click inside the menu is consumed, even between rows, so it never reaches the
        // preview underneath.
        return true
    }

    private fun renderAnimationMenu(context: class_332) {
        val menu = animationMenuBounds(); val x = menu[0]; val y = menu[1]; val w = menu[2]; val h = menu[3]; if (h < 65) return
        // The scissor is released in finally so that a failure while drawing does not clip the
        // rest of the frame.
        context.method_44379(x, y, x + w, y + h)
        try {
            context.method_25294(x, y, x + w, y + h, -15395563); context.method_49601(x, y, w, h, -1)
            context.method_25303(field_22793, "Animations", x + 5, y + 5, 0xFFFFFF)
            renderAnimationMenuLine(y, h, context, x, w, this, y + 18, if (animationPaused) "Play" else "Pause")
            renderAnimationMenuLine(y, h, context, x, w, this, y + 36, "Cry")
            val pageSize = animationPageSize(); val pageChoices = animationPoseChoices.drop(animationMenuPage * pageSize).take(pageSize)
            pageChoices.forEachIndexed { index, choice -> renderAnimationMenuLine(y, h, context, x, w, this, y + 56 + index * 17, choice, choice == "Pose: $animationPoseName" || choice == "Anim: $animationActionName") }
            if (pageChoices.isEmpty() && h > 78) context.method_25303(field_22793, "No entries", x + 5, y + 58, -5592406)
            val nextY = y + h - 17
            if (nextY + 16 <= y + h) { context.method_25294(x + 3, nextY, x + w - 3, nextY + 16, -12500671); context.method_25303(field_22793, "<", x + 9, nextY + 4, if (animationMenuPage > 0) -1 else -7829368); context.method_25300(field_22793, "${animationMenuPage + 1}/${animationLastPage() + 1}", x + w / 2, nextY + 4, -1); context.method_25303(field_22793, ">", x + w - 17, nextY + 4, if (animationMenuPage < animationLastPage()) -1 else -7829368) }
        } finally {
            context.method_44380()
        }
    }

    // Screen coordinates to texture pixel coordinates, taking pan offset and zoom into account.
    private fun texelX(mx: Double) = floor((mx - cX - offX) / scale).toInt()
    /**
     * floor rather than truncation keeps positions left of or above the image negative. For
     * example, -0.5 becomes -1 rather than 0, so they never land on row or column 0.
     */
    private fun texelY(my: Double) = floor((my - cY - offY) / scale).toInt()
    private fun inCanvas(mx: Double, my: Double) = image != null && mx >= cX && my >= cY && mx < cX + cW && my < cY + cH

    private fun inPreview(mx: Double, my: Double) = previewWidget != null && mx >= previewViewportX && mx < previewViewportX + previewViewportW && my >= previewViewportY && my < previewViewportY + previewViewportH

    override fun method_25402(mx: Double, my: Double, button: Int): Boolean {
        // A click on the zone page field focuses it. A click anywhere else first commits any
        // pending page edit, then falls through to normal handling.
        zonePageField?.let { if (mx >= it.method_46426() && mx < it.method_46426() + it.method_25368() && my >= it.method_46427() && my < it.method_46427() + it.method_25364()) { method_25395(it); it.method_25365(true); it.method_25402(mx, my, button); return true } ; finishZonePageEdit(true) }
        if (pendingDeleteZone >= 0) return super.method_25402(mx, my, button)
        // Sampling takes precedence over every tool. A preview click that hits no texel is still
        // consumed.
        if (colorSampling && button == 0) { if (inCanvas(mx, my)) return sampleHexAt(texelX(mx), texelY(my)); if (inPreview(mx, my)) { pickPreviewTexel(mx.toInt(), my.toInt(), true)?.let { return sampleHexAt(it.first, it.second) }; return true } }
        if (colorPickerOpen) {
            // While the picker is open it is modal: clicks only reach its own widgets.
            if (button != 0) return true
            // Clicks outside the open picker are swallowed as well.
            val ax = pickerX(); val ay = pickerY(); if (mx < ax || mx >= ax+pickerW || my < ay || my >= ay+getPickerH()) return true
            if (mx >= swatchX() && mx < swatchX()+18 && my >= swatchY() && my < swatchY()+18) { colorWheelOpen = !colorWheelOpen; method_41843(); return true }
            if (colorWheelOpen && selectWheelColor(mx, my)) return true
            colorField?.let { if (mx >= it.method_46426() && mx < it.method_46426() + it.method_25368() && my >= it.method_46427() && my < it.method_46427() + it.method_25364()) { method_25395(it); it.method_25365(true); it.method_25402(mx, my, button); return true } }
            // When buttons overlap, the last one in children wins. Only buttons lying inside the
            // picker are considered.
            method_25396().filterIsInstance<class_4185>().lastOrNull { it.method_46426() >= ax && it.method_46426() < ax+pickerW && it.method_46427() >= ay && it.method_46427() < ay+getPickerH() && mx >= it.method_46426() && mx < it.method_46426()+it.method_25368() && my >= it.method_46427() && my < it.method_46427()+it.method_25364() }?.let { return it.method_25402(mx, my, button) }
            return true
        }
        if (button == 0 && previewWidget != null && mx >= cameraMenuX() && mx < cameraMenuX() + cameraButtonWidth && my >= previewViewportY + 3 && my < previewViewportY + 17) { cameraMenuOpen = !cameraMenuOpen; return true }
        if (cameraMenuOpen && button == 0) {
            if (handleCameraMenuClick(mx, my)) return true
        }
        if (animationMenuOpen && button == 0) { if (handleAnimationClick(mx, my)) return true }
        if (button == 0) {
            if (previewWidget != null) {
                // Turning preview drawing on stops cursor tracking, and any toggle cancels drags
                // and strokes in progress.
                if (mx >= previewViewportX + previewViewportW - 41 && mx < previewViewportX + previewViewportW - 3 && my >= previewViewportY + 4 && my < previewViewportY + 20) { previewDrawEnabled = !previewDrawEnabled; if (previewDrawEnabled) trackCursor = false; previewDrag = false; previewPanDrag = false; previewPaintMode = false; painting = false; method_41843(); return true }
            }
        }
        if (inPreview(mx, my)) {
            if (previewDrawEnabled && (button == 0 || button == 1)) {
                beginPreviewPaint(mx.toInt(), my.toInt(), button == 1)
                return true
            }
            when (button) {
                0 -> { previewDrag = true; if (trackCursor) { trackCursor = false; method_41843() }; return true }
                1, 2 -> { previewPanDrag = true; return true }
            }
        }
        if (button == 0 && mx >= cX + cW - 41 && mx < cX + cW - 3 && my >= cY + 3 && my < cY + 17) { textureDrawEnabled = !textureDrawEnabled; painting = false; panning = false; method_41843(); return true }

        if (inCanvas(mx, my)) {
            when (button) {
                // With texture drawing off, left and right drag pan the canvas instead of
                // painting.
                0 -> { if (!textureDrawEnabled) { panning = true; return true }; previewPaintMode = false; beginPaintAt(texelX(mx), texelY(my), false); return true }
                1 -> { previewPaintMode = false; if (textureDrawEnabled) beginPaintAt(texelX(mx), texelY(my), true) else panning = true; return true }
                2 -> { panning = true; return true }
            }
        }
        return super.method_25402(mx, my, button)
    }

    override fun method_25403(mx: Double, my: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (colorPickerOpen && colorWheelOpen && button == 0) { selectWheelColor(mx, my); return true }
        // Preview strokes are sampled at a limited rate; shapes need fewer samples than the pencil.
        if (previewPaintMode && painting && (button == 0 || button == 1)) { val now = System.nanoTime(); val rate = if (drawTool == DrawTool.PENCIL) 45_000_000L else 85_000_000L; if (now - lastPreviewSampleNs >= rate) { lastPreviewSampleNs = now; continuePreviewPaint(mx.toInt(), my.toInt()) }; return true }
        // Rotation is 1.5 degrees per pixel. mod keeps yaw in 0..359 even for negatives (10 - 15 =
        // -5 becomes 355), and pitch is clamped to straight up or down. A manual drag no longer
        // matches any camera preset.
        if (previewDrag && button == 0) { previewRotationY = (previewRotationY - (deltaX * 1.5).toInt()).mod(360); previewRotationX = (previewRotationX + (deltaY * 1.5).toInt()).coerceIn(-90, 90); cameraPresetIndex = -1; updatePreviewRotation(); return true }
        // The pan limit is the larger of the viewport and three model sizes. For example, a 200 px
        // viewport and a 100 px model allow ±300.
        if (previewPanDrag && (button == 1 || button == 2)) { val limitX = max(previewViewportW, modelSizePx * 3); val limitY = max(previewViewportH, modelSizePx * 3); previewPanX = (previewPanX + deltaX.toInt()).coerceIn(-limitX, limitX); previewPanY = (previewPanY + deltaY.toInt()).coerceIn(-limitY, limitY); return true }
        // Canvas drags are ignored during a preview stroke, because its points come from the
        // preview instead.
        if (painting && (button == 0 || button == 1)) { if (previewPaintMode) return true; continuePaintAt(texelX(mx), texelY(my)); return true }; if (panning) { offX += deltaX.toFloat(); offY += deltaY.toFloat(); return true }
        return super.method_25403(mx, my, button, deltaX, deltaY)
    }

    override fun method_25406(mx: Double, my: Double, button: Int): Boolean {
        // Capture this before the release handling clears edited, because the mask flush at the
        // end depends on it.
        val wasEditing = edited

        // Samples are rate-limited during the drag, so the pencil adds the release point here to
        // avoid losing the last segment.
        if ((button == 0 || button == 1) && painting && previewPaintMode && drawTool == DrawTool.PENCIL) continuePreviewPaint(mx.toInt(), my.toInt())
        when (button) {
            0, 1 -> {
                // Shape tools restore the pre-stroke snapshot before drawing the final shape once.
                // Without this, every rubber-band preview drawn during the drag would stay in the
                // mask.
                if (painting && previewPaintMode && drawTool != DrawTool.PENCIL && drawTool != DrawTool.FILL) { restoreShapeSnapshot(); drawPreviewScreenShape(previewScreenStartX, previewScreenStartY, mx.toInt(), my.toInt()); applyMask() }
                else if (painting && drawTool == DrawTool.LASSO) { restoreShapeSnapshot(); val endX = texelX(mx); val endY = texelY(my); if (lassoPoints.lastOrNull() != (endX to endY)) lassoPoints.add(endX to endY); applyLassoSelection(lassoPoints); applyMask() }
                else if (painting && drawTool != DrawTool.PENCIL && drawTool != DrawTool.FILL && shapeStartX >= 0) { restoreShapeSnapshot(); drawShape(shapeStartX, shapeStartY, texelX(mx), texelY(my)); applyMask() }
                painting = false; lastX = -1; edited = false
                shapeSnapshot = null; shapeStartX = -1; shapeStartY = -1
                lassoPoints.clear(); lassoPreviewX = -1; lassoPreviewY = -1
                previewPaintMode = false
                previewStrokePartId = 0
                previewScreenStartX = -1; previewScreenStartY = -1
                previewScreenLastX = -1; previewScreenLastY = -1
            }
            else -> {}
        }

        if (button == 0) previewDrag = false
        when (button) {
            1, 2 -> previewPanDrag = false
        }
        if (button == 2) panning = false
        if (wasEditing && (button == 0 || button == 1)) flushPreviewMask()
        // This is cleared on any button release.
        eraseStroke = false
        return super.method_25406(mx, my, button)
    }

}
