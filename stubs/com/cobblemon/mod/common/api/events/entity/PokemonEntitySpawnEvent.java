// Stand-in for Cobblemon's spawn event for a Pokemon entity: the entity and a cancel flag.
package com.cobblemon.mod.common.api.events.entity;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

public class PokemonEntitySpawnEvent {
    private final PokemonEntity entity;
    private boolean canceled;

    public PokemonEntitySpawnEvent(PokemonEntity entity) { this.entity = entity; }

    public PokemonEntity getEntity() { return entity; }
    public boolean isCanceled() { return canceled; }
    public void cancel() { canceled = true; }
}
