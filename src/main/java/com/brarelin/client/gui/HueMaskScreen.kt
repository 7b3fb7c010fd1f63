package com.brarelin.client.gui

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.cobblemon.mod.common.pokemon.Pokemon
import com.brarelin.client.hue.HueRecolor
import java.util.ArrayDeque
import java.util.UUID
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_6367
import org.lwjgl.BufferUtils

/**
 * Editor screen for the hue mask of the Pokémon with pokemonId. The parent may be null.
 */
class HueMaskScreen(private val parent: class_437?, private val pokemonId: UUID) :
    class_437(class_2561.method_43471("brarelin.mask.title")) {

    private enum class DrawTool {
        PENCIL,
        LINE,
        RECTANGLE,
        ELLIPSE,
        FILL,
        LASSO
    }

    private val mc get() = class_310.method_1551()

    private var loaded = false
    private var image: class_1011? = null
    private var overlay: class_1011? = null
    private var baseTex: class_1043? = null
    private var livePreviewImage: class_1011? = null
    private var overlayTex: class_1043? = null
    private val baseTexId = class_2960.method_60655("brarelin", "editor/base")
    private val overlayTexId = class_2960.method_60655("brarelin", "editor/overlay")
    private var overlayDirty = false
    private var texW = 0
    private var texH = 0
    private var textureKey: String = ""

    // ---- mask data ----
    private var mask = ByteArray(0)
    private val undo = ArrayDeque<ByteArray>()
    private val redoHistory = ArrayDeque<ByteArray>()
    private var zone = 1
    private var drawTool = DrawTool.PENCIL
    private var brush = 2
    private var shapeStartX = -1
    private var shapeStartY = -1
    private var shapeSnapshot: ByteArray? = null

    private val lassoPoints: List<Pair<Int, Int>> = mutableListOf<Pair<Int, Int>>()
    private var lassoPreviewX = -1
    private var lassoPreviewY = -1

    private var tolerance = 20
    private var globalFill = false

    private var filledShapes = false

    private var eraseStroke = false

    private var flashZone = -1

    private var flashUntil = 0L

    private var flashStart = 0L
    private var flashImage: class_1011? = null
    private var flashTexture: class_1043? = null
    private val flashTexId = class_2960.method_60655("brarelin", "editor/zone_flash")

    private var previewDrag = false
    private var previewPanDrag = false
    private var previewPanX = 0
    private var previewPanY = 0
    private var modelX = 0; private var modelY = 0; private var modelSizePx = 0
    private var previewMain = false
    private var previewViewportX = 0
    private var previewViewportY = 0
    private var previewViewportW = 0
    private var previewViewportH = 0
    private var zoneButtonY = 0
    private var zoneButtonX = 0
    private var zoneButtonColumns = 1
    private var zoneButtonW = 0
    private var previewRotationX = 13
    private var previewRotationY = 325
    /**
     * -1 means no preset is applied, so renderCameraMenu highlights no row.
     */
    private var cameraPresetIndex = -1
    /**
     * Each entry is label, rotation X, rotation Y, in the order applyCameraPreset reads them.
     */
    private val cameraPresets: List<Triple<String, Int, Int>> = listOf(
        Triple("Front", 0, 0),
        Triple("Right", 0, 90),
        Triple("Back", 0, 180),
        Triple("Left", 0, 270),
        Triple("Top", 90, 0),
        Triple("Bottom", -90, 0),
    )
    private var cameraMenuOpen = false
    private val cameraButtonWidth = 47
    private val cameraMenuWidth = 49
    private val cameraRowHeight = 12
    private fun cameraMenuX(): Int = previewViewportX + 3
    private fun cameraMenuY(): Int = previewViewportY + 19

    private var trackCursor = true
    private var previewWidget: ModelWidget? = null
    private var previewZoom = 100

    private var textureDrawEnabled = true
    private var animationMenuOpen = false
    private var animationPoseName: String? = null
    private var animationActionName: String? = null
    private var animationPaused = false
    private var animationPausedAtSeconds = 0f
    private var animationActionAppliedState: Any? = null
    private var animationLoopInstance: Any? = null
    private var animationLoopLastStartNs = 0L
    /**
     * 5_000_000_000 ns is 5 seconds.
     */
    private var animationReplayDurationNs = 5_000_000_000L
    private var animationPauseStartedNs = 0L
    private var animationMenuPage = 0
    private var animationPoseChoices: List<String> = emptyList()
    private var animationChoicesModel: Any? = null
    private var animationMessage = ""

    private var previewDrawEnabled = false
    private var previewPaintMode = false
    private var previewStrokePartId = 0
    private var hover3dIndices = IntArray(0)
    private var hover3d = false
    private var hover3dPartId = 0
    private var previewScreenStartX = -1
    private var previewScreenStartY = -1
    private var previewScreenLastX = -1
    private var previewScreenLastY = -1
    private var lastPickTime = 0L
    private var lastPickMouseX = -1
    private var lastPickMouseY = -1
    private var lastPickResult: Pair<Int, Int>? = null
    /**
     * Direct buffer sized for one 4-byte pixel.
     */
    private val pickerPixel = BufferUtils.createByteBuffer(4)
    private var hoverTexelX = -1
    private var hoverTexelY = -1
    private var hoverPulseFrame = -1
    private var previewPickerImage: class_1011? = null
    private var previewPickerTexture: class_1043? = null
    private val previewPickerTexId = class_2960.method_60655("brarelin", "editor/preview_picker")
    private var previewHoverImage: class_1011? = null
    private var previewHoverTexture: class_1043? = null
    private val previewHoverTexId = class_2960.method_60655("brarelin", "editor/preview_hover")
    private var previewCompositeFramebuffer: class_6367? = null
    private var previewCompositeW = 0
    private var previewCompositeH = 0
    private var previewPickFramebuffer: class_6367? = null
    private var previewPickReadback: class_1011? = null
    private var previewPickFramebufferW = 0
    private var previewPickFramebufferH = 0

    private var showPreviewTab = true

    private var zonePage = 0
    private var zonePageField: class_342? = null
    private var zonePageButton: class_4185? = null
    private var zonePageMax = 1
    private var visibleZoneButtons: List<Int> = emptyList()
    private var pendingDeleteZone = -1
    private var presetName = "default-1"
    private var saveNameBase = "pokemon"
    private var presetField: class_342? = null

    private var presetStatus = ""

    private var colorPickerOpen = false
    private var colorSampling = false
    private var colorHex = "#FFFFFF"
    private var colorError = ""
    private var colorWheelOpen = false
    private var colorField: class_342? = null
    private val pickerW = 194

    /**
     * The open wheel needs extra height below the hex field.
     */
    private fun getPickerH(): Int = if (colorWheelOpen) 180 else 104
    /**
     * Centres the picker in the area left of rx, keeping an 8 px margin. The coerceAtLeast keeps
     * the upper bound at or above 8, because coerceIn throws when max < min on a narrow screen.
     */
    private fun pickerX(): Int = (8 + (rx - 14 - pickerW) / 2).coerceIn(8, (rx - pickerW - 8).coerceAtLeast(8))

    /**
     * The same clamping applies vertically, keeping the top at 31 or lower.
     */
    private fun pickerY(): Int = ((field_22790 - 170) / 2).coerceIn(31, (field_22790 - 170 - 24).coerceAtLeast(31))
    private fun swatchX(): Int = pickerX() + pickerW - 57
    private fun swatchY(): Int = pickerY() + 9
    private fun wheelX(): Int = pickerX() + pickerW / 2
    private fun wheelY(): Int = pickerY() + 108
    private val wheelRadius = 46

    private var cX = 0; private var cY = 0; private var cW = 0; private var cH = 0

    private var scale = 1f; private var offX = 0f; private var offY = 0f; private var fitScale = 1f
    private var painting = false
    private var lastPreviewSampleNs = 0L
    private var lastPreviewUploadNs = 0L
    private var pendingPreviewMask = false
    private var maskChangedSinceUpload = false
    private var panning = false; private var edited = false; private var lastX = -1; private var lastY = -1

    private var rx = 0
    private var viewReady = false
    /**
     * Sentinel so the first real mouse position always differs from the last one.
     */
    private var lastHoverMouseX = Int.MIN_VALUE
    private var lastHoverMouseY = Int.MIN_VALUE

    override fun method_57734(delta: Float) {}

    private fun applyCameraPreset(index: Int) {
        cameraPresetIndex = index
        val preset = cameraPresets[index]
        previewRotationX = preset.second
        previewRotationY = preset.third
        // A chosen preset turns cursor tracking off.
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
        // Row from the vertical offset, for example my = y + 25 gives 25 / 12 = 2, which is
        // "Back".
        if (mx >= x && mx < x + cameraMenuWidth && my >= y && my < y + cameraRowHeight * cameraPresets.size) {
            val index = ((my - y) / cameraRowHeight).toInt()
            if (index in cameraPresets.indices) {
                applyCameraPreset(index)
            }
        } else {
            cameraMenuOpen = false
        }
        // The click is consumed even when it lands outside the menu. That click only closes the
        // menu and is not passed on.
        return true
    }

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
        // Only one page field may exist at a time.
        if (zonePageField != null) return
        val button = zonePageButton ?: return
        val field = class_342(
            field_22793, button.method_46426(), button.method_46427(),
            button.method_25368(), button.method_25364(), class_2561.method_43470("Zone page")
        )
        // At most four digits, so pages up to 9999 can be typed.
        field.method_1880(4)
        // Empty text passes all(), so the field can be cleared while typing.
        field.method_1890 { value -> value.all { it.isDigit() } }
        // Shown 1-based; zonePage is stored 0-based.
        field.method_1852((zonePage + 1).toString())
        zonePageField = field
        button.field_22764 = false
        method_37063(field)
        method_25395(field)
        field.method_25365(true)
        field.method_1875(0)
        field.method_1884(field.method_1882().length)
    }

    private fun finishZonePageEdit(apply: Boolean) {
        val field = zonePageField ?: return
        if (apply) {
            // Empty or unparsable input leaves the page unchanged. "0" and values past zonePageMax
            // are clamped into 1..zonePageMax.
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
        // Standard RGB-to-HSV hue in degrees. In the red-max case the % 6 term can be negative,
        // for example magenta (255,0,255) gives -1 * 60 = -60, so negatives are wrapped by adding
        // 360, giving 300.
        val hue = (
            if (delta <= 0.0001f) 0f
            else if (maxC == rf) (gf - bf) / delta % 6f * 60f
            else if (maxC == gf) ((bf - rf) / delta + 2f) * 60f
            else ((rf - gf) / delta + 4f) * 60f
        ).let { if (it < 0f) it + 360f else it }
        // Black has max 0, so saturation is forced to 0 rather than dividing by zero.
        val sat = if (maxC <= 0.0001f) 0f else delta / maxC
        val radians = Math.toRadians(hue.toDouble())
        val radius = sat * wheelRadius
        // Brightness is dropped, so #800000 and #FF0000 both land at hue 0, saturation 1, which is
        // wheelX() + 46 on the centre row. Screen y grows downward, so hue runs clockwise,
        // matching the atan2 in selectWheelColor.
        val x = Math.rint(wheelX() + Math.cos(radians) * radius).toInt()
        val y = Math.rint(wheelY() + Math.sin(radians) * radius).toInt()
        return x to y
    }

    private fun selectWheelColor(mx: Double, my: Double): Boolean {
        val dx = mx - wheelX()
        val dy = my - wheelY()
        val distance = Math.sqrt(dx * dx + dy * dy)
        // Clicks up to 2 px past the rim still count. Their saturation is clamped to 1 below, so
        // the rim is easy to hit.
        if (distance > wheelRadius + 2) return false
        // atan2 returns -180..180; adding 360 and taking % 360 maps it to 0..360, so a click
        // straight above the centre gives 270.
        val hue = ((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0).toFloat()
        val saturation = (distance / wheelRadius).coerceIn(0.0, 1.0).toFloat()
        val rgb = HueRecolor.hsvToRgb(hue / 360f, saturation, 1f)
        // Zero-padded to six digits, so pure green becomes "#00FF00" and not "#FF00".
        colorHex = "#%06X".format(rgb)
        colorField?.method_1852(colorHex)
        colorError = ""
        return true
    }

    /**
     * Empty party slots are null and are dropped, so indices here do not match slot numbers.
     */
    private fun getParty(): List<Pokemon> = CobblemonClient.storage.party.slots.filterNotNull()

    /**
     * Zones 1 to 4 have fixed colours.
     */
    private fun zoneRgb(z: Int): IntArray = when (z) {
        1 -> intArrayOf(230, 50, 50)
        2 -> intArrayOf(60, 200, 80)
        3 -> intArrayOf(70, 130, 255)
        4 -> intArrayOf(240, 200, 40)
        // Further zones step the hue by the golden ratio so neighbouring zones stay distinct.
        else -> { val h = ((z - 2) * 0.61803398875) % 1.0; val c = HueRecolor.hsvToRgb(h.toFloat(), 0.78f, 0.98f)
            // Unpacks the 0xRRGGBB int into its three channels.
            intArrayOf((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF) }
    }

}
