// Stand-in for Minecraft's Screen (class_437): init at a size, children, focus, rendering of the children,
// and mouse/key input dispatched to the hit or focused child as Minecraft does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    /** Modifier keys held, for hasControlDown/hasShiftDown; the host or a test sets them. */
    public static boolean controlDown, shiftDown;

    /** client, width, height, textRenderer, title. */
    public class_310 field_22787;
    public int field_22789, field_22790;
    public class_327 field_22793 = class_339.TEXT;
    public final class_2561 field_22785;

    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }

    /** init(client, width, height): sets the size and builds the widgets again. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        method_37067();
        method_25426();
    }

    /** init: the screen adds its widgets. */
    protected void method_25426() {}

    /** clearAndInit. */
    public void method_41843() {
        method_37067();
        method_25426();
    }

    /** clearChildren. */
    protected void method_37067() {
        children.clear();
        method_25395(null);
    }

    /** addDrawableChild. */
    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** remove. */
    protected void method_37066(class_339 child) {
        children.remove(child);
        if (focused == child) method_25395(null);
    }

    /** children. */
    public List<class_339> method_25396() { return children; }

    /** setFocused / getFocused: the old child loses focus, the new one gains it. */
    public void method_25395(class_339 child) {
        if (focused != null && focused != child) focused.method_25365(false);
        if (child != null) child.method_25365(true);
        focused = child;
    }

    public class_339 method_25399() { return focused; }

    /** close: back to no screen. */
    public void method_25419() { (field_22787 != null ? field_22787 : class_310.method_1551()).method_1507(null); }

    /** removed: called when another screen replaces this one. */
    public void method_25432() {}

    /** tick. */
    public void method_25393() {}

    /** shouldPause / shouldCloseOnEsc. */
    public boolean method_25421() { return true; }
    public boolean method_25422() { return true; }

    /** render: background, then every child. */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);
        for (class_339 child : new ArrayList<>(children)) child.method_25394(ctx, mouseX, mouseY, delta);
    }

    /** renderBackground: blur, then darkening (nothing is drawn). */
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { method_57734(delta); }

    /** applyBlur. */
    protected void method_57734(float delta) {}

    /** hasControlDown / hasShiftDown. */
    public static boolean method_25441() { return controlDown; }
    public static boolean method_25442() { return shiftDown; }

    /** mouseClicked: the first child that takes the click becomes focused (and dragged with the left button). */
    public boolean method_25402(double mx, double my, int button) {
        for (class_339 child : new ArrayList<>(children)) {
            if (child.method_25402(mx, my, button)) {
                if (children.contains(child)) method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: ends a left drag on the focused child, else goes to the child under the mouse. */
    public boolean method_25406(double mx, double my, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mx, my, button);
        }
        class_339 hit = hovered(mx, my);
        return hit != null && hit.method_25406(mx, my, button);
    }

    /** mouseDragged: to the focused child during a left drag. */
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.method_25403(mx, my, button, dx, dy);
    }

    /** mouseScrolled: to the child under the mouse. */
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        class_339 hit = hovered(mx, my);
        return hit != null && hit.method_25401(mx, my, horizontal, vertical);
    }

    /** keyPressed: Escape closes when allowed, else the focused child gets the key. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    /** charTyped: to the focused child. */
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    private class_339 hovered(double mx, double my) {
        for (class_339 child : children) if (child.method_25405(mx, my)) return child;
        return null;
    }
}
