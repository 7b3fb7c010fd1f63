// Stand-in for Cobblemon's Pokemon: uuid, shininess, species, aspects, its renderable form and the store holding it.
package com.cobblemon.mod.common.pokemon;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_2561;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private boolean shiny;
    private Species species = new Species("bulbasaur");
    private Set<String> aspects = new HashSet<>();
    private Object store;

    public UUID getUuid() { return uuid; }
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    public boolean getShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; }
    public Set<String> getAspects() { return aspects; }
    public void setAspects(Set<String> aspects) { this.aspects = new HashSet<>(aspects); }

    /** The species name with its first letter in upper case, as literal text. */
    public class_2561 getDisplayName(boolean showTitle) {
        String n = species.getName();
        return class_2561.method_43470(n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1));
    }

    /** Host: the party or PC now holding this Pokemon, null once it leaves. */
    public void setStore(Object store) { this.store = store; }

    /** True while no party or PC holds this Pokemon. */
    public boolean isWild() { return store == null; }

    public RenderablePokemon asRenderablePokemon() { return new RenderablePokemon(species, new HashSet<>(aspects)); }
}
