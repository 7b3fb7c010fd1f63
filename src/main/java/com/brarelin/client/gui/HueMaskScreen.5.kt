package com.brarelin.client.gui

import com.brarelin.client.hue.PreviewMeshPicker
import net.minecraft.class_1011
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class HueMaskScreen(private val part: Part? = null) : class_437(class_2561.method_43470("Paint Hue Mask")) {
    private var image: class_1011? = null
    private var texW = 0
    private var texH = 0
    private var mask: ByteArray = ByteArray(0)
    private var zone = 0
    private var drawTool = DrawTool.PENCIL
    private var brush = 1
    private var shapeStartX = 0
    private var shapeStartY = 0
    private var shapeSnapshot: ByteArray? = null
    private val lassoPoints = mutableListOf<Pair<Int, Int>>()
    private var lassoPreviewX = -1
    private var lassoPreviewY = -1
    private var tolerance = 0
    private var globalFill = false
    private var filledShapes = false
    private var eraseStroke = false
    private var previewStrokePartId = 0
    private var painting = false
    private var edited = false
    private var lastX = -1

    private enum class DrawTool {
        PENCIL,
        LINE,
        RECTANGLE,
        ELLIPSE,
        FILL,
        LASSO
    }

    /** Draws the current shape tool from (x1, y1) towards the constrained end point. */
    private fun drawShape(x1: Int, y1: Int, x2: Int, y2: Int) {
        val (ex, ey) = constrainedEnd(x1, y1, x2, y2)
        when (drawTool) {
            DrawTool.RECTANGLE -> {
                val x0 = min(x1, ex); val x3 = max(x1, ex)
                val y0 = min(y1, ey); val y3 = max(y1, ey)
                for (y in y0..y3) for (x in x0..x3) {
                    // Filled shapes set texels directly, while outlines go through stamp.
                    if (filledShapes) setPixel(x, y, if (eraseStroke) 0 else zone)
                    else if (x == x0 || x == x3 || y == y0 || y == y3) stamp(x, y)
                }
            }
            DrawTool.ELLIPSE -> {
                val x0 = min(x1, ex); val x3 = max(x1, ex)
                val y0 = min(y1, ey); val y3 = max(y1, ey)
                for (y in y0..y3) for (x in x0..x3) {
                    if (!ellipseContains(x, y, x0, y0, x3, y3)) continue
                    // A texel counts as edge when any of its four neighbours falls outside the
                    // ellipse, giving an outline one texel thick.
                    val edge = !ellipseContains(x - 1, y, x0, y0, x3, y3) ||
                        !ellipseContains(x + 1, y, x0, y0, x3, y3) ||
                        !ellipseContains(x, y - 1, x0, y0, x3, y3) ||
                        !ellipseContains(x, y + 1, x0, y0, x3, y3)
                    if (filledShapes) setPixel(x, y, if (eraseStroke) 0 else zone) else if (edge) stamp(x, y)
                }
            }
            DrawTool.LINE -> drawLine(x1, y1, ex, ey)
            else -> Unit
        }
        rebuildOverlay()
    }

    /** Calls [action] with (y, left, right) for each horizontal run of texels inside the polygon. */
    private fun forEachLassoRun(points: List<Pair<Int, Int>>, action: (y: Int, left: Int, right: Int) -> Unit) {
        if (points.size < 3 || texW <= 0 || texH <= 0) return
        // Appending the first point closes the polygon, so the last vertex also gets an edge back
        // to the start.
        val poly = points + points.first()
        val minY = points.minOf { it.second }.coerceAtLeast(0)
        val maxY = points.maxOf { it.second }.coerceAtMost(texH - 1)
        for (y in minY..maxY) {
            val crossings = mutableListOf<Double>()
            for (i in poly.indices.dropLast(1)) {
                val (ax, ay) = poly[i]
                val (bx, by) = poly[i + 1]
                // Horizontal edges are skipped; the edges beside them already supply the crossings
                // for that row.
                if (ay == by) continue
                // The half-open test counts a shared vertex for only one of its two edges, which
                // keeps the number of crossings even for a row passing through a vertex.
                if (y >= min(ay, by) && y < max(ay, by)) {
                    crossings += ax + (y - ay).toDouble() * (bx - ax) / (by - ay)
                }
            }
            // After sorting, crossings pair up even-odd: texels between the 1st and 2nd are
            // inside, between the 2nd and 3rd outside, and so on.
            crossings.sort()
            var i = 0
            while (i + 1 < crossings.size) {
                // Rounding inward keeps only texels whose column lies within the span. A span from
                // 2.4 to 5.7 gives columns 3..5, and a span inside a single texel gives nothing.
                val left = ceil(crossings[i]).toInt().coerceAtLeast(0)
                val right = floor(crossings[i + 1]).toInt().coerceAtMost(texW - 1)
                if (left <= right) action(y, left, right)
                i += 2
            }
        }
    }

    /**
     * Bresenham line that paints both end points, so joined edges leave no gap at shared vertices.
     */
    private fun lassoEdge(x1: Int, y1: Int, x2: Int, y2: Int) {
        var x = x1
        var y = y1
        val dx = abs(x2 - x1)
        val dy = abs(y2 - y1)
        val sx = if (x1 < x2) 1 else -1
        val sy = if (y1 < y2) 1 else -1
        var error = dx - dy
        while (true) {
            setPixel(x, y, if (eraseStroke) 0 else zone)
            if (x == x2 && y == y2) break
            val doubled = 2 * error
            if (doubled > -dy) { error -= dy; x += sx }
            if (doubled < dx) { error += dx; y += sy }
        }
    }

    private fun applyLassoSelection(points: List<Pair<Int, Int>>) {
        if (points.isEmpty()) return
        val compact = mutableListOf<Pair<Int, Int>>()
        // Only consecutive repeats are dropped, so a degenerate drag counts as a point or a line
        // below.
        points.forEach { point -> if (compact.lastOrNull() != point) compact += point }
        when {
            compact.size == 1 -> setPixel(compact.first().first, compact.first().second, if (eraseStroke) 0 else zone)
            compact.size == 2 -> lassoEdge(compact[0].first, compact[0].second, compact[1].first, compact[1].second)
            else -> {
                // The scanline fill can leave out boundary texels that the rounding excluded, so
                // the outline edges are drawn afterwards to cover them.
                forEachLassoRun(compact) { y, left, right -> applyLassoRun(y, left, right) }
                val poly = compact + compact.first()
                for (i in 1 until poly.size) {
                    lassoEdge(poly[i - 1].first, poly[i - 1].second, poly[i].first, poly[i].second)
                }
            }
        }
        rebuildOverlay()
    }

    private fun drawLassoOverlay(context: class_332, x0: Int, y0: Int) {
        if (!(painting && drawTool == DrawTool.LASSO && lassoPoints.isNotEmpty())) return
        val live = lassoPoints.toMutableList()
        val cursor = lassoPreviewX to lassoPreviewY
        // The cursor is a provisional vertex for the preview only and is never added to
        // lassoPoints.
        if (cursor.first >= 0 && cursor.second >= 0 && live.last() != cursor) live += cursor
        if (live.size == 1) {
            fillTexel(context, x0, y0, live.first().first, live.first().second)
            return
        }
        if (live.size == 2) {
            drawEdge(context, x0, y0, live[0].first, live[0].second, live[1].first, live[1].second)
            return
        }
        forEachLassoRun(live) { y, left, right -> drawLassoRun(context, x0, y0, y, left, right) }
        val poly = live + live.first()
        for (i in 1 until poly.size) {
            drawEdge(context, x0, y0, poly[i - 1].first, poly[i - 1].second, poly[i].first, poly[i].second)
        }
    }

    /** Compares the RGB channels within [tol]; a fully transparent [a] never matches. */
    private fun similar(a: Int, b: Int, tol: Int): Boolean {
        // Only the alpha of [a] is checked; the alpha of [b] and the top byte of both are ignored
        // in the comparison.
        if (a ushr 24 == 0) return false
        return abs((a and 0xFF) - (b and 0xFF)) <= tol &&
            abs(((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)) <= tol &&
            abs(((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)) <= tol
    }

    /**
     * Returns the texels that a bucket click would paint. When [allowed] is given,
     * only texels marked true in it may be filled.
     */
    private fun fillIndices(sx: Int, sy: Int, allowed: BooleanArray? = null): IntArray {
        val img = image ?: return IntArray(0)
        if (sx !in 0 until texW || sy !in 0 until texH) return IntArray(0)
        val seed = sy * texW + sx
        if (allowed != null && (seed >= allowed.size || !allowed[seed])) return IntArray(0)
        val seedColor = img.method_4315(sx, sy)
        // A transparent seed could never match through similar, so it returns early.
        if (seedColor ushr 24 == 0) return IntArray(0)
        // Maps tolerance onto a channel difference, so 50 gives 127 and 100 gives 255.
        val tol = (tolerance * 2.55f).toInt()
        // Global fill matches every similar texel in the image, whether or not it is connected to
        // the seed.
        if (globalFill) {
            val out = ArrayList<Int>()
            for (i in 0 until texW * texH) {
                if (allowed != null && (i >= allowed.size || !allowed[i])) continue
                if (similar(img.method_4315(i % texW, i / texW), seedColor, tol)) out.add(i)
            }
            return out.toIntArray()
        }
        val visited = BooleanArray(texW * texH)
        // Each texel is marked visited before it is pushed, so it is pushed at most once and texW
        // * texH slots always suffice.
        val stack = IntArray(texW * texH)
        val out = ArrayList<Int>()
        var sp = 0
        stack[sp++] = seed
        visited[seed] = true
        while (sp > 0) {
            val i = stack[--sp]
            out.add(i)
            val x = i % texW
            val y = i / texW
            for (d in 0 until 4) {
                val nx = x + intArrayOf(1, -1, 0, 0)[d]
                val ny = y + intArrayOf(0, 0, 1, -1)[d]
                if (nx !in 0 until texW || ny !in 0 until texH) continue
                val ni = ny * texW + nx
                if (visited[ni]) continue
                if (allowed != null && (ni >= allowed.size || !allowed[ni])) continue
                if (similar(img.method_4315(nx, ny), seedColor, tol)) {
                    visited[ni] = true
                    stack[sp++] = ni
                }
            }
        }
        return out.toIntArray()
    }

    private fun fill(sx: Int, sy: Int, allowed: BooleanArray? = null) {
        for (i in fillIndices(sx, sy, allowed)) setPixel(i % texW, i / texW, if (eraseStroke) 0 else zone)
    }

    private fun beginPaintAt(tx: Int, ty: Int, erase: Boolean) {
        if (image == null || texW <= 0 || texH <= 0) return
        val inBounds = tx in 0 until texW && ty in 0 until texH
        // Pencil and fill need a texture pixel to act on; the other tools may start outside.
        if ((drawTool == DrawTool.PENCIL || drawTool == DrawTool.FILL) && !inBounds) return
        eraseStroke = erase
        // The undo state is saved before any texel changes, so one click or drag undoes as a
        // single step.
        pushUndo()
        edited = true
        when (drawTool) {
            DrawTool.FILL -> { fill(tx, ty); applyMask() }
            DrawTool.LASSO -> {
                painting = true
                shapeSnapshot = mask.copyOf()
                lassoPoints.clear()
                lassoPoints += tx to ty
                lassoPreviewX = tx
                lassoPreviewY = ty
                applyMask()
            }
            DrawTool.PENCIL -> {
                painting = true; lastX = -1; strokeTo(tx, ty); applyMask()
            }
            else -> {
                painting = true
                shapeStartX = tx; shapeStartY = ty
                // continuePaintAt restores this copy before redrawing, so each drag shows only the
                // current shape and leaves no trail of earlier ones.
                shapeSnapshot = mask.copyOf()
                drawShape(tx, ty, tx, ty); applyMask()
            }
        }
    }

    private fun continuePaintAt(tx: Int, ty: Int) {
        val inBounds = tx in 0 until texW && ty in 0 until texH
        if ((drawTool == DrawTool.PENCIL || drawTool == DrawTool.FILL) && !inBounds) return
        when (drawTool) {
            DrawTool.PENCIL -> strokeTo(tx, ty)
            DrawTool.LASSO -> {
                if (lassoPoints.lastOrNull() != tx to ty) lassoPoints += tx to ty
                lassoPreviewX = tx
                lassoPreviewY = ty
            }
            DrawTool.FILL -> Unit
            else -> { restoreShapeSnapshot(); drawShape(shapeStartX, shapeStartY, tx, ty) }
        }
        applyMask()
    }

    /** Pick the exact visible texel under a screen pixel and paint its UV hit. */
    private fun paintPreviewScreenPixel(sx: Int, sy: Int, allowOtherParts: Boolean = true) {
        if (!inPreview(sx.toDouble(), sy.toDouble())) return
        // Offsetting by half a pixel samples at the pixel centre.
        val hit = if (allowOtherParts) PreviewMeshPicker.pickExact(sx + .5, sy + .5)
        else PreviewMeshPicker.pickExactOnPart(sx + .5, sy + .5, previewStrokePartId)
        if (hit != null) setPixel(hit[0], hit[1], if (eraseStroke) 0 else zone)
    }

    private inline fun forPreviewBrushSample(sx: Int, sy: Int, action: (Int, Int, Boolean) -> Unit) {
        // Brush 1 gives r = 0, a single sample. Brush 3 gives r = 4, and brush 9 or more caps r at
        // 16.
        val r = (brush - 1).coerceIn(0, 8) * 2
        // Only samples within about half the radius may hit other parts; the outer ring stays on
        // previewStrokePartId. For r = 4 that inner radius is 2.
        val otherPartR = if (r == 0) 0 else max(1, r / 2)
        // Larger brushes are sampled sparsely. r = 16 steps by 3, so about a third of the samples
        // per axis are taken.
        val step = if (r <= 2) 1 else if (r <= 6) 2 else 3
        var dy = -r
        while (dy <= r) {
            var dx = -r
            while (dx <= r) {
                val distance = dx * dx + dy * dy
                if (distance <= r * r) {
                    val px = sx + dx
                    val py = sy + dy
                    if (inPreview(px.toDouble(), py.toDouble())) action(px, py, distance <= otherPartR * otherPartR)
                }
                dx += step
            }
            dy += step
        }
    }

    private fun stampPreview(sx: Int, sy: Int) {
        forPreviewBrushSample(sx, sy) { px, py, allowOtherParts ->
            paintPreviewScreenPixel(px, py, allowOtherParts)
        }
    }

}
