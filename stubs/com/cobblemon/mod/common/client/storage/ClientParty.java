// Stand-in for Cobblemon's client-side party: the slots the server last sent.
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientParty {
    private final List<Pokemon> slots = new CopyOnWriteArrayList<>();

    public List<Pokemon> getSlots() { return slots; }

    /** Host: mirrors the server's party into the client's slots (on join or when it changes). */
    public void set(Iterable<Pokemon> party) {
        List<Pokemon> copy = new java.util.ArrayList<>();
        party.forEach(copy::add);
        slots.clear();
        slots.addAll(copy);
    }
}
