// Stand-in for Cobblemon's GUI model helpers (the Kotlin file facade PokemonGuiUtilsKt); drawing does nothing.
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import net.minecraft.class_4587;
import org.joml.Quaternionf;

public final class PokemonGuiUtilsKt {
    private PokemonGuiUtilsKt() {}

    /** Draws a Pokemon's model in a GUI: nothing here. */
    public static void drawProfilePokemon(RenderablePokemon pokemon, class_4587 matrices, Quaternionf rotation, PoseType poseType,
                                          PosableState state, float partialTicks, float scale, ProfileTransformType profileTransformType,
                                          boolean applyBaseScale, float r, float g, float b, float a, float headYaw, float headPitch, int blockLight) {}
}
