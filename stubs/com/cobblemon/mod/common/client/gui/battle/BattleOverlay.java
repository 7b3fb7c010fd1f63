// Stand-in for Cobblemon's battle overlay: its tile drawing does nothing.
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import net.minecraft.class_332;

public class BattleOverlay {
    /** Draws one battler's tile: nothing here. */
    public void drawTile(class_332 context, float inaccuratePartialTicks, ActiveClientBattlePokemon battlePokemon, boolean isAlly,
                         int index, PokedexEntryProgress caughtStatus, boolean canReceiveInput, boolean selected, boolean isMoveSelection) {}
}
