/*
 * Lists the importable PNG names from HuePresetStore that contain the search text (ignoring case)
 * as one page of buttons, and hands a picked texture to onImport after returning to the parent.
 * Every change of query or page rebuilds all widgets through init, so query, page and totalPages
 * are the state that survives, while the widget fields are recreated each time. While editingPage
 * is set, keys, characters and clicks go to the page field until Enter, Escape or an outside click
 * ends the edit.
 */
package com.brarelin.client.gui

import com.brarelin.client.hue.HuePresetStore
import com.brarelin.data.RawTexture
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437

internal class HuePresetBrowserScreen(
    private val parent: class_437,
    private val expectedWidth: Int,
    private val expectedHeight: Int,
    private val onImport: (String, RawTexture) -> Unit
) : class_437(class_2561.method_43470("Cobblemon Colors \u2014 Import Texture")) {

    private var page = 0
    private var message = ""
    private var query = ""
    private var searchField: class_342? = null
    private var pageField: class_342? = null
    private var pageButton: class_4185? = null
    private var totalPages = 1
    private var editingPage = false

    /**
     * Lays a digits-only field over the page button's bounds, hides the button and prefills the
     * one-based page with the cursor and selection spanning the text; the field lives only until
     * the next rebuild.
     */
    private fun beginPageEdit() {
        val button = pageButton ?: return
        pageField = class_342(
            field_22793, button.method_46426(), button.method_46427(), button.method_25368(), button.method_25364(),
            class_2561.method_43470("Page")
        ).also {
            it.method_1880(5)
            it.method_1890 { text -> text.all(Char::isDigit) }
            it.method_1852((page + 1).toString())
            method_37063(it)
            button.field_22764 = false
            editingPage = true
            method_25395(it)
            it.method_25365(true)
            it.method_1875(0)
            it.method_1884(it.method_1882().length)
        }
    }

    /**
     * Commit clamps the typed number into 1..totalPages before making it zero-based, e.g. typing 9
     * with 3 pages gives index 2 and typing 0 gives index 0; empty text leaves page unchanged.
     * Either way the rebuild drops the field and shows the page button again.
     */
    private fun finishPageEdit(commit: Boolean) {
        if (!editingPage) return
        if (commit) pageField?.method_1882()?.toIntOrNull()?.let { page = it.coerceIn(1, totalPages) - 1 }
        editingPage = false
        pageField = null
        method_41843()
    }

    /**
     * The rebuild replaced the search widget, so focus is handed to the new one and typing
     * continues without a click.
     */
    private fun refreshSearch() {
        page = 0
        method_41843()
        searchField?.let { method_25395(it); it.method_25365(true); it.method_1872(false) }
    }

    override fun method_57734(delta: Float) = Unit

    override fun method_25426() {
        val matches = HuePresetStore.listImportable().filter { it.contains(query, ignoreCase = true) }
        // Rows are 23 pixels apart below the header, e.g. a height of 360 gives 232 / 23 = 10
        // rows; at least 3 are kept on small screens.
        val perPage = ((field_22790 - 128) / 23).coerceAtLeast(3)
        // Ceiling division with a floor of one, e.g. 25 matches at 10 per page give 3 pages, and
        // no matches still show Page 1/1.
        val pages = ((matches.size + perPage - 1) / perPage).coerceAtLeast(1)
        totalPages = pages
        // Pulls back a page left over from a larger result or screen size.
        page = page.coerceIn(0, pages - 1)
        val x = (field_22789 - 260) / 2
        // The rebuild discards any open page field, so the edit state is reset with it.
        editingPage = false
        pageField = null
        pageButton = null
        searchField = class_342(field_22793, x, 48, 260, 20, class_2561.method_43470("Search filenames")).apply {
            method_1880(80)
            method_47404(class_2561.method_43470("Search PNG textures..."))
            method_1852(query)
        }.also(::method_37063)
        matches.drop(page * perPage).take(perPage).forEachIndexed { i, name ->
            method_37063(class_4185.method_46430(class_2561.method_43470(name)) {
                val texture = HuePresetStore.importTexture(name, expectedWidth, expectedHeight)
                // A null import keeps the browser open and shows this text above the bottom bar.
                if (texture == null) message = "PNG must be ${expectedWidth}x${expectedHeight} and under 4 MiB"
                else { class_310.method_1551().method_1507(parent); onImport(name, texture) }
            }.method_46434(x, 76 + i * 23, 260, 20).method_46431())
        }
        val y = field_22790 - 30
        method_37063(class_4185.method_46430(class_2561.method_43470("<")) { page = (page - 1).coerceAtLeast(0); method_41843() }.method_46434(x, y, 35, 20).method_46431())
        pageButton = method_37063(class_4185.method_46430(class_2561.method_43470("Page ${page + 1}/$pages")) {
            beginPageEdit()
        }.method_46434(x + 40, y, 110, 20).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470(">")) { page = (page + 1).coerceAtMost(pages - 1); method_41843() }.method_46434(x + 155, y, 35, 20).method_46431())
        method_37063(class_4185.method_46430(class_2561.method_43470("Back")) { method_25419() }.method_46434(x + 195, y, 65, 20).method_46431())
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        context.method_25294(0, 0, field_22789, field_22790, 0xF0181818.toInt())
        context.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF)
        context.method_27534(field_22793, class_2561.method_43470("config/brarelin-presets/png/*.png"), field_22789 / 2, 29, 0xAAAAAA)
        // Checks the full list, not the filtered matches, so a search with no hits shows no
        // notice.
        if (HuePresetStore.listImportable().isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43470("No PNG textures found"), field_22789 / 2, field_22790 / 2, 0xCCCCCC)
        }
        if (message.isNotEmpty()) context.method_27534(field_22793, class_2561.method_43470(message), field_22789 / 2, field_22790 - 42, 0xFFCC88)
        super.method_25394(context, mouseX, mouseY, delta)
    }

    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (editingPage) {
            // Escape cancels the page edit, Enter / keypad Enter commits it
            return when (keyCode) {
                256 -> { finishPageEdit(false); true }
                257, 335 -> { finishPageEdit(true); true }
                else -> { pageField?.method_25404(keyCode, scanCode, modifiers); true }
            }
        }
        // Before the first init there is no search field, so keys take the default path.
        val field = searchField ?: return super.method_25404(keyCode, scanCode, modifiers)
        if (field.method_25370()) {
            if (keyCode == 256) {
                // Escape while searching only drops focus instead of closing the screen.
                method_25395(null)
                return true
            }
            // Comparing the text before and after the key means only real edits, not cursor moves,
            // rebuild the list and reset the page.
            val before = searchField?.method_1882() ?: query
            val handled = field.method_25404(keyCode, scanCode, modifiers)
            val current = searchField?.method_1882() ?: before
            if (current != before) { query = current; refreshSearch() }
            return handled
        }
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    override fun method_25400(chr: Char, modifiers: Int): Boolean {
        if (editingPage) {
            // Characters are consumed even when the field rejects them, such as non-digits.
            pageField?.method_25400(chr, modifiers)
            return true
        }
        val field = searchField ?: return super.method_25400(chr, modifiers)
        if (field.method_25370()) {
            val before = searchField?.method_1882() ?: query
            val handled = field.method_25400(chr, modifiers)
            val current = searchField?.method_1882() ?: before
            if (current != before) { query = current; refreshSearch() }
            return handled
        }
        return super.method_25400(chr, modifiers)
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (editingPage) {
            val field = pageField
            // Clicks inside the field stay with it; a click elsewhere commits the typed page first
            // and is then handled against the rebuilt widgets.
            if (field != null && mouseX >= field.method_46426() && mouseX < field.method_46426() + field.method_25368() &&
                mouseY >= field.method_46427() && mouseY < field.method_46427() + field.method_25364()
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

    override fun method_25419() = class_310.method_1551().method_1507(parent)
    override fun method_25421() = false
}
