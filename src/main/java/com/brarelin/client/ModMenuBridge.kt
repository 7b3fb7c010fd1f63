/*
 * Gives Mod Menu a factory that builds BrareLinSettingsScreen with the parent screen Mod Menu
 * passes in, so Done returns to it.
 */
package com.brarelin.client

import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

/** Mod Menu's settings button for BrareLin. */
class ModMenuBridge : ModMenuApi {
    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> =
        ConfigScreenFactory { parent -> BrareLinSettingsScreen(parent) }
}
