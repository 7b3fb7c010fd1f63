package com.brarelin.client.gui

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.brarelin.client.hue.HueConfig
import com.brarelin.client.hue.HuePresetStore
import com.brarelin.client.hue.HueRecolor
import com.brarelin.client.hue.RawTexturePixels
import com.brarelin.data.HueMask
import com.brarelin.data.HueProfile
import com.brarelin.data.ZoneStyle
import java.util.ArrayDeque
import java.util.UUID
import net.minecraft.class_1011
import net.minecraft.class_2561
import net.minecraft.class_342
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

class HueMaskScreen(private val pokemonId: UUID) : class_437(class_2561.method_43473()) {

    private var image: class_1011? = null
    private var overlay: class_1011? = null
    private var livePreviewImage: class_1011? = null
    private var overlayDirty: Boolean = false
    private var texW: Int = 0
    private var texH: Int = 0
    private var textureKey: String = ""

    private var mask: ByteArray = ByteArray(0)
    private val undo = ArrayDeque<ByteArray>()
    private val redoHistory = ArrayDeque<ByteArray>()
    private var zone = 0
    private var drawTool = DrawTool.PENCIL
    private var brush = 0
    private var shapeSnapshot: ByteArray? = null

    private var eraseStroke = false

    private enum class DrawTool { PENCIL, LINE, RECTANGLE, ELLIPSE, FILL, LASSO }

    /** Rotation applied to the model preview widget. */
    private var previewRotationX = 0
    private var previewRotationY = 0
    private var previewWidget: ModelWidget? = null

    private var hoverTexelX = 0
    private var hoverTexelY = 0
    private var hoverPulseFrame = 0

    /** Pending zone-remove confirmation dialog target. */
    private var pendingDeleteZone: Int = -1

    private var presetName = ""
    private var saveNameBase = ""
    private var presetField: class_342? = null
    private var presetStatus = ""
    private var colorPickerOpen = false
    private var colorSampling = false
    private var colorHex = ""
    private var colorError = ""
    private var colorWheelOpen: Boolean = false
    private var colorField: class_342? = null

    // Canvas size and view transform (zoom and pan) of the texture editor.
    private var cW = 0
    private var cH = 0
    private var scale = 0f
    private var offX = 0f
    private var offY = 0f
    private var fitScale = 0f

    private var lastPreviewUploadNs = 0L

    // Dirty flags that throttle mask uploads to the live preview.
    private var pendingPreviewMask = false
    private var maskChangedSinceUpload = false

    private var lastX = -1
    private var lastY = -1

    /** Applies the stored rotation to the model preview. */
    private fun updatePreviewRotation() {
        previewWidget?.rotationVector?.set(previewRotationX.toFloat(), previewRotationY.toFloat(), 0f)
    }

    private fun requestRemoveZone() {
        val p = HueConfig.profile(pokemonId)
        // Mask values below 2 are not profile zones: mask value z selects zones[z - 2], so the
        // first profile zone is value 2.
        val idx = zone - 2
        // The last remaining zone can never be removed.
        if (idx !in p.zones.indices || p.zones.size <= 1) return
        // Ask for confirmation only if a saved mask or the current mask has pixels in this zone; empty zones go at once.
        val hasPaintedPixels = p.masks.values.any { m -> m.data.any { it.toInt() == zone } }
            || mask.any { it.toInt() == zone }
        if (hasPaintedPixels) {
            pendingDeleteZone = idx
            method_41843()
        } else {
            pendingDeleteZone = idx
            // completeRemoveZone reads its target from pendingDeleteZone, so the field is set even
            // when no confirmation is asked.
            completeRemoveZone(true)
        }
    }

    /** Removes the pending zone if confirmed and reloads the mask of the current texture. */
    private fun completeRemoveZone(confirm: Boolean) {
        val idx = pendingDeleteZone
        pendingDeleteZone = -1
        if (confirm && idx >= 0) {
            val oldZoneId = 2 + idx
            val updated = HueConfig.profile(pokemonId).withRemovedZone(idx)
            HueConfig.update(pokemonId, updated)
            val lastZone = (2 + updated.zones.size - 1)
            zone = when {
                // The selection falls back to value 2 when its zone was removed, and values above
                // the removed zone shift down by one to follow the reindexed list.
                zone == oldZoneId -> minOf(2, lastZone)
                zone > oldZoneId -> zone - 1
                else -> zone
            }
            val i = updated.masks[textureKey]
            // The stored mask is reused only when its size matches the loaded texture; otherwise
            // editing restarts from an all-zero mask.
            mask = if (i != null && i.width == texW && i.height == texH) i.data.copyOf() else ByteArray(texW * texH)
            rebuildOverlay()
            updateLivePreview()
        }
        method_41843()
    }

