package com.brarelin.client.hue

import com.brarelin.data.HueMask
import com.brarelin.data.HueProfile
import com.brarelin.data.RawTexture
import com.brarelin.data.ZoneStyle
import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import host.Game
import host.Start
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3300
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job C11: what the render mixins call, on the stand-in texture and resource managers. */
class RenderHooksTest {
    private val tm get() = class_310.method_1551().method_1531()
    private fun id(path: String) = class_2960.method_60655("cobblemon", path)

    private fun putPng(id: class_2960, vararg argb: Int) = class_3300.put(id, Game.png(argb.size, 1) { x, _ -> argb[x] })
    private fun pixels(id: class_2960): List<Int> {
        val img = (tm.method_4619(id) as class_1043).method_4525()
        return (0 until img.method_4307()).map { img.method_4315(it, 0) }
    }

    private val red = 0xFFFF0000.toInt() // ARGB, as the PNG holds it
    private val redAbgr = 0xFF0000FF.toInt()
    private val greenAbgr = 0xFF00FF00.toInt()
    private val blueAbgr = red

    @Test fun `C11 entity texture swaps to recoloured copies with a glow layer, released when replaced`() {
        Game.boot()
        val base = id("textures/pokemon/ponyta.png")
        putPng(base, red, red, red, red)
        val mon = Game.mon(species = "ponyta")
        Start.join(Start.server(true), 0, mon)
        val entity = PokemonEntity(class_310.method_1551().field_1687, mon)
        // What PokemonRendererMixin does: render HEAD sets the code, getTextureLocation swaps, RETURN clears.
        fun render(): class_2960 {
            val code = HueShift.renderCodeForEntity(entity)!!
            HueRenderState.setCurrent(code)
            return HueTextureCache.shifted(PokemonRenderer().getTextureLocation(entity), code)
        }

        HueConfig.setHue(mon.uuid, 120)
        assertEquals(120, HueShift.renderCodeForPokemon(mon))
        val plain = render()
        assertEquals("brarelin:cobblemon/textures/pokemon/ponyta.png_120", plain.toString())
        assertEquals(List(4) { greenAbgr }, pixels(plain))
        HueRenderState.clear()

        // Layered: base zone, lock zone, a hue-shift zone and a glowing zone.
        val layered = HueProfile(120, listOf(ZoneStyle(240, false, 80), ZoneStyle(0, false, 80, emissive = 50)),
            mapOf(base.toString() to HueMask(4, 1, byteArrayOf(0, 1, 2, 3))))
        HueConfig.update(mon.uuid, layered)
        val code = layered.renderCode
        val tex = render()
        assertEquals("brarelin:cobblemon/textures/pokemon/ponyta.png_$code", tex.toString())
        // The glowing zone is lifted toward white: 0 + 255 × 0.5 × 0.35 = 44.6 → 45.
        assertEquals(listOf(greenAbgr, redAbgr, blueAbgr, 0xFF2D2DFF.toInt()), pixels(tex))
        val glow = HueRenderState.getCurrentEmissiveTexture()!!
        assertEquals("brarelin:cobblemon/textures/pokemon/ponyta.png_${code}_emissive", glow.toString())
        assertEquals(listOf(0, 0, 0, 0x7F2D2DFF), pixels(glow)) // alpha 255 × 50 %
        HueRenderState.clear()

        // A raw replacement texture takes precedence; replacing the layered profile releases its textures.
        val raw = layered.withTexture(base.toString(), RawTexture(4, 1, ByteArray(16) { (it % 4 + 1).toByte() }))
        HueConfig.update(mon.uuid, raw)
        assertFalse(tex in tm.ids() || glow in tm.ids())
        assertEquals(List(4) { 0x04030201 }, pixels(render()))
        assertNull(HueRenderState.getCurrentEmissiveTexture()) // no mask left, so nothing glows
        HueRenderState.clear()
        // A zone edit with hue 0 and no mask has render code 0: no shift, as with no profile.
        HueConfig.update(mon.uuid, HueProfile(0, listOf(ZoneStyle(5, false, 80))))
        assertNull(HueShift.renderCodeForEntity(entity))
    }

