/*
 * Lets the user paint a per-texel zone mask over the texture of one party Pokémon, either on a
 * flat canvas they can zoom and pan or through a 3D model preview whose screen pixels
 * PreviewMeshPicker maps back to texels. loadTexture reads the texture, its alpha and any stored
 * mask, and builds the base and overlay textures. method_25426 rebuilds every widget from the
 * screen's fields, and the render method draws the canvas, the preview and the modal layers in a
 * fixed order each frame. The painting tools write through setPixel into the mask byte array and
 * the overlay image, after pushUndo has taken a snapshot at the start of each stroke.
 * flushPreviewMask is the step that writes the mask into the HueConfig profile and recolours the
 * live preview. method_25432 commits the config and releases the textures and images the screen
 * registered.
 */
package com.brarelin.client.gui

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.cobblemon.mod.common.pokemon.Pokemon
import com.brarelin.client.hue.HueConfig
import com.brarelin.client.hue.HuePresetStore
import com.brarelin.client.hue.HueRecolor
import com.brarelin.client.hue.HueRenderState
import com.brarelin.client.hue.HueTextureCache
import com.brarelin.client.hue.PreviewMeshPicker
import com.brarelin.client.hue.RawTexturePixels
import com.brarelin.data.HueMask
import com.brarelin.data.HueProfile
import com.brarelin.data.RawTexture
import com.brarelin.data.ZoneStyle
import com.mojang.blaze3d.systems.RenderSystem
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_1060
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_357
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_6367
import org.lwjgl.BufferUtils
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL30

/**
 * Editor screen for painting hue zone masks onto the texture of the Pokémon with pokemonId, with a
 * clickable 3D preview. The parent may be null.
 */
