package com.brarelin.mixin.client;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.brarelin.client.color.ColorSourceCarrier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bakes the source Pokémon's UUID into every {@link RenderablePokemon}
 * produced by {@link Pokemon#asRenderablePokemon()}. The hue-application
 * hook in {@code PokemonGuiUtilsMixin} reads this to look up the user's
 * color profile at draw time.
 */
@Mixin(Pokemon.class)
public abstract class PokemonRenderableTrackingMixin {

    /**
     * Runs on every call, so each new renderable is tagged with the UUID of the Pokémon it came
     * from. Renderables built any other way keep a null UUID and get no hue.
     */
    @Inject(method = "asRenderablePokemon", at = @At("RETURN"))
    private void brarelin$trackRenderedPokemon(CallbackInfoReturnable<RenderablePokemon> cir) {
        RenderablePokemon rendered = cir.getReturnValue();
        // True whenever RenderableSourceMixin is applied. The check avoids a ClassCastException if
        // it is not.
        if (rendered instanceof ColorSourceCarrier source) {
            source.brarelin$setSourceUuid(((Pokemon) (Object) this).getUuid());
        }
    }
}
