// Stand-in for Minecraft's ResourceManager (class_3300): reads assets/<namespace>/<path> from the classpath;
// other stand-ins may add in-memory assets (e.g. a blank placeholder texture) with put.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class class_3300 {
    private static final Map<class_2960, byte[]> EXTRA = new ConcurrentHashMap<>();

    /** Adds an in-memory asset under the id. */
    public static void put(class_2960 id, byte[] bytes) { EXTRA.put(id, bytes.clone()); }

    /** getResource. */
    public Optional<class_3298> method_14486(class_2960 id) {
        byte[] extra = EXTRA.get(id);
        if (extra != null) return Optional.of(new class_3298(extra));
        String name = "assets/" + id.method_12836() + "/" + id.method_12832();
        try (InputStream in = class_3300.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? Optional.empty() : Optional.of(new class_3298(in.readAllBytes()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
