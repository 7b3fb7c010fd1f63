/*
 * Builds recoloured copies of textures on demand, registers them with the client texture manager,
 * and remembers which identifier each base texture and code pair resolved to. shifted loads the
 * original image and applies either a raw pixel replacement or HueRecolor. Whenever the code
 * matches the active render code, it also pushes the resolved base and emissive pair into
 * HueRenderState. release drops the registered textures, cache entries and emissive cache for one
 * code.
 */
package com.brarelin.client.hue

import com.brarelin.data.HueProfiles
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310

object HueTextureCache {
    private const val NAMESPACE = "brarelin"

    /**
     * Maps a base texture and code to the identifier to render, which is the base itself when
     * building failed.
     */
    private val resolved = HashMap<Pair<class_2960, Int>, class_2960>()
    /**
     * Holds the registered identifiers per code so release can destroy them in the texture
     * manager.
     */
    private val byCode = HashMap<Int, MutableList<class_2960>>()
    fun shifted(base: class_2960, code: Int): class_2960 {
        val key = base to code
        resolved[key]?.let {
            // Cache hit: still refresh the resolved-texture state when this code
            // is the one being rendered.
            if (HueRenderState.isActive() && HueRenderState.getCurrent() == code) {
                HueRenderState.setResolvedTextures(base, HueEmissiveTextureCache.emissive(base, code))
            }
            return it
        }

        // For example, base minecraft:textures/a.png with code 1234 becomes
        // brarelin:minecraft/textures/a.png_1234.
        val id = class_2960.method_60655(NAMESPACE, "${base.method_12836()}/${base.method_12832()}_$code")
        val texture = build(base, code)
        if (texture == null) {
            // The fallback is cached, so a failed load is not retried for this pair until release
            // clears the code.
            resolved[key] = base
            // Same refresh for the untouched fallback, without an emissive companion.
            if (HueRenderState.isActive() && HueRenderState.getCurrent() == code) {
                HueRenderState.setResolvedTextures(base, null)
            }
            return base
        }

        // The texture is registered before it is cached, so a returned identifier is always backed
        // by a loaded texture.
        class_310.method_1551().method_1531().method_4616(id, texture)
        resolved[key] = id
        // Only profile codes (>= 1000) are indexed so [release] can free their textures.
        if (code >= 1000) byCode.getOrPut(code) { mutableListOf() } += id
        if (HueRenderState.isActive() && HueRenderState.getCurrent() == code) {
            HueRenderState.setResolvedTextures(base, HueEmissiveTextureCache.emissive(base, code))
        }
        return id
    }

    fun release(code: Int) {
        val tm = class_310.method_1551().method_1531()
        byCode.remove(code)?.forEach { tm.method_4615(it) }
        // Fallback entries are removed as well, so the next shifted call for this code rebuilds
        // from scratch.
        resolved.keys.removeIf { it.second == code }
        HueEmissiveTextureCache.release(code)
    }

    fun loadOriginal(base: class_2960): class_1011? {
        val resource = class_310.method_1551().method_1478().method_14486(base).orElse(null) ?: return null
        return try {
            // A read or decode failure returns null, which makes shifted fall back to the base
            // texture.
            resource.method_14482().use { class_1011.method_4309(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun build(base: class_2960, code: Int): class_1043? {
        val image = loadOriginal(base) ?: return null
        // Codes below 1000 are used directly as hue degrees, and so is a profile code whose
        // profile is missing.
        val profile = if (code >= 1000) HueProfiles.get(code) else null
        val hue = profile?.hue ?: code
        // A raw replacement keyed by the base's string form takes precedence. The recolour runs
        // only when that replacement is absent or does not fit, and it uses the same string as the
        // mask key.
        if (!RawTexturePixels.apply(image, profile?.textures?.get(base.toString()))) {
            HueRecolor.apply(image, hue, profile, base.toString())
        }
        return class_1043(image)
    }
}
