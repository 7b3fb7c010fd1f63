// Stand-in for Minecraft's World (intermediary class_1937): holds entities and answers box queries.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public class class_1937 {
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();

    /** Host: adds an entity to this world. */
    public void addEntity(class_1297 e) { e.setWorld(this); entities.add(e); }

    /** Host: removes an entity from this world. */
    public void removeEntity(class_1297 e) { entities.remove(e); }

    /** getEntitiesByClass: entities of [type] whose box meets [box] and that pass [filter]. */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (type.isInstance(e) && e.method_5829().method_994(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** getServer: null on the client's world. */
    public MinecraftServer method_8503() { return null; }
}
