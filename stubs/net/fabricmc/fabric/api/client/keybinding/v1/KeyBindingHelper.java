// Stand-in for Fabric API's KeyBindingHelper: adds a mod's key binding to the game's list.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> KEYS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 key) {
        KEYS.add(key);
        return key;
    }

    /** Host: the registered binding with this translation key, or null. */
    public static class_304 find(String translationKey) {
        return KEYS.stream().filter(k -> k.method_1431().equals(translationKey)).findFirst().orElse(null);
    }
}
