/*
 * Offers a small choice between the preset format and the PNG format for a save or load, with the
 * title picked by the saving flag. Each format button first switches back to the parent screen and
 * only then runs its callback, so anything the callback opens replaces the parent and not this
 * chooser; Cancel and close just return to the parent.
 */
package com.brarelin.client.gui

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

/** Choose whether preset save/load uses a .chp preset or a PNG image. */
internal class HueFileActionScreen(
    private val parent: class_437,
    private val saving: Boolean,
    private val onPreset: () -> Unit,
    private val onImage: () -> Unit
) : class_437(class_2561.method_43470(if (saving) "Save as" else "Load from")) {

    override fun method_57734(delta: Float) = Unit

    override fun method_25426() {
        // Centres the 180-wide button column, e.g. on a 400 by 300 screen x is 110 and the three
        // rows sit at y 112, 137 and 162.
        val x = field_22789 / 2 - 90
        val y = field_22790 / 2 - 38
        method_37063(class_4185.method_46430(class_2561.method_43470("Preset (.chp)")) {
            class_310.method_1551().method_1507(parent)
            onPreset()
        }.method_46434(x, y, 180, 20).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("Image (.png)")) {
            class_310.method_1551().method_1507(parent)
            onImage()
        }.method_46434(x, y + 25, 180, 20).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel")) { method_25419() }
            .method_46434(x, y + 50, 180, 20).method_46431())
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        context.method_25294(0, 0, field_22789, field_22790, 0xDC151515.toInt())
        // The title sits 20 pixels above the first button row.
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 58, 0xFFFFFF)
        super.method_25394(context, mouseX, mouseY, delta)
    }

    override fun method_25419() {
        class_310.method_1551().method_1507(parent)
    }
}
