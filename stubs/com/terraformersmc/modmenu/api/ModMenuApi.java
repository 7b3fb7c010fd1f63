// Stand-in for Mod Menu's "modmenu" entrypoint type.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** The factory of the mod's settings screen; none by default. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() { return parent -> null; }
}
