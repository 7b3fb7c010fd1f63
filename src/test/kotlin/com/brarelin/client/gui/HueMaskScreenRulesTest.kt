/*
 * Drives HueMaskScreen through raw mouse, wheel, key and char calls to check its editing rules:
 * fill tolerance and scope, shape drags, zoom and pan, zone removal and paging, the hex field, the
 * eyedropper and the preview textures. Ed opens the editor on a 16x16 texture coloured by a
 * function and turns texel coordinates into screen points. Results are read back from HueConfig's
 * mask and zones, or from the editor's registered textures. Each test builds its own Ed, and
 * Game.reset runs after every test.
 */
package com.brarelin.client.gui

import com.brarelin.client.hue.HueConfig
import host.Game
import host.Game.click
import host.Game.frame
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

/** C6 rules beyond the job path, driven by mouse and keys. */
class HueMaskScreenRulesTest {
    /**
     * Resets the game so the next Ed starts from a fresh editor.
     */
    @AfterEach fun leave() = Game.reset()

    /** The editor on a 16x16 texture, fitted at 185/16 px a texel from (13, 28). */
    private class Ed(species: String, colour: (Int, Int) -> Int) {
        // Screen pixels per texel: 185 / 16 = 11.5625.
        val k = 185 / 16.0
        val mon: Pokemon
        val s: HueMaskScreen
        init { Game.boot(); Game.openEditor(species, colour).let { (m, screen) -> mon = m; s = screen } }
        // Centre of texel t on screen: for t = 1 that is 13 + 1.5 * 11.5625 ≈ 30.3.
        fun px(t: Double) = 13 + (t + 0.5) * k
        fun py(t: Double) = 28 + (t + 0.5) * k
        // Reads texel (x, y) in row-major order from the only mask; gives 0 when there is no mask
        // or more than one.
        fun zoneAt(x: Int, y: Int) = HueConfig.profile(mon.uuid).masks.values.singleOrNull()?.data?.get(y * 16 + x)?.toInt() ?: 0
        fun drag(vararg p: Pair<Double, Double>, button: Int = 0) {
            // Presses at the first point, sends one drag event per later point with the step as
            // its delta, and releases at the last point; a single point gives only a press and a
            // release.
            s.method_25402(p[0].first, p[0].second, button)
            p.toList().zipWithNext { a, b -> s.method_25403(b.first, b.second, button, b.first - a.first, b.second - a.second) }
            s.method_25406(p.last().first, p.last().second, button)
        }
        // The same drag, given in texels.
        fun stroke(vararg t: Pair<Int, Int>) = drag(*t.map { px(it.first.toDouble()) to py(it.second.toDouble()) }.toTypedArray())
        fun key(code: Int, mods: Int = 0) = s.method_25404(code, 0, mods)
        fun type(text: String) = text.forEach { s.method_25400(it, 0) }
        // Each click moves to the next tool in the cycle, so a count reaches a tool by its
        // position.
        fun tool(times: Int) = repeat(times) { click(s, s.method_25396().first { it.method_25369().string.startsWith("Tool: ") }) }
        fun rgb() = HueConfig.profile(mon.uuid).zones[0].rgb
        // Keeps only widgets whose field_22764 flag is set, so labels from other zone pages are
        // left out.
        fun labels() = s.method_25396().filter { it.field_22764 }.map { it.method_25369().string }
        // Pixels of the brarelin texture registered under path.
        fun image(path: String) = (class_310.method_1551().method_1531().method_4619(class_2960.method_60655("brarelin", path)) as class_1043).method_4525()
    }

