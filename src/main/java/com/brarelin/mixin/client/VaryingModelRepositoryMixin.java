package com.brarelin.mixin.client;

import com.cobblemon.mod.common.client.render.SpriteType;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.brarelin.client.hue.HueRenderState;
import com.brarelin.client.hue.HueTextureCache;

import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wraps Cobblemon texture/sprite lookups so the current
 * {@link HueRenderState} is reflected in the returned resource identifier.
 *
 * <ul>
 *   <li>state inactive → base identifier unchanged.</li>
 *   <li>override base texture set → the override is returned as is.</li>
 *   <li>current code unset or {@code 0} → base identifier unchanged.</li>
 *   <li>otherwise → {@code HueTextureCache.shifted(base, current)}.</li>
 * </ul>
 */
@Mixin(VaryingModelRepository.class)
public class VaryingModelRepositoryMixin {

    /**
     * Both lookups share brarelin$wrap, so model textures and sprites follow the same hue
     * rules.
     */
    @Inject(method = "getTexture", at = @At("RETURN"), cancellable = true)
    private void brarelin$hueShiftTexture(
            class_2960 species,
            PosableState state,
            CallbackInfoReturnable<class_2960> cir
    ) {
        brarelin$wrap(cir);
    }

    @Inject(method = "getSprite", at = @At("RETURN"), cancellable = true)
    private void brarelin$hueShiftSprite(
            class_2960 species,
            PosableState state,
            SpriteType spriteType,
            CallbackInfoReturnable<class_2960> cir
    ) {
        brarelin$wrap(cir);
    }

    /**
     * The order of the checks matters. An override is returned even when the base lookup gave
     * null, and it is never shifted.
     */
    private void brarelin$wrap(CallbackInfoReturnable<class_2960> cir) {
        if (!HueRenderState.isActive()) {
            return;
        }
        // Override path: bypass the rotation cache and return the override id.
        class_2960 overrideBase = HueRenderState.getOverrideBaseTexture();
        if (overrideBase != null) {
            cir.setReturnValue(overrideBase);
            return;
        }
        // A null result from the repository is passed through, with no shift attempted.
        class_2960 base = cir.getReturnValue();
        if (base == null) {
            return;
        }
        // HueRenderState.NONE is what BattleOverlayPortraitMixin sets for a tile without a profile.
        // It is treated the same as zero.
        int current = HueRenderState.getCurrent();
        if (current == HueRenderState.NONE || current == 0) {
            // No code set or a zero code: keep the repository's texture.
            return;
        }
        cir.setReturnValue(HueTextureCache.INSTANCE.shifted(base, current));
    }
}
