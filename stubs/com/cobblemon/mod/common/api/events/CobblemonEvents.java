// Stand-in for Cobblemon's event registry: the two events the host posts.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.entity.PokemonEntitySpawnEvent;
import com.cobblemon.mod.common.api.events.pokemon.interaction.PokemonInteractionGUICreationEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

/**
 * Only two events here, while Cobblemon's registry declares many more.
 */
public final class CobblemonEvents {
    public static final EventObservable<PokemonInteractionGUICreationEvent> POKEMON_INTERACTION_GUI_CREATION = new EventObservable<>();
    public static final EventObservable<PokemonEntitySpawnEvent> POKEMON_ENTITY_SPAWN = new EventObservable<>();

    private CobblemonEvents() {}
}
