// Stand-in for Cobblemon's Species: a name and its identifier (cobblemon:<name>).
package com.cobblemon.mod.common.pokemon;

import net.minecraft.class_2960;

public class Species {
    private final String name;
    private final class_2960 resourceIdentifier;

    public Species(String name) {
        this.name = name;
        this.resourceIdentifier = class_2960.method_60655("cobblemon", name);
    }

    public String getName() { return name; }

    public class_2960 getResourceIdentifier() { return resourceIdentifier; }
}
