/*
 * Sets up the client side: it loads HueConfig and initialises HueClientNet before registering any
 * listener. When Cobblemon builds a Pokemon's interaction wheel, it finds the matching Pokemon,
 * asks HueClientNet.canEdit whether editing is allowed, and if so adds an option that opens
 * HueScreen for that Pokemon. A key binding, polled at the end of every client tick, opens
 * HueScreen with no Pokemon attached.
 */
package com.brarelin.client

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.brarelin.client.gui.HueScreen
import com.brarelin.client.hue.HueConfig

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675

class BrareLinClient : ClientModInitializer {
    override fun onInitializeClient() {
        HueConfig.load()
        HueClientNet.init()

        // Adds a hue option to the interaction wheel when the server allows editing this Pokemon.
        CobblemonEvents.POKEMON_INTERACTION_GUI_CREATION.subscribe(Priority.NORMAL) { evt ->
            val pokemonId = evt.pokemonID
            val mc = class_310.method_1551()
            val aimedEntity = mc.field_1692 as? PokemonEntity
            // The entity counts as the clicked one if either its Pokemon's uuid or its method_5667
            // value equals the event's id; otherwise clickedPokemon is null.
            val clickedPokemon = aimedEntity
                ?.takeIf { it.pokemon.uuid == pokemonId || it.method_5667() == pokemonId }
                ?.pokemon
            // An unknown Pokemon is treated as shiny, so only serverEnabled decides: on a
            // shiny-only server the option still appears when the Pokemon could not be matched.
            val editable = HueClientNet.canEdit(clickedPokemon?.shiny ?: true)
            if (!editable) return@subscribe
            val icon = class_2960.method_60655("brarelin", "textures/gui/interact_wheel_icon_hue.png")
            // The last lambda opens HueScreen with the event's id and the possibly null Pokemon.
            evt.addFillingOption(
                InteractWheelOption(
                    icon,
                    null,
                    true,
                    "brarelin.interact.color",
                    { null },
                    { class_310.method_1551().method_1507(HueScreen(pokemonId, clickedPokemon)) },
                ),
            )
        }
        // Settings live in the Mod Menu screen; this key opens the hue editor directly.
        val openGui = KeyBindingHelper.registerKeyBinding(
            class_304("key.brarelin.open", class_3675.class_307.field_1668, -1, "key.categories.brarelin"),
        )
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            while (openGui.method_1436()) {
                if (client.field_1687 != null && client.field_1755 == null) client.method_1507(HueScreen())
            }
        }

    }
}
