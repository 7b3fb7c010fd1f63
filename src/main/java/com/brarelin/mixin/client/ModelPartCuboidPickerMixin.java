/*
 * Hands each class_628 instance and its class_4587.class_4665 entry to
 * PreviewMeshPicker.captureCuboid at the start of every method_32089 call, before the original
 * body runs.
 */
package com.brarelin.mixin.client;

import com.brarelin.client.hue.PreviewMeshPicker;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_630.class_628.class)
public abstract class ModelPartCuboidPickerMixin {

    @Inject(method = "method_32089", at = @At("HEAD"))
    private void brarelin$captureCuboidFaces(
            class_4587.class_4665 entry,
            class_4588 vertexConsumer,
            int light,
            int overlay,
            int color,
            CallbackInfo ci
    ) {
        // Only the instance and the entry reach the picker; the light, overlay and color arguments
        // are not passed on.
        PreviewMeshPicker.captureCuboid(this, entry);
    }
}