    @Test fun `recolour per zone kind`() {
        val c = redAbgr
        val img = class_1011(9, 1, true).also { for (x in 0 until 9) it.method_4305(x, 0, c) }
        img.method_4305(7, 0, 0x000000FF) // fully transparent
        val p = HueProfile(0, listOf(
            ZoneStyle(240, false, 80),                          // id 2: hue shift
            ZoneStyle(120, true, 50, brightness = 50),          // id 3: colour zone, saturation, brightness
            ZoneStyle(120, false, 80, opacity = 50),            // id 4: half opacity
            ZoneStyle(0, false, 80, rgb = 0x112233),            // id 5: rgb tint
            ZoneStyle(0, false, 80, emissive = 100, rgb = 0x646464), // id 6: glow lift
        ), mapOf("k" to HueMask(9, 1, byteArrayOf(0, 1, 2, 3, 4, 5, 6, 2, 30))))
        HueRecolor.apply(img, 120, p, "k")
        assertEquals(listOf(greenAbgr, c, blueAbgr, 0xFF408040.toInt(), 0xFF008080.toInt(), 0xFF332211.toInt(),
            0xFF9A9A9A.toInt(), 0x000000FF, c), (0 until 9).map { img.method_4315(it, 0) })

        // A mask of another size is ignored (all base zone); a whole turn leaves the base unchanged.
        val two = class_1011(2, 1, true).also { it.method_4326(0, 0, 2, 1, c) }
        HueRecolor.apply(two, 120, p, "k")
        assertEquals(greenAbgr, two.method_4315(1, 0))
        HueRecolor.apply(two, -360, null, "k")
        assertEquals(greenAbgr, two.method_4315(1, 0))

        // Raw pixels: RGBA bytes per pixel, only at the exact size and length.
        assertFalse(RawTexturePixels.apply(two, RawTexture(2, 1, ByteArray(7))) || RawTexturePixels.apply(two, RawTexture(1, 2, ByteArray(8))))
        assertTrue(RawTexturePixels.apply(two, RawTexture(2, 1, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))))
        assertEquals(listOf(0x04030201, 0x08070605), listOf(two.method_4315(0, 0), two.method_4315(1, 0)))
    }

    @Test fun `missing texture falls back once, low codes release only the cache`() {
        Game.boot()
        val base = id("textures/pokemon/missing.png")
        HueRenderState.setCurrent(45)
        assertEquals(base, HueTextureCache.shifted(base, 45))
        assertEquals(base, HueRenderState.getCurrentBaseTexture())
        putPng(base, red)
        assertEquals(base, HueTextureCache.shifted(base, 45)) // the failure is cached
        HueTextureCache.release(45)
        val tex = HueTextureCache.shifted(base, 45)
        assertEquals("brarelin:cobblemon/textures/pokemon/missing.png_45", tex.toString())
        HueRenderState.setCurrent(45) // drops the resolved textures; a cache hit records them again
        HueTextureCache.shifted(base, 45)
        assertEquals(base, HueRenderState.getCurrentBaseTexture())
        HueTextureCache.release(45)
        assertTrue(tex in tm.ids())
        HueRenderState.clear()
    }

    @Test fun `glow layer only for painted glowing zones of a matching mask`() {
        Game.boot()
        val base = id("textures/pokemon/glow.png")
        putPng(base, red, 0x80FF0000.toInt())
        fun glow(zones: List<ZoneStyle>, mask: ByteArray, w: Int = 2) =
            HueEmissiveTextureCache.emissive(base, HueProfile(0, zones, mapOf(base.toString() to HueMask(w, 1, mask))).renderCode)
        val lit = ZoneStyle(0, false, 80, emissive = 150, rgb = 0)
        assertNull(HueEmissiveTextureCache.emissive(base, 120))
        assertNull(glow(listOf(ZoneStyle(0, false, 80)), byteArrayOf(2, 2)))
        assertNull(glow(listOf(ZoneStyle(0, false, 80), lit), byteArrayOf(2, 2)))   // glowing zone not painted
        assertNull(glow(listOf(lit), byteArrayOf(2, 2, 2), 3))                         // mask of another size
        val id = glow(listOf(lit), byteArrayOf(2, 2))!!
        // Black lifted by 255 × 1.5 × 0.35 → 134; alpha scales by the weight, capped: 255 → 255, 128 → 192.
        assertEquals(listOf(0xFF868686.toInt(), 0xC0868686.toInt()), pixels(id))
    }

    @Test fun `render state the mixins read`() {
        val a = id("a"); val b = id("b"); val e = id("e")
        HueRenderState.setCurrent(0)
        assertFalse(HueRenderState.isActive())
        HueRenderState.setCurrent(1000)
        // A base with no emissive does not split a recorded pair; a new code drops the pair.
        HueRenderState.setResolvedTextures(a, e)
        HueRenderState.setResolvedTextures(b, null)
        assertEquals(listOf(a, e), listOf(HueRenderState.getCurrentBaseTexture(), HueRenderState.getCurrentEmissiveTexture()))
        HueRenderState.setCurrent(1001)
        HueRenderState.setResolvedTextures(b, null)
        assertTrue(HueRenderState.isActive() && !HueRenderState.hasEmissiveTexture())
        assertEquals(b, HueRenderState.getCurrentBaseTexture())
        // Preview overrides alone make the state active and survive a new code, not clear().
        HueRenderState.setCurrent(HueRenderState.NONE)
        HueRenderState.setPreviewOverrides(null, e)
        HueRenderState.setCurrent(0)
        assertTrue(HueRenderState.isActive() && HueRenderState.hasEmissiveTexture())
        HueRenderState.clear()
        assertFalse(HueRenderState.isActive() || HueRenderState.hasEmissiveTexture())
    }
}