    private fun openSaveLoadChoice(save: Boolean) {
        mc.method_1507(HueFileActionScreen(
            this,
            save,
            { if (save) savePreset() else loadPreset() },
            { if (save) exportPreset() else importPreset() }
        ))
    }

    private fun advanceSaveName() {
        presetName = HuePresetStore.nextAvailableName(saveNameBase)
        presetField?.method_1852(presetName)
    }

    /** Save preset: saves the current profile under the sanitized name, then moves on to the next free name. */
    private fun savePreset() {
        val n = HuePresetStore.safeName(presetName)
        if (n.isBlank()) {
            presetStatus = "Enter a preset name"
            return
        }
        presetName = n
        // Pending strokes are flushed into the profile first, so the saved preset includes them.
        applyMask()
        val ok = HuePresetStore.save(pokemonId, n, HueConfig.profile(pokemonId))
        if (ok) {
            HueConfig.commit()
            // The name advances only after a successful save, so a retry reuses the same name.
            advanceSaveName()
        }
        presetStatus = if (ok) "Saved: $n" else "Save failed"
    }

    private fun loadPreset() {
        mc.method_1507(HueSavedPresetBrowserScreen(this, pokemonId) { n ->
            loadPresetNamed(this, n)
        })
    }

    /** Export preset: export currently edited pattern to png. */
    private fun exportPreset() {
        val n = HuePresetStore.safeName(presetName)
        if (n.isBlank()) {
            presetStatus = "Enter a preset name"
            return
        }
        applyMask()
        val scratch = image?.let { copyOriginalForPreview(it) }
        if (scratch == null) {
            presetStatus = "Nothing to export"
            return
        }
        val profile = HueConfig.profile(pokemonId)
        // When the raw texture pixels cannot be applied, the export falls back to the hue
        // recolour.
        if (!RawTexturePixels.apply(scratch, profile.textures[textureKey])) {
            HueRecolor.apply(scratch, profile.hue, profile, textureKey)
        }
        val ok = HuePresetStore.export(n, HueConfig.profile(pokemonId), scratch)
        // The scratch image is closed whether or not the export succeeded.
        scratch.close()
        if (ok) advanceSaveName()
        presetStatus = if (ok) "Exported PNG: $n" else "Export failed"
    }

    /** Import preset: opens the PNG preset browser for the current texture size. */
    private fun importPreset() {
        if (texW <= 0 || texH <= 0) {
            presetStatus = "No texture loaded"
            return
        }
        mc.method_1507(HuePresetBrowserScreen(this, texW, texH) { n, tex ->
            importPresetNamed(this, n, tex)
        })
    }

    private fun applyLoadedPreset(profile: HueProfile) {
        // The mask for this texture is preferred; otherwise any mask of the same size is used.
        val sameMask = profile.masks[textureKey]
            ?: profile.masks.values.firstOrNull {
                it.width == texW && it.height == texH
            }
        // A mask of a different size is ignored, and the profile is stored unchanged.
        val compatible = if (sameMask != null && sameMask.width == texW && sameMask.height == texH) {
            profile.withMask(textureKey, HueMask(texW, texH, sameMask.data.copyOf()))
        } else {
            profile
        }
        HueConfig.update(pokemonId, compatible)
        mask = if (sameMask != null && sameMask.width == texW && sameMask.height == texH) {
            sameMask.data.copyOf()
        } else {
            ByteArray(texW * texH)
        }
        rebuildOverlay()
        updateLivePreview()
        HueConfig.commit()
        method_41843()
    }

    /** Resets the zoom to the fit scale and centres the texture in the canvas. */
    private fun fitView() {
        scale = fitScale
        // For example, cW 400, texW 64 and scale 4 give offX = (400 - 256) / 2 = 72.
        offX = (cW - texW * scale) / 2f
        offY = (cH - texH * scale) / 2f
    }

