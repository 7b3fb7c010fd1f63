package com.brarelin.client.gui

import com.brarelin.client.hue.HueConfig
import host.Game
import host.Game.click
import host.Game.frame
import java.nio.file.Files
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_357
import net.minecraft.class_437
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

/** Job C6: the parts editor opened from HueScreen's "Edit parts", painted by mouse on the 2D canvas. */
class HueMaskScreenTest {
    @Test fun `C6 paints with every tool, undoes, edits zones and saves on Done`() {
        Game.boot()
        // A 16x16 texture: red left half, blue right half.
        val (mon, s) = Game.openEditor("mareep") { x, _ -> if (x < 8) 0xFFCC2020.toInt() else 0xFF2020CC.toInt() }
        assertTrue(frame(s).containsAll(listOf("Tool: Pencil", "Brush: 2", "Base", "Lock", "A")))

        // The 400x240 window fits the texture at 185/16 px per texel, centred 5 px into the canvas at (8, 28).
        val k = 185 / 16.0
        fun px(t: Int) = 13 + (t + 0.5) * k
        fun py(t: Int) = 28 + (t + 0.5) * k
        fun zoneAt(x: Int, y: Int) = HueConfig.profile(mon.uuid).masks.values.singleOrNull()?.data?.get(y * 16 + x)?.toInt() ?: 0
        fun stroke(vararg t: Pair<Int, Int>, button: Int = 0) {
            s.method_25402(px(t[0].first), py(t[0].second), button)
            for ((x, y) in t.drop(1)) s.method_25403(px(x), py(y), button, 0.0, 0.0)
            s.method_25406(px(t.last().first), py(t.last().second), button)
        }
        fun key(code: Int, ctrl: Boolean = true, shift: Boolean = false) {
            class_437.controlDown = ctrl; class_437.shiftDown = shift
            s.method_25404(code, 0, 0)
            class_437.controlDown = false; class_437.shiftDown = false
        }
        fun tool() = click(s, s.method_25396().first { it.method_25369().string.startsWith("Tool: ") })

        click(s, "A")
        stroke(1 to 1)                                       // pencil, brush 2: a disc of radius 1
        assertEquals(listOf(2, 2, 0), listOf(zoneAt(1, 1), zoneAt(0, 1), zoneAt(2, 2)))
        key(GLFW.GLFW_KEY_Z)
        assertEquals(0, zoneAt(1, 1))
        key(GLFW.GLFW_KEY_Y)
        assertEquals(2, zoneAt(1, 1))
        key(GLFW.GLFW_KEY_Z); key(GLFW.GLFW_KEY_Z, shift = true)
        assertEquals(2, zoneAt(1, 1))
        stroke(1 to 1, button = 1)                           // the right button erases
        assertEquals(0, zoneAt(1, 1))

        tool(); stroke(0 to 5, 3 to 5, 5 to 5)               // line
        assertEquals(listOf(2, 2), listOf(zoneAt(3, 5), zoneAt(5, 5)))
        tool(); stroke(8 to 8, 12 to 12)                     // rectangle outline
        assertEquals(listOf(2, 0), listOf(zoneAt(8, 10), zoneAt(10, 10)))
        tool(); click(s, "Outline"); stroke(0 to 9, 4 to 13) // filled ellipse
        assertEquals(listOf(2, 0), listOf(zoneAt(2, 11), zoneAt(0, 9)))
        tool(); stroke(14 to 3)                              // local fill of the blue half
        assertEquals(listOf(2, 2, 0), listOf(zoneAt(10, 10), zoneAt(15, 15), zoneAt(7, 0)))
        click(s, "Undo")
        assertEquals(0, zoneAt(10, 10))
        click(s, "Redo")
        assertEquals(2, zoneAt(10, 10))
        click(s, "Clear")
        tool(); stroke(2 to 2, 6 to 2, 6 to 6, 2 to 6)       // lasso
        assertEquals(listOf(2, 0), listOf(zoneAt(4, 4), zoneAt(8, 4)))
        // The canvas overlay shows zone A's colour (60, 200, 80) half see-through, and nothing where unpainted.
        val overlay = (class_310.method_1551().method_1531().method_4619(class_2960.method_60655("brarelin", "editor/overlay")) as class_1043).method_4525()
        assertEquals(listOf(0x8C50C83C.toInt(), 0), listOf(overlay.method_4315(4, 4), overlay.method_4315(8, 4)))

        // Zones: add D, style it, paint it, remove it after the confirmation; an unpainted one goes at once.
        click(s, "+")
        assertEquals(4, HueConfig.profile(mon.uuid).zones.size)
        val hue = s.method_25396().first { it is class_357 && it.method_25369().string.startsWith("Hue: ") }
        click(s, hue, 0.5)
        assertEquals(180, HueConfig.profile(mon.uuid).zones[3].hue)
        tool(); stroke(12 to 12)
        assertEquals(5, zoneAt(12, 12))
        click(s, "−")
        assertTrue(frame(s).contains("Zone D is painted. Remove it?"))
        click(s, "No")
        assertEquals(4, HueConfig.profile(mon.uuid).zones.size)
        click(s, "−"); click(s, "Yes")
        assertEquals(listOf(3, 0, 2), listOf(HueConfig.profile(mon.uuid).zones.size, zoneAt(12, 12), zoneAt(4, 4)))
        click(s, "+"); click(s, "−")
        assertEquals(3, HueConfig.profile(mon.uuid).zones.size)

        click(s, "Done")
        assertTrue(Game.screen is HueScreen)
        assertTrue(Files.size(Game.config.resolve("brarelin.dat")) > 0)
        HueConfig.load()
        assertEquals(2, zoneAt(4, 4))
    }
}
