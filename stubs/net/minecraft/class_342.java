// Stand-in for Minecraft's TextFieldWidget (class_342): text with a maximum length, a predicate every change
// must pass, a changed listener, a cursor and selection, and editing by typed characters and keys.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> predicate = s -> true;
    private Consumer<String> changedListener;
    private int cursor, selectionEnd;
    private boolean editable = true;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setMaxLength: cuts the text when it is longer. */
    public void method_1880(int max) {
        maxLength = max;
        if (text.length() > max) { text = text.substring(0, max); onChanged(); }
    }

    /** setTextPredicate / setChangedListener / setPlaceholder / setEditable. */
    public void method_1890(Predicate<String> p) { predicate = p; }
    public void method_1863(Consumer<String> l) { changedListener = l; }
    public void method_47404(class_2561 p) { placeholder = p; }
    public void method_1888(boolean e) { editable = e; }

    /** getText. */
    public String method_1882() { return text; }

    /** setText: ignored when the predicate refuses it; cut to the max length; cursor to the end. */
    public void method_1852(String s) {
        if (!predicate.test(s)) return;
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        method_1872(false);
        selectionEnd = cursor;
        onChanged();
    }

    private void onChanged() { if (changedListener != null) changedListener.accept(text); }

    /** getCursor / getSelectedText. */
    public int method_1881() { return cursor; }
    public String method_1866() { return text.substring(Math.min(cursor, selectionEnd), Math.max(cursor, selectionEnd)); }

    private int clamp(int i) { return Math.max(0, Math.min(text.length(), i)); }

    /** setCursor(pos, shift): without shift the selection collapses. */
    public void method_1883(int pos, boolean shift) {
        cursor = clamp(pos);
        if (!shift) selectionEnd = cursor;
    }

    /** setSelectionStart (the cursor) / setSelectionEnd. */
    public void method_1875(int pos) { cursor = clamp(pos); }
    public void method_1884(int pos) { selectionEnd = clamp(pos); }

    /** setCursorToEnd / setCursorToStart. */
    public void method_1872(boolean shift) { method_1883(text.length(), shift); }
    public void method_1870(boolean shift) { method_1883(0, shift); }

    /** write: replaces the selection with the string, within the max length, if the predicate accepts the result. */
    public void method_1867(String s) {
        int from = Math.min(cursor, selectionEnd), to = Math.max(cursor, selectionEnd);
        StringBuilder clean = new StringBuilder();
        for (char c : s.toCharArray()) if (c >= ' ' && c != 127 && c != '§') clean.append(c);
        int room = maxLength - text.length() + (to - from);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String result = text.substring(0, from) + insert + text.substring(to);
        if (!predicate.test(result)) return;
        text = result;
        method_1883(from + insert.length(), false);
        onChanged();
    }

    /** Erases the selection, or count characters from the cursor (negative: before it). */
    private void erase(int count) {
        if (cursor != selectionEnd) { method_1867(""); return; }
        int a = clamp(cursor + Math.min(count, 0)), b = clamp(cursor + Math.max(count, 0));
        if (a == b) return;
        String result = text.substring(0, a) + text.substring(b);
        if (!predicate.test(result)) return;
        text = result;
        method_1883(a, false);
        onChanged();
    }

    private boolean isActive() { return field_22764 && method_25370() && editable; }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!isActive() || chr < ' ' || chr == 127 || chr == '§') return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370()) return false;
        boolean shift = (modifiers & 1) != 0, ctrl = (modifiers & 2) != 0;
        switch (keyCode) {
            case 65: if (!ctrl) return false; method_1872(false); selectionEnd = 0; return true; // Ctrl+A
            case 259: if (editable) erase(-1); return true;        // backspace
            case 261: if (editable) erase(1); return true;         // delete
            case 262: method_1883(cursor + 1, shift); return true; // right
            case 263: method_1883(cursor - 1, shift); return true; // left
            case 268: method_1870(shift); return true;             // home
            case 269: method_1872(shift); return true;             // end
            default: return false;
        }
    }

    /** A click puts the cursor under the mouse (6 px per character after a 4 px margin). */
    @Override
    public void method_25348(double mx, double my) {
        method_1883((int) ((mx - method_46426() - 4) / 6), false);
    }

    /** Draws the text, or the placeholder while empty and unfocused. */
    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (text.isEmpty() && !method_25370() && placeholder != null) ctx.method_27535(TEXT, placeholder, method_46426() + 4, method_46427() + 4, 0x707070);
        else if (!text.isEmpty()) ctx.method_25303(TEXT, text, method_46426() + 4, method_46427() + 4, 0xE0E0E0);
    }
}
