package com.brarelin.mixin.client;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;
import com.brarelin.client.hue.HueConfig;
import com.brarelin.client.hue.HueRenderState;
import com.brarelin.data.HueProfile;

import java.util.UUID;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the hue profile of each battle-overlay tile's Pokémon while
 * {@code drawTile} of {@link BattleOverlay} runs, and clears it afterwards.
 */
@Mixin(BattleOverlay.class)
public abstract class BattleOverlayPortraitMixin {

    /**
     * Runs before each tile is drawn. require = 0 lets the game load without this hook if
     * drawTile's signature no longer matches, in which case battle portraits keep their normal
     * colors.
     */
    @Inject(method = "drawTile", at = @At("HEAD"), require = 0)
    private void brarelin$battlePortraitBegin(
            class_332 context,
            float inaccuratePartialTicks,
            ActiveClientBattlePokemon battlePokemon,
            boolean isAlly,
            int index,
            PokedexEntryProgress caughtStatus,
            boolean canReceiveInput,
            boolean selected,
            boolean isMoveSelection,
            CallbackInfo ci
    ) {
        // Stays null, and so becomes HueRenderState.NONE below, when there is no battle Pokémon, no
        // UUID, no profile, or a zero render code.
        Integer code = null;
        if (battlePokemon.getBattlePokemon() != null) {
            UUID pokemonId = battlePokemon.getBattlePokemon().getUuid();
            if (pokemonId != null) {
                HueProfile profile = HueConfig.INSTANCE.get(pokemonId);
                if (profile != null && profile.getRenderCode() != 0) {
                    code = profile.getRenderCode();
                }
            }
        }
        // A state is always set here, even with no profile, so an earlier tile's code cannot carry
        // over into this tile. VaryingModelRepositoryMixin treats NONE as "no code" and
        // leaves textures unchanged.
        HueRenderState.setCurrent(code == null ? HueRenderState.NONE : code);
    }

    /**
     * Clears after every tile, so a code never reaches drawing outside the overlay.
     */
    @Inject(method = "drawTile", at = @At("RETURN"), require = 0)
    private void brarelin$battlePortraitEnd(
            class_332 context,
            float inaccuratePartialTicks,
            ActiveClientBattlePokemon battlePokemon,
            boolean isAlly,
            int index,
            PokedexEntryProgress caughtStatus,
            boolean canReceiveInput,
            boolean selected,
            boolean isMoveSelection,
            CallbackInfo ci
    ) {
        HueRenderState.clear();
    }
}
