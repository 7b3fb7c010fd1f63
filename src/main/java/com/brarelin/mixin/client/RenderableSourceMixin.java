/*
 * Gives every RenderablePokemon a source UUID through ColorSourceCarrier.
 * PokemonRenderableTrackingMixin writes the UUID, and PokemonGuiUtilsMixin reads it to find a hue
 * profile.
 */
package com.brarelin.mixin.client;

import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.brarelin.client.color.ColorSourceCarrier;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RenderablePokemon.class)
public abstract class RenderableSourceMixin implements ColorSourceCarrier {

    /**
     * Null until the setter is called; each instance holds its own value.
     */
    @Unique private UUID brarelin$sourceUuid;

    @Override
    public UUID brarelin$getSourceUuid() {
        return brarelin$sourceUuid;
    }

    @Override
    public void brarelin$setSourceUuid(UUID uuid) {
        this.brarelin$sourceUuid = uuid;
    }
}
