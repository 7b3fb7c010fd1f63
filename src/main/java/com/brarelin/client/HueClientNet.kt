/*
 * Holds the client's copy of the server mod's state: the settings snapshot, operator permission,
 * and the enabled and shiny-only rules. init registers receivers for the snapshot and rules
 * payloads, which write state inside ctx.client().execute, and a sync receiver that passes decoded
 * profiles to HueConfig.applyRemote. On join it pushes all local profiles. Twelve seconds later,
 * if the server still cannot receive HueSetPayload, it connects HueCloud to the server address. On
 * disconnect every field goes back to its default. push sends each profile either to the server or
 * to HueCloud, encoding a null or empty profile as zero bytes.
 */
package com.brarelin.client

import com.brarelin.client.hue.HueConfig
import com.brarelin.data.HueProfile
import com.brarelin.data.HueProfileIO
import com.brarelin.net.HueRulesPayload
import com.brarelin.net.HueSetPayload
import com.brarelin.net.HueSettingsChangePayload
import com.brarelin.net.HueSettingsSnapshotPayload
import com.brarelin.net.HueSyncPayload

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_2561
import net.minecraft.class_310

/** Client-side networking with the server mod, falling back to [HueCloud] when the server lacks it. */
object HueClientNet {

    /**
     * Stays null until a snapshot arrives; the settings screen treats null as read-only defaults.
     */
    @Volatile var settingsJson: String? = null
        private set
    @Volatile var canManageSettings: Boolean = false
        private set
    /**
     * Until a rules payload arrives, editing is allowed for every Pokemon; disconnect restores
     * these defaults.
     */
    var serverEnabled = true
        private set
    var serverShinyOnly = false
        private set

    fun updateSettings(json: String) {
        // Requests are dropped silently when permission is missing or the channel cannot be sent
        // on.
        if (canManageSettings && ClientPlayNetworking.canSend(HueSettingsChangePayload.ID)) {
            ClientPlayNetworking.send(HueSettingsChangePayload(json))
        }
    }

    /**
     * For example, enabled with shiny-only on and a non-shiny Pokemon gives true && (false ||
     * false) = false.
     */
    fun canEdit(shiny: Boolean): Boolean = serverEnabled && (!serverShinyOnly || shiny)

    fun init() {
        ClientPlayNetworking.registerGlobalReceiver(HueSettingsSnapshotPayload.ID) { p, ctx ->
            ctx.client().execute {
                settingsJson = p.json
                canManageSettings = p.canManage
            }
        }
        ClientPlayNetworking.registerGlobalReceiver(HueRulesPayload.ID) { p, ctx ->
            ctx.client().execute {
                serverEnabled = p.enabled
                serverShinyOnly = p.shinyOnlyEditing
                // Disabling also throws away remote profiles and closes the relay.
                if (!serverEnabled) {
                    HueConfig.clearRemote()
                    HueCloud.disconnect()
                }
            }
        }
        ClientPlayNetworking.registerGlobalReceiver(HueSyncPayload.ID) { p, _ ->
            val map = HashMap<UUID, HueProfile?>()
            // Empty data stands for no profile and maps to null; this receiver calls applyRemote
            // directly rather than through ctx.client().execute.
            p.entries.forEach { (id, data) -> map[id] = if (data.isEmpty()) null else HueProfileIO.decode(data) }
            HueConfig.applyRemote(map, p.replace)
        }
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            // Without the mod on the server, push hands each profile to HueCloud's pending buffer,
            // which the relay connection below sends once it opens.
            pushAll()
            val client = class_310.method_1551()
            // The relay is scheduled only when method_1558 returns a non-null entry, whose
            // field_3761 value is used as the address.
            client.method_1558()?.field_3761?.let { addr ->
                CompletableFuture.delayedExecutor(12, TimeUnit.SECONDS).execute {
                    client.execute {
                        // Rechecks after the delay that the client is still connected and the
                        // server still lacks the channel.
                        if (client.method_1562() != null && client.field_1687 != null && !serverSupported()) {
                            HueCloud.connect(addr)
                        }
                    }
                }
            }
        }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            HueCloud.disconnect()
            HueConfig.clearRemote()
            serverEnabled = true
            serverShinyOnly = false
            settingsJson = null
            canManageSettings = false
        }
    }

    fun serverSupported(): Boolean = ClientPlayNetworking.canSend(HueSetPayload.ID)

    /** Publish one Pokemon's profile to the server, or to the cloud relay when the server lacks the mod. */
    fun push(pokemon: UUID, profile: HueProfile?) {
        if (!serverEnabled) return
        if (!serverSupported()) {
            // The relay path does not apply the MAX_ENCODED size check used below.
            val data = if (profile == null || profile.isEmpty()) ByteArray(0) else HueProfileIO.encode(profile)
            HueCloud.publish(pokemon, data)
            return
        }
        val data = if (profile == null || profile.isEmpty()) ByteArray(0) else HueProfileIO.encode(profile)
        // An oversized profile only triggers a message and is not sent.
        if (data.size > HueProfileIO.MAX_ENCODED) {
            class_310.method_1551().field_1705.method_1758(
                class_2561.method_43471("brarelin.net.too_big"), false)
            return
        }
        ClientPlayNetworking.send(HueSetPayload(pokemon, data))
    }

    fun pushAll() {
        // Each local entry goes through push, so the enabled check and routing apply to every
        // entry.
        for ((id, profile) in HueConfig.localEntries()) push(id, profile)
    }
}
