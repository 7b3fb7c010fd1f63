package com.brarelin.client.gui

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.brarelin.client.hue.HueRenderState
import com.brarelin.client.hue.PreviewMeshPicker
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import net.minecraft.class_1011
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_6367
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL30

class HueMaskScreen : class_437(class_2561.method_43471("gui.brarelin.screen.title")) {
    private var image: class_1011? = null
    private var texW = 0; private var texH = 0
    private var previewPanX = 0
    private var previewPanY = 0
    private var previewViewportX = 0
    private var previewViewportY = 0
    private var previewViewportW = 0
    private var previewViewportH = 0
    private var previewWidget: ModelWidget? = null
    private var animationPoseName: String? = null
    private var animationActionName: String? = null
    private var animationPaused = false
    private var animationPausedAtSeconds: Float = 0f
    private var animationActionAppliedState: Any? = null
    private var animationLoopInstance: Any? = null
    private var animationLoopLastStartNs: Long = 0L
    private var animationReplayDurationNs: Long = 0L
    private var animationMenuPage = 0
    private var animationPoseChoices: List<String> = emptyList()
    private var animationChoicesModel: Any? = null
    private var animationMessage = ""
    private var previewPaintMode = false
    private var hover3dIndices: IntArray = IntArray(0)
    private var hover3d = false
    private var hover3dPartId = 0
    private var hoverTexelX = -1
    private var hoverTexelY = -1
    private var hoverPulseFrame = 0
    private var previewCompositeFramebuffer: class_6367? = null
    private var previewCompositeW = 0
    private var previewCompositeH = 0
    private var pendingDeleteZone = -1
    private var painting = false
    private var rx = 0
    private var lastHoverMouseX = -1
    private var lastHoverMouseY = -1