    /**
     * Columns 8 and 9 are black walls; from row 12 down, the left half is grey 0x8A, ten above the
     * 0x80 grey elsewhere.
     */
    @Test fun `fill tolerance, global fill, shape drags`(): Unit = with(  // grey, black wall at x 8..9, grey+10 at y >= 12 left
        Ed("flaaffy") { x, y -> when { x == 8 || x == 9 -> 0xFF000000.toInt(); y >= 12 && x < 8 -> 0xFF8A8A8A.toInt(); else -> 0xFF808080.toInt() } }) {
        // Zone A is selected, and four tool clicks from Pencil reach the fill tool.
        click(s, "A"); tool(4)
        stroke(1 to 1)  // tolerance 20 crosses +10
        // The fill takes (7,11) and the +10 grey at (1,13), but stops at the wall (8,1) and never
        // reaches the right half (12,1).
        assertEquals(listOf(2, 2, 0, 0), listOf(zoneAt(7, 11), zoneAt(1, 13), zoneAt(8, 1), zoneAt(12, 1)))
        click(s, "Undo")
        // Clicking the tolerance slider at 0.0 sets its lowest value, so the +10 grey is no longer
        // taken.
        click(s, s.method_25396().first { it.method_25369().string.startsWith("Tolerance: ") }, 0.0)
        stroke(1 to 1)
        assertEquals(listOf(2, 0), listOf(zoneAt(7, 11), zoneAt(1, 13)))
        click(s, "Undo"); click(s, "Fill: Local")
        stroke(1 to 1)  // global
        // A global fill takes matching grey on both sides of the wall, but neither the wall nor
        // the +10 grey.
        assertEquals(listOf(2, 2, 0, 0), listOf(zoneAt(1, 1), zoneAt(12, 1), zoneAt(8, 1), zoneAt(1, 13)))

        click(s, "Clear"); tool(4)  // to rectangle
        // Only the rectangle to the last point stays, as an outline: (8,4) on its right edge is
        // painted, while the inside (4,4) is not.
        stroke(1 to 1, 14 to 14, 8 to 8)  // the band out to 14 goes
        assertEquals(listOf(2, 0, 0, 0), listOf(zoneAt(8, 4), zoneAt(4, 4), zoneAt(12, 1), zoneAt(14, 14)))
        click(s, "Clear"); tool(1)  // ellipse outline
        stroke(2 to 2, 12 to 12)
        // Ellipse outline: (7,2) at the top and (2,7) at the left are painted, and the centre
        // (7,7) is not.
        assertEquals(listOf(2, 2, 0), listOf(zoneAt(7, 2), zoneAt(2, 7), zoneAt(7, 7)))
    }

    @Test fun `wheel zoom, Home, pan`(): Unit = with(Ed("ampharos") { _, _ -> 0xFF808080.toInt() }) {
        click(s, "A")
        s.method_25401(px(3.0), py(3.0), 0.0, 1.0)  // x1.25 about texel 3
        // The point that was texel 11 now hits texel 9: 3.5 + (11.5 - 3.5) / 1.25 = 9.9.
        drag(px(11.0) to py(3.0))
        assertEquals(listOf(2, 0), listOf(zoneAt(9, 3), zoneAt(11, 3)))
        key(GLFW.GLFW_KEY_HOME); click(s, "Clear")
        // A middle-button (2) drag of two texels pans the view.
        drag(px(8.0) to py(8.0), px(10.0) to py(8.0), button = 2)
        stroke(5 to 3)  // panned 2 texels
        assertEquals(listOf(2, 0), listOf(zoneAt(3, 3), zoneAt(5, 3)))
        key(GLFW.GLFW_KEY_HOME); click(s, "Clear")
        // Ten wheel-downs about texel 0 zoom out as far as allowed.
        repeat(10) { s.method_25401(px(0.0), py(0.0), 0.0, -1.0) }
        drag(px(0.0) + 3 * k to py(0.0))  // clamped at half
        // At half scale, 3 screen texels span 6 texels: 0.5 + 3 / 0.5 = 6.5, which is texel 6.
        assertEquals(listOf(2, 0), listOf(zoneAt(6, 0), zoneAt(3, 0)))
        // The last widget labelled Draw is the canvas mode toggle.
        click(s, s.method_25396().last { it.method_25369().string == "Draw" })  // canvas to Move: a left drag pans
        drag(px(8.0) to py(8.0), px(10.0) to py(8.0))
        val brush = s.method_25396().first { it.method_25369().string.startsWith("Brush: ") }
        val y = brush.method_46427() + 6.0
        // Drags across the brush slider right after the pan; the slider follows to 12, so the left
        // button no longer pans.
        drag(brush.method_46426() + 1.0 to y, brush.method_46426() + brush.method_25368() - 1.0 to y)  // the pan ended
        assertEquals("Brush: 12", brush.method_25369().string)
    }

