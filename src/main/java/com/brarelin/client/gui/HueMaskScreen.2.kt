package com.brarelin.client.gui

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.brarelin.client.hue.HueConfig
import com.brarelin.client.hue.HuePresetStore
import com.brarelin.client.hue.HueRecolor
import com.brarelin.client.hue.HueRenderState
import com.brarelin.client.hue.HueTextureCache
import com.brarelin.client.hue.PreviewMeshPicker
import com.brarelin.client.hue.RawTexturePixels
import java.util.UUID

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_437

class HueMaskScreen(private val pokemonId: UUID) : class_437(null) {
    private var loaded = false
    private var image: class_1011? = null
    private var overlay: class_1011? = null
    private var baseTex: class_1043? = null
    private var livePreviewImage: class_1011? = null
    private var overlayTex: class_1043? = null
    private val baseTexId: class_2960
    private val overlayTexId: class_2960
    private var overlayDirty = true
    private var texW = 0
    private var texH = 0
    private var textureKey: String = ""
    private var mask = ByteArray(0)
    private var flashZone = -1
    private var flashImage: class_1011? = null
    private var flashTexture: class_1043? = null
    private val flashTexId: class_2960
    private var presetName: String = "default-1"
    private var saveNameBase: String = "pokemon"

    private fun loadTexture() {
        // This is set before the early returns, so it stays true even if loading stops partway.
        loaded = true
        val mon = getParty().firstOrNull { it.uuid == pokemonId } ?: return
        val s = mon.species.resourceIdentifier.method_12832()
        val name = HuePresetStore.safeName(s.substringAfterLast('/'))
        saveNameBase = name.ifBlank { "pokemon" }
        // Only the placeholder is replaced, so a name already chosen is kept.
        if (presetName == "default-1") presetName = HuePresetStore.nextAvailableName(saveNameBase)
        HueRenderState.clear()
        val st = FloatingState(); st.currentAspects = mon.asRenderablePokemon().aspects
        val tex = try { VaryingModelRepository.getTexture(mon.species.resourceIdentifier, st) } catch (e: Exception) { null } ?: return
        val img = HueTextureCache.loadOriginal(tex) ?: return
        texW = img.method_4307(); texH = img.method_4323(); textureKey = tex.toString(); image = img

        // Give the picker the texture's alpha so it knows where the model is opaque.
        val pickingAlpha = ByteArray(texW * texH)
        for (yy in 0 until texH) for (xx in 0 until texW) {
            // Alpha is the top byte of the pixel, e.g. 0x80FFFFFF gives 0x80 = 128.
            pickingAlpha[yy * texW + xx] = (img.method_4315(xx, yy) ushr 24 and 0xFF).toByte()
        }
        PreviewMeshPicker.setTextureAlpha(pickingAlpha, texW, texH)

        val existing = HueConfig.profile(pokemonId).masks[textureKey]
        // A stored mask is reused only if its size matches the current texture, and it is copied
        // so that edits here do not change the profile's array.
        mask = if (existing != null && existing.width == texW && existing.height == texH) existing.data.copyOf() else ByteArray(texW * texH)
        overlay = class_1011(texW, texH, true).also { it.method_4326(0, 0, texW, texH, 0) }
        rebuildOverlay()

        // The preview is its own copy, so the original stays available for updateLivePreview.
        val preview = copyOriginalForPreview(img)
        val prof = HueConfig.profile(pokemonId)
        // Raw texture pixels win; the hue recolour runs only when none were applied.
        if (!RawTexturePixels.apply(preview, prof.textures[textureKey])) {
            HueRecolor.apply(preview, prof.hue, prof, textureKey)
        }
        livePreviewImage = preview

        val bt = class_1043(preview); val ot = class_1043(overlay!!)
        getMc().method_1531().method_4616(baseTexId, bt); getMc().method_1531().method_4616(overlayTexId, ot)
        baseTex = bt; overlayTex = ot
    }

    private fun copyOriginalForPreview(source: class_1011): class_1011 {
        val copy = class_1011(source.method_4307(), source.method_4323(), true)
        for (y in 0 until source.method_4323()) for (x in 0 until source.method_4307()) {
            copy.method_4305(x, y, source.method_4315(x, y))
        }
        return copy
    }

    /**
     * For example, abgr(20, 20, 20, 255) gives 0xFF141414, with red in the low byte.
     */
    private fun abgr(r: Int, g: Int, b: Int, a: Int) = (a shl 24) or (b shl 16) or (g shl 8) or r
    private fun overlayColour(z: Int) = 0

    private fun rebuildZoneFlash() {
        if (flashTexture != null) getMc().method_1531().method_4615(flashTexId)
        flashTexture = null; flashImage = null
        // Zone 0 is what a fresh mask holds everywhere, so only positive zones are flashed; the
        // old flash is still cleared first.
        if (image == null || texW <= 0 || texH <= 0 || flashZone <= 0) return
        val selected = flashZone
        val image = class_1011(texW, texH, true)
        image.method_4326(0, 0, texW, texH, 0)
        for (y in 0 until texH) for (x in 0 until texW) {
            val idx = y * texW + x
            if (mask[idx].toInt() != selected) continue
            // The border tests come first so the neighbour lookups never run on edge pixels;
            // otherwise idx - 1 at x == 0 would read the previous row and idx ± texW would leave
            // the array. Edge pixels are drawn dark and interior pixels white, giving an outlined
            // zone.
            val edge = x == 0 || y == 0 || x == texW - 1 || y == texH - 1 ||
                mask[idx - 1].toInt() != selected || mask[idx + 1].toInt() != selected ||
                mask[idx - texW].toInt() != selected || mask[idx + texW].toInt() != selected
            image.method_4305(
                x,
                y,
                if (edge) abgr(20, 20, 20, 255) else abgr(255, 255, 255, 255),
            )
        }
        flashImage = image
        val texture = class_1043(image)
        flashTexture = texture
        getMc().method_1531().method_4616(flashTexId, texture)
    }

    private fun rebuildOverlay() {
        val ov = overlay ?: return
        for (y in 0 until texH) for (x in 0 until texW) ov.method_4305(x, y, overlayColour(mask[y * texW + x].toInt()))
        overlayDirty = true
    }

    private fun updateLivePreview() {
        val original = image ?: return
        val preview = livePreviewImage ?: return
        // Restart from the untouched original every time so the recolour is applied once and does
        // not build up over earlier results.
        for (y in 0 until texH) for (x in 0 until texW) {
            preview.method_4305(x, y, original.method_4315(x, y))
        }
        val prof = HueConfig.profile(pokemonId)
        if (!RawTexturePixels.apply(preview, prof.textures[textureKey])) {
            HueRecolor.apply(preview, prof.hue, prof, textureKey)
        }

        // A raw texture can change transparency, so refresh the picking alpha from the preview.
        if (prof.textures.containsKey(textureKey)) {
            val a = ByteArray(texW * texH)
            for (yy in 0 until texH) for (xx in 0 until texW) {
                a[yy * texW + xx] = (preview.method_4315(xx, yy) ushr 24 and 0xFF).toByte()
            }
            PreviewMeshPicker.setTextureAlpha(a, texW, texH)
        }
        baseTex?.method_4524()
    }

}