    /**
     * The offscreen target is sized in real framebuffer pixels, not GUI units, so the blits can
     * use the same rectangle on both targets. It is freed and rebuilt whenever the window's
     * framebuffer size changes.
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
        val main = mc.method_1522(); val offscreen = ensurePreviewCompositeFramebuffer()
        val
                fw = mc.method_22683().method_4489()
        // Converts GUI units to framebuffer pixels. coerceAtLeast(1) keeps a zero-sized screen
        // from dividing by zero.
        val fh = mc.method_22683().method_4506(); val scaleX = fw.toDouble() / field_22789.coerceAtLeast(1); val scaleY = fh.toDouble() / field_22790.coerceAtLeast(1)
        val
                // floor on the low edge and ceil on the high edge widen the region to cover partly
                // covered pixels. Each edge is clamped to the framebuffer and never passes the
                // opposite edge.
                left = floor(previewViewportX * scaleX).toInt().coerceIn(0, fw); val right = ceil((previewViewportX + previewViewportW) * scaleX).toInt().coerceIn(left, fw)
        val
                // GL framebuffers count rows from the bottom, so the GUI viewport is flipped. For
                // example, with fh=1080, a GUI height of 540 (scale 2), viewportY=100 and H=50,
                // bottom is 780 and top is 880.
                bottom = (fh - ceil((previewViewportY + previewViewportH) * scaleY).toInt()).coerceIn(0, fh)
        // An empty region returns before any framebuffer is bound.
        val top = (fh - floor(previewViewportY * scaleY).toInt()).coerceIn(bottom, fh); if (left == right || bottom == top) return
        context.method_51452()
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, offscreen.field_1476)
            // Seeds the offscreen region with what is already drawn, so the model composites over
            // the same background when copied back. The copy is 1:1, so NEAREST is exact.
            GL30.glBlitFramebuffer(left, bottom, right, top, left, bottom, right, top, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST)
            // Only depth is cleared, keeping the copied colour while the model is not depth-tested
            // against earlier contents. Batched geometry is flushed while the offscreen target is
            // still bound.
            offscreen.method_1235(false); GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT); modelDraw(); mc.method_22940().method_23000().method_22993(); context.method_51452()
        } finally {
            // The main target is rebound even if modelDraw throws.
            main.method_1235(false)
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, offscreen.field_1476); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.field_1476)
        GL30.glBlitFramebuffer(left, bottom, right, top, left, bottom, right, top, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST)
        // Leaves both read and draw bindings on the main framebuffer.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.field_1476)
    }

    private fun renderPreviewWidget(context: class_332, mouseX: Int, mouseY: Int, delta: Float, baseOverride: class_2960?, emissiveOverride: class_2960?) {
        val widget = previewWidget ?: return; updateAvailableAnimationPoses(); applyAnimationPose()
        animationActionName?.let { action ->
            if (!animationPaused) {
                val state = widget.state; val changedState = animationActionAppliedState != state; val now = System.nanoTime()
                // The action is restarted when the widget's state differs from the one it was
                // applied to, or once the measured duration has elapsed.
                if (changedState || now - animationLoopLastStartNs >= animationReplayDurationNs) {
                    // A failure sets a message instead of throwing during render. It leaves the
                    // start time unchanged, so the restart is tried again on the next frame.
                    runCatching {
                        state.activeAnimations.clear(); state.addFirstAnimation(setOf(action)); animationLoopInstance = state.activeAnimations.firstOrNull()
                        animationLoopLastStartNs = now; animationActionAppliedState = state; animationReplayDurationNs = previewActionDurationNs(animationLoopInstance)
                    }.onFailure { animationMessage = "Could not loop: $action" }
                }
            }
        }
        // These shared render settings apply only during this draw; the finally block below resets
        // all three.
        com.brarelin.client.hue.HueRenderState.setPausedPreviewState(if (animationPaused) widget.state else null, animationPausedAtSeconds)
        com.brarelin.client.hue.HueRenderState.setPreviewOverrides(baseOverride, emissiveOverride)
        com.brarelin.client.hue.HueRenderState.setForcedPreviewPoseState(if (animationPoseName != null) widget.state else null)
        com.brarelin.client.hue.PreviewMeshPicker.begin(field_22789, field_22790, texW, texH)
        try {
            compositePreview(context) {
                // The preview is scissored to its viewport. The pan is applied both as a matrix
                // translation and as an offset on the mouse, so the widget sees coordinates in its
                // own space.
                context.method_44379(previewViewportX, previewViewportY, previewViewportX + previewViewportW, previewViewportY + previewViewportH)
                context.method_51448().method_22903()
                try {
                    context.method_51448().method_46416(previewPanX.toFloat(), previewPanY.toFloat(), 0f)
                    widget.method_25394(context, mouseX - previewPanX, mouseY - previewPanY, delta)
                } finally {
                    context.method_51448().method_22909(); context.method_44380()
                }
            }
        } finally {
            com.brarelin.client.hue.PreviewMeshPicker.end()
                com.brarelin.client.hue.HueRenderState.clearPreviewOverrides(); com.brarelin.client.hue.HueRenderState.setForcedPreviewPoseState(null); com.brarelin.client.hue.HueRenderState.setPausedPreviewState(null)
        }
    }

    private fun pickPreviewTexel(mouseX: Int, mouseY: Int, force: Boolean = false): Pair<Int, Int>? {
        if (!inPreview(
                mouseX.toDouble(),
                mouseY.toDouble()
            ) || image == null || previewWidget == null
        ) return null; val hit =
            com.brarelin.client.hue.PreviewMeshPicker.pick(mouseX, mouseY) ?: return null; return hit[0] to hit[1]
    }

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
        // When the pulse frame is nonzero, hover is recomputed even if the mouse has not moved.
        if (hoverMX == lastHoverMouseX && hoverMY == lastHoverMouseY && hoverPulseFrame == 0) return
        lastHoverMouseX = hoverMX; lastHoverMouseY = hoverMY
        // Hover is suppressed when there is no image or while a zone delete is pending.
        if (image == null || pendingDeleteZone >= 0) {
            hover3d = false; hover3dIndices = IntArray(0); setHoverTexel(-1, -1); return
        }
        if (inPreview(mouseX, mouseY)) {
            // Picks at the centre of the hovered pixel.
            val hit = com.brarelin.client.hue.PreviewMeshPicker.pickPart(mouseX.toInt() + 0.5, mouseY.toInt() + 0.5)
            val indices = hit?.let { previewBrushIndices(mouseX.toInt(), mouseY.toInt(), it[2]) } ?: IntArray(0)
            // Entering 3D hover, a different part, or a different brush footprint resets the pulse
            // to -1. When nothing is hit, the part id is 0.
            val changed = !hover3d || hover3dPartId != (hit?.get(2) ?: 0) || !indices.contentEquals(hover3dIndices)
            hover3dPartId = hit?.get(2) ?: 0
            hover3d = true; hover3dIndices = indices
            if (changed) hoverPulseFrame = -1
            if (hit == null) setHoverTexel(-1, -1) else setHoverTexel(hit[0], hit[1])
        } else {
            // Leaving the preview after 3D hover also resets the pulse.
            if (hover3d) hoverPulseFrame = -1
            hover3d = false; hover3dIndices = IntArray(0); hover3dPartId = 0
            if (inCanvas(mouseX, mouseY)) setHoverTexel(texelX(mouseX), texelY(mouseY)) else setHoverTexel(-1, -1)
        }
    }

    private fun updateAvailableAnimationPoses() {
        val widget = previewWidget ?: return; val state = widget.state; val model = state.currentModel ?: return
        // The list is cached per model instance (identity). It is rebuilt if it came out empty.
        if (animationChoicesModel === model && animationPoseChoices.isNotEmpty()) return; animationChoicesModel = model
        animationPoseChoices = buildList {
            val namedActions = linkedSetOf<String>(); namedActions += model.animations.keys; model.poses.values.forEach { namedActions += it.namedAnimations.keys }
            // The linked set drops action names shared by the model and its poses. At most 80
            // actions, then 40 poses, are listed, each group sorted.
            namedActions.asSequence().filter { it.isShownAction() }.sorted().take(80).forEach { add("Anim: $it") }
            model.poses.entries.asSequence().filter { it.isSuitablePoseEntry(state) }.map { it.poseEntryName() }.filter { it.isUsablePoseName() }.distinct().sorted().take(40).forEach { add("Pose: $it") }
        }; animationMenuPage = animationMenuPage.coerceIn(0, animationLastPage())
    }

    private fun previewActionDurationNs(animation: Any?): Long {
        // Falls back to 5 s when no duration is found. The visited set is identity-based, so equal
        // but distinct objects are tracked separately.
        val seconds = previewActionDurationNsInspect(Collections.newSetFromMap(IdentityHashMap()), animation, 0) ?: 5.0
        // Restarts 35 ms before the end, with a floor of 0.1 s. For example, 1.2 s becomes
        // 1,165,000,000 ns.
        return (max(0.1, seconds - 0.035) * 1_000_000_000.0).toLong()
    }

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
        // Starting an action drops the forced pose and unpauses.
        runCatching {
            state.activeAnimations.clear(); state.addFirstAnimation(setOf(action)); animationActionName =
            action; animationActionAppliedState = state; animationLoopInstance = state.activeAnimations.firstOrNull(); animationLoopLastStartNs =
            System.nanoTime(); animationReplayDurationNs = previewActionDurationNs(animationLoopInstance); animationPoseName =
            null; animationPaused = false; animationMessage = "Looping: $action"
        }.onFailure { animationMessage = "Could not play: $action" }
    }

    private fun applyAnimationPose() {
        val widget = previewWidget ?: return; val requested = animationPoseName ?: return; val state = widget.state
        if (state.currentModel == null) return
        // A requested pose no longer offered by the current model is cleared.
        if ("Pose: $requested" !in animationPoseChoices) {
            animationPoseName = null; return
        }
        if (state.currentPose != requested) runCatching { state.setPose(requested) }.onFailure {
            animationMessage = "Pose unavailable"
        }
    }

    /**
     * Returns x, y, width and height. The preview strip is 22% of the height, clamped to 56..72.
     * The height never goes below 0.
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
        // Leaves 74 px for controls, with 17 px rows, from 1 to 15 per page. For example, h=300
        // gives 13 rows.
        return ((h - 74) / 17).coerceIn(1, 15)
    }

    /**
     * An empty list gives page 0. For example, 30 choices with 13 per page gives last page 2.
     */
    private fun animationLastPage(): Int =
        (animationPoseChoices.size - 1).coerceAtLeast(0) / animationPageSize()

    private fun changeAnimationPage(delta: Int) {
        animationMenuPage = (animationMenuPage + delta).coerceIn(0, animationLastPage())
    }
}
