// Stand-in for Cobblemon's party and PC stores: the Pokemon one player holds.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PokemonStore implements Iterable<Pokemon> {
    private final List<Pokemon> pokemon = new CopyOnWriteArrayList<>();

    /** Host: puts a Pokemon in this store. */
    public void add(Pokemon p) { p.setStore(this); pokemon.add(p); }

    /** Host: takes a Pokemon out of this store. */
    public boolean remove(Pokemon p) {
        if (!pokemon.remove(p)) return false;
        p.setStore(null);
        return true;
    }

    @Override
    public Iterator<Pokemon> iterator() { return pokemon.iterator(); }
}
