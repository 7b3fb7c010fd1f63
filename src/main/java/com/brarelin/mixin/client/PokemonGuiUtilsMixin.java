/*
 * Sets the hue state for the length of each drawProfilePokemon call, using the UUID that
 * PokemonRenderableTrackingMixin stored on the RenderablePokemon. The HEAD handler resolves that
 * UUID to a HueProfile through HueConfig and, only for a non-zero render code, calls
 * HueRenderState.setCurrent; the RETURN handler clears the state. While the state is set, texture
 * and sprite lookups in VaryingModelRepositoryMixin return the shifted texture. Both handlers are
 * static because the target is a static function of a Kotlin file class.
 */
package com.brarelin.mixin.client;

import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.gui.ProfileTransformType;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.brarelin.client.color.ColorSourceCarrier;
import com.brarelin.client.hue.HueConfig;
import com.brarelin.client.hue.HueRenderState;
import com.brarelin.data.HueProfile;

import java.util.UUID;

import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@code drawProfilePokemon(...)}:
 *
 * <ul>
 *   <li>HEAD: looks up the hue profile for the source UUID carried by the
 *       {@link RenderablePokemon} and calls
 *       {@link HueRenderState#setCurrent(int)} with its render code.</li>
 *   <li>RETURN: {@link HueRenderState#clear()}.</li>
 * </ul>
 *
 * <p>The source UUID is attached in {@code PokemonRenderableTrackingMixin}.
 */
@Mixin(PokemonGuiUtilsKt.class)
public class PokemonGuiUtilsMixin {

    @Unique
    private static final String DRAW_PROFILE =
            "drawProfilePokemon(Lcom/cobblemon/mod/common/pokemon/RenderablePokemon;Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Quaternionf;Lcom/cobblemon/mod/common/entity/PoseType;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;FFLcom/cobblemon/mod/common/client/gui/ProfileTransformType;ZFFFFFFI)V";

    /**
     * The descriptor names class_4587 for the matrix parameter, and the handler's parameters
     * mirror the target's in order, followed by CallbackInfo. Each early return below leaves
     * HueRenderState as it was.
     */
    @Inject(method = "drawProfilePokemon(Lcom/cobblemon/mod/common/pokemon/RenderablePokemon;Lnet/minecraft/class_4587;Lorg/joml/Quaternionf;Lcom/cobblemon/mod/common/entity/PoseType;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;FFLcom/cobblemon/mod/common/client/gui/ProfileTransformType;ZFFFFFFI)V", at = @At("HEAD"))
    private static void brarelin$beginHue(
            RenderablePokemon pokemon,
            class_4587 matrices,
            Quaternionf rotation,
            PoseType poseType,
            PosableState state,
            float partialTicks,
            float scale,
            ProfileTransformType profileTransformType,
            boolean applyBaseScale,
            float r,
            float g,
            float b,
            float a,
            float headYaw,
            float headPitch,
            int blockLight,
            CallbackInfo ci
    ) {
        // This passes whenever RenderableSourceMixin has been applied, since that mixin makes
        // every RenderablePokemon implement ColorSourceCarrier.
        if (!(pokemon instanceof ColorSourceCarrier linked)) return;
        UUID sourceUuid = linked.brarelin$getSourceUuid();
        // The UUID stays null until brarelin$setSourceUuid is called, as
        // PokemonRenderableTrackingMixin does on the result of Pokemon.asRenderablePokemon.
        if (sourceUuid == null) return;

        HueProfile profile = HueConfig.INSTANCE.get(sourceUuid);
        // A zero code is skipped, because VaryingModelRepositoryMixin would leave textures
        // unchanged for it anyway. For example, a profile with render code 0 returns here, while
        // one with code 3 reaches setCurrent(3).
        if (profile == null || profile.getRenderCode() == 0) return;

        HueRenderState.setCurrent(profile.getRenderCode());
    }

    /**
     * This runs before each return of drawProfilePokemon whether or not HEAD set a state, so
     * whatever state is current at that point is cleared. An exception thrown inside the call
     * skips it.
     */
    @Inject(method = "drawProfilePokemon(Lcom/cobblemon/mod/common/pokemon/RenderablePokemon;Lnet/minecraft/class_4587;Lorg/joml/Quaternionf;Lcom/cobblemon/mod/common/entity/PoseType;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;FFLcom/cobblemon/mod/common/client/gui/ProfileTransformType;ZFFFFFFI)V", at = @At("RETURN"))
    private static void brarelin$endHue(
            RenderablePokemon pokemon,
            class_4587 matrices,
            Quaternionf rotation,
            PoseType poseType,
            PosableState state,
            float partialTicks,
            float scale,
            ProfileTransformType profileTransformType,
            boolean applyBaseScale,
            float r,
            float g,
            float b,
            float a,
            float headYaw,
            float headPitch,
            int blockLight,
            CallbackInfo ci
    ) {
        HueRenderState.clear();
    }
}
