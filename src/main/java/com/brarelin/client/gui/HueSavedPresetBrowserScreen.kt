/*
 * Shows a paged, searchable list of the saved preset names for one Pokémon and hands the chosen
 * name to `onLoad` after switching back to the parent screen. `method_25426` rebuilds every widget
 * from `query` and `page`, and every state change (paging, searching, typing a page number)
 * updates those fields and then calls `method_41843` to rebuild. Typing a page number swaps the
 * page button for a text field. While that edit is open, key, character and click input go to the
 * field until Enter, Escape or a click elsewhere ends it.
 */
package com.brarelin.client.gui

import com.brarelin.client.hue.HuePresetStore
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import java.util.UUID

class HueSavedPresetBrowserScreen(
    private val parent: class_437,
    private val pokemonId: UUID,
    private val onLoad: (String) -> Unit,
) : class_437(class_2561.method_43470("Cobblemon Colors — Load Preset")) {
    /**
     * Zero-based index, while the page button and the typed number are one-based.
     */
    private var page = 0
    private var message = ""
    private var query = ""
    private var searchField: class_342? = null
    private var pageField: class_342? = null
    private var pageButton: class_4185? = null
    /**
     * Set on each rebuild so `finishPageEdit` can clamp a typed page without recomputing the match
     * list.
     */
    private var totalPages = 1
    private var editingPage = false

    /**
     * Places the new field exactly over the page button, hides the button and selects the current
     * number, so typing replaces it.
     */
    private fun beginPageEdit() {
        val button = pageButton ?: return

        pageField = class_342(
            field_22793,
            button.method_46426(),
            button.method_46427(),
            button.method_25368(),
            button.method_25364(),
            class_2561.method_43470("Page"),
        ).apply {
            method_1880(5)

            // Only digits are accepted, so `toIntOrNull` can fail only on empty text; five digits
            // cannot overflow an Int.
            method_1890 { value ->
                value.all(Char::isDigit)
            }

            method_1852((page + 1).toString())
            method_37063(this)
        }

        button.field_22764 = false
        editingPage = true

        pageField?.let { field ->
            method_25395(field)
            field.method_25365(true)
            field.method_1875(0)
            field.method_1884(field.method_1882().length)
        }
    }

    /**
     * A typed page is clamped, not rejected: with 3 pages, "9" becomes index 2 and "0" becomes
     * index 0, while empty text leaves the page unchanged. The rebuild drops the field and
     * restores the button either way.
     */
    private fun finishPageEdit(commit: Boolean) {
        if (!editingPage) {
            return
        }

        if (commit) {
            pageField
                ?.method_1882()
                ?.toIntOrNull()
                ?.let { typedPage ->
                    page = typedPage.coerceIn(1, totalPages) - 1
                }
        }

        editingPage = false
        pageField = null

        method_41843()
    }

    /**
     * The rebuild creates a new search field, so focus is moved to it again to let typing continue
     * without another click.
     */
    private fun refreshSearch() {
        page = 0
        method_41843()
        searchField?.let {
            method_25395(it)
            it.method_25365(true)
            it.method_1872(false)
        }
    }

    override fun method_57734(delta: Float) = Unit

    override fun method_25426() {
        // The search is a case-insensitive substring match on the name.
        val matches = HuePresetStore.listSaved(pokemonId).filter { it.contains(query, true) }
        // Rows fill the height left over after the header and controls, with at least 3. For a
        // height of 300: (300 - 128) / 23 = 7 rows, so 15 matches give (15 + 6) / 7 = 3 pages.
        val rows = ((field_22790 - 128) / 23).coerceAtLeast(3)
        val pages = ((matches.size + rows - 1) / rows).coerceAtLeast(1)
        totalPages = pages
        // Clamps the page after a search or a resize shrinks the page count; with no matches
        // `pages` is 1, so `page` becomes 0.
        page = page.coerceIn(0, pages - 1)
        val left = (field_22789 - 260) / 2
        // The rebuild always leaves edit mode, because the field it would refer to is discarded.
        editingPage = false
        pageField = null
        pageButton = null
        searchField = method_37063(class_342(field_22793, left, 48, 260, 20, class_2561.method_43470("Search filenames")))
        searchField?.method_1880(80)
        searchField?.method_47404(class_2561.method_43470("Search presets..."))
        searchField?.method_1852(query)
        matches.drop(page * rows).take(rows).forEachIndexed { i, name ->
            method_37063(class_4185.method_46430(class_2561.method_43470(name)) {
                val preset = HuePresetStore.load(pokemonId, name)
                // Only a null result is checked; `onLoad` receives the name, not the loaded
                // preset, and runs after the parent is shown.
                if (preset == null) message = "Could not read $name.chp" else {
                    class_310.method_1551().method_1507(parent)
                    onLoad(name)
                }
            }.method_46434(left, 76 + i * 23, 260, 20).method_46431())
        }
        val controlsY = field_22790 - 30

        method_37063(class_4185.method_46430(class_2561.method_43470("<")) {
            page = (page - 1).coerceAtLeast(0)
            method_41843()
        }.method_46434(left, controlsY, 35, 20).method_46431())

        pageButton = method_37063(class_4185.method_46430(
            class_2561.method_43470("Page ${page + 1}/$pages"),) {
            beginPageEdit()
        }
            .method_46434(left + 40, controlsY, 110, 20)
            .method_46431())

        method_37063(class_4185.method_46430(class_2561.method_43470(">")) {
            page = (page + 1).coerceAtMost(pages - 1)
            method_41843()
        }.method_46434(left + 155, controlsY, 35, 20).method_46431())

        method_37063(class_4185.method_46430(class_2561.method_43470("Back")) { method_25419() }.method_46434(left + 195, controlsY, 65, 20).method_46431())
    }

    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xF0181818.toInt())
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF)
        graphics.method_27534(
            field_22793,
            class_2561.method_43470("config/brarelin-presets/presets/*.chp"),
            field_22789 / 2,
            29,
            0xAAAAAA
        )
        // This tests the unfiltered list, so a search with no matches shows an empty list without
        // this notice.
        if (HuePresetStore.listSaved(pokemonId).isEmpty()) {
            graphics.method_27534(
                field_22793,
                class_2561.method_43470("No saved .chp presets found"),
                field_22789 / 2,
                field_22790 / 2,
                0xCCCCCC
            )
        }
        if (message.isNotEmpty()) {
            graphics.method_27534(field_22793, class_2561.method_43470(message), field_22789 / 2, field_22790 - 42, 0xFFCC88)
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick)
    }

    /**
     * 257 and 335 are the Enter keys and 256 is Escape; any other key is consumed by the page
     * field, so it cannot reach other widgets while an edit is open.
     */
    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (editingPage) {
            when (keyCode) {
                257, 335 -> {
                    finishPageEdit(commit = true)
                    return true
                }
                256 -> {
                    finishPageEdit(commit = false)
                    return true
                }
            }

            pageField?.method_25404(keyCode, scanCode, modifiers)
            return true
        }
        if (searchField?.method_25370() == true) {
            // Escape in the search box only drops focus, so a second Escape is needed to leave the
            // screen.
            if (keyCode == 256) {
                method_25395(null)
                return true
            }

            val old = searchField?.method_1882() ?: query
            val handled = searchField?.method_25404(keyCode, scanCode, modifiers) ?: false
            val value = searchField?.method_1882() ?: old

            // The query is compared before and after the field handles the key, so cursor moves do
            // not reset the page.
            if (value != old) {
                query = value
                refreshSearch()
            }
            return handled
        }
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    /**
     * Typed characters follow the same routing as `method_25404`: first the page field, then the
     * search box, where a change in text resets to the first page.
     */
    override fun method_25400(chr: Char, modifiers: Int): Boolean {
        if (editingPage) {
            pageField?.method_25400(chr, modifiers)
            return true
        }

        if (searchField?.method_25370() == true) {
            val old = searchField?.method_1882() ?: query
            val handled = searchField?.method_25400(chr, modifiers) ?: false
            val value = searchField?.method_1882() ?: old
            if (value != old) {
                query = value
                refreshSearch()
            }
            return handled
        }
        return super.method_25400(chr, modifiers)
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A click inside the field stays in edit mode; a click anywhere else commits the typed
        // number, and the rebuild happens before that click reaches the new widgets.
        if (editingPage) {
            val field = pageField
            if (
                field != null &&
                mouseX >= field.method_46426() &&
                mouseX < field.method_46426() + field.method_25368() &&
                mouseY >= field.method_46427() &&
                mouseY < field.method_46427() + field.method_25364()
            ) {
                field.method_25402(mouseX, mouseY, button)
                return true
            }

            finishPageEdit(true)
        }

        // The screen focuses the clicked page button after its press opened the page field, so the
        // field takes the focus back to receive the typed page.
        return super.method_25402(mouseX, mouseY, button).also { pageField?.let { method_25395(it) } }
    }

    override fun method_25421(): Boolean = false

    /**
     * The screen closes by returning to the parent; the Back button and Escape both come here.
     */
    override fun method_25419() {
        class_310.method_1551().method_1507(parent)
    }
}
