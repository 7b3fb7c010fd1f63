/*
 * Holds still the PosableState instances that HueRenderState marks as preview states. A
 * forced-pose state keeps its pose, and a paused state reports a fixed animation time and stops
 * aging. Each check passes the state itself, so other states behave as before.
 */
package com.brarelin.mixin.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.PoseType;
import com.brarelin.client.hue.HueRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PosableState.class)
public abstract class PosableStateMixin {

    /**
     * Cancelling at HEAD stops the state from choosing a pose for itself, so an explicitly set
     * pose stays.
     */
    @Inject(method = "setPoseToFirstSuitable", at = @At("HEAD"), cancellable = true)
    private void brarelin$keepExplicitEditorPose(PoseType poseType, CallbackInfo ci) {
        if (HueRenderState.isForcedPreviewPoseState(this)) {
            ci.cancel();
        }
    }

    @Inject(method = "getAnimationSeconds", at = @At("RETURN"), cancellable = true)
    private void brarelin$pauseEditorAnimationSeconds(CallbackInfoReturnable<Float> cir) {
        // The original value is computed and then replaced by getPausedPreviewSeconds, so a paused
        // state reports that same time on every call.
        if (HueRenderState.isPausedPreviewState(this)) {
            cir.setReturnValue(HueRenderState.getPausedPreviewSeconds());
        }
    }

    @Inject(method = "updateAge", at = @At("HEAD"), cancellable = true)
    private void brarelin$pauseEditorAge(int ticks, CallbackInfo ci) {
        // Skipping updateAge keeps the age from advancing, which together with the fixed seconds
        // holds the animation still.
        if (HueRenderState.isPausedPreviewState(this)) {
            ci.cancel();
        }
    }
}
