package com.brarelin

import com.brarelin.net.HueServer

import net.fabricmc.api.ModInitializer

/** Common mod entry point; initialises [HueServer]. Client behaviour lives in [BrareLinClient]. */
class BrareLin : ModInitializer {
    /**
     * Fabric runs this on both sides, before the client entry point.
     */
    override fun onInitialize() {
        HueServer.init()
    }
}
