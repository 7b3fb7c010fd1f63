package com.brarelin.client.gui

import com.brarelin.client.hue.HueConfig
import com.brarelin.client.hue.HueRecolor
import com.brarelin.client.hue.PreviewMeshPicker
import com.brarelin.client.hue.RawTexturePixels
import com.brarelin.data.HueMask
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_437
import net.minecraft.class_6367

/** Editor screen for painting hue zone masks onto a Pokémon texture, with a clickable 3D preview. */
class HueMaskScreen(
) : class_437(null) {

    private val pokemonId: UUID = previewPokemonId()

    // Texture being edited and its size.
    private var image: class_1011? = null
    private var texW = 0
    private var texH = 0

    private lateinit var textureKey: String
    private lateinit var mask: ByteArray // texW*texH, zone id per texel
    private var zone = 1
    private lateinit var drawTool: DrawTool
    private var brush = 2 // stamp size: 1 = 1x1 pixel, 2 = 3x3, 3 = 5x5, ...
    private var shapeSnapshot: ByteArray? = null
    private var filledShapes = false
    // Whether the current stroke erases instead of painting; set once when the stroke begins.
    private var eraseStroke = false

    // 3D preview viewport in screen coordinates.
    private var previewViewportX = 0
    private var previewViewportY = 0
    private var previewViewportW = 0
    private var previewViewportH = 0

    private var previewPaintMode = false // true while a pencil / line / rectangle / ellipse stroke paints through the preview
    private var previewStrokePartId = 0
    private lateinit var hover3dIndices: IntArray
    private var hover3d = false
    private var hover3dPartId = 0 // Which part hover3dIndices came from (bucket restricts its flood to it)
    private var previewScreenStartX = 0
    private var previewScreenStartY = 0
    private var previewScreenLastX = 0 // Last stamped cursor position (drag continuation resumes here)
    private var previewScreenLastY = 0

    private var hoverTexelX = -1
    private var hoverTexelY = -1
    private var hoverPulseFrame = 0

    private var previewPickerImage: class_1011? = null
    private var previewPickerTexture: class_1043? = null
    private val previewPickerTexId: class_2960 = previewPickerTexId(pokemonId)

    private var previewHoverImage: class_1011? = null
    private var previewHoverTexture: class_1043? = null
    private val previewHoverTexId: class_2960 = previewHoverTexId(pokemonId)

    private var previewPickFramebuffer: class_6367? = null
    private var previewPickReadback: class_1011? = null
    private var previewPickFramebufferW = 0
    private var previewPickFramebufferH = 0

    /** A paint stroke is in progress. */
    private var painting = false
    private var lastPreviewSampleNs = 0L
    private var pendingPreviewMask = false
    private var maskChangedSinceUpload = false

    /** The mask has been edited this session. */
    private var edited = false

    private var rx = 0

    private enum class DrawTool {
        PENCIL,
        LINE,
        RECTANGLE,
        ELLIPSE,
        FILL,
        LASSO
    }

    private fun previewBrushIndices(sx: Int, sy: Int, partId: Int): IntArray {
        if (partId == 0) return IntArray(0)
        // Several screen samples can land on the same texel, so the set removes duplicates while
        // keeping hit order.
        val out = LinkedHashSet<Int>()
        // Brush sizes map to a screen radius: brush 1 gives 0 (single sample), brush 2 gives 2,
        // and brush 3 gives 4. The radius is capped at 16.
        val sz = (brush - 1).coerceIn(0, 8) * 2
        // Brush 3 gives radius 4, inner radius 2 and sample step 2.
        val connectedSz = if (sz == 0) 0 else max(1, sz / 2) // Inner radius that may pick texels on other parts.
        // Larger brushes sample the screen disc sparsely.
        val step = when {
            sz <= 2 -> 1
            sz <= 6 -> 2
            else -> 3
        }
        for (ofy in -sz..sz step step) for (ofx in -sz..sz step step) {
            val d2 = ofx * ofx + ofy * ofy
            if (d2 > sz * sz) continue
            val spx = sx + ofx
            val spy = sy + ofy
            if (!inPreview(spx.toDouble(), spy.toDouble())) continue
            // Samples near the centre may hit any part; outer samples stay on the stroke's part.
            val allowCross = d2 <= connectedSz * connectedSz
            val uv = if (allowCross) {
                PreviewMeshPicker.pickExact(spx + 0.5, spy + 0.5)
            } else {
                PreviewMeshPicker.pickExactOnPart(spx + 0.5, spy + 0.5, partId)
            } ?: continue
            // A pick outside the texture is dropped; the rest become row-major mask indices.
            if (uv[0] in 0 until texW && uv[1] in 0 until texH) out.add(uv[1] * texW + uv[0])
        }
        return out.toIntArray()
    }

    private fun previewLine(ax: Int, ay: Int, bx: Int, by: Int) {
        val n = max(abs(bx - ax), abs(by - ay))
        if (n == 0) {
            stampPreview(ax, ay)
            return
        }
        // Stamps roughly every 3 screen pixels and always includes both endpoints. For example,
        // n=10 gives 4 steps and 5 stamps.
        val steps = max(1, (n + 2) / 3)
        for (i in 0..steps) {
            val f = i.toDouble() / steps
            stampPreview(Math.rint(ax + (bx - ax) * f).toInt(), Math.rint(ay + (by - ay) * f).toInt())
        }
    }

    private fun drawPreviewScreenShape(sx: Int, sy: Int, ex: Int, ey: Int) {
        val x1 = sx.coerceIn(previewViewportX, previewViewportX + previewViewportW - 1)
        val y1 = sy.coerceIn(previewViewportY, previewViewportY + previewViewportH - 1)
        val rawEx = ex.coerceIn(previewViewportX, previewViewportX + previewViewportW - 1)
        val rawEy = ey.coerceIn(previewViewportY, previewViewportY + previewViewportH - 1)
        // The constrained end is clamped again so the whole shape stays inside the viewport.
        val (cx, cy) = constrainedEnd(x1, y1, rawEx, rawEy)
        val x2 = cx.coerceIn(previewViewportX, previewViewportX + previewViewportW - 1)
        val y2 = cy.coerceIn(previewViewportY, previewViewportY + previewViewportH - 1)
        val lx = min(x1, x2)
        val rx = max(x1, x2)
        val ty = min(y1, y2)
        val by = max(y1, y2)
        when (drawTool) {
            DrawTool.LINE -> previewLine(x1, y1, x2, y2)
            DrawTool.RECTANGLE -> if (filledShapes) {
                // The sample step is chosen to keep the fill near 10,000 samples. A 300×200 box
                // gives ceil(√6)=3, so about 100×67 samples.
                val step = max(1, ceil(sqrt(((rx - lx + 1.0) * (by - ty + 1.0)) / 10000.0)).toInt())
                var y = ty
                while (y <= by) {
                    var x = lx
                    while (x <= rx) {
                        paintPreviewScreenPixel(x, y)
                        x += step
                    }
                    y += step
                }
            } else {
                previewLine(lx, ty, rx, ty)
                previewLine(rx, ty, rx, by)
                previewLine(rx, by, lx, by)
                previewLine(lx, by, lx, ty)
            }
            DrawTool.ELLIPSE -> {
                val cx = (lx + rx) / 2.0
                val cy = (ty + by) / 2.0
                // The 0.5 floor keeps the division below finite when the drag has zero width or
                // height.
                val rx0 = max(0.5, (rx - lx) / 2.0)
                val ry0 = max(0.5, (by - ty) / 2.0)
                if (filledShapes) {
                    val step = max(1, ceil(sqrt(((rx - lx + 1.0) * (by - ty + 1.0)) / 10000.0)).toInt())
                    var y = ty
                    while (y <= by) {
                        var x = lx
                        while (x <= rx) {
                            val nx = (x - cx) / rx0
                            val ny = (y - cy) / ry0
                            if (nx * nx + ny * ny <= 1.0) paintPreviewScreenPixel(x, y)
                            x += step
                        }
                        y += step
                    }
                } else {
                    // Uses at least 24 points, scaled by π × (width + height), which is about
                    // twice the perimeter length in pixels. That keeps the outline gap-free.
                    val steps = max(24, (Math.PI * (rx - lx + by - ty)).toInt())
                    for (i in 0..steps) {
                        val a = i * 2.0 * Math.PI / steps
                        stampPreview(Math.rint(cx + rx0 * cos(a)).toInt(), Math.rint(cy + ry0 * sin(a)).toInt())
                    }
                }
            }
            else -> {}
        }
    }

    private fun beginPreviewPaint(sx: Int, sy: Int, erase: Boolean) {
        // The hit is u, v and part id. A press that misses the model returns here, before any undo
        // entry or edit flag is set.
        val hit = PreviewMeshPicker.pickPart(sx + 0.5, sy + 0.5) ?: return
        previewStrokePartId = hit[2]
        eraseStroke = erase
        pushUndo()
        edited = true
        previewPaintMode = true
        previewScreenStartX = sx
        previewScreenStartY = sy
        previewScreenLastX = sx
        previewScreenLastY = sy
        // The lasso only records its start point; it paints nothing on press.
        if (drawTool == DrawTool.LASSO) {
            painting = false
            previewPaintMode = false
            return
        }
        if (drawTool == DrawTool.FILL) {
            // The bucket flood is limited to the texels of the clicked part and is uploaded at
            // once, since no drag follows.
            fill(hit[0], hit[1], PreviewMeshPicker.partTextureMask(hit[2]))
            painting = false
            previewPaintMode = false
            maskChangedSinceUpload = true
            pendingPreviewMask = true
            flushPreviewMask()
        } else {
            painting = true
            if (drawTool == DrawTool.PENCIL) stampPreview(sx, sy) else {
                // Shape tools redraw from this copy on every drag, so only the latest outline
                // stays in the mask.
                shapeSnapshot = mask.copyOf()
                drawPreviewScreenShape(sx, sy, sx, sy)
            }
        }
        // Keeps an already pending upload pending when this press changed the mask.
        pendingPreviewMask = pendingPreviewMask || maskChangedSinceUpload
        schedulePreviewMask()
        lastPreviewSampleNs = System.nanoTime()
    }

    private fun continuePreviewPaint(sx: Int, sy: Int) {
        if (drawTool == DrawTool.PENCIL) {
            // Joining the last stamped point to the cursor leaves no gaps when the mouse moves
            // fast.
            previewLine(previewScreenLastX, previewScreenLastY, sx, sy)
            previewScreenLastX = sx
            previewScreenLastY = sy
        } else if (drawTool != DrawTool.FILL) {
            restoreShapeSnapshot()
            drawPreviewScreenShape(previewScreenStartX, previewScreenStartY, sx, sy)
        }
        pendingPreviewMask = pendingPreviewMask || maskChangedSinceUpload
        schedulePreviewMask()
    }

    private fun ensurePreviewHoverTexture() {
        if (image == null || texW <= 0 || texH <= 0) return
        // The hover image and its texture are made and registered once, then reused for every
        // hover repaint.
        if (previewHoverImage == null) previewHoverImage = class_1011(texW, texH, true)
        if (previewHoverTexture == null) {
            previewHoverTexture = class_1043(previewHoverImage!!)
            mc.method_1531().method_4616(previewHoverTexId, previewHoverTexture!!)
        }
    }
    private fun ensurePreviewPickerTexture() {
        val src = image ?: return
        // Built only once; later calls keep the existing picker texture.
        if (previewPickerImage != null && previewPickerTexture != null) return
        val picker = class_1011(texW, texH, true)
        for (y in 0 until texH) for (x in 0 until texW) {
            val a = src.method_4311(x, y).toInt() and 0xFF
            // Encodes each opaque texel's own coordinates into its colour: red and green hold the
            // low bytes of x and y, and blue holds 1 + the 256-texel column block + 16 × the row
            // block. For example, x=300, y=10 gives red 44, green 10, blue 2. Blue is at least 1
            // on every opaque texel, so a picked 0 means no texel.
            val group = 1 + (x shr 8) + ((y shr 8) shl 4)
            // Transparent texels write 0, so they read back the same as empty background.
            val col = if (a == 0) 0 else abgr(x and 0xFF, y and 0xFF, group.coerceIn(1, 255), 0xFF)
            picker.method_4305(x, y, col)
        }
        previewPickerImage = picker
        previewPickerTexture = class_1043(picker)
        mc.method_1531().method_4616(previewPickerTexId, previewPickerTexture!!)
    }
    private fun ensurePreviewPickFramebuffer() {
        val w = mc.method_22683().method_4489()
        val h = mc.method_22683().method_4506()
        // Rebuilt only when the window size changes. The old framebuffer and readback are released
        // first.
        if (previewPickFramebuffer != null && previewPickFramebufferW == w && previewPickFramebufferH == h) return
        previewPickFramebuffer?.method_1238()
        previewPickReadback?.close()
        previewPickFramebuffer = class_6367(w, h, true, class_310.field_1703)
        previewPickFramebufferW = w
        previewPickFramebufferH = h
        // Clearing to all zero makes pixels that no mesh covers read back as "no texel".
        previewPickFramebuffer!!.method_1236(0f, 0f, 0f, 0f)
    }

    private fun updatePreviewHoverTexture() {
        if (hoverTexelX !in 0 until texW || hoverTexelY !in 0 until texH) return
        // setHoverTexel sets -1 to force a repaint; 0 means this texel is already drawn.
        if (hoverPulseFrame == 0) return // already repainted for this texel
        hoverPulseFrame = 0
        ensurePreviewHoverTexture()
        val hover = previewHoverImage ?: return
        val src = image ?: return
        // Clears the whole overlay to transparent before drawing the new highlight.
        hover.method_4326(0, 0, texW, texH, 0)
        val indices = ArrayList<Pair<Int, Int>>()
        if (drawTool == DrawTool.FILL) {
            val allowed = if (hover3d && hover3dPartId != 0) PreviewMeshPicker.partTextureMask(hover3dPartId) else null
            for (pos in fillIndices(hoverTexelX, hoverTexelY, allowed)) {
                val x = pos % texW; val y = pos / texW
                if ((src.method_4315(x, y) ushr 24) != 0) indices.add(x to y)
            }
        } else if (hover3d) {
            for (pos in hover3dIndices) {
                val x = pos % texW; val y = pos / texW
                if ((src.method_4315(x, y) ushr 24) != 0) indices.add(x to y)
            }
        } else {
            val r = if (drawTool == DrawTool.FILL) 0 else (brush - 1)
            for (y in (hoverTexelY - r).coerceAtLeast(0)..(hoverTexelY + r).coerceAtMost(texH - 1)) for (x in (hoverTexelX - r).coerceAtLeast(0)..(hoverTexelX + r).coerceAtMost(texW - 1)) {
                if ((drawTool == DrawTool.FILL || r == 0 || ((x - hoverTexelX) * (x - hoverTexelX) + (y - hoverTexelY) * (y - hoverTexelY)) <= r * r) && (src.method_4315(x, y) ushr 24) != 0) indices.add(x to y)
            }
        }
        // Uploads even when nothing is highlighted, so an old highlight is cleared.
        if (indices.isEmpty()) { previewHoverTexture?.method_4524(); return }
        // Previews the result on a copy: hovered texels get the current zone, and the texture is
        // recoloured with that mask. The real mask is left unchanged.
        val previewMask = this.mask.copyOf()
        for ((x, y) in indices) previewMask[y * texW + x] = zone.toByte()
        val toned = copyOriginalForPreview(src)
        val profile = HueConfig.profile(pokemonId).withMask(textureKey, HueMask(texW, texH, previewMask))
        // The hue recolour runs only when the raw pixel path returns false.
        if (!RawTexturePixels.apply(toned, profile.textures[textureKey])) HueRecolor.apply(toned, profile.hue, profile, textureKey)
        try {
            for ((x, y) in indices) {
                val argb = toned.method_4315(x, y)
                if ((argb ushr 24) != 0) hover.method_4305(x, y, if (drawTool == DrawTool.FILL) 0xAA00FFFF.toInt() else argb)
            }
        } finally {
            toned.close()
        }
        previewHoverTexture?.method_4524()
    }

    private fun setHoverTexel(tx: Int, ty: Int) {
        // Coordinates outside the texture become -1, so leaving the texture clears the hover.
        val ntx = if (tx in 0 until texW) tx else -1
        val nty = if (ty in 0 until texH) ty else -1
        if (hoverTexelX == ntx && hoverTexelY == nty) return
        hoverTexelX = ntx
        hoverTexelY = nty
        hoverPulseFrame = -1
        if (ntx >= 0 && nty >= 0) updatePreviewHoverTexture()
    }

}
