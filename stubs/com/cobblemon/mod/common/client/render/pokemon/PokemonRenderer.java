// Stand-in for Cobblemon's Pokemon entity renderer: the entity's texture; drawing does nothing.
package com.cobblemon.mod.common.client.render.pokemon;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public class PokemonRenderer {
    /** Draws the entity: nothing here. */
    public void render(PokemonEntity entity, float yaw, float tickDelta, class_4587 matrices, class_4597 bufferProvider, int light) {}

    public class_2960 getTextureLocation(PokemonEntity entity) {
        FloatingState state = new FloatingState();
        state.setCurrentAspects(entity.getPokemon().getAspects());
        // Cobblemon picks a texture by the state's aspects; this stub's repository ignores the
        // state, so aspects such as shiny never change the path.
        return VaryingModelRepository.getTexture(entity.getPokemon().getSpecies().getResourceIdentifier(), state);
    }
}
