/*
 * Extends PosableModel rendering in three ways. getLayer is short-circuited to a layer built from
 * HueRenderState's override base texture whenever one is set. render's vertex consumer parameter,
 * and every buffer that render fetches from a provider, are wrapped by PreviewMeshPicker, which is
 * also told of each model and layer render. After render finishes, a second pass draws the root
 * bone again into a layer for either the override emissive texture or the current emissive texture
 * from HueRenderState.
 */
package com.brarelin.mixin.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import com.brarelin.client.hue.HueRenderState;
import com.brarelin.client.hue.PreviewMeshPicker;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws emissive textures (including preview brushes) as an explicit overlay
 * pass over the whole posable model, and routes model geometry through
 * {@link PreviewMeshPicker} for the preview.
 *
 * <p>A preview brush texture is drawn with the model's own light; other
 * emissive textures are drawn at full brightness.
 */
@Mixin(PosableModel.class)
public abstract class PosableModelMixin {

    /**
     * These shadows let the handlers call the model's own root bone, buffer provider and layer
     * lookup.
     */
    @Shadow
    public abstract Bone getRootPart();

    @Shadow
    public abstract class_4597 getBufferProvider();

    @Shadow
    public abstract class_1921 getLayer(
            class_2960 texture,
            boolean emissive,
            boolean translucent,
            boolean ignoreLight
    );

    /**
     * This applies to every getLayer call, including the one in brarelin$renderCustomEmissive. So
     * while an override base texture is set, the emissive pass also draws into the override layer.
     */
    @Inject(method = "getLayer", at = @At("HEAD"), cancellable = true)
    private void brarelin$previewUVLayer(
            class_2960 texture,
            boolean emissive,
            boolean translucent,
            boolean ignoreLight,
            CallbackInfoReturnable<class_1921> cir
    ) {
        class_2960 picker = HueRenderState.getOverrideBaseTexture();
        if (picker != null) {
            cir.setReturnValue(class_1921.method_23578(picker));
        }
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void brarelin$observePreviewRender(
            RenderContext context,
            class_4587 matrices,
            class_4588 buffer,
            int packedLight,
            int packedOverlay,
            int color,
            CallbackInfo ci
    ) {
        // Called once per render call, before the body fetches any buffer.
        PreviewMeshPicker.noteModelRender();
    }

    /**
     * Replaces each getBuffer call inside render's own body. The layer is noted first, then the
     * real buffer is fetched and returned wrapped.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_4597;getBuffer(Lnet/minecraft/class_1921;)Lnet/minecraft/class_4588;"
            )
    )
    private class_4588 brarelin$capturePreviewLayer(
            class_4597 provider,
            class_1921 renderLayer
    ) {
        PreviewMeshPicker.noteLayerRender();
        return PreviewMeshPicker.wrap(provider.getBuffer(renderLayer));
    }

    /**
     * Local index 3 of this instance method is the vertex consumer parameter, since index 0 is
     * this, followed by context, matrices and buffer. The wrapped consumer replaces the argument
     * for the rest of render.
     */
    @ModifyVariable(
            method = "render",
            at = @At("HEAD"),
            argsOnly = true,
            index = 3
    )
    private class_4588 brarelin$capturePreviewGeometry(
            class_4588 buffer
    ) {
        return PreviewMeshPicker.wrap(buffer);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void brarelin$renderCustomEmissive(
            RenderContext context,
            class_4587 matrices,
            class_4588 vertexConsumer,
            int packedLight,
            int packedOverlay,
            int color,
            CallbackInfo ci
    ) {
        // Both checks must hold. If either is false, the model is drawn only once, as usual.
        if (!HueRenderState.isActive() || !HueRenderState.hasEmissiveTexture()) {
            return;
        }
        class_4597 provider = this.getBufferProvider();
        if (provider == null) {
            return;
        }
        // The preview brush texture takes precedence over the resolved emissive texture.
        class_2960 emissive = HueRenderState.getOverrideEmissiveTexture() != null
                ? HueRenderState.getOverrideEmissiveTexture()
                : HueRenderState.getCurrentEmissiveTexture();
        if (emissive == null) {
            return;
        }
        // A preview brush is requested as a non-emissive translucent layer, and anything else as
        // an emissive translucent layer; ignoreLight is false in both cases.
        boolean previewBrush = HueRenderState.getOverrideEmissiveTexture() != null;
        class_1921 layer = getLayer(emissive, !previewBrush, true, false);
        // This buffer is fetched in the handler, outside render's body, so the Redirect does not
        // apply and this consumer is not wrapped by PreviewMeshPicker.
        class_4588 emissiveConsumer = provider.getBuffer(layer);
        // A brush keeps the model's packedLight. Other emissive textures use the fixed 15728880
        // value whatever the model's light is.
        int overlayLight = previewBrush ? packedLight : 15728880;

        matrices.method_22903();
        // The root bone is drawn a second time with the same context, overlay and color; only the
        // consumer and the light differ from the first pass.
        this.getRootPart().render(
                context,
                matrices,
                emissiveConsumer,
                overlayLight,
                packedOverlay,
                color
        );
        matrices.method_22909();
    }
}
