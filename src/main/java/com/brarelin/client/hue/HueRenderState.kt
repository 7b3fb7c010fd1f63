package com.brarelin.client.hue

import net.minecraft.class_2960

object HueRenderState {
    /**
     * Sentinel for "no code". isActive also treats 0 as inactive.
     */
    const val NONE = Int.MIN_VALUE

    private var current: Int = NONE

    /** State object rendered as a paused preview (compared by identity). */
    private var pausedPreviewState: Any? = null

    /** State object forced into the preview pose (compared by identity). */
    private var forcedPreviewPoseState: Any? = null

    /** Frozen animation time for the paused preview state. */
    private var pausedPreviewSeconds = 0f

    /** Base + resolved-emissive identifiers for the current render code (see [setResolvedTextures]). */
    private var currentBaseTexture: class_2960? = null
    private var currentEmissiveTexture: class_2960? = null

    /**
     * Preview-only texture overrides. Unlike the base/emissive pair above they are not
     * reset by [setCurrent], only by [clear] or [clearPreviewOverrides]; while either is
     * set, [isActive] reports true.
     */
    private var overrideBaseTexture: class_2960? = null
    private var overrideEmissiveTexture: class_2960? = null

    @JvmStatic
    fun setForcedPreviewPoseState(state: Any?) {
        forcedPreviewPoseState = state
    }

    @JvmStatic
    fun isForcedPreviewPoseState(state: Any): Boolean = forcedPreviewPoseState === state

    @JvmStatic
    fun setPausedPreviewState(state: Any?, frozenSeconds: Float = 0f) {
        pausedPreviewState = state
        pausedPreviewSeconds = frozenSeconds
    }

    @JvmStatic
    fun isPausedPreviewState(state: Any): Boolean = pausedPreviewState === state

    @JvmStatic
    fun getPausedPreviewSeconds(): Float = pausedPreviewSeconds

    @JvmStatic
    fun getCurrent(): Int = current

    @JvmStatic
    fun setCurrent(value: Int) {
        current = value
        // A new code carries no resolved textures until [setResolvedTextures] is called again.
        currentBaseTexture = null
        currentEmissiveTexture = null
    }

    @JvmStatic
    fun clear() {
        current = NONE
        currentBaseTexture = null
        currentEmissiveTexture = null
        overrideBaseTexture = null
        overrideEmissiveTexture = null
    }

    @JvmStatic
    fun isActive(): Boolean =
        (current != NONE && current != 0) ||
            overrideBaseTexture != null || overrideEmissiveTexture != null

    /**
     * Records the resolved base texture and its emissive companion. A non-null
     * [emissive] replaces both; with a null [emissive] the base is only updated
     * while no emissive has been recorded, so an earlier base/emissive pair stays
     * together.
     */
    @JvmStatic
    fun setResolvedTextures(base: class_2960?, emissive: class_2960?) {
        if (emissive != null) {
            currentBaseTexture = base
            currentEmissiveTexture = emissive
        } else if (currentEmissiveTexture == null) {
            currentBaseTexture = base
        }
    }

    @JvmStatic
    fun getCurrentBaseTexture(): class_2960? = currentBaseTexture

    @JvmStatic
    fun getCurrentEmissiveTexture(): class_2960? = currentEmissiveTexture

    @JvmStatic
    fun getOverrideBaseTexture(): class_2960? = overrideBaseTexture

    @JvmStatic
    fun getOverrideEmissiveTexture(): class_2960? = overrideEmissiveTexture

    /**
     * Sets (or clears) the preview-only texture overrides; pass (null, null) to clear.
     */
    @JvmStatic
    fun setPreviewOverrides(base: class_2960?, emissive: class_2960?) {
        // Each value is stored independently; one non-null override is enough for isActive and,
        // for emissive, hasEmissiveTexture.
        overrideBaseTexture = base
        overrideEmissiveTexture = emissive
    }

    @JvmStatic
    fun clearPreviewOverrides() {
        overrideBaseTexture = null
        overrideEmissiveTexture = null
    }

    /** True when an emissive override or a resolved emissive texture is present. */
    @JvmStatic
    fun hasEmissiveTexture(): Boolean =
        overrideEmissiveTexture != null || currentEmissiveTexture != null
}
