/*
 * Builds a hue-editing screen. It lists the client's party, plus an optional wheel target, as
 * buttons, shows a large model of the selected Pokémon, and offers a hue slider, a reset, a part
 * editor and a cloud-sharing toggle. All selection state is kept in selectedId. If the screen gets
 * only a target UUID, it waits and tries each tick to find that target in the party or among
 * nearby entities. Every selection change calls method_41843. Slider drags only set the hue;
 * release, reset and closing call HueConfig.commit to persist it.
 */
package com.brarelin.client.gui

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.brarelin.client.HueClientNet
import com.brarelin.client.HueCloud
import com.brarelin.client.hue.HueConfig
import com.brarelin.client.hue.HueRecolor
import java.util.UUID
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_357
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_7919

/**
 * Pantalla de recoloreo: columna de botones con los compañeros a la izquierda
 * y, a la derecha, el modelo grande del seleccionado con el slider de matiz.
 * Si se abrió desde la rueda con un Pokémon, ese queda seleccionado; si no,
 * el primero del party.
 */
class HueScreen(
    preselect: UUID? = null,
    interactionPokemon: Pokemon? = null,
) : class_437(class_2561.method_43471("brarelin.screen.title")) {

    /** Target desde el que se lanzó la rueda. Si llega después, el screen
     *  queda en modo espera. */
    private val wheelTargetId: UUID? = preselect
    /**
     * Holds the wheel target once it is known as a Pokemon, so later lookups skip the party and
     * world search.
     */
    private var anchoredTarget: Pokemon? = interactionPokemon
    /**
     * True only when a target UUID arrived without its Pokemon; cleared once it resolves or the
     * user picks a button.
     */
    private var waitingForWheelTarget = preselect != null && interactionPokemon == null
    /**
     * The given Pokemon's uuid wins over preselect, so selection can point at the wheel target
     * before it exists client-side.
     */
    private var selectedId: UUID? = interactionPokemon?.uuid ?: preselect

    /**
     * Layout of the model box, computed in method_25426 and read by method_25394; all zero until
     * the first init.
     */
    private var boxX = 0
    private var boxY = 0
    private var boxSize = 0

    /**
     * Re-read from client storage on every access, with empty slots dropped.
     */
    private val party: List<Pokemon> get() = CobblemonClient.storage.party.slots.filterNotNull()

    /**
     * Lookup order is the anchored Pokemon, then a party match, then loaded PokemonEntity
     * instances within 96 blocks of the player's bounding box. An entity matches by either its
     * Pokemon uuid or its entity uuid. The result is null when no target id was given or there is
     * no level or player.
     */
    private fun targetPokemon(): Pokemon? {
        anchoredTarget?.let { return it }
        val wanted = wheelTargetId ?: return null
        party.firstOrNull { it.uuid == wanted }?.let { return it }

        val client = class_310.method_1551()
        val level = client.field_1687 ?: return null
        val player = client.field_1724 ?: return null
        val search = player.method_5829().method_1014(96.0)
        return level.method_8390(PokemonEntity::class.java, search) {
            it.pokemon.uuid == wanted || it.method_5667() == wanted
        }.firstOrNull()?.pokemon
    }

    /**
     * Returns true only on the transition from waiting to resolved, which tells the caller to
     * rebuild. Resolving also moves the selection onto the target.
     */
    private fun resolveWheelTarget(): Boolean {
        if (!waitingForWheelTarget) return false
        val target = targetPokemon() ?: return false
        anchoredTarget = target
        waitingForWheelTarget = false
        selectedId = target.uuid
        return true
    }

    /** Compañeros del party más el objetivo de la rueda si no está entre ellos. */
    private val selectable: List<Pokemon>
        get() {
            val companions = party
            val target = targetPokemon() ?: return companions
            // The target is appended last, so its button sits below the party buttons.
            return if (companions.any { it.uuid == target.uuid }) companions else companions + target
        }

    /**
     * Falls back to a generic translated label when the id is no longer selectable.
     */
    private fun nameOf(id: UUID): String =
        selectable.firstOrNull { it.uuid == id }?.getDisplayName(true)?.string
            ?: class_2561.method_43471("brarelin.screen.selected").string

    override fun method_57734(delta: Float) {
        // sin desenfoque: deja ver el mundo detrás
    }

    override fun method_25426() {
        // Resolves before computing the selectable list so the target's button and model appear in
        // the same pass.
        resolveWheelTarget()

        val mons = selectable
        if (selectedId == null) {
            selectedId = mons.firstOrNull()?.uuid
        } else if (!waitingForWheelTarget && mons.none { it.uuid == selectedId }) {
            selectedId = mons.firstOrNull()?.uuid
        }
        // columna izquierda: un botón por compañero, el seleccionado marcado con ▶
        val leftX = 10
        val leftW = 118

        // Buttons stack from y=32 every 22 px, so the third one (i=2) starts at y=76. Clicking one
        // ends any wait for the wheel target.
        mons.forEachIndexed { i, mon ->
            val sel = mon.uuid == selectedId
            val display = if (sel) {
                class_2561.method_43470("\u25b6 ").method_10852(mon.getDisplayName(true))
            } else {
                mon.getDisplayName(true)
            }
            method_37063(class_4185.method_46430(display) {
                waitingForWheelTarget = false
                selectedId = mon.uuid
                method_41843()
            }.method_46434(leftX, 32 + i * 22, leftW, 20).method_46431())
        }
        // modelo grande a la derecha de la lista
        val regionLeft = leftX + leftW + 12
        val regionRight = field_22789 - 10
        val centerX = (regionLeft + regionRight) / 2
        // The box is square and limited by the free width, by the screen height minus 150, and by
        // 150, but never below 60. For a 480×270 screen the region is 140..470, and min(330,
        // min(120, 150)) gives 120, so boxX = 305 - 60 = 245.
        boxSize = minOf(regionRight - regionLeft, minOf(field_22790 - 150, 150)).coerceAtLeast(60)
        boxX = centerX - boxSize / 2
        boxY = 32
        val sel = selectedId
        val selMon = mons.firstOrNull { it.uuid == sel }
        if (selMon != null) {
            // The model's scale and offset grow in proportion to a 66-pixel box.
            val k = boxSize / 66f
            method_37063(ModelWidget(
                boxX, boxY, boxSize, boxSize,
                selMon.asRenderablePokemon(),
                2f * k, 325f, -10.0 * k, false, true,
            ))
        }

        val cloudButton = class_4185.method_46430(cloudLabel()) {
            HueCloud.cloudAllowed = !HueCloud.cloudAllowed
            method_41843()
        }.method_46434(leftX, 32 + mons.size * 22 + 12, 142, 20).method_46431()
        cloudButton.method_47400(class_7919.method_47407(class_2561.method_43471("brarelin.cloud.tooltip")))
        method_37063(cloudButton)

        val btnY = boxY + boxSize + 22
        // Slider, reset and part editing appear only when HueClientNet.canEdit accepts the
        // selected Pokémon's shiny flag.
        if (sel != null && selMon != null && HueClientNet.canEdit(selMon.shiny)) {
            method_37063(HueSlider(sel, centerX - 100, btnY, 200, 20))
            method_37063(class_4185.method_46430(class_2561.method_43471("brarelin.screen.reset")) {
                // Clears the stored hue for this id and writes to disk right away.
                HueConfig.update(sel, null)
                HueConfig.commit()
                method_41843()
            }.method_46434(centerX - 100, btnY + 26, 98, 20).method_46431())
            method_37063(class_4185.method_46430(class_2561.method_43471("brarelin.screen.edit_parts")) {
                field_22787?.method_1507(HueMaskScreen(this, sel))
            }.method_46434(centerX - 100, btnY + 50, 200, 20).method_46431())
        }
        // Always shown, on the reset button's row and to its right.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done")) { method_25419() }
            .method_46434(centerX + 2, btnY + 26, 98, 20).method_46431())
    }

    /** Si la rueda espera su objetivo, lo resolvemos en cuanto el cliente
     *  recibe la entidad. */
    override fun method_25393() {
        super.method_25393()

        // A successful late resolution rebuilds the widgets. Otherwise, if nothing is selected
        // yet, the first selectable Pokémon gets picked once one appears.
        if (waitingForWheelTarget && resolveWheelTarget()) {
            method_41843()
        } else if (selectedId == null && !waitingForWheelTarget && selectable.isNotEmpty()) {
            selectedId = selectable.first().uuid
            method_41843()
        }
    }

    private fun cloudLabel(): class_2561 =
        class_2561.method_43470("Cloud Sharing: " + if (HueCloud.cloudAllowed) "ON" else "OFF")

    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        method_25420(graphics, mouseX, mouseY, partialTick)
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF)
        val sel = selectedId

        if (sel == null) {
            graphics.method_27534(
                field_22793, class_2561.method_43471("brarelin.screen.empty"),
                field_22789 / 2, field_22790 / 2, 0xAAAAAA,
            )
        } else if (waitingForWheelTarget) {
            // Shown centred in the model box while the wheel target has not been found.
            graphics.method_27534(
                field_22793,
                class_2561.method_43471("brarelin.screen.waiting_for_target"),
                boxX + boxSize / 2, boxY + boxSize / 2, 0xFFFFBB33.toInt(),
            )
        } else {
            // A translucent backdrop and a grey outline, each 2 px larger than the model box.
            graphics.method_25294(boxX - 2, boxY - 2, boxX + boxSize + 2, boxY + boxSize + 2, 0xAA000000.toInt())
            graphics.method_49601(boxX - 2, boxY - 2, boxSize + 4, boxSize + 4, 0xFF808080.toInt())
            val cx = boxX + boxSize / 2
            graphics.method_27534(field_22793, class_2561.method_43470(nameOf(sel)), cx, boxY + boxSize + 6, 0xFFFFFF)
            // muestra del color elegido
            val deg = HueConfig.degrees(sel)
            // Converts the stored degrees to a 0..1 hue with fixed saturation and value. A stored
            // 120° becomes 0.333. The swatch sits 8 px right of the 200-px slider, on the same
            // row.
            val rgb = HueRecolor.hsvToRgb(deg / 360f, 0.85f, 0.95f)
            val py = boxY + boxSize + 22
            graphics.method_25294(cx + 108, py, cx + 128, py + 20, 0xFF000000.toInt() or rgb)
        }

        super.method_25394(graphics, mouseX, mouseY, partialTick)
    }

    override fun method_25419() {
        // Persists pending slider changes that were never followed by a release.
        HueConfig.commit()
        super.method_25419()
    }

    override fun method_25421() = false

    /**
     * Slider whose 0..1 value starts at the stored degrees divided by 360.
     */
    private class HueSlider(
        private val id: UUID, x: Int, y: Int, w: Int, h: Int,
    ) : class_357(x, y, w, h, class_2561.method_43473(), HueConfig.degrees(id) / 360.0) {

        init {
            // Sets the label once so it shows the starting angle before any drag.
            method_25346()
        }

        /**
         * Rounds value×72 to a step count, multiplies by HueConfig.STEP and reduces modulo 360. A
         * value of 0.5 gives 36 steps.
         */
        private fun degrees() = ((Math.round(field_22753 * 72).toInt() * HueConfig.STEP) % 360)

        override fun method_25346() {
            method_25355(class_2561.method_43469("brarelin.screen.color", degrees()))
        }

        /**
         * Applied on every value change, without saving to disk.
         */
        override fun method_25344() {
            HueConfig.setHue(id, degrees())
        }

        /** Soltar = guardar a disco (al arrastrar sólo se actualiza el matiz
         *  sin guardar). Guarda también si no se cierra el screen. */
        override fun method_25357(mouseX: Double, mouseY: Double) {
            super.method_25357(mouseX, mouseY)
            HueConfig.commit()
        }
    }
}
