/*
 * Finds a Pokémon's hue profile by its UUID and returns the profile's render code, giving null
 * when there is no profile or the code is 0.
 */
package com.brarelin.client.hue

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

object HueShift {
    fun renderCodeForEntity(entity: PokemonEntity): Int? = codeFor(entity.pokemon.uuid)

    fun renderCodeForPokemon(pokemon: Pokemon): Int? = codeFor(pokemon.uuid)

    private fun codeFor(id: UUID): Int? {
        val profile = HueConfig.get(id) ?: return null
        return profile.renderCode.takeIf { it != 0 }
    }
}
