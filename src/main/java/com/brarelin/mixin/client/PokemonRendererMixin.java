/*
 * Tints live Pokémon entities. brarelin$beginHue and brarelin$endHue bracket
 * PokemonRenderer.render with the code that HueShift.renderCodeForEntity returns, and
 * brarelin$hueShiftTexture swaps the entity texture for its HueTextureCache variant. When that
 * texture lookup happens while the active state carries the same code, it also records the
 * unshifted base texture and its HueEmissiveTextureCache counterpart in HueRenderState.
 */
package com.brarelin.mixin.client;

import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.brarelin.client.hue.HueEmissiveTextureCache;
import com.brarelin.client.hue.HueRenderState;
import com.brarelin.client.hue.HueShift;
import com.brarelin.client.hue.HueTextureCache;

import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the hue code resolved by {@link HueShift#renderCodeForEntity} to live
 * Pokémon entity rendering. Sets {@link HueRenderState} at HEAD and clears it
 * at RETURN, and replaces the entity texture with the shifted variant from
 * {@link HueTextureCache}, resolving the matching
 * {@link HueEmissiveTextureCache} texture while the state is active.
 */
@Mixin(PokemonRenderer.class)
public class PokemonRendererMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void brarelin$beginHue(
            PokemonEntity entity,
            float yaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 bufferProvider,
            int light,
            CallbackInfo ci
    ) {
        // A null code leaves the state untouched. A zero code is still set here, unlike in
        // brarelin$hueShiftTexture, which skips zero.
        Integer code = HueShift.INSTANCE.renderCodeForEntity(entity);
        if (code != null) {
            HueRenderState.setCurrent(code);
        }
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void brarelin$endHue(
            PokemonEntity entity,
            float yaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 bufferProvider,
            int light,
            CallbackInfo ci
    ) {
        // This clears unconditionally, so a state set at HEAD ends with this render call.
        HueRenderState.clear();
    }

    @Inject(method = "getTextureLocation", at = @At("RETURN"), cancellable = true)
    private void brarelin$hueShiftTexture(
            PokemonEntity entity,
            CallbackInfoReturnable<class_2960> cir
    ) {
        class_2960 base = cir.getReturnValue();
        if (base == null) {
            return;
        }
        // The code is computed again from the entity instead of read from HueRenderState, so the
        // texture is shifted even when this lookup runs outside render.
        Integer code = HueShift.INSTANCE.renderCodeForEntity(entity);
        // Null and zero both keep the original texture and record nothing.
        if (code == null || code == 0) {
            return;
        }
        cir.setReturnValue(HueTextureCache.INSTANCE.shifted(base, code));
        // For example, a code of 5 set at HEAD and returned here again gives shifted(base, 5), and
        // because the active state also holds 5, base and emissive(base, 5) are recorded. If the
        // state is inactive or holds another code, only the texture is replaced.
        if (HueRenderState.isActive() && HueRenderState.getCurrent() == code) {
            HueRenderState.setResolvedTextures(
                    base,
                    HueEmissiveTextureCache.INSTANCE.emissive(base, code)
            );
        }
    }
}
