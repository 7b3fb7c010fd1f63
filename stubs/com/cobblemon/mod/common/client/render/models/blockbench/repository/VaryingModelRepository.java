// Stand-in for Cobblemon's model repository: the texture of a species, as a resource id.
package com.cobblemon.mod.common.client.render.models.blockbench.repository;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import net.minecraft.class_2960;

public class VaryingModelRepository {
    /** <namespace>:textures/pokemon/<species>.png, read by the resource manager from the classpath. */
    public static class_2960 getTexture(class_2960 species, PosableState state) {
        return class_2960.method_60655(species.method_12836(), "textures/pokemon/" + species.method_12832() + ".png");
    }
}
