// Stand-in for Cobblemon's interaction-wheel creation event: the Pokemon's id and the options added.
package com.cobblemon.mod.common.api.events.pokemon.interaction;

import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PokemonInteractionGUICreationEvent {
    private final UUID pokemonID;
    private final List<InteractWheelOption> options = new ArrayList<>();

    public PokemonInteractionGUICreationEvent(UUID pokemonID) { this.pokemonID = pokemonID; }

    public UUID getPokemonID() { return pokemonID; }

    /** Puts the option in the next free slot of the wheel. */
    public void addFillingOption(InteractWheelOption option) { options.add(option); }

    /** Host: the options the wheel shows, in the order they were added. */
    public List<InteractWheelOption> getOptions() { return options; }
}
