// Stand-in for Fabric API's ServerEntityEvents: ENTITY_UNLOAD, fired when an entity leaves a server world.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

public final class ServerEntityEvents {
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(ls -> (entity, world) -> {
        for (Unload l : ls) l.onUnload(entity, world);
    });

    private ServerEntityEvents() {}

    @FunctionalInterface
    public interface Unload {
        void onUnload(class_1297 entity, class_3218 world);
    }
}