    @Test fun `removal clears undo, 26 zones, typed pages, flash`(): Unit = with(Ed("mareep") { _, _ -> 0xFF808080.toInt() }) {
        click(s, "A"); stroke(1 to 1); click(s, "▶"); click(s, "B"); stroke(5 to 5)
        // A is painted, so removing it asks for confirmation first.
        click(s, "◀"); click(s, "A"); click(s, "−"); click(s, "Yes"); click(s, "Undo")  // B is renumbered to 2; undo has no old numbers
        assertEquals(listOf(0, 2), listOf(zoneAt(1, 1), zoneAt(5, 5)))
        // Two zones remain after the removal; 24 additions make 26.
        repeat(24) { click(s, "+") }
        assertEquals(26, HueConfig.profile(mon.uuid).zones.size)
        assertTrue("Z" in labels())  // alone on page 10 of 3 rows
        // Clicking the page label opens a typed field, and Enter jumps to page 3, which shows E, F
        // and G.
        click(s, "10/10"); type("3"); key(GLFW.GLFW_KEY_ENTER)
        assertEquals(listOf("E", "F", "G", "3/10"), labels().filter { it.length == 1 && it[0].isLetter() || "/" in it })
        // 99 is clamped to the last page.
        click(s, "3/10"); type("99"); key(GLFW.GLFW_KEY_ENTER)
        assertTrue("10/10" in labels())
        // The x is dropped and page 2 is used.
        click(s, "10/10"); type("x2"); key(GLFW.GLFW_KEY_ENTER)  // no letters
        assertTrue("2/10" in labels())
        click(s, "2/10"); type("7"); key(GLFW.GLFW_KEY_ESCAPE)  // Escape drops it
        assertTrue(Game.screen === s && "2/10" in labels())

        click(s, "B"); stroke(5 to 5)
        // A second click on the selected zone B makes the editor draw zone_flash.
        click(s, "B")
        val f = image("editor/zone_flash")  // white inside, dark edge
        // -1 is opaque white inside the zone, 0xFF141414 is its edge at (4,5), and 0 is
        // transparent away from it.
        assertEquals(listOf(-1, 0xFF141414.toInt(), 0), listOf(f.method_4315(5, 5), f.method_4315(4, 5), f.method_4315(0, 0)))
    }

    @Test fun `hex, eyedropper, live preview, Escape commits`(): Unit = with(Ed("wooloo") { x, _ -> if (x < 8) 0xFFCC2020.toInt() else 0xFF3366CC.toInt() }) {
        // One pixel of editor/base, the live preview texture.
        fun preview(x: Int, y: Int) = image("editor/base").method_4315(x, y)
        val red = preview(2, 2)
        click(s, "A"); stroke(2 to 2)
        val painted = preview(2, 2)
        assertNotEquals(red, painted)
        assertEquals(0xFFCC6633.toInt(), preview(12, 12))  // ABGR, unpainted

        // Ctrl+A selects the field's text, so the typed text replaces it.
        fun hex(text: String) { click(s, "Color"); key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL); type(text); click(s, "Apply") }
        hex("12ab9f")
        assertEquals(0x12AB9F, rgb())
        assertNotEquals(painted, preview(2, 2))
        // A three-digit hex value is refused.
        hex("#FFF")
        assertTrue("Invalid HEX or zone" in frame(s))
        key(GLFW.GLFW_KEY_ESCAPE)  // only the picker
        assertTrue(Game.screen === s)

        click(s, "Color"); click(s, "Pick")
        assertTrue("Eyedropper: click 2D or 3D texture" in frame(s))
        stroke(12 to 12)  // samples, no paint
        assertEquals(0, zoneAt(12, 12))
        click(s, "Apply")
        // Apply takes the blue sampled from texel (12,12).
        assertEquals(0x3366CC, rgb())

        // Escape on the editor itself closes it and goes back to HueScreen.
        key(GLFW.GLFW_KEY_ESCAPE)
        assertTrue(Game.screen is HueScreen)
        // Reloading from disk shows that both the mask and the colour were written.
        HueConfig.load()
        assertEquals(listOf(2, 0x3366CC), listOf(zoneAt(2, 2), rgb()))
    }
}
