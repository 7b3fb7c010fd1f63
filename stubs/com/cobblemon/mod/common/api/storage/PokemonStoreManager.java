// Stand-in for Cobblemon's storage manager: a party and a PC per player on the server.
package com.cobblemon.mod.common.api.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;

public class PokemonStoreManager {
    private final Map<UUID, PokemonStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PokemonStore> pcs = new ConcurrentHashMap<>();

    public PokemonStore getParty(class_3222 player) { return parties.computeIfAbsent(player.method_5667(), k -> new PokemonStore()); }

    public PokemonStore getPC(class_3222 player) { return pcs.computeIfAbsent(player.method_5667(), k -> new PokemonStore()); }
}