    private fun setStyle(index: Int, style: ZoneStyle) {
        hoverPulseFrame = -1
        HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withZone(index, style))
        updateLivePreview()
        if (hoverTexelX >= 0 && hoverTexelY >= 0) updatePreviewHoverTexture()
    }

    private fun applyHexColor() {
        val value = colorHex.trim().removePrefix("#")
        // Exactly six hex digits are required. The "#" is optional, and three-digit shorthand is
        // rejected.
        val validHex = if (value.matches(Regex("[0-9a-fA-F]{6}"))) value else null
        val rgb = validHex?.toIntOrNull(16)
        val idx = zone - 2
        val oldStyle = HueConfig.profile(pokemonId).zones.getOrNull(idx)
        if (rgb == null || oldStyle == null) {
            colorError = "Invalid HEX or zone"
            return
        }
        // The new style keeps hue, sat and emissive from the old style and stores the parsed rgb.
        setStyle(
            idx,
            ZoneStyle(
                oldStyle.hue,
                true,
                oldStyle.sat,
                100,
                oldStyle.emissive,
                100,
                rgb
            )
        )
        colorSampling = false
        colorPickerOpen = false
        colorWheelOpen = false
        colorField = null
        method_41843()
    }

    private fun sampleHexAt(tx: Int, ty: Int): Boolean {
        val src = livePreviewImage ?: image ?: return false
        if (tx !in 0 until texW || ty !in 0 until texH) return false
        val c = src.method_4315(tx, ty)
        // Fully transparent texels give no colour, so clicking empty canvas leaves the picker
        // closed.
        if (c ushr 24 == 0) return false
        // The pixel keeps red in the low byte and blue in bits 16–23, so they are swapped to get
        // 0xRRGGBB; for example, 0xFF3366CC gives "#CC6633".
        val rgb = ((c and 0xFF) shl 16) or (c and 0xFF00) or ((c ushr 16) and 0xFF)
        colorHex = "#%06X".format(rgb)
        colorPickerOpen = true
        colorSampling = false
        method_41843()
        return true
    }

    // Mask/Tool

    /** Snapshots the mask for undo (at most 25 steps) and clears the redo history. */
    private fun pushUndo() {
        redoHistory.clear()
        undo.addLast(mask.copyOf())
        // Only the 25 most recent snapshots are kept.
        if (undo.size > 25) undo.removeFirst()
    }

    private fun undo() {
        val snap = undo.pollLast() ?: return
        redoHistory.addLast(mask.copyOf())
        mask = snap
        rebuildOverlay()
        maskChangedSinceUpload = true
        pendingPreviewMask = true
        // Undo and redo flush at once, bypassing the 90 ms throttle.
        flushPreviewMask()
        hoverPulseFrame = -1
    }

    private fun redo() {
        val snap = redoHistory.pollLast() ?: return
        undo.addLast(mask.copyOf())
        mask = snap
        rebuildOverlay()
        maskChangedSinceUpload = true
        pendingPreviewMask = true
        flushPreviewMask()
        hoverPulseFrame = -1
    }

    private fun clearMask() {
        if (image == null) return
        pushUndo()
        mask.fill(0)
        rebuildOverlay()
        maskChangedSinceUpload = true
        pendingPreviewMask = true
        flushPreviewMask()
        hoverPulseFrame = -1
    }

    private fun applyMask() {
        if (image == null) return
        flushPreviewMask()
    }

    private fun flushPreviewMask() {
        if (image == null || !maskChangedSinceUpload && !pendingPreviewMask) return
        hoverPulseFrame = -1
        // The mask is copied so later strokes do not write into the array held by the profile.
        val m = HueMask(texW, texH, mask.copyOf())
        HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withMask(textureKey, m))
        updateLivePreview()
        pendingPreviewMask = false
        maskChangedSinceUpload = false
        lastPreviewUploadNs = System.nanoTime()
    }

    private fun schedulePreviewMask() {
        if (!maskChangedSinceUpload) return
        pendingPreviewMask = true
        val now = System.nanoTime()
        // Live-preview uploads are throttled to one per 90 ms. A skipped change keeps
        // pendingPreviewMask set, so a later flush still sends it.
        if (now - lastPreviewUploadNs >= 90_000_000L) flushPreviewMask()
    }

    private fun setPixel(x: Int, y: Int, z: Int) {
        if (x !in 0 until texW || y !in 0 until texH) return
        val i = y * texW + x
        // Skipping unchanged pixels keeps the dirty flags clear when a stroke repaints the same
        // zone.
        if (mask[i].toInt() == z) return
        mask[i] = z.toByte()
        maskChangedSinceUpload = true
        overlay?.method_4305(x, y, overlayColour(z))
        overlayDirty = true
    }

    private fun stamp(tx: Int, ty: Int) {
        // A brush of size n paints a disc of radius n - 1: size 1 sets one pixel, and size 3 sets
        // 13 pixels. A size of 0 or less gives an empty range and paints nothing.
        val r = brush - 1
        for (dy in -r..r) for (dx in -r..r) if (dx * dx + dy * dy <= r * r) {
            setPixel(tx + dx, ty + dy, if (eraseStroke) 0 else zone)
        }
    }

    /** Rasterize a drag as a line so fast mouse movement never leaves gaps in the stroke. */
    private fun strokeTo(tx: Int, ty: Int) {
        // lastX below zero marks the first point of a stroke, so it must be reset to -1 before
        // each new stroke.
        if (lastX < 0) {
            stamp(tx, ty)
        } else {
            var x0 = lastX
            var y0 = lastY
            val dx = kotlin.math.abs(tx - x0)
            val dy = kotlin.math.abs(ty - y0)
            val sx = if (x0 < tx) 1 else -1
            val sy = if (y0 < ty) 1 else -1
            // This is a Bresenham walk that stamps every step, both ends included, so consecutive
            // mouse samples join without gaps.
            var err = dx - dy
            while (true) {
                stamp(x0, y0)
                if (x0 == tx && y0 == ty) break
                val e2 = 2 * err
                if (e2 > -dy) { err -= dy; x0 += sx }
                if (e2 < dx) { err += dx; y0 += sy }
            }
        }
        lastX = tx; lastY = ty
    }

    private fun restoreShapeSnapshot() {
        val snap = shapeSnapshot ?: return
        // Shape tools redraw from this snapshot on every drag. The copy keeps the snapshot intact
        // for the next redraw.
        mask = snap.copyOf()
        rebuildOverlay()
    }

    private fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) {
        var x0 = x1
        var y0 = y1
        val dx = kotlin.math.abs(x2 - x1)
        val dy = kotlin.math.abs(y2 - y1)
        val sx = if (x1 < x2) 1 else -1
        val sy = if (y1 < y2) 1 else -1
        var err = dx - dy
        while (true) {
            stamp(x0, y0)
            if (x0 == x2 && y0 == y2) break
            val e2 = 2 * err
            if (e2 > -dy) { err -= dy; x0 += sx }
            if (e2 < dx) { err += dx; y0 += sy }
        }
    }

    private fun shiftHeld(): Boolean =
        GLFW.glfwGetKey(mc.method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ||
            GLFW.glfwGetKey(mc.method_22683().method_4490(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS

    private fun constrainedEnd(x1: Int, y1: Int, x2: Int, y2: Int): Pair<Int, Int> {
        // Shift squares only rectangles and ellipses; lines are left unconstrained.
        if (!shiftHeld() || drawTool != DrawTool.RECTANGLE && drawTool != DrawTool.ELLIPSE) {
            return x2 to y2
        }
        val dx = x2 - x1
        val dy = y2 - y1
        // For example, a start of (10,10) and an end of (14,7) give a side of 4 and a new end of
        // (14,6).
        val side = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
        return (x1 + if (dx < 0) -side else side) to (y1 + if (dy < 0) -side else side)
    }

    private fun ellipseContains(x: Int, y: Int, left: Int, top: Int, right: Int, bottom: Int): Boolean {
        // The bounds are inclusive. For example, left 0 and right 3 give rx 2.0 and cx 1.5.
        val rx = (right - left + 1) / 2.0
        val ry = (bottom - top + 1) / 2.0
        val cx = (left + right) / 2.0
        val cy = (top + bottom) / 2.0
        val nx = (x - cx) / rx
        val ny = (y - cy) / ry
        // The small tolerance keeps texels that lie exactly on the edge despite floating-point
        // rounding.
        return nx * nx + ny * ny <= 1.000000001
    }
}