class HueMaskScreen(private val parent: class_437?, private val pokemonId: UUID) :
    class_437(class_2561.method_43471("brarelin.mask.title")) {

    /**
     * Clicking the Tool button moves to the next entry in declaration order, using ordinal + 1
     * modulo the entry count, so reordering the entries changes that cycle. PENCIL and FILL need
     * an in-bounds texel to start a stroke; LINE, RECTANGLE, ELLIPSE and LASSO may start or end
     * outside the texture and rely on setPixel to drop texels that fall outside it.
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
     * The getter fetches the client again on every access instead of caching it in a field.
     */
    private val mc get() = class_310.method_1551()

    /**
     * Set at the very start of loadTexture, even when loading then bails out. method_25426 still
     * retries while image is null, so a failed load is attempted again on the next rebuild.
     */
    private var loaded = false
    // Texture being edited and its size.
    private var image: class_1011? = null
    /**
     * Texture-sized image that holds each texel's zone tint from overlayColour. setPixel updates
     * single texels and rebuildOverlay repaints all of it; it is registered under overlayTexId
     * through overlayTex.
     */
    private var overlay: class_1011? = null
    /**
     * Wraps livePreviewImage and is registered under baseTexId. updateLivePreview re-uploads it
     * with method_4524 after it rewrites the preview pixels.
     */
    private var baseTex: class_1043? = null
    /**
     * Copy of the original texture with the profile's raw texture, or else its hue recolour,
     * applied. The eyedropper samples this image before falling back to the untouched original.
     */
    private var livePreviewImage: class_1011? = null
    /** Overlay texture drawn on top of the base texture; re-uploaded when [overlayDirty] is set. */
    private var overlayTex: class_1043? = null
    /**
     * Both identifiers are registered with the texture manager in loadTexture and released again
     * in method_25432.
     */
    private val baseTexId = class_2960.method_60655("brarelin", "editor/base")
    private val overlayTexId = class_2960.method_60655("brarelin", "editor/overlay")
    /**
     * Every overlay write sets this flag. The render method uploads overlayTex at most once per
     * frame and then clears it, so a drag that changes hundreds of texels still costs one upload
     * per frame.
     */
    private var overlayDirty = false
    /**
     * Width and height stay 0 until a texture loads. Most mask and picker methods return early
     * when either is 0 or below, so nothing indexes an empty mask.
     */
    private var texW = 0
    private var texH = 0
    /**
     * String form of the texture identifier. It is the key into profile.masks and
     * profile.textures, and into the profile passed to HueRecolor.apply.
     */
    private var textureKey: String = ""

    // ---- mask data ----
    private var mask = ByteArray(0) // texW*texH, zone id per texel
    /**
     * Holds whole mask copies with the oldest at the front; pushUndo trims it to 25 entries.
     * Removing a zone or importing a texture clears it, because old snapshots hold outdated zone
     * numbers or belong to a replaced texture.
     */
    private val undo = ArrayDeque<ByteArray>()
    /**
     * Filled only by undo. pushUndo empties it, so any new stroke discards the redo chain.
     */
    private val redoHistory = ArrayDeque<ByteArray>()
    /**
     * Zone id written by non-erasing strokes. 0 is Base, which erasing also writes, and 1 is Lock;
     * ids 2 and up map to profile.zones[zone - 2] and are labelled A, B and so on.
     */
    private var zone = 1
    /** Active drawing tool. See [DrawTool]. */
    private var drawTool = DrawTool.PENCIL
    // Pencil brush / magic-wand tolerance.
    private var brush = 2 // stamp size: 1 = 1x1 pixel, 2 = 3x3, 3 = 5x5, ...
    /**
     * Anchor texel of a line, rectangle or ellipse stroke, and -1 when no shape stroke is active.
     * The release handler checks shapeStartX >= 0 before it redraws the final shape.
     */
    private var shapeStartX = -1
    private var shapeStartY = -1
    /**
     * Copy of the mask taken when a shape or lasso stroke begins. Each drag step restores it
     * before redrawing, so the rubber-band shape replaces the previous outline instead of piling
     * up on it.
     */
    private var shapeSnapshot: ByteArray? = null

    /** Captured lasso boundary points. */
    private val lassoPoints: MutableList<Pair<Int, Int>> = mutableListOf()
    /**
     * Texel under the cursor during a lasso stroke. drawLassoOverlay adds it as a temporary last
     * vertex, and -1 means there is none.
     */
    private var lassoPreviewX = -1
    private var lassoPreviewY = -1

    /**
     * Percent value in 0..100 from the tolerance slider. fillIndices scales it by 2.55 to a
     * per-channel byte distance, so 20 becomes 51.
     */
    private var tolerance = 20
    /**
     * When true, a fill selects every similar opaque texel in the texture, not just those
     * connected to the clicked texel.
     */
    private var globalFill = false

    /**
     * Switches rectangles and ellipses between solid area and a brush-stamped outline, on both the
     * canvas and the preview.
     */
    private var filledShapes = false

    // Whether the current stroke erases instead of painting; set once when the stroke begins.
    private var eraseStroke = false

    /** Visual-only zone selection feedback. */
    private var flashZone = -1

    /**
     * Set to flashStart + 380 when a zone button is clicked. The render method times the flash
     * from flashStart with the same 380 ms length.
     */
    private var flashUntil = 0L

    /**
     * Wall-clock milliseconds at which the zone flash began.
     */
    private var flashStart = 0L
    /**
     * Outline image built by rebuildZoneFlash for the selected zone; it is replaced each time
     * another zone is selected.
     */
    private var flashImage: class_1011? = null
    private var flashTexture: class_1043? = null
    private val flashTexId = class_2960.method_60655("brarelin", "editor/zone_flash")

    /**
     * Left-drag rotates the model while previewDrag is set; right- or middle-drag pans it while
     * previewPanDrag is set. The release handler clears both.
     */
    private var previewDrag = false
    private var previewPanDrag = false
    /**
     * Screen offset applied to the model draw and subtracted from the mouse position passed to the
     * widget. Drag and zoom clamp it to at least the viewport size, or three times modelSizePx if
     * that is larger.
     */
    private var previewPanX = 0
    private var previewPanY = 0
    /**
     * Origin of the model widget and the smaller side of the preview viewport. The widget scale
     * and the pan limits are both derived from modelSizePx.
     */
    private var modelX = 0; private var modelY = 0; private var modelSizePx = 0
    /**
     * Swaps the canvas and the 3D preview between the large workbench area and the small slot in
     * the right panel.
     */
    private var previewMain = false
    // 3D preview viewport in screen coordinates.
    private var previewViewportX = 0
    private var previewViewportY = 0
    private var previewViewportW = 0
    private var previewViewportH = 0
    /**
     * Zone button layout kept from method_25426 so the render method can draw a colour chip beside
     * each visible button.
     */
    private var zoneButtonY = 0
    private var zoneButtonX = 0
    private var zoneButtonColumns = 1
    private var zoneButtonW = 0
    /** Rotation applied to the model preview widget. */
    private var previewRotationX = 13
    /**
     * Yaw in degrees. A rotation drag wraps it into 0..359 with mod, while pitch
     * (previewRotationX) is clamped to -90..90.
     */
    private var previewRotationY = 325
    /**
     * Index into cameraPresets of the applied view, used to highlight its menu row. A rotation
     * drag resets it to -1.
     */
    private var cameraPresetIndex = -1
    /**
     * Each entry holds a display name, a pitch and a yaw; for example "Top" sets pitch 90 and yaw
     * 0.
     */
    private val cameraPresets: List<Triple<String, Int, Int>> = listOf(
        Triple("Front", 0, 0),
        Triple("Right", 0, 90),
        Triple("Back", 0, 180),
        Triple("Left", 0, 270),
        Triple("Top", 90, 0),
        Triple("Bottom", -90, 0),
    )
    /**
     * The menu sits below the View button and is 49 px wide, with one 12 px row per preset, so six
     * presets give a 72 px tall menu.
     */
    private var cameraMenuOpen = false
    private val cameraButtonWidth = 47
    private val cameraMenuWidth = 49
    private val cameraRowHeight = 12
    /**
     * Shares its x with the View button so the menu lines up under it, and the click handler
     * hit-tests that button at this same x.
     */
    private fun cameraMenuX(): Int = previewViewportX + 3
    private fun cameraMenuY(): Int = previewViewportY + 19

    /**
     * Passed to ModelWidget when method_25426 builds it. Starting a rotation drag, choosing a
     * camera preset or enabling preview drawing turns it off so the chosen view holds still.
     */
    private var trackCursor = true
    private var previewWidget: ModelWidget? = null
    /**
     * Percent zoom in 30..450, changed by 10 per scroll step over the preview; it multiplies the
     * widget scale.
     */
    private var previewZoom = 100

    /**
     * When false, a left or right press on the canvas pans instead of painting.
     */
    private var textureDrawEnabled = true
    private var animationMenuOpen = false
    private var animationPoseName: String? = null
    private var animationActionName: String? = null
    private var animationPaused = false
    private var animationPausedAtSeconds = 0f
    /**
     * Widget state on which the looping action was last started. renderPreviewWidget restarts the
     * loop when the widget's state differs from it, for example after method_25426 builds a widget
     * without a previous one.
     */
    private var animationActionAppliedState: Any? = null
    /**
     * First active animation after the action was added. previewActionDurationNs searches it for a
     * length to time the replay.
     */
    private var animationLoopInstance: Any? = null
    /**
     * System.nanoTime of the last loop start. The loop restarts once animationReplayDurationNs has
     * passed since then, 5 seconds until a real length is found.
     */
    private var animationLoopLastStartNs = 0L
    private var animationReplayDurationNs = 5_000_000_000L
    /**
     * Start time of the current pause. On resume, the loop start moves forward by the paused time,
     * so the replay timer does not fire at once.
     */
    private var animationPauseStartedNs = 0L
    private var animationMenuPage = 0
    /**
     * Menu entries prefixed "Anim: " or "Pose: ". animationChoicesModel records which model they
     * were built for, compared by identity.
     */
    private var animationPoseChoices: List<String> = emptyList()
    private var animationChoicesModel: Any? = null
    private var animationMessage = ""

    /**
     * When true, left and right presses inside the preview paint and erase instead of rotating and
     * panning.
     */
    private var previewDrawEnabled = false
    private var previewPaintMode = false // true while a pencil / line / rectangle / ellipse stroke paints through the preview
    /**
     * Part id returned by pickPart when the preview stroke began. Brush samples outside the inner
     * radius may only land on this part.
     */
    private var previewStrokePartId = 0
    /**
     * Texel indices (y * texW + x) that the brush would cover under the cursor in the preview;
     * updatePreviewHoverTexture shows them.
     */
    private var hover3dIndices = IntArray(0)
    private var hover3d = false
    private var hover3dPartId = 0 // Which part hover3dIndices came from (bucket restricts its flood to it)
    /**
     * Screen position where the preview stroke began, kept as the shape anchor. All four fields go
     * back to -1 on release.
     */
    private var previewScreenStartX = -1
    private var previewScreenStartY = -1
    private var previewScreenLastX = -1 // Last stamped cursor position (drag continuation resumes here)
    private var previewScreenLastY = -1
    private var lastPickTime = 0L
    private var lastPickMouseX = -1
    private var lastPickMouseY = -1
    private var lastPickResult: Pair<Int, Int>? = null
    private val pickerPixel = BufferUtils.createByteBuffer(4)
    /**
     * Texel under the cursor on either view, or -1 on each axis when there is none. setHoverTexel
     * normalises out-of-range values to -1.
     */
    private var hoverTexelX = -1
    private var hoverTexelY = -1
    /**
     * 0 means the hover image matches the current texel, mask and style, and -1 forces the next
     * update to rebuild it. Edits, undo and style changes reset it to -1.
     */
    private var hoverPulseFrame = -1
    private var previewPickerImage: class_1011? = null
    private var previewPickerTexture: class_1043? = null
    private val previewPickerTexId = class_2960.method_60655("brarelin", "editor/preview_picker")
    /**
     * Texture-sized image of what the next brush or fill would produce. It is drawn over the
     * canvas and passed to the preview as the emissive override while a texel is hovered.
     */
    private var previewHoverImage: class_1011? = null
    private var previewHoverTexture: class_1043? = null
    private val previewHoverTexId = class_2960.method_60655("brarelin", "editor/preview_hover")
    /**
     * Offscreen target used by compositePreview. It is recreated when the window framebuffer size
     * changes and released in method_25432.
     */
    private var previewCompositeFramebuffer: class_6367? = null
    private var previewCompositeW = 0
    private var previewCompositeH = 0
    private var previewPickFramebuffer: class_6367? = null
    private var previewPickReadback: class_1011? = null
    private var previewPickFramebufferW = 0
    private var previewPickFramebufferH = 0

    private var showPreviewTab = true

    /**
     * Zero-based index of the zone button page; the pager label and the page field show it
     * one-based.
     */
    private var zonePage = 0
    private var zonePageField: class_342? = null
    private var zonePageButton: class_4185? = null
    /**
     * Page count from the last layout, at least 1 while any zone entry exists; finishZonePageEdit
     * clamps typed pages to it.
     */
    private var zonePageMax = 1
    /**
     * Zone ids whose buttons are on the current page, in row order. It stays empty while the
     * delete dialog is shown.
     */
    private var visibleZoneButtons: List<Int> = emptyList()
    /** Pending zone-remove confirmation dialog target. */
    private var pendingDeleteZone = -1
    /**
     * "default-1" works as a placeholder: loadTexture replaces only this exact value with the next
     * free name for the species.
     */
    private var presetName = "default-1"
    /**
     * Sanitised species name used to generate preset names, or "pokemon" when sanitising leaves a
     * blank string.
     */
    private var saveNameBase = "pokemon"
    private var presetField: class_342? = null

    /**
     * Message from the last save, export, load or import, drawn at the bottom left when it is not
     * empty.
     */
    private var presetStatus = ""

    /**
     * While the picker is open it captures all clicks, keys and typed characters, and the 3D
     * preview is not drawn.
     */
    private var colorPickerOpen = false
    /**
     * Set by the Pick button. The next left click on the canvas or the preview samples a colour
     * into colorHex.
     */
    private var colorSampling = false
    private var colorHex = "#FFFFFF"
    private var colorError = ""
    /**
     * Opening the wheel grows the picker from 104 to 180 px tall, see getPickerH.
     */
    private var colorWheelOpen = false
    private var colorField: class_342? = null
    private val pickerW = 194

    private fun getPickerH(): Int = if (colorWheelOpen) 180 else 104
    /**
     * Centres the 194 px picker in the area left of the right panel, kept at least 8 px from both
     * edges. Example: rx = 500 gives 8 + (500 - 14 - 194) / 2 = 154, inside the range 8..298.
     */
    private fun pickerX(): Int = (8 + (rx - 14 - pickerW) / 2).coerceIn(8, (rx - pickerW - 8).coerceAtLeast(8))

    /**
     * Centres a 170 px box vertically, clamped between 31 and height - 194. Example: height 400
     * gives 115.
     */
    private fun pickerY(): Int = ((field_22790 - 170) / 2).coerceIn(31, (field_22790 - 170 - 24).coerceAtLeast(31))
    /**
     * The 18 px swatch sits in the picker's top-right corner. The wheel centre is 108 px below the
     * picker top, so the 46 px wheel fits the 180 px open height.
     */
    private fun swatchX(): Int = pickerX() + pickerW - 57
    private fun swatchY(): Int = pickerY() + 9
    private fun wheelX(): Int = pickerX() + pickerW / 2
    private fun wheelY(): Int = pickerY() + 108
    private val wheelRadius = 46

    // Canvas size and view transform (zoom and pan) of the texture editor.
    private var cX = 0; private var cY = 0; private var cW = 0; private var cH = 0

    // Canvas view (scroll zooms)
    private var scale = 1f; private var offX = 0f; private var offY = 0f; private var fitScale = 1f
    /** A paint stroke is in progress. */
    private var painting = false
    /**
     * Time of the last preview drag sample; method_25403 samples every 45 ms for the pencil and
     * every 85 ms for shapes.
     */
    private var lastPreviewSampleNs = 0L
    /**
     * Time of the last flushPreviewMask. schedulePreviewMask flushes only when at least 90 ms have
     * passed since then.
     */
    private var lastPreviewUploadNs = 0L

    // Dirty flags that throttle mask uploads to the live preview.
    private var pendingPreviewMask = false
    /**
     * Set by setPixel only when a texel actually changes value, and by undo, redo and clear.
     * flushPreviewMask clears it after pushing the mask.
     */
    private var maskChangedSinceUpload = false
    // edited: the mask has been edited this session.
    private var panning = false; private var edited = false; private var lastX = -1; private var lastY = -1

    /**
     * Left edge of the right-hand panel in screen pixels. method_25426 sets it, and the picker
     * position, the animation menu and the render method all derive from it.
     */
    private var rx = 0
    /**
     * Makes fitView run once per layout mode instead of on every rebuild. Switching between 2D and
     * 3D main clears it, so the texture is refitted to the new canvas size.
     */
    private var viewReady = false
    /**
     * Int.MIN_VALUE never equals a real mouse coordinate, so the first hover update always runs in
     * full.
     */
    private var lastHoverMouseX = Int.MIN_VALUE
    private var lastHoverMouseY = Int.MIN_VALUE

    /**
     * Overridden with an empty body, so the inherited implementation never runs for this screen;
     * the render method fills its own backdrop.
     */
    override fun method_57734(delta: Float) {}

    /**
     * Turns off cursor tracking so the widget keeps the preset angles, and closes the menu.
     * method_41843 then rebuilds the widgets so the Track button label matches.
     */
    private fun applyCameraPreset(index: Int) {
        cameraPresetIndex = index
        val preset = cameraPresets[index]
        previewRotationX = preset.second
        previewRotationY = preset.third
        trackCursor = false
        cameraMenuOpen = false
        updatePreviewRotation()
        method_41843()
    }

    /** Returns true when the open camera menu consumed the click; clicks outside close it. */
    private fun handleCameraMenuClick(mx: Double, my: Double): Boolean {
        if (!cameraMenuOpen) return false
        val x = cameraMenuX()
        val y = cameraMenuY()
        // Rows are 12 px tall, so a click 30 px below the menu top gives index 2, which is "Back".
        if (mx >= x && mx < x + cameraMenuWidth && my >= y && my < y + cameraRowHeight * cameraPresets.size) {
            val index = ((my - y) / cameraRowHeight).toInt()
            if (index in cameraPresets.indices) {
                applyCameraPreset(index)
            }
        } else {
            cameraMenuOpen = false
        }
        // Returns true even for a click that only closes the menu, so that click does not also
        // start painting or rotating.
        return true
    }

    /**
     * Draws inside the raised layer the render method sets up, so the menu stays above the 3D
     * model.
     */
    private fun renderCameraMenu(context: class_332) {
        if (!cameraMenuOpen) return
        val x = cameraMenuX()
        val y = cameraMenuY()
        val menuHeight = cameraPresets.size * cameraRowHeight
        context.method_25294(x, y, x + cameraMenuWidth, y + menuHeight, -15263977)
        context.method_49601(x, y, cameraMenuWidth, menuHeight, -2039584)
        for (i in cameraPresets.indices) {
            val rowY = y + i * cameraRowHeight
            if (i == cameraPresetIndex) {
                context.method_25294(x + 1, rowY + 1, x + cameraMenuWidth - 1, rowY + cameraRowHeight, -11447983)
            }
            context.method_25303(field_22793, cameraPresets[i].first, x + 4, rowY + 2, -1)
        }
    }

    /** Replaces the zone page button with a digits-only text field for typing a page number. */
    private fun beginZonePageEdit() {
        // Opening is skipped when a field already exists or the page button has not been recorded
        // in this layout.
        if (zonePageField != null) return
        val button = zonePageButton ?: return
        val field = class_342(
            field_22793, button.method_46426(), button.method_46427(),
            button.method_25368(), button.method_25364(), class_2561.method_43470("Zone page")
        )
        // At most 4 characters, digits only, so finishZonePageEdit's toIntOrNull fails only on
        // empty text.
        field.method_1880(4)
        field.method_1890 { value -> value.all { it.isDigit() } }
        field.method_1852((zonePage + 1).toString())
        zonePageField = field
        // The field takes the button's exact rectangle, so the button is hidden while the field
        // lies over it.
        button.field_22764 = false
        method_37063(field)
        method_25395(field)
        field.method_25365(true)
        // Selecting from 0 to the end of the text means the first typed digit replaces the shown
        // page number.
        field.method_1875(0)
        field.method_1884(field.method_1882().length)
    }

    /**
     * Typed pages are clamped to 1..zonePageMax and then made zero-based; typing 9 with 3 pages
     * shows page index 2. Empty input leaves the page unchanged, and the rebuild discards the
     * field.
     */
    private fun finishZonePageEdit(apply: Boolean) {
        val field = zonePageField ?: return
        if (apply) {
            val target = field.method_1882().toIntOrNull()
            if (target != null) {
                zonePage = target.coerceIn(1, zonePageMax) - 1
            }
        }
        zonePageField = null
        zonePageButton = null
        method_41843()
    }

    /** Position on the color wheel of the current hex color, or null if the hex is invalid. */
    private fun wheelMarker(): Pair<Int, Int>? {
        // Converts the hex colour to HSV hue and saturation and ignores value, because the wheel
        // only shows full value. Example: #FF8000 gives delta 1 with red the largest, hue (0.5 -
        // 0) / 1 * 60 = 30 and saturation 1, so the marker sits at 30 degrees on the rim.
        val rawHex = colorHex.trim().removePrefix("#")
        if (!Regex("[0-9a-fA-F]{6}").matches(rawHex)) return null
        val rgb = rawHex.toIntOrNull(16) ?: return null
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        val rf = r / 255f
        val gf = g / 255f
        val bf = b / 255f
        val maxC = Math.max(rf, Math.max(gf, bf))
        val minC = Math.min(rf, Math.min(gf, bf))
        val delta = maxC - minC
        val hue = (
            if (delta <= 0.0001f) 0f
            else if (maxC == rf) (gf - bf) / delta % 6f * 60f
            else if (maxC == gf) ((bf - rf) / delta + 2f) * 60f
            else ((rf - gf) / delta + 4f) * 60f
        ).let { if (it < 0f) it + 360f else it }
        val sat = if (maxC <= 0.0001f) 0f else delta / maxC
        val radians = Math.toRadians(hue.toDouble())
        val radius = sat * wheelRadius
        // Screen y grows downward, so hue angles run clockwise here, the same way selectWheelColor
        // reads them back with atan2.
        val x = Math.rint(wheelX() + Math.cos(radians) * radius).toInt()
        val y = Math.rint(wheelY() + Math.sin(radians) * radius).toInt()
        return x to y
    }

    /**
     * Inverse of wheelMarker. Clicks up to 2 px beyond the rim still count, and saturation is
     * clamped to 1. Example: a click 23 px right of the centre gives hue 0 and saturation 0.5,
     * which HueRecolor.hsvToRgb turns into RGB at full value.
     */
    private fun selectWheelColor(mx: Double, my: Double): Boolean {
        val dx = mx - wheelX()
        val dy = my - wheelY()
        val distance = Math.sqrt(dx * dx + dy * dy)
        if (distance > wheelRadius + 2) return false
        val hue = ((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0).toFloat()
        val saturation = (distance / wheelRadius).coerceIn(0.0, 1.0).toFloat()
        val rgb = HueRecolor.hsvToRgb(hue / 360f, saturation, 1f)
        // Writes the text field too, so the typed text and the wheel choice never disagree.
        colorHex = "#%06X".format(rgb)
        colorField?.method_1852(colorHex)
        colorError = ""
        return true
    }

    /**
     * Empty party slots are skipped, so lookups by UUID only see actual Pokémon.
     */
    private fun getParty(): List<Pokemon> = CobblemonClient.storage.party.slots.filterNotNull()

    /**
     * Zones 1 to 4 have fixed colours; the rest take hue (z - 2) * 0.618 modulo 1 at saturation
     * 0.78 and value 0.98. Example: zone 5 gives 1.854 mod 1 = 0.854 and zone 6 gives 2.472 mod 1
     * = 0.472.
     */
    private fun zoneRgb(z: Int): IntArray = when (z) {
        1 -> intArrayOf(230, 50, 50)
        2 -> intArrayOf(60, 200, 80)
        3 -> intArrayOf(70, 130, 255)
        4 -> intArrayOf(240, 200, 40)
        // Further zones step the hue by the golden ratio so neighbouring zones stay distinct.
        else -> { val h = ((z - 2) * 0.61803398875) % 1.0; val c = HueRecolor.hsvToRgb(h.toFloat(), 0.78f, 0.98f)
            intArrayOf((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF) }
    }

    /**
     * If the Pokémon has left the party or its texture cannot be resolved or read, this returns
     * with image still null. The canvas then shows the unavailable message and method_25426 tries
     * again on the next rebuild.
     */
    private fun loadTexture() {
        loaded = true
        val mon = getParty().firstOrNull { it.uuid == pokemonId } ?: return
        val s = mon.species.resourceIdentifier.method_12832()
        // Uses only the last path segment of the species identifier, passed through
        // HuePresetStore.safeName.
        val name = HuePresetStore.safeName(s.substringAfterLast('/'))
        saveNameBase = name.ifBlank { "pokemon" }
        // Only the placeholder name is replaced, so a name the user already typed survives a
        // reload.
        if (presetName == "default-1") presetName = HuePresetStore.nextAvailableName(saveNameBase)
        HueRenderState.clear()
        // The state carries the Pokémon's aspects, so the repository resolves the texture of the
        // variant actually shown.
        val st = FloatingState(); st.currentAspects = mon.asRenderablePokemon().aspects
        val tex = try { VaryingModelRepository.getTexture(mon.species.resourceIdentifier, st) } catch (e: Exception) { null } ?: return
        val img = HueTextureCache.loadOriginal(tex) ?: return
        texW = img.method_4307(); texH = img.method_4323(); textureKey = tex.toString(); image = img

        // Give the picker the texture's alpha so it knows where the model is opaque.
        val pickingAlpha = ByteArray(texW * texH)
        for (yy in 0 until texH) for (xx in 0 until texW) {
            // Keeps the top byte of each pixel int, which is the alpha byte for the ints abgr
            // builds.
            pickingAlpha[yy * texW + xx] = (img.method_4315(xx, yy) ushr 24 and 0xFF).toByte()
        }
        PreviewMeshPicker.setTextureAlpha(pickingAlpha, texW, texH)

        // A stored mask is reused only when its size matches the loaded texture; otherwise editing
        // starts from all zeros. It is copied, so strokes reach the profile only through
        // flushPreviewMask.
        val existing = HueConfig.profile(pokemonId).masks[textureKey]
        mask = if (existing != null && existing.width == texW && existing.height == texH) existing.data.copyOf() else ByteArray(texW * texH)
        // Starts fully transparent and is then repainted from the mask in a single pass.
        overlay = class_1011(texW, texH, true).also { it.method_4326(0, 0, texW, texH, 0) }
        rebuildOverlay()

        // A raw texture in the profile takes precedence; the hue recolour runs only when
        // RawTexturePixels.apply returns false for this key.
        val preview = copyOriginalForPreview(img)
        val prof = HueConfig.profile(pokemonId)
        if (!RawTexturePixels.apply(preview, prof.textures[textureKey])) {
            HueRecolor.apply(preview, prof.hue, prof, textureKey)
        }
        livePreviewImage = preview

        // Both textures are registered under fixed identifiers, so reopening the screen registers
        // them again under the same names.
        val bt = class_1043(preview); val ot = class_1043(overlay!!)
        mc.method_1531().method_4616(baseTexId, bt); mc.method_1531().method_4616(overlayTexId, ot)
        baseTex = bt; overlayTex = ot
    }

    /**
     * Copies pixel by pixel into a new image that belongs to the caller; exportPreset and
     * updatePreviewHoverTexture close their copies when done.
     */
    private fun copyOriginalForPreview(source: class_1011): class_1011 {
        val copy = class_1011(source.method_4307(), source.method_4323(), true)
        for (y in 0 until source.method_4323()) for (x in 0 until source.method_4307()) {
            copy.method_4305(x, y, source.method_4315(x, y))
        }
        return copy
    }

    /**
     * Packs the channels with alpha in the top byte and red in the bottom byte. Example: abgr(230,
     * 50, 50, 140) = 0x8C3232E6.
     */
    private fun abgr(r: Int, g: Int, b: Int, a: Int) = (a shl 24) or (b shl 16) or (g shl 8) or r
    /**
     * Painted zones show in their zoneRgb colour at partial alpha over the texture; zone 0 stays clear.
     */
    private fun overlayColour(z: Int) = if (z <= 0) 0 else zoneRgb(z).let { abgr(it[0], it[1], it[2], 140) }

    /**
     * The previous flash texture is released before anything else, so choosing Base (zone 0)
     * leaves no flash at all. Zone texels that touch the texture border or a 4-neighbour in
     * another zone become dark edge pixels, and interior texels become white.
     */
    private fun rebuildZoneFlash() {
        if (flashTexture != null) mc.method_1531().method_4615(flashTexId)
        flashTexture = null; flashImage = null
        if (image == null || texW <= 0 || texH <= 0 || flashZone <= 0) return
        val selected = flashZone
        val outline = class_1011(texW, texH, true)
        outline.method_4326(0, 0, texW, texH, 0)
        for (y in 0 until texH) for (x in 0 until texW) {
            val idx = y * texW + x
            if (mask[idx].toInt() != selected) continue
            // The border tests come first in the OR, so idx - 1, idx + 1 and idx +/- texW are only
            // read once the neighbour is known to be inside the texture.
            val edge = x == 0 || y == 0 || x == texW - 1 || y == texH - 1 ||
                mask[idx - 1].toInt() != selected || mask[idx + 1].toInt() != selected ||
                mask[idx - texW].toInt() != selected || mask[idx + texW].toInt() != selected
            outline.method_4305(
                x,
                y,
                if (edge) abgr(20, 20, 20, 255) else abgr(255, 255, 255, 255),
            )
        }
        flashImage = outline
        val texture = class_1043(outline)
        flashTexture = texture
        mc.method_1531().method_4616(flashTexId, texture)
    }

    /**
     * Repaints every texel, which costs texW * texH per call; bulk changes use it, while setPixel
     * updates single texels.
     */
    private fun rebuildOverlay() {
        val ov = overlay ?: return
        for (y in 0 until texH) for (x in 0 until texW) ov.method_4305(x, y, overlayColour(mask[y * texW + x].toInt()))
        overlayDirty = true
    }

    /**
     * Restores the original pixels first, so a recolour never stacks on the previous recolour.
     */
    private fun updateLivePreview() {
        val original = image ?: return
        val preview = livePreviewImage ?: return
        for (y in 0 until texH) for (x in 0 until texW) {
            preview.method_4305(x, y, original.method_4315(x, y))
        }
        val prof = HueConfig.profile(pokemonId)
        if (!RawTexturePixels.apply(preview, prof.textures[textureKey])) {
            HueRecolor.apply(preview, prof.hue, prof, textureKey)
        }

        // A raw texture can change transparency, so refresh the picking alpha from the preview.
        if (prof.textures.containsKey(textureKey)) {
            val a = ByteArray(texW * texH)
            for (yy in 0 until texH) for (xx in 0 until texW) {
                a[yy * texW + xx] = (preview.method_4315(xx, yy) ushr 24 and 0xFF).toByte()
            }
            PreviewMeshPicker.setTextureAlpha(a, texW, texH)
        }
        baseTex?.method_4524()
    }

    /**
     * Rebuilds every widget from the current fields and is called again through method_41843 after
     * most state changes. Example: a 640 x 360 screen gives sideW = min(270, max(184, 243)) = 243,
     * rx = 390, a 376 px wide workbench, and a preview height of 79 clamped to 72.
     */
    override fun method_25426() {
        if (!loaded || image == null) loadTexture()
        val pokemon = getParty().firstOrNull { it.uuid == pokemonId }
        val profile = HueConfig.profile(pokemonId)
        val sideW = min(270, max(184, field_22789 * 38 / 100))
        rx = field_22789 - sideW - 7
        val margin = 8
        val workbenchX = margin
        val workbenchW = max(48, rx - workbenchX - 6)
        val topToolbar = 28
        val bottomActions = field_22790 - 22
        val previewH = (field_22790 * 22 / 100).coerceIn(56, 72)
        val previewY = topToolbar
        val workbenchY = topToolbar
        val workbenchH = max(58, field_22790 - workbenchY - 27)
        // In 3D-main mode the canvas moves into the small slot and the preview takes the
        // workbench.
        cX = if (previewMain) rx + 3 else workbenchX
        cY = if (previewMain) previewY else workbenchY
        cW = if (previewMain) sideW - 6 else workbenchW
        cH = if (previewMain) previewH else workbenchH
        // Example: a 376 x 305 canvas and a 64 x 64 texture give fitScale = min(5.875, 4.77) =
        // 4.77, so the texture fits the shorter side.
        if (image != null) {
            fitScale = min(cW.toFloat() / texW, cH.toFloat() / texH)
            if (!viewReady) {
                fitView()
                viewReady = true
            }
        }
        // While the delete confirmation is up, only Yes and No exist, and returning here keeps
        // every other control off the screen.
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
        // The smaller side of the viewport sets the model size, so a wide preview does not stretch
        // the model.
        modelSizePx = min(previewViewportW, previewViewportH)
        visibleZoneButtons = emptyList()
        if (pokemon != null) {
            // Scale is relative to a 66 px model box. Example: modelSizePx 72 at zoom 100 gives
            // 2.9 * 72 / 66 = 3.16.
            val modelScale = modelSizePx / 66f
            val previousWidget = previewWidget
            previewWidget = ModelWidget(
                modelX,
                modelY,
                previewViewportW,
                previewViewportH,
                pokemon.asRenderablePokemon(),
                2.9f * modelScale * previewZoom / 100f,
                previewRotationY.toFloat(),
                -10.0 * modelScale,
                false,
                trackCursor
            )
            // Carrying the previous widget's state over keeps the running animation and pose
            // across rebuilds. A fresh widget clears the applied state so the looping action
            // starts again on it.
            if (previousWidget != null) previewWidget!!.state = previousWidget.state
            else animationActionAppliedState = null
            previewWidget!!.rotationVector.set(previewRotationX.toFloat(), previewRotationY.toFloat(), 0f)
        }
        // method_25402 hit-tests this same rectangle before widgets get the click, and enabling
        // drawing turns off tracking so the model stops following the cursor.
        method_37063(class_4185.method_46430(class_2561.method_43470(if (previewDrawEnabled) "Draw" else "Move")) {
            previewDrawEnabled = !previewDrawEnabled
            if (previewDrawEnabled) trackCursor = false
            previewDrag = false
            previewPanDrag = false
            previewPaintMode = false
            painting = false
            method_41843()
        }.method_46434(previewViewportX + previewViewportW - 41, previewViewportY + 3, 38, 14).method_46431())
        // Turning drawing on or off also ends any canvas stroke or pan in progress.
        method_37063(class_4185.method_46430(class_2561.method_43470(if (textureDrawEnabled) "Draw" else "Move")) {
            textureDrawEnabled = !textureDrawEnabled
            painting = false
            panning = false
            method_41843()
        }.method_46434(cX + cW - 41, cY + 3, 38, 14).method_46431())
        // Clears the pan and viewReady, so fitView recentres the texture in the new canvas size.
        method_37063(class_4185.method_46430(class_2561.method_43470(if (previewMain) "2D Main" else "3D Main")) {
            previewMain = !previewMain
            previewDrag = false
            previewPanDrag = false
            previewPanX = 0
            previewPanY = 0
            viewReady = false
            method_41843()
        }.method_46434(rx, 5, 69, 16).method_46431())
        // Only the toggle lives here; the menu rows are hit-tested by handleCameraMenuClick.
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
        // The tools column takes 54 percent of the side panel and at least 95 px; 243 px gives
        // 131.
        val toolsW = (sideW * 54 / 100).coerceAtLeast(95)
        method_37063(class_4185.method_46430(class_2561.method_43470("Color")) {
            // Acts only for lettered zones. The start colour is the style's fixed rgb when it is 0
            // or more; otherwise it comes from hue and saturation at full value.
            if (zone >= 2) {
                val style = HueConfig.profile(pokemonId).zones.getOrNull(zone - 2)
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
        zoneButtonX = zonesX
        zoneButtonY = actionTop + 15
        zoneButtonColumns = 1
        zoneButtonW = zonesW
        val drawingControlH = 13
        var y = actionTop + 15
        // Turns the enum name into a label, so RECTANGLE becomes "Rectangle".
        val drawName = drawTool.name.lowercase().replaceFirstChar { it.uppercase() }
        method_37063(class_4185.method_46430(class_2561.method_43470("Tool: $drawName")) {
            drawTool = DrawTool.entries[(drawTool.ordinal + 1) % DrawTool.entries.size]
            method_41843()
        }.method_46434(toolsX, y, toolsW, 12).method_46431())
        y += drawingControlH
        // Fill and lasso have no brush size, so the slider is left out for them. It runs from 1 to
        // 12 in steps of 1.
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
                    brush,
                    { onBrushChanged(it) }, null))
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
                        tolerance,
                        { onToleranceChanged(it) }, null))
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
        // Slider rows exist only for a lettered zone with a style. Each is added only if it fits
        // above actionBottom, but y advances either way, so lower sliders drop off first on short
        // screens.
        if (zone >= 2 && zone - 2 in profile.zones.indices) {
            val idx = zone - 2
            val style = profile.zones[idx]
            val controlH = 13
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
                        style.hue,
                        { v ->
                        onHueChanged(idx, style, v)
                    }, null))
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
                        style.sat,
                        { v ->
                        onSaturationChanged(idx, style, v)
                    }, null))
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
                        style.brightness,
                        { v ->
                        onBrightnessChanged(idx, style, v)
                    }, null))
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
                        style.opacity,
                        { v -> onOpacityChanged(idx, style, v) }, null))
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
                        style.emissive,
                        { v ->
                        onEmissiveChanged(idx, style, v)
                    }, null))
            }
            y += controlH
        }
        // The rebuild discarded the old widgets, so stale references to the page field and button
        // are dropped here.
        zonePageField = null
        zonePageButton = null
        // Entries are Base, Lock and one per lettered zone, at most 5 rows per page. Example: 4
        // lettered zones give 6 entries and 2 pages, with ids 0 to 4 on the first page and id 5 on
        // the second.
        run {
            val zoneCount = 2 + profile.zones.size
            val rowHeight = 14
            val footerH = 54
            val controlsTop = zoneButtonY
            val zonePagerY = actionBottom - footerH + 18
            val maxRows = min(5, max((zonePagerY - controlsTop) / rowHeight, 1))
            val pages = (zoneCount + maxRows - 1) / maxRows
            zonePageMax = pages
            // Clamped again because removing zones can leave zonePage past the last page.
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
                        // Selecting a zone starts a 380 ms outline flash of its texels on the
                        // canvas.
                        zone = z
                        flashZone = z
                        flashStart = System.currentTimeMillis()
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
                    // (zoneCount - 1) / maxRows is the last zero-based page, so with 6 entries and
                    // 5 rows the arrow stops at page index 1.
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
                    // Capped at 26 lettered zones, matching the labels A to Z. The new zone's id
                    // is 2 plus the old zone count, so it becomes the selected zone.
                    val current = HueConfig.profile(pokemonId)
                    if (current.zones.size < 26) {
                        HueConfig.update(pokemonId, current.withAddedZone())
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
        // 114 px are left for the Save and Load buttons, 51 px each, with their gaps.
        val nameW = max(45, workbenchW - 114)
        val field = class_342(
            field_22793,
            workbenchX,
            bottomActions + 2,
            nameW,
            16,
            class_2561.method_43471("brarelin.mask.preset_name")
        )
        field.method_1880(40)
        field.method_1852(presetName)
        // presetName follows every keystroke, so Save and Export read the typed text without any
        // extra step.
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
        // The picker widgets exist only for a valid lettered zone, and the hex field takes focus
        // at once. In every other case colorField is cleared so key and click routing ignore it.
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
            method_25395(field)
            field.method_25365(true)
            method_37063(class_4185.method_46430(class_2561.method_43470("Apply")) {
                applyHexColor()
            }.method_46434(x + 8, y + getPickerH() - 24, 51, 16).method_46431())
            // Closes the picker and arms the eyedropper; sampleHexAt reopens the picker once it
            // has a colour.
            method_37063(class_4185.method_46430(class_2561.method_43470("Pick")) {
                colorSampling = true; colorPickerOpen = false; colorField = null; method_41843()
            }.method_46434(x + pickerW - 59, y + getPickerH() - 24, 51, 16).method_46431())
            method_37063(class_4185.method_46430(class_2561.method_43470("X")) {
                colorPickerOpen = false; colorField = null; method_41843()
            }.method_46434(x + pickerW - 21, y + 5, 15, 15).method_46431())
        } else colorField = null
    }

    /** Applies the stored rotation to the model preview. */
    private fun updatePreviewRotation() {
        previewWidget?.rotationVector?.set(previewRotationX.toFloat(), previewRotationY.toFloat(), 0f)
    }

    /**
     * Does nothing unless a lettered zone is selected and at least one other lettered zone would
     * remain. Painted pixels are looked for in every saved mask of the profile and in the working
     * mask.
     */
    private fun requestRemoveZone() {
        val p = HueConfig.profile(pokemonId)
        val idx = zone - 2
        if (idx !in p.zones.indices || p.zones.size <= 1) return
        // Ask for confirmation only if a saved mask or the current mask has pixels in this zone; empty zones go at once.
        val hasPaintedPixels = p.masks.values.any { m -> m.data.any { it.toInt() == zone } }
            || mask.any { it.toInt() == zone }
        if (hasPaintedPixels) {
            pendingDeleteZone = idx
            method_41843()
        } else {
            pendingDeleteZone = idx
            // The empty-zone path sets pendingDeleteZone too, because completeRemoveZone reads the
            // index from there.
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
                zone == oldZoneId -> minOf(2, lastZone)
                zone > oldZoneId -> zone - 1
                else -> zone
            }
            val storedMask = updated.masks[textureKey]
            // The working mask is reloaded from the updated profile, or zeroed when its size does
            // not match, rather than edited in place.
            mask = if (storedMask != null && storedMask.width == texW && storedMask.height == texH) storedMask.data.copyOf() else ByteArray(texW * texH)
            // Undo and redo snapshots hold the old zone numbers, so they are cleared.
            undo.clear(); redoHistory.clear()
            rebuildOverlay()
            updateLivePreview()
        }
        method_41843()
    }

    /**
     * The first callback uses the preset store (save or load); the second uses PNG files (export
     * or import).
     */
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
        // Sanitises the typed name and refuses a blank result. applyMask first pushes any pending
        // strokes, so the saved profile has them; the config is committed and the name advanced
        // only when saving succeeds.
        val n = HuePresetStore.safeName(presetName)
        if (n.isBlank()) {
            presetStatus = "Enter a preset name"
            return
        }
        presetName = n
        applyMask()
        val ok = HuePresetStore.save(pokemonId, n, HueConfig.profile(pokemonId))
        if (ok) {
            HueConfig.commit()
            advanceSaveName()
        }
        presetStatus = if (ok) "Saved: $n" else "Save failed"
    }

    private fun loadPreset() {
        mc.method_1507(HueSavedPresetBrowserScreen(this, pokemonId) { n ->
            onPresetChosen(n)
        })
    }

    /** Export preset: export currently edited pattern to png. */
    private fun exportPreset() {
        // Renders the same recolour the preview shows into a scratch copy of the original, which
        // is closed after the export whatever the result.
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
        if (!RawTexturePixels.apply(scratch, profile.textures[textureKey])) {
            HueRecolor.apply(scratch, profile.hue, profile, textureKey)
        }
        val ok = HuePresetStore.export(n, HueConfig.profile(pokemonId), scratch)
        scratch.close()
        if (ok) advanceSaveName()
        presetStatus = if (ok) "Exported PNG: $n" else "Export failed"
    }

    /** Import preset: opens the PNG preset browser for the current texture size. A PNG carrying a
     * huEd chunk is loaded as a preset; a plain PNG replaces the texture. */
    private fun importPreset() {
        // Needs a loaded texture, because the browser filters PNGs by its size. A PNG that
        // HuePresetStore.import reads as a preset is applied as one; otherwise it replaces the
        // texture.
        if (texW <= 0 || texH <= 0) {
            presetStatus = "No texture loaded"
            return
        }
        mc.method_1507(HuePresetBrowserScreen(this, texW, texH) { n, tex ->
            HuePresetStore.import(n)?.let { onPresetChosen(n, it) } ?: onTextureImported(n, tex)
        })
    }

    /**
     * Prefers a mask stored under this texture key, then any mask with the same size. Example: a
     * preset saved on another variant with the same dimensions still applies, and its mask is
     * stored again under textureKey. Without a usable mask, painting restarts from zeros.
     */
    private fun applyLoadedPreset(profile: HueProfile) {
        val sameMask = profile.masks[textureKey]
            ?: profile.masks.values.firstOrNull {
                it.width == texW && it.height == texH
            }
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
        // Example: a 376 x 305 canvas, a 64 x 64 texture and scale 4.77 give a 305 px image with
        // offX = (376 - 305) / 2 = 35.5 and offY = 0.
        scale = fitScale
        offX = (cW - texW * scale) / 2f
        offY = (cH - texH * scale) / 2f
    }

    /**
     * Resetting hoverPulseFrame makes the hover image take on the new style instead of showing the
     * old colours.
     */
    private fun setStyle(index: Int, style: ZoneStyle) {
        hoverPulseFrame = -1
        HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withZone(index, style))
        updateLivePreview()
        if (hoverTexelX >= 0 && hoverTexelY >= 0) updatePreviewHoverTexture()
    }

    /**
     * Accepts exactly six hex digits after an optional '#'. The new style keeps hue, saturation
     * and emissive, sets brightness and opacity to 100 and stores the fixed rgb with the colour
     * flag on.
     */
    private fun applyHexColor() {
        val value = colorHex.trim().removePrefix("#")
        val validHex = if (value.matches(Regex("[0-9a-fA-F]{6}"))) value else null
        val rgb = validHex?.toIntOrNull(16)
        val idx = zone - 2
        val oldStyle = HueConfig.profile(pokemonId).zones.getOrNull(idx)
        if (rgb == null || oldStyle == null) {
            colorError = "Invalid HEX or zone"
            return
        }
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

    /**
     * Samples the recoloured preview when present, so the picked colour matches what is on screen,
     * and refuses transparent texels. Pixel ints keep red in the low byte, so 0xFF2040C0 becomes
     * #C04020.
     */
    private fun sampleHexAt(tx: Int, ty: Int): Boolean {
        val src = livePreviewImage ?: image ?: return false
        if (tx !in 0 until texW || ty !in 0 until texH) return false
        val c = src.method_4315(tx, ty)
        if (c ushr 24 == 0) return false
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
        // Adding a 26th snapshot drops the oldest, so at most 25 undo steps remain.
        if (undo.size > 25) undo.removeFirst()
    }

    /**
     * Moves the current mask onto the redo stack and pushes the restored mask to the profile at
     * once, not waiting for the throttle.
     */
    private fun undo() {
        val snap = undo.pollLast() ?: return
        redoHistory.addLast(mask.copyOf())
        mask = snap
        rebuildOverlay()
        maskChangedSinceUpload = true
        pendingPreviewMask = true
        flushPreviewMask()
        hoverPulseFrame = -1
    }

    /**
     * Unlike pushUndo, this keeps the rest of the redo stack, so several redos can follow in a
     * row.
     */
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

    /**
     * Takes an undo snapshot first, so clearing can be undone.
     */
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

    /**
     * The only method that writes the mask into the HueConfig profile. It sends a copy, so later
     * strokes do not change the profile until the next flush, and returns early when nothing
     * changed.
     */
    private fun flushPreviewMask() {
        if (image == null || !maskChangedSinceUpload && !pendingPreviewMask) return
        hoverPulseFrame = -1
        val m = HueMask(texW, texH, mask.copyOf())
        HueConfig.update(pokemonId, HueConfig.profile(pokemonId).withMask(textureKey, m))
        updateLivePreview()
        pendingPreviewMask = false
        maskChangedSinceUpload = false
        lastPreviewUploadNs = System.nanoTime()
    }

    /**
     * Throttles flushes to one per 90 ms. Example: with changes at 0, 45 and 90 ms after a flush,
     * the 45 ms call only leaves pendingPreviewMask set and the 90 ms call flushes.
     */
    private fun schedulePreviewMask() {
        if (!maskChangedSinceUpload) return
        pendingPreviewMask = true
        val now = System.nanoTime()
        if (now - lastPreviewUploadNs >= 90_000_000L) flushPreviewMask()
    }

    /**
     * Out-of-range texels are ignored, and writing a texel's current zone changes nothing, so
     * maskChangedSinceUpload is set only by real changes.
     */
    private fun setPixel(x: Int, y: Int, z: Int) {
        if (x !in 0 until texW || y !in 0 until texH) return
        val i = y * texW + x
        if (mask[i].toInt() == z) return
        mask[i] = z.toByte()
        maskChangedSinceUpload = true
        overlay?.method_4305(x, y, overlayColour(z))
        overlayDirty = true
    }

    /**
     * Paints a disc of radius brush - 1: brush 1 covers a single texel and brush 3 covers the 13
     * texels with dx*dx + dy*dy <= 4.
     */
    private fun stamp(tx: Int, ty: Int) {
        val r = brush - 1
        for (dy in -r..r) for (dx in -r..r) if (dx * dx + dy * dy <= r * r) {
            setPixel(tx + dx, ty + dy, if (eraseStroke) 0 else zone)
        }
    }

    /** Rasterize a drag as a line so fast mouse movement never leaves gaps in the stroke. */
    private fun strokeTo(tx: Int, ty: Int) {
        // lastX below 0 marks the first point of a stroke, which gets a single stamp.
        if (lastX < 0) {
            stamp(tx, ty)
        } else {
            // Bresenham stepping from the last point to this one. Example: (0,0) to (3,1) starts
            // with err 2 and stamps (0,0), (1,0), (2,1), (3,1).
            var x0 = lastX
            var y0 = lastY
            val dx = abs(tx - x0)
            val dy = abs(ty - y0)
            val sx = if (x0 < tx) 1 else -1
            val sy = if (y0 < ty) 1 else -1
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

    /**
     * Copies the snapshot rather than adopting it, so it stays intact for the next redraw of the
     * same stroke.
     */
    private fun restoreShapeSnapshot() {
        val snap = shapeSnapshot ?: return
        mask = snap.copyOf()
        rebuildOverlay()
    }

    /**
     * Uses the same Bresenham stepping as strokeTo but between explicit endpoints, stamping the
     * brush at each step.
     */
    private fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) {
        var x0 = x1
        var y0 = y1
        val dx = abs(x2 - x1)
        val dy = abs(y2 - y1)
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

    /**
     * Reads the keyboard state directly, since the drag and release callbacks used here have no
     * modifier argument.
     */
    private fun shiftHeld(): Boolean =
        GLFW.glfwGetKey(mc.method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ||
            GLFW.glfwGetKey(mc.method_22683().method_4490(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS

    /**
     * With Shift held for rectangle or ellipse, both sides take the longer delta and keep their
     * signs. Example: start (10,10) and end (15,12) become (15,15); end (5,12) becomes (5,15).
     */
    private fun constrainedEnd(x1: Int, y1: Int, x2: Int, y2: Int): Pair<Int, Int> {
        if (!shiftHeld() || drawTool != DrawTool.RECTANGLE && drawTool != DrawTool.ELLIPSE) {
            return x2 to y2
        }
        val dx = x2 - x1
        val dy = y2 - y1
        val side = maxOf(abs(dx), abs(dy))
        return (x1 + if (dx < 0) -side else side) to (y1 + if (dy < 0) -side else side)
    }

    /**
     * Bounds are inclusive, so the radii include the + 1. Example: a box from 0 to 4 gives rx 2.5
     * and centre 2, so x = 4 has nx = 0.8 and lies inside. The slack over 1 keeps texels that fall
     * exactly on the boundary.
     */
    private fun ellipseContains(x: Int, y: Int, left: Int, top: Int, right: Int, bottom: Int): Boolean {
        val rx = (right - left + 1) / 2.0
        val ry = (bottom - top + 1) / 2.0
        val cx = (left + right) / 2.0
        val cy = (top + bottom) / 2.0
        val nx = (x - cx) / rx
        val ny = (y - cy) / ry
        return nx * nx + ny * ny <= 1.000000001
    }

    /** Draws the current shape tool from (x1, y1) towards the constrained end point. */
    private fun drawShape(x1: Int, y1: Int, x2: Int, y2: Int) {
        val (ex, ey) = constrainedEnd(x1, y1, x2, y2)
        when (drawTool) {
            DrawTool.RECTANGLE -> {
                val x0 = min(x1, ex); val x3 = max(x1, ex)
                val y0 = min(y1, ey); val y3 = max(y1, ey)
                // Filled rectangles set texels directly with no brush; outlines stamp the brush on
                // each border texel, so their width grows with brush size.
                for (y in y0..y3) for (x in x0..x3) {
                    if (filledShapes) setPixel(x, y, if (eraseStroke) 0 else zone)
                    else if (x == x0 || x == x3 || y == y0 || y == y3) stamp(x, y)
                }
            }
            DrawTool.ELLIPSE -> {
                val x0 = min(x1, ex); val x3 = max(x1, ex)
                val y0 = min(y1, ey); val y3 = max(y1, ey)
                for (y in y0..y3) for (x in x0..x3) {
                    if (!ellipseContains(x, y, x0, y0, x3, y3)) continue
                    // An ellipse texel counts as edge when any 4-neighbour falls outside.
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
        // A full repaint is needed because restoreShapeSnapshot swapped the whole mask.
        rebuildOverlay()
    }

    /** Calls [action] with (y, left, right) for each horizontal run of texels inside the polygon. */
    private fun forEachLassoRun(points: List<Pair<Int, Int>>, action: (y: Int, left: Int, right: Int) -> Unit) {
        // Even-odd scanline fill. Edges span the half-open range [min y, max y), so a shared
        // vertex is counted once, and horizontal edges are skipped. Example: the triangle (0,0),
        // (4,0), (0,4) at y = 2 has crossings 0 and 2, giving the run 0..2.
        if (points.size < 3 || texW <= 0 || texH <= 0) return
        val poly = points + points.first()
        val minY = points.minOf { it.second }.coerceAtLeast(0)
        val maxY = points.maxOf { it.second }.coerceAtMost(texH - 1)
        for (y in minY..maxY) {
            val crossings = mutableListOf<Double>()
            for (i in poly.dropLast(1).indices) {
                val (ax, ay) = poly[i]
                val (bx, by) = poly[i + 1]
                if (ay == by) continue
                if (y >= min(ay, by) && y < max(ay, by)) {
                    crossings += ax + (y - ay).toDouble() * (bx - ax) / (by - ay)
                }
            }
            crossings.sort()
            var i = 0
            while (i + 1 < crossings.size) {
                // ceil and floor keep only texels whose x lies between the two crossings;
                // applyLassoSelection traces the boundary afterwards to cover the edge texels.
                val left = ceil(crossings[i]).toInt().coerceAtLeast(0)
                val right = floor(crossings[i + 1]).toInt().coerceAtMost(texW - 1)
                if (left <= right) action(y, left, right)
                i += 2
            }
        }
    }

    /**
     * Bresenham that sets single texels, so the lasso boundary does not take the brush width.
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

    /**
     * Consecutive duplicate points are dropped first. One point paints a texel, two paint a line,
     * and three or more fill the interior and then trace every edge, including the closing one.
     */
    private fun applyLassoSelection(points: List<Pair<Int, Int>>) {
        if (points.isEmpty()) return
        val compact = mutableListOf<Pair<Int, Int>>()
        points.forEach { point -> if (compact.lastOrNull() != point) compact += point }
        when {
            compact.size == 1 -> setPixel(compact.first().first, compact.first().second, if (eraseStroke) 0 else zone)
            compact.size == 2 -> lassoEdge(compact[0].first, compact[0].second, compact[1].first, compact[1].second)
            else -> {
                forEachLassoRun(compact) { y, left, right -> paintLassoRow(y, left, right) }
                val poly = compact + compact.first()
                for (i in 1 until poly.size) {
                    lassoEdge(poly[i - 1].first, poly[i - 1].second, poly[i].first, poly[i].second)
                }
            }
        }
        rebuildOverlay()
    }

    /**
     * Same shape rules as applyLassoSelection, drawn in screen space with the cursor as a
     * temporary last vertex.
     */
    private fun drawLassoOverlay(context: class_332, x0: Int, y0: Int) {
        if (!(painting && drawTool == DrawTool.LASSO && lassoPoints.isNotEmpty())) return
        val live = lassoPoints.toMutableList()
        val cursor = lassoPreviewX to lassoPreviewY
        if (cursor.first >= 0 && cursor.second >= 0 && live.last() != cursor) live += cursor
        if (live.size == 1) {
            fillTexel(context, x0, y0, live.first().first, live.first().second)
            return
        }
        if (live.size == 2) {
            drawEdge(context, x0, y0, live[0].first, live[0].second, live[1].first, live[1].second)
            return
        }
        forEachLassoRun(live) { y, left, right -> drawLassoRow(context, x0, y0, y, left, right) }
        val poly = live + live.first()
        for (i in 1 until poly.size) {
            drawEdge(context, x0, y0, poly[i - 1].first, poly[i - 1].second, poly[i].first, poly[i].second)
        }
    }

    /** Compares the RGB channels within [tol]; a fully transparent [a] never matches. */
    private fun similar(a: Int, b: Int, tol: Int): Boolean {
        // Each channel is compared separately, so byte order does not matter. Example with
        // tolerance 51: 0xFF1020F0 and 0xFF1050F0 differ by 48 in one channel and still match.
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
        // Reads the untouched original image, so fill regions do not change as zones are painted
        // or recoloured. A transparent or out-of-range seed yields nothing.
        val img = image ?: return IntArray(0)
        if (sx !in 0 until texW || sy !in 0 until texH) return IntArray(0)
        val seed = sy * texW + sx
        if (allowed != null && (seed >= allowed.size || !allowed[seed])) return IntArray(0)
        val seedColor = img.method_4315(sx, sy)
        if (seedColor ushr 24 == 0) return IntArray(0)
        // Truncates to a byte distance, so tolerance 100 gives 255 and every opaque texel matches.
        val tol = (tolerance * 2.55f).toInt()
        if (globalFill) {
            val out = ArrayList<Int>()
            for (i in 0 until texW * texH) {
                if (allowed != null && (i >= allowed.size || !allowed[i])) continue
                if (similar(img.method_4315(i % texW, i / texW), seedColor, tol)) out.add(i)
            }
            return out.toIntArray()
        }
        // Each texel is marked visited before it is pushed, so a texel is pushed at most once and
        // a stack the size of the texture never overflows.
        val visited = BooleanArray(texW * texH)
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
                // Neighbour offsets in order: right, left, down, up.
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

    /**
     * The erase choice is fixed once per stroke and the undo snapshot is taken before anything
     * changes. Fill applies and flushes at once; lasso records the first point and a snapshot;
     * pencil resets lastX so its first call stamps; shapes set their anchor and draw a one-point
     * shape.
     */
    private fun beginPaintAt(tx: Int, ty: Int, erase: Boolean) {
        if (image == null || texW <= 0 || texH <= 0) return
        val inBounds = tx in 0 until texW && ty in 0 until texH
        // Pencil and fill need a texture pixel to act on; the other tools may start outside.
        if ((drawTool == DrawTool.PENCIL || drawTool == DrawTool.FILL) && !inBounds) return
        eraseStroke = erase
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
                shapeSnapshot = mask.copyOf()
                drawShape(tx, ty, tx, ty); applyMask()
            }
        }
    }

    /**
     * Lasso drags add a point only when it differs from the last one; shapes restore the snapshot
     * and redraw from the anchor.
     */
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
        // Picks at the pixel centre. With allowOtherParts false, only hits on the stroke's
        // starting part are painted.
        if (!inPreview(sx.toDouble(), sy.toDouble())) return
        val hit = if (allowOtherParts) PreviewMeshPicker.pickExact(sx + .5, sy + .5)
        else PreviewMeshPicker.pickExactOnPart(sx + .5, sy + .5, previewStrokePartId)
        if (hit != null) setPixel(hit[0], hit[1], if (eraseStroke) 0 else zone)
    }

    /**
     * The screen radius is (brush - 1) clamped to 0..8 and doubled, and larger radii sample every
     * 2nd or 3rd pixel. Example: brush 4 gives radius 6, step 2 and an inner cross-part radius of
     * 3.
     */
    private inline fun forPreviewBrushSample(sx: Int, sy: Int, action: (Int, Int, Boolean) -> Unit) {
        val r = (brush - 1).coerceIn(0, 8) * 2
        val otherPartR = if (r == 0) 0 else max(1, r / 2)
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

    /**
     * Mirrors forPreviewBrushSample for the hover display; the set keeps each texel once even when
     * several samples hit it. Part id 0 means the cursor hit no part and gives no texels.
     */
    private fun previewBrushIndices(sx: Int, sy: Int, partId: Int): IntArray {
        if (partId == 0) return IntArray(0)
        val out = LinkedHashSet<Int>()
        val r = (brush - 1).coerceIn(0, 8) * 2
        val otherPartR = if (r == 0) 0 else max(1, r / 2) // Inner radius that may pick texels on other parts.
        // Larger brushes sample the screen disc sparsely.
        val step = when {
            r <= 2 -> 1
            r <= 6 -> 2
            else -> 3
        }
        for (ofy in -r..r step step) for (ofx in -r..r step step) {
            val d2 = ofx * ofx + ofy * ofy
            if (d2 > r * r) continue
            val spx = sx + ofx
            val spy = sy + ofy
            if (!inPreview(spx.toDouble(), spy.toDouble())) continue
            // Samples near the centre may hit any part; outer samples stay on the stroke's part.
            val allowCross = d2 <= otherPartR * otherPartR
            val uv = if (allowCross) {
                PreviewMeshPicker.pickExact(spx + 0.5, spy + 0.5)
            } else {
                PreviewMeshPicker.pickExactOnPart(spx + 0.5, spy + 0.5, partId)
            } ?: continue
            // Only UVs inside the texture are kept, and they are stored as y * texW + x.
            if (uv[0] in 0 until texW && uv[1] in 0 until texH) out.add(uv[1] * texW + uv[0])
        }
        return out.toIntArray()
    }

    /**
     * Stamps about every third screen pixel. Example: a 10 px move gives 4 steps at f = 0, 0.25,
     * 0.5, 0.75 and 1, with rint placing them at 0, 2, 5, 8 and 10.
     */
    private fun previewLine(ax: Int, ay: Int, bx: Int, by: Int) {
        val n = max(abs(bx - ax), abs(by - ay))
        if (n == 0) {
            stampPreview(ax, ay)
            return
        }
        val steps = max(1, (n + 2) / 3)
        for (i in 0..steps) {
            val f = i.toDouble() / steps
            stampPreview(Math.rint(ax + (bx - ax) * f).toInt(), Math.rint(ay + (by - ay) * f).toInt())
        }
    }

    /**
     * Both ends are clamped into the viewport before and after the Shift constraint, so a square
     * corrected off screen is pulled back inside.
     */
    private fun drawPreviewScreenShape(sx: Int, sy: Int, ex: Int, ey: Int) {
        val x1 = sx.coerceIn(previewViewportX, previewViewportX + previewViewportW - 1)
        val y1 = sy.coerceIn(previewViewportY, previewViewportY + previewViewportH - 1)
        val rawEx = ex.coerceIn(previewViewportX, previewViewportX + previewViewportW - 1)
        val rawEy = ey.coerceIn(previewViewportY, previewViewportY + previewViewportH - 1)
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
                // The step grows so a filled area needs about 10000 picks at most. Example: a 200
                // x 150 box gives ceil(sqrt(3)) = 2, so 7500 picks.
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
                // Radii of at least 0.5 keep the division below from reaching zero on a degenerate
                // box.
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
                    // The sample count follows roughly pi times the summed box sides, with at
                    // least 24, so larger outlines get more stamps.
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

    /**
     * A press that hits no part is ignored completely, with no undo snapshot. For LASSO the
     * snapshot and start point are recorded but nothing is painted and painting stays off. Fill is
     * restricted to the hit part's texture mask and flushed at once.
     */
    private fun beginPreviewPaint(sx: Int, sy: Int, erase: Boolean) {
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
        if (drawTool == DrawTool.LASSO) {
            painting = false
            previewPaintMode = false
            return
        }
        if (drawTool == DrawTool.FILL) {
            fill(hit[0], hit[1], PreviewMeshPicker.partTextureMask(hit[2]))
            painting = false
            previewPaintMode = false
            maskChangedSinceUpload = true
            pendingPreviewMask = true
            flushPreviewMask()
        } else {
            painting = true
            if (drawTool == DrawTool.PENCIL) stampPreview(sx, sy) else {
                shapeSnapshot = mask.copyOf()
                drawPreviewScreenShape(sx, sy, sx, sy)
            }
        }
        // Marks the first stamp for upload, then lets the 90 ms throttle decide whether to flush
        // now.
        pendingPreviewMask = pendingPreviewMask || maskChangedSinceUpload
        schedulePreviewMask()
        lastPreviewSampleNs = System.nanoTime()
    }

    /**
     * The pencil joins the previous sample to this one, so throttled samples still leave a
     * continuous stroke; shapes restore the snapshot and redraw from the start point.
     */
    private fun continuePreviewPaint(sx: Int, sy: Int) {
        if (drawTool == DrawTool.PENCIL) {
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

    /**
     * Creates the image and texture only on first use and keeps them until method_25432.
     */
    private fun ensurePreviewHoverTexture() {
        if (image == null || texW <= 0 || texH <= 0) return
        if (previewHoverImage == null) previewHoverImage = class_1011(texW, texH, true)
        if (previewHoverTexture == null) {
            previewHoverTexture = class_1043(previewHoverImage!!)
            mc.method_1531().method_4616(previewHoverTexId, previewHoverTexture!!)
        }
    }
    private fun ensurePreviewPickerTexture() {
        val src = image ?: return
        if (previewPickerImage != null && previewPickerTexture != null) return
        val picker = class_1011(texW, texH, true)
        for (y in 0 until texH) for (x in 0 until texW) {
            val a = src.method_4311(x, y).toInt() and 0xFF
            val group = 1 + (x shr 8) + ((y shr 8) shl 4)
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
        if (previewPickFramebuffer != null && previewPickFramebufferW == w && previewPickFramebufferH == h) return
        previewPickFramebuffer?.method_1238()
        previewPickReadback?.close()
        previewPickFramebuffer = class_6367(w, h, true, class_310.field_1703)
        previewPickFramebufferW = w
        previewPickFramebufferH = h
        previewPickFramebuffer!!.method_1236(0f, 0f, 0f, 0f)
    }

    /**
     * Collects the texels the next action would paint: the fill region (limited to the hovered
     * part in the preview), the preview brush texels, or a canvas disc. A copy of the mask with
     * those texels set to the current zone is recoloured, and only those texels are copied into
     * the hover image, with fill shown as a flat highlight.
     */
    private fun updatePreviewHoverTexture() {
        if (hoverTexelX !in 0 until texW || hoverTexelY !in 0 until texH) return
        if (hoverPulseFrame == 0) return // already repainted for this texel
        hoverPulseFrame = 0
        ensurePreviewHoverTexture()
        val hover = previewHoverImage ?: return
        val src = image ?: return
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
            // The canvas hover uses the same disc as stamp, limited to the texture and to opaque
            // texels.
            for (y in (hoverTexelY - r).coerceAtLeast(0)..(hoverTexelY + r).coerceAtMost(texH - 1)) for (x in (hoverTexelX - r).coerceAtLeast(0)..(hoverTexelX + r).coerceAtMost(texW - 1)) {
                if ((drawTool == DrawTool.FILL || r == 0 || ((x - hoverTexelX) * (x - hoverTexelX) + (y - hoverTexelY) * (y - hoverTexelY)) <= r * r) && (src.method_4315(x, y) ushr 24) != 0) indices.add(x to y)
            }
        }
        if (indices.isEmpty()) { previewHoverTexture?.method_4524(); return }
        val previewMask = mask.copyOf()
        for ((x, y) in indices) previewMask[y * texW + x] = zone.toByte()
        val toned = copyOriginalForPreview(src)
        val profile = HueConfig.profile(pokemonId).withMask(textureKey, HueMask(texW, texH, previewMask))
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

    /**
     * Coordinates outside the texture become -1, and an unchanged texel returns early, so moving
     * within one texel does not rebuild the hover image.
     */
    private fun setHoverTexel(tx: Int, ty: Int) {
        val ntx = if (tx in 0 until texW) tx else -1
        val nty = if (ty in 0 until texH) ty else -1
        if (hoverTexelX == ntx && hoverTexelY == nty) return
        hoverTexelX = ntx
        hoverTexelY = nty
        hoverPulseFrame = -1
        if (ntx >= 0 && nty >= 0) updatePreviewHoverTexture()
    }

    /**
     * Recreated whenever the window framebuffer size changes, so its pixels match the main target
     * one to one.
     */
    private fun ensurePreviewCompositeFramebuffer(): class_6367 {
        val fw = mc.method_22683().method_4489(); val fh = mc.method_22683().method_4506()
        if (previewCompositeFramebuffer == null || previewCompositeW != fw || previewCompositeH != fh) {
            previewCompositeFramebuffer?.method_1238()
            previewCompositeFramebuffer = class_6367(fw, fh, true, class_310.field_1703)
            previewCompositeW = fw; previewCompositeH = fh
        }
        return previewCompositeFramebuffer!!
    }

    // Copies the viewport region into an offscreen buffer, draws the model there, then copies it back.
    private fun compositePreview(context: class_332, modelDraw: () -> Unit) {
        // Converts the GUI viewport to framebuffer pixels and flips y, since the framebuffer
        // origin is bottom-left. Example: GUI 640 x 360 on 1280 x 720 with viewport y 28 and
        // height 72 gives bottom 720 - 200 = 520 and top 720 - 56 = 664.
        val main = mc.method_1522(); val offscreen = ensurePreviewCompositeFramebuffer()
        val
                fw = mc.method_22683().method_4489()
        val fh = mc.method_22683().method_4506(); val scaleX = fw.toDouble() / field_22789.coerceAtLeast(1); val scaleY = fh.toDouble() / field_22790.coerceAtLeast(1)
        val
                left = floor(previewViewportX * scaleX).toInt().coerceIn(0, fw); val right = ceil((previewViewportX + previewViewportW) * scaleX).toInt().coerceIn(left, fw)
        val
                bottom = (fh - ceil((previewViewportY + previewViewportH) * scaleY).toInt()).coerceIn(0, fh)
        val top = (fh - floor(previewViewportY * scaleY).toInt()).coerceIn(bottom, fh); if (left == right || bottom == top) return
        context.method_51452()
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, offscreen.field_1476)
            GL30.glBlitFramebuffer(left, bottom, right, top, left, bottom, right, top, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST)
            // Only depth is cleared on the offscreen target, so the copied GUI colour stays as the
            // model's background.
            offscreen.method_1235(false); GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT); modelDraw(); mc.method_22940().method_23000().method_22993(); context.method_51452()
        } finally {
            // The main target is bound again even when the model draw throws.
            main.method_1235(false)
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, offscreen.field_1476); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.field_1476)
        GL30.glBlitFramebuffer(left, bottom, right, top, left, bottom, right, top, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST)
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.field_1476)
    }

    /**
     * Restarts the looping action when the widget state changed or its replay time has passed. It
     * then sets the HueRenderState overrides and wraps the draw in PreviewMeshPicker.begin and
     * end; the finally block resets both even when drawing fails.
     */
    private fun renderPreviewWidget(context: class_332, mouseX: Int, mouseY: Int, delta: Float, baseOverride: class_2960?, emissiveOverride: class_2960?) {
        val widget = previewWidget ?: return; updateAvailableAnimationPoses(); applyAnimationPose()
        animationActionName?.let { action ->
            if (!animationPaused) {
                val state = widget.state; val changedState = animationActionAppliedState != state; val now = System.nanoTime()
                if (changedState || now - animationLoopLastStartNs >= animationReplayDurationNs) {
                    runCatching {
                        state.activeAnimations.clear(); state.addFirstAnimation(setOf(action)); animationLoopInstance = state.activeAnimations.firstOrNull()
                        animationLoopLastStartNs = now; animationActionAppliedState = state; animationReplayDurationNs = previewActionDurationNs(animationLoopInstance)
                    }.onFailure { animationMessage = "Could not loop: $action" }
                }
            }
        }
        HueRenderState.setPausedPreviewState(if (animationPaused) widget.state else null, animationPausedAtSeconds)
        HueRenderState.setPreviewOverrides(baseOverride, emissiveOverride)
        HueRenderState.setForcedPreviewPoseState(if (animationPoseName != null) widget.state else null)
        PreviewMeshPicker.begin(field_22789, field_22790, texW, texH)
        try {
            compositePreview(context) {
                context.method_44379(previewViewportX, previewViewportY, previewViewportX + previewViewportW, previewViewportY + previewViewportH)
                context.method_51448().method_22903()
                try {
                    context.method_51448().method_46416(previewPanX.toFloat(), previewPanY.toFloat(), 0f)
                    // The mouse position is shifted by the pan, so the widget's cursor tracking
                    // matches the moved model.
                    widget.method_25394(context, mouseX - previewPanX, mouseY - previewPanY, delta)
                } finally {
                    context.method_51448().method_22909(); context.method_44380()
                }
            }
        } finally {
            PreviewMeshPicker.end()
                HueRenderState.clearPreviewOverrides(); HueRenderState.setForcedPreviewPoseState(null); HueRenderState.setPausedPreviewState(null)
        }
    }

    private fun pickPreviewTexel(mouseX: Int, mouseY: Int, force: Boolean = false): Pair<Int, Int>? {
        if (!inPreview(
                mouseX.toDouble(),
                mouseY.toDouble()
            ) || image == null || previewWidget == null
        ) return null; val hit =
            PreviewMeshPicker.pick(mouseX + 0.5, mouseY + 0.5) ?: return null; return hit[0] to hit[1]
    }

    /**
     * During a preview stroke the hover is cleared, so it does not compete with the paint.
     * Otherwise the work runs only when the mouse pixel changed or the hover image was marked
     * stale.
     */
    private fun updateHoverFromMouse(mouseX: Double, mouseY: Double) {
        if (painting && previewPaintMode) {
            hover3d = false
            hover3dIndices = IntArray(0)
            hoverTexelX = -1
            hoverTexelY = -1
            return
        }
        // Only redo the hover work when the hovered pixel changed.
        val hoverMX = mouseX.toInt()
        val hoverMY = mouseY.toInt()
        if (hoverMX == lastHoverMouseX && hoverMY == lastHoverMouseY && hoverPulseFrame == 0) return
        lastHoverMouseX = hoverMX; lastHoverMouseY = hoverMY
        if (image == null || pendingDeleteZone >= 0) {
            hover3d = false; hover3dIndices = IntArray(0); setHoverTexel(-1, -1); return
        }
        if (inPreview(mouseX, mouseY)) {
            val hit = PreviewMeshPicker.pickPart(mouseX.toInt() + 0.5, mouseY.toInt() + 0.5)
            val indices = hit?.let { previewBrushIndices(mouseX.toInt(), mouseY.toInt(), it[2]) } ?: IntArray(0)
            // Any change of part or covered texels marks the hover image stale.
            val changed = !hover3d || hover3dPartId != (hit?.get(2) ?: 0) || !indices.contentEquals(hover3dIndices)
            hover3dPartId = hit?.get(2) ?: 0
            hover3d = true; hover3dIndices = indices
            if (changed) hoverPulseFrame = -1
            if (hit == null) setHoverTexel(-1, -1) else setHoverTexel(hit[0], hit[1])
        } else {
            if (hover3d) hoverPulseFrame = -1
            hover3d = false; hover3dIndices = IntArray(0); hover3dPartId = 0
            if (inCanvas(mouseX, mouseY)) setHoverTexel(texelX(mouseX), texelY(mouseY)) else setHoverTexel(-1, -1)
        }
    }

    /**
     * Rebuilds the list only for a new model (by identity) or an empty list. It offers up to 80
     * named animations other than cry, then up to 40 poses that currently pass isSuitable.
     */
    private fun updateAvailableAnimationPoses() {
        val widget = previewWidget ?: return; val state = widget.state; val model = state.currentModel ?: return
        if (animationChoicesModel === model && animationPoseChoices.isNotEmpty()) return; animationChoicesModel = model
        animationPoseChoices = buildList {
            val namedActions = linkedSetOf<String>(); namedActions += model.animations.keys; model.poses.values.forEach { namedActions += it.namedAnimations.keys }
            namedActions.asSequence().filter { isSelectablePoseName(it) }.sorted().take(80).forEach { add("Anim: $it") }
            model.poses.entries.asSequence().filter { isPoseSuitable(state, it) }.map { keyOf(it) }.filter { isNonBlank(it) }.distinct().sorted().take(40).forEach { add("Pose: $it") }
        }; animationMenuPage = animationMenuPage.coerceIn(0, animationLastPage())
    }

    /**
     * Ends the loop 35 ms before the found length, with at least 0.1 s. Example: 2.0 s gives
     * 1.965e9 ns, and the 5 s fallback gives 4.965 s.
     */
    private fun previewActionDurationNs(animation: Any?): Long {
        val seconds = findDurationSeconds(Collections.newSetFromMap(IdentityHashMap()), animation, 0) ?: 5.0
        return (max(0.1, seconds - 0.035) * 1_000_000_000.0).toLong()
    }

    /**
     * Choosing the running action stops it. If the action is not playable in the current pose, the
     * first suitable pose that names it is entered and the lookup is tried again; every failure is
     * reported through animationMessage.
     */
    private fun playPreviewAnimation(action: String) {
        val previewWidget = previewWidget ?: return; val state =
            previewWidget.state ?: return; if (animationActionName == action) {
            state.activeAnimations.clear(); animationActionName = null; animationActionAppliedState = null; animationLoopInstance =
            null; animationMessage = "Stopped: $action"; return
        }; val model = state.currentModel ?: return; if (runCatching {
                model.getAnimation(
                    state,
                    action,
                    state.runtime
                )
            }.getOrNull() == null
        ) {
            model.poses.entries.firstOrNull {
                it.value.namedAnimations.containsKey(action) && runCatching {
                    it.value.isSuitable(
                        state
                    )
                }.getOrDefault(false)
            }?.key?.let { pose ->
                if (state.currentPose != pose) {
                    runCatching { state.setPose(pose) }.onFailure {
                        animationMessage = "Cannot enter $pose"; return
                    }
                }
            }
        }; runCatching {
            model.getAnimation(
                state,
                action,
                state.runtime
            )
        }.getOrNull() ?: run { animationMessage = "Not playable in this pose: $action"; return }
        runCatching {
            state.activeAnimations.clear(); state.addFirstAnimation(setOf(action)); animationActionName =
            action; animationActionAppliedState = state; animationLoopInstance = state.activeAnimations.firstOrNull(); animationLoopLastStartNs =
            System.nanoTime(); animationReplayDurationNs = previewActionDurationNs(animationLoopInstance); animationPoseName =
            null; animationPaused = false; animationMessage = "Looping: $action"
        }.onFailure { animationMessage = "Could not play: $action" }
    }

    /**
     * Drops a requested pose that is no longer in the choices, and sets the pose only when it
     * differs from the current one.
     */
    private fun applyAnimationPose() {
        val widget = previewWidget ?: return; val requested = animationPoseName ?: return; val state = widget.state
        if (state.currentModel == null) return
        if ("Pose: $requested" !in animationPoseChoices) {
            animationPoseName = null; return
        }
        if (state.currentPose != requested) runCatching { state.setPose(requested) }.onFailure {
            animationMessage = "Pose unavailable"
        }
    }

    /**
     * Repeats the method_25426 layout: the menu starts 21 px below the preview and ends 25 px
     * above the bottom. Example: height 360 gives previewH 72, y 121 and h 214.
     */
    private fun animationMenuBounds(): IntArray {
        val panelX = rx
        val panelW = field_22789 - panelX - 7
        val previewH = (field_22790 * 22 / 100).coerceIn(56, 72)
        val x = panelX + 3
        val y = 28 + previewH + 21
        val h = (field_22790 - 25 - y).coerceAtLeast(0)
        return intArrayOf(x, y, panelW - 6, h)
    }

    private fun animationPageSize(): Int {
        val h = animationMenuBounds()[3]
        // Example: h 214 gives (214 - 74) / 17 = 8 rows.
        return ((h - 74) / 17).coerceIn(1, 15)
    }

    /**
     * Zero-based index of the last page; 20 choices at 8 per page give 2.
     */
    private fun animationLastPage(): Int =
        (animationPoseChoices.size - 1).coerceAtLeast(0) / animationPageSize()

    private fun changeAnimationPage(delta: Int) {
        animationMenuPage = (animationMenuPage + delta).coerceIn(0, animationLastPage())
    }

    /**
     * Row layout: Pause/Play at y + 18, Cry at y + 36, choices from y + 56 every 17 px, and the
     * pager in the bottom 17 px. Any click inside a visible menu is consumed, and a menu shorter
     * than 65 px is treated as hidden.
     */
    private fun handleAnimationClick(mouseX: Double, mouseY: Double): Boolean {
        val menu = animationMenuBounds(); val x = menu[0]; val y = menu[1]; val w = menu[2]; val h = menu[3]; if (h < 65 || mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) return false
        val nextY = y + h - 17
        if (isRowHit(mouseY, y, h, nextY)) {
            // Only the outer 28 px of the pager row act as arrows; the middle is consumed without
            // effect.
            if (mouseX < x + 28) {
                changeAnimationPage(-1)
            } else if (mouseX >= x + w - 28) {
                changeAnimationPage(1)
            }
            return true
        }
        if (isRowHit(mouseY, y, h, y + 18)) {
            if (!animationPaused) {
                animationPausedAtSeconds = previewWidget?.state?.animationSeconds ?: 0f
                animationPaused = true
                animationPauseStartedNs = System.nanoTime()
                animationMessage = "Paused"
            } else {
                // Moving the loop start forward by the paused time keeps the replay timer from
                // firing right after resuming.
                if (animationActionName != null && animationPauseStartedNs > 0L) animationLoopLastStartNs += System.nanoTime() - animationPauseStartedNs
                animationPauseStartedNs = 0L
                animationPaused = false
                animationMessage = "Playing"
            }
            return true
        }
        // Cry toggles: pressing it again while cry loops stops it; otherwise cry becomes the
        // looping action.
        if (isRowHit(mouseY, y, h, y + 36)) {
            val state = previewWidget?.state
            if (state != null) runCatching {
                state.activeAnimations.clear()
                val stop = animationActionName == "cry"
                if (!stop) state.addFirstAnimation(setOf("cry"))
                animationActionName = if (stop) null else "cry"
                animationActionAppliedState = if (stop) null else state
                animationLoopInstance = if (stop) null else state.activeAnimations.firstOrNull()
                animationLoopLastStartNs = System.nanoTime()
                animationReplayDurationNs = previewActionDurationNs(animationLoopInstance)
                animationMessage = if (stop) "Stopped: cry" else "Looping: cry"
            }.onFailure { animationMessage = "Cry unavailable" }
            animationPaused = false
            return true
        }
        val firstChoiceY = y + 56; val pageSize = animationPageSize()
        val pageChoices = animationPoseChoices.drop(animationMenuPage * pageSize).take(pageSize)
        pageChoices.forEachIndexed { index, choice ->
            if (isRowHit(mouseY, y, h, firstChoiceY + index * 17)) {
                if (choice.startsWith("Anim: ")) playPreviewAnimation(choice.removePrefix("Anim: "))
                else if (choice.startsWith("Pose: ")) {
                    animationPoseName = choice.removePrefix("Pose: ")
                    animationActionName = null; animationActionAppliedState = null; animationLoopInstance = null; previewWidget?.state?.activeAnimations?.clear()
                    applyAnimationPose()
                    animationMessage = "Pose: ${animationPoseName ?: "unavailable"}"
                }
                return true
            }
        }
        return true
    }

    /**
     * The scissor keeps long labels and rows inside the menu box.
     */
    private fun renderAnimationMenu(context: class_332) {
        val menu = animationMenuBounds(); val x = menu[0]; val y = menu[1]; val w = menu[2]; val h = menu[3]; if (h < 65) return
        context.method_44379(x, y, x + w, y + h)
        try {
            context.method_25294(x, y, x + w, y + h, -15395563); context.method_49601(x, y, w, h, -1)
            context.method_25303(field_22793, "Animations", x + 5, y + 5, 0xFFFFFF)
            drawMenuLine(y, h, context, x, y + 18, w, if (animationPaused) "Play" else "Pause")
            drawMenuLine(y, h, context, x, y + 36, w, "Cry")
            val pageSize = animationPageSize(); val pageChoices = animationPoseChoices.drop(animationMenuPage * pageSize).take(pageSize)
            pageChoices.forEachIndexed { index, choice -> drawMenuLine(y, h, context, x, y + 56 + index * 17, w, choice, choice == "Pose: $animationPoseName" || choice == "Anim: $animationActionName") }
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
     * Example: scale 4, cX 8, offX 35.5 and mouse x 100 give floor(56.5 / 4) = 14.
     */
    private fun texelY(my: Double) = floor((my - cY - offY) / scale).toInt()
    /**
     * Half-open bounds, so the pixel at cX + cW belongs to the next area.
     */
    private fun inCanvas(mx: Double, my: Double) = image != null && mx >= cX && my >= cY && mx < cX + cW && my < cY + cH

    /**
     * A preview with no widget counts as empty, so clicks there fall through to the canvas and
     * other controls.
     */
    private fun inPreview(mx: Double, my: Double) = previewWidget != null && mx >= previewViewportX && mx < previewViewportX + previewViewportW && my >= previewViewportY && my < previewViewportY + previewViewportH

    /**
     * Routes a press by priority: the page field, the delete dialog, the eyedropper, the modal
     * colour picker, the camera button and menu, the animation menu, the preview's Draw toggle,
     * the preview, the canvas toggle and the canvas. Anything left goes to the inherited handler.
     */
    override fun method_25402(mx: Double, my: Double, button: Int): Boolean {
        // A press inside the page field goes to it. A press anywhere else commits the typed page
        // and carries on routing.
        zonePageField?.let { if (mx >= it.method_46426() && mx < it.method_46426() + it.method_25368() && my >= it.method_46427() && my < it.method_46427() + it.method_25364()) { method_25395(it); it.method_25365(true); it.method_25402(mx, my, button); return true } ; finishZonePageEdit(true) }
        if (pendingDeleteZone >= 0) return super.method_25402(mx, my, button)
        // On the canvas the clicked texel is sampled. In the preview a missed pick still consumes
        // the click; outside both views the click carries on.
        if (colorSampling && button == 0) { if (inCanvas(mx, my)) return sampleHexAt(texelX(mx), texelY(my)); if (inPreview(mx, my)) { pickPreviewTexel(mx.toInt(), my.toInt(), true)?.let { return sampleHexAt(it.first, it.second) }; return true } }
        if (colorPickerOpen) {
            // While the picker is open it is modal: clicks only reach its own widgets.
            if (button != 0) return true
            // Presses outside the picker are swallowed.
            val ax = pickerX(); val ay = pickerY(); if (mx < ax || mx >= ax+pickerW || my < ay || my >= ay+getPickerH()) return true
            if (mx >= swatchX() && mx < swatchX()+18 && my >= swatchY() && my < swatchY()+18) { colorWheelOpen = !colorWheelOpen; method_41843(); return true }
            if (colorWheelOpen && selectWheelColor(mx, my)) return true
            colorField?.let { if (mx >= it.method_46426() && mx < it.method_46426() + it.method_25368() && my >= it.method_46427() && my < it.method_46427() + it.method_25364()) { method_25395(it); it.method_25365(true); it.method_25402(mx, my, button); return true } }
            // Picker buttons are found by position inside the picker, and lastOrNull prefers the
            // most recently added one that contains the press.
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
                // Handled here rather than by the button widget, so the toggle wins over the
                // preview paint that would start at the same spot.
                if (mx >= previewViewportX + previewViewportW - 41 && mx < previewViewportX + previewViewportW - 3 && my >= previewViewportY + 4 && my < previewViewportY + 20) { previewDrawEnabled = !previewDrawEnabled; if (previewDrawEnabled) trackCursor = false; previewDrag = false; previewPanDrag = false; previewPaintMode = false; painting = false; method_41843(); return true }
            }
        }
        // With drawing on, left paints and right erases. Otherwise left rotates and turns off
        // tracking, while right or middle pans.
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
                // Left paints, or pans in Move mode; right erases, or pans in Move mode; middle
                // always pans.
                0 -> { if (!textureDrawEnabled) { panning = true; return true }; previewPaintMode = false; beginPaintAt(texelX(mx), texelY(my), false); return true }
                1 -> { previewPaintMode = false; if (textureDrawEnabled) beginPaintAt(texelX(mx), texelY(my), true) else panning = true; return true }
                2 -> { panning = true; return true }
            }
        }
        // The screen focuses the clicked page button, so a page field it just opened takes the focus back.
        return super.method_25402(mx, my, button).also { zonePageField?.let { method_25395(it) } }
    }

    /**
     * Checked in order: wheel drag, throttled preview stroke, rotation, preview pan, then canvas
     * stroke or canvas pan.
     */
    override fun method_25403(mx: Double, my: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (colorPickerOpen && colorWheelOpen && button == 0) { selectWheelColor(mx, my); return true }
        // Preview strokes are sampled at a limited rate; shapes need fewer samples than the pencil.
        if (previewPaintMode && painting && (button == 0 || button == 1)) { val now = System.nanoTime(); val rate = if (drawTool == DrawTool.PENCIL) 45_000_000L else 85_000_000L; if (now - lastPreviewSampleNs >= rate) { lastPreviewSampleNs = now; continuePreviewPaint(mx.toInt(), my.toInt()) }; return true }
        // 1.5 degrees per pixel: a 10 px drag to the right turns yaw by -15 modulo 360. Pitch is
        // clamped to straight up or down.
        if (previewDrag && button == 0) { previewRotationY = (previewRotationY - (deltaX * 1.5).toInt()).mod(360); previewRotationX = (previewRotationX + (deltaY * 1.5).toInt()).coerceIn(-90, 90); cameraPresetIndex = -1; updatePreviewRotation(); return true }
        // The same clamp as zooming: the viewport size or three times modelSizePx, whichever is
        // larger.
        if (previewPanDrag && (button == 1 || button == 2)) { val limitX = max(previewViewportW, modelSizePx * 3); val limitY = max(previewViewportH, modelSizePx * 3); previewPanX = (previewPanX + deltaX.toInt()).coerceIn(-limitX, limitX); previewPanY = (previewPanY + deltaY.toInt()).coerceIn(-limitY, limitY); return true }
        // Canvas drags are ignored during a preview stroke, since its samples arrive through the
        // throttled branch above.
        if (painting && (button == 0 || button == 1)) { if (previewPaintMode) return true; continuePaintAt(texelX(mx), texelY(my)); return true }; if (panning) { offX += deltaX.toFloat(); offY += deltaY.toFloat(); return true }
        return super.method_25403(mx, my, button, deltaX, deltaY)
    }

    /**
     * Finishes the stroke. A preview pencil gets its last segment and a preview shape its final
     * redraw; a canvas lasso closes at the release texel; a canvas shape is redrawn to the release
     * point. Then all stroke state is reset.
     */
    override fun method_25406(mx: Double, my: Double, button: Int): Boolean {
        val wasEditing = edited

        if ((button == 0 || button == 1) && painting && previewPaintMode && drawTool == DrawTool.PENCIL) continuePreviewPaint(mx.toInt(), my.toInt())
        when (button) {
            0, 1 -> {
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
        // Releasing the button that started a pan (left, right or middle) ends it.
        if (button in 0..2) panning = false
        // edited was read before the reset, so each finished stroke flushes exactly once even when
        // throttling held back its last changes.
        if (wasEditing && (button == 0 || button == 1)) flushPreviewMask()
        eraseStroke = false
        return super.method_25406(mx, my, button)
    }

    /**
     * Over the animation menu, scrolling up goes to the previous page. Over the preview it zooms
     * by 10 percent steps within 30..450, and over the canvas it scales by 1.25 or 0.8.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (animationMenuOpen) {
            val menu = animationMenuBounds()
            if (menu[3] >= 65 && mouseX >= menu[0] && mouseX < menu[0] + menu[2] && mouseY >= menu[1] && mouseY < menu[1] + menu[3]) {
                if (verticalAmount != 0.0) changeAnimationPage(if (verticalAmount > 0.0) -1 else 1)
                return true
            }
        }
        if (inPreview(mouseX, mouseY)) {
            val oldZoom = previewZoom
            val newZoom = (oldZoom + (if (verticalAmount > 0.0) 10 else -10)).coerceIn(30, 450)
            if (newZoom != oldZoom) {
                val ratio = newZoom.toDouble() / oldZoom.toDouble()
                val centerX = modelX + previewViewportW / 2.0
                val centerY = modelY + previewViewportH / 2.0
                // Keeps the model point under the cursor still. Example: cursor 20 px right of
                // centre, pan 0, zoom 100 to 110: pan = 20 - 20 * 1.1 = -2.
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
            // Limited to half up to 24 times the fit scale.
            val newScale = (scale * f).coerceIn(fitScale * 0.5f, fitScale * 24f)
            // keep the point under the cursor stationary
            val px = (mouseX - cX).toFloat(); val py = (mouseY - cY).toFloat()
            // Example: scale 4 to 5, px 100, offX 20: texel (100 - 20) / 4 = 20 becomes offX = 100
            // - 80 * 1.25 = 0, and (100 - 0) / 5 is still 20.
            offX = px - (px - offX) * (newScale / scale); offY = py - (py - offY) * (newScale / scale)
            scale = newScale
            return true
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /**
     * The page field consumes every key, with Enter committing and Escape cancelling. The open
     * picker also consumes every key, with Escape closing it; only then do the undo, redo and Home
     * shortcuts apply.
     */
    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        zonePageField?.let { field ->
            when (keyCode) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { finishZonePageEdit(true); return true }
                GLFW.GLFW_KEY_ESCAPE -> { finishZonePageEdit(false); return true }
                else -> { field.method_25404(keyCode, scanCode, modifiers); return true }
            }
        }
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
        // Home resets the canvas to the fitted, centred view.
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            fitView()
            return true
        }
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    /**
     * Typed characters go to the page field or the hex field first, so text entry never reaches
     * other widgets.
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
        // Updated first, so the hover image drawn this frame matches the current cursor.
        updateHoverFromMouse(mouseX.toDouble(), mouseY.toDouble())
        context.method_25294(0, 0, field_22789, field_22790, 0xD9101010.toInt())

        // Right panel: tools on the left, zones on the right.
        val previewBottom = 28 + (field_22790 * 22 / 100).coerceIn(56, 72) + 3
        val controlsTop = previewBottom + 22
        val controlsW = field_22789 - rx - 7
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
            // One upload per frame however many texels changed since the last one.
            if (overlayDirty) { overlayTex?.method_4524(); overlayDirty = false }
            val dx = cX + offX.toInt(); val dy = cY + offY.toInt()
            val dw = (texW * scale).toInt(); val dh = (texH * scale).toInt()
            context.method_44379(cX, cY, cX + cW, cY + cH)
            RenderSystem.enableBlend()
            // Base and overlay share the same screen rectangle, so the zone tints line up with
            // their texels at any zoom.
            context.method_25293(baseTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
            context.method_25293(overlayTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
            flashTexture?.let {
                if (flashZone >= 0) {
                    val elapsedMs = (System.currentTimeMillis() - flashStart).coerceAtLeast(0L)
                    // Fades over 380 ms. Example: halfway through, pulse is 0.78 + 0.22 *
                    // |sin(pi)| = 0.78 and alpha is min(0.5 * 1.6, 1) = 0.8, giving 0.624.
                    if (elapsedMs < 380L) {
                        val progress = elapsedMs / 380f
                        val pulse = 0.78f + 0.22f * abs(sin(progress * Math.PI.toFloat() * 2f))
                        val alpha = (1f - progress).coerceIn(0f, 1f) * 1.6f
                        RenderSystem.setShaderColor(1f, 1f, 1f, pulse * alpha.coerceIn(0f, 1f))
                        try {
                            context.method_25293(flashTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
                        } finally {
                            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
                        }
                    }
                }
            }
            // Shows the result of the next action on the canvas as well as on the model.
            if (hoverTexelX >= 0 && hoverTexelY >= 0 && previewHoverTexture != null) {
                context.method_25293(previewHoverTexId, dx, dy, dw, dh, 0f, 0f, texW, texH, texW, texH)
            }
            // drawLassoOverlay also requires an active stroke, so a leftover point list draws
            // nothing.
            if (drawTool == DrawTool.LASSO && lassoPoints.isNotEmpty()) drawLassoOverlay(context, dx, dy)
            context.method_44380()
        }

        // Delete-zone confirmation box.
        if (pendingDeleteZone >= 0) {
            // Box only; the message is drawn after the widgets, further down.
            val dw = min(field_22789 - 32, 290); val dx = (field_22789 - dw) / 2; val dy = field_22790 / 2 - 57
            context.method_25294(dx, dy, dx + dw, dy + 101, 0xFA202020.toInt())
            context.method_49601(dx, dy, dw, 101, 0xFFFFFFFF.toInt())
        }

        // The model preview draws after the flat panels and before the widgets.
        if (pendingDeleteZone < 0 && !colorPickerOpen) {
            // Passed as the emissive override, so the preview shows the same hover result as the
            // canvas.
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
            // Right-aligned to the right panel, 11 px in from its edge.
            val right = rx + (field_22789 - rx - 7) - 11
            val tw = field_22793.method_1727(stateText)
            context.method_25294(right - tw - 5, barTop + 3, right + 3, barTop + 15, 0xFF252525.toInt())
            context.method_25303(field_22793, stateText, right - tw, barTop + 5,
                if (animationPaused) 0xFFFFCC66.toInt() else 0xFF99DD99.toInt())
        }
        if (pendingDeleteZone < 0) {
            // Lock uses zone 1's colour and Base a neutral grey; the selected zone gets a
            // highlighted frame.
            val butW = zoneButtonW
            visibleZoneButtons.forEachIndexed { i, z ->
                val bx2 = zoneButtonX + (i % zoneButtonColumns) * (butW + 3); val by2 = zoneButtonY + (i / zoneButtonColumns) * 14
                val zc = when { z >= 2 -> zoneRgb(z); z == 1 -> intArrayOf(230, 50, 50); else -> intArrayOf(160, 160, 160) }
                context.method_25294(bx2 + 2, by2 + 4, bx2 + 6, by2 + 11, 0xFF000000.toInt() or (zc[0] shl 16) or (zc[1] shl 8) or zc[2])
                if (z == zone) context.method_49601(bx2, by2, butW, 15, 0xFFFFFF55.toInt())
            }
        }
        if (pendingDeleteZone >= 0) {
            val dw = min(field_22789 - 32, 290); val dx = (field_22789 - dw) / 2; val dy = field_22790 / 2 - 57
            // Index 0 is zone A. The message is wrapped to the box width and limited to 4 lines.
            val letter = ('A' + pendingDeleteZone).toString()
            field_22793.method_1728(
                class_2561.method_43469("brarelin.mask.delete_zone_confirm", letter), dw - 20)
                .take(4).forEachIndexed { i, line -> context.method_35719(field_22793, line, field_22789 / 2, dy + 13 + i * 12, 0xFFFFFF) }
        }
        if (presetStatus.isNotEmpty()) {
            val statusX = 10
            val statusY = field_22790 - 33
            val statusMaxWidth = (rx - statusX - 8).coerceAtLeast(24)
            // Trimmed to the space left of the right panel.
            val shown = field_22793.method_27523(presetStatus, statusMaxWidth - 8)
            val width = field_22793.method_1727(shown)
            context.method_25294(statusX - 2, statusY - 2, statusX + width + 5, statusY + 11, 0xE0101010.toInt())
            context.method_27535(field_22793, class_2561.method_43470(shown), statusX + 2, statusY, 0xFFCC88)
        }
        // Draw the fixed preview and canvas buttons again in a raised layer above the 3D model.
        if (pendingDeleteZone < 0 && !colorPickerOpen) {
            // These three buttons are found by position and drawn again at z 450 with depth
            // testing off, so the model does not cover them.
            context.method_51452()
            context.method_51448().method_22903()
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
                RenderSystem.enableDepthTest()
                context.method_51448().method_22909()
            }
        }
        // The animation menu draws above the preview controls.
        if (animationMenuOpen && pendingDeleteZone < 0 && previewWidget != null) {
            context.method_51448().method_22903()
            context.method_51448().method_46416(0f, 0f, 400f)
            try { renderAnimationMenu(context) } finally { context.method_51448().method_22909() }
        }
        // The picker draws last at z 500 with depth testing off, so it covers everything else.
        if (pendingDeleteZone < 0 && colorPickerOpen) {
            context.method_51452(); context.method_51448().method_22903(); context.method_51448().method_46416(0f,0f,500f); RenderSystem.disableDepthTest()
            try {
                if (colorPickerOpen) {
                    val px = pickerX(); val py = pickerY(); context.method_25294(px,py,px+pickerW,py+getPickerH(),0xFF111111.toInt()); context.method_49601(px,py,pickerW,getPickerH(),0xFFE0E0E0.toInt())
                    context.method_25303(field_22793, "HEX Color Picker", px+8, py+10, 0xFFFFFFFF.toInt())
                    context.method_25303(field_22793, "HEX", px+8, py+41, 0xFFFFFFFF.toInt())
                    val hex = colorHex.trim().removePrefix("#")
                    val rgb = if (hex.matches(Regex("[0-9a-fA-F]{6}"))) hex.toIntOrNull(16) else null
                    if (rgb != null) context.method_25294(swatchX(), swatchY(), swatchX()+18, swatchY()+18, (0xFF000000 or rgb.toLong()).toInt())
                    else context.method_25294(swatchX(), swatchY(), swatchX()+18, swatchY()+18, 0xFF777777.toInt())
                    context.method_49601(swatchX(), swatchY(), 18, 18, 0xFFFFFFFF.toInt())
                    if (!colorWheelOpen) context.method_25303(field_22793, "Click swatch for color wheel", px+8, py+65, 0xFFCCCCCC.toInt())

                    if (colorWheelOpen) {
                        val cx = wheelX(); val cy = wheelY()
                        // Drawn in 2 x 2 px cells with the same hue and saturation mapping that
                        // selectWheelColor reads back.
                        for (yy in -wheelRadius..wheelRadius step 2) {
                            for (xx in -wheelRadius..wheelRadius step 2) {
                                val d = sqrt((xx*xx + yy*yy).toDouble())
                                if (d <= wheelRadius) {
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
     * Returns to the parent screen, which may be null.
     */
    override fun method_25419() { mc.method_1507(parent) }

    override fun method_25421() = false

    /**
     * Commits the config, releases every registered texture and closes the owned images. The
     * picker alpha and state are reset, and loaded and viewReady are cleared so reopening loads
     * and fits again.
     */
    override fun method_25432() {
        previewCompositeFramebuffer?.method_1238()
        previewCompositeFramebuffer = null
        previewCompositeW = 0; previewCompositeH = 0
        HueConfig.commit()
        val tm: class_1060 = mc.method_1531()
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

    /**
     * Setting a hue turns the colour flag on and rgb to -1, which switches a fixed-colour zone
     * back to hue mode; the saturation callback does the same.
     */
    private fun onHueChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(v, true, c.sat, c.brightness, c.emissive, c.opacity, -1))
    }

    private fun onSaturationChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, true, v, c.brightness, c.emissive, c.opacity, -1))
    }

    /**
     * Brightness, opacity and emissive keep the fixed rgb and the colour flag as they are.
     */
    private fun onBrightnessChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, c.colour, c.sat, v, c.emissive, c.opacity, c.rgb))
    }

    private fun onOpacityChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, c.colour, c.sat, c.brightness, c.emissive, v, c.rgb))
    }

    private fun onEmissiveChanged(zone: Int, fallback: ZoneStyle, v: Int) {
        val c = currentStyle(zone, fallback); setStyle(zone, ZoneStyle(c.hue, c.colour, c.sat, c.brightness, v, c.opacity, c.rgb))
    }

    /** Applies a saved preset, or [profile] when it was read from an exported PNG. */
    private fun onPresetChosen(name: String, profile: HueProfile? = HuePresetStore.load(pokemonId, name)) {
        // The default argument reads the preset from the store. Callers importing an exported PNG
        // pass the profile they already read.
        if (profile == null) {
            presetStatus = "Could not load: $name"
            return
        }
        presetName = name
        applyLoadedPreset(profile)
        presetStatus = "Loaded: $name"
    }

    /**
     * Stores the raw texture in the profile and commits at once. The mask is zeroed and the
     * history cleared, since zone layers do not carry over to a replaced texture.
     */
    private fun onTextureImported(name: String, texture: RawTexture) {
        presetName = name
        val updated = HueConfig.profile(pokemonId)
            .withTexture(textureKey, texture)
        HueConfig.update(pokemonId, updated)
        HueConfig.commit()
        mask = ByteArray(texW * texH)
        undo.clear(); redoHistory.clear()
        rebuildOverlay()
        updateLivePreview()
        presetStatus = "Replaced texture: $name (no zone layers)"
        method_41843()
    }

    // ── Custom-canvas rendering (guiGraphics pipeline) ────────────────────
    private fun paintLassoRow(y: Int, left: Int, right: Int) {
        for (x in left..right) setPixel(x, y, if (eraseStroke) 0 else zone)
    }

    /**
     * Rounding both edges of each texel keeps neighbouring rectangles touching. Example: at scale
     * 4.77, texel 3 starts at 14 and texel 4 at 19.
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
        var x = x1
        var y = y1
        val dx = abs(x2 - x1)
        val dy = abs(y2 - y1)
        val sx = if (x1 < x2) 1 else -1
        val sy = if (y1 < y2) 1 else -1
        var err = dx - dy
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

    private fun drawLassoRow(context: class_332, x0: Int, y0: Int, y: Int, left: Int, right: Int) {
        context.method_25294(
            lassoScreenX(x0, left), lassoScreenY(y0, y),
            lassoScreenX(x0, right + 1), lassoScreenY(y0, y + 1), 0x70FFFFFF
        )
    }

    /**
     * Cry is left out because the menu already has its own Cry row.
     */
    private fun isSelectablePoseName(name: String): Boolean =
        name.isNotBlank() && !name.equals("cry", ignoreCase = true)

    /**
     * An exception from isSuitable counts as not suitable.
     */
    private fun isPoseSuitable(state: FloatingState, entry: Map.Entry<*, *>): Boolean {
        val pose = entry.value as Pose
        // An exception from isSuitable counts as not suitable.
        return runCatching { pose.isSuitable(state) }.getOrDefault(false)
    }

    private fun keyOf(entry: Map.Entry<*, *>): String = entry.key as String

    // Reflectively looks for an animation length in seconds (0.1..120) on the object,
    // then follows nested animation fields up to a depth of 5.
    private fun findDurationSeconds(seen: MutableSet<Any>, value: Any?, depth: Int): Double? {
        if (value == null || depth > 5 || !seen.add(value)) return null
        val type = value::class.java
        val durationKeys =
            setOf("animationlength", "duration", "length", "durationseconds")

        type.methods.forEach { method ->
            if (method.parameterCount != 0) return@forEach
            val key = method.name.removePrefix("get").lowercase(Locale.ROOT)
            if (key !in durationKeys) return@forEach
            val seconds = runCatching { (method.invoke(value) as? Number)?.toDouble() }.getOrNull()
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
     * A row counts only if its whole 16 px lies inside the menu, so a row cut off at the bottom
     * cannot be clicked.
     */
    private fun isRowHit(mouseY: Double, y: Int, h: Int, yy: Int): Boolean =
        mouseY >= yy && mouseY < yy + 16 && yy + 16 <= y + h

    /**
     * Labels are cut to (w - 12) / 6 characters, so a 237 px menu shows 37, and rows that would
     * overflow the menu are skipped.
     */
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
        context.method_25303(
            field_22793,
            message.take(((w - 12) / 6).coerceAtLeast(1)),
            renderX + 6,
            renderY + 4,
            0xFFFFFF
        )

    }

    /**
     * The constructor turns the initial value into a fraction (initial - min) / (max - min).
     * current() maps the fraction back to the nearest step. Example: min 0, max 355, step 5 at 0.5
     * gives round(35.5) = 36 steps, so 180.
     */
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
         * method_25346 sets the label from labelKey and current(), so the label shows the starting
         * value before any drag.
         */
        init { method_25346() }
        private fun current(): Int {
            val steps = Math.round(field_22753 * (max - min) / step).toInt()
            return (min + steps * step).coerceIn(min, max)
        }
        override fun method_25346() { method_25355(class_2561.method_43469(labelKey, current())) }
        /**
         * Reports every stepped value to onChange; onFinish runs after the inherited method_25357
         * when one was given.
         */
        override fun method_25344() { onChange(current()) }
        override fun method_25357(mouseX: Double, mouseY: Double) {
            super.method_25357(mouseX, mouseY)
            onFinish?.invoke()
        }
    }
}
