// Stand-in for Minecraft's ClickableWidget (class_339), the base of every widget: bounds, message,
// active/visible, tooltip, focus, hit test and mouse handling (left button clicks, drags, releases).
package net.minecraft;

public class class_339 {
    /** Shared text renderer for widget labels. */
    protected static final class_327 TEXT = new class_327();

    private int x, y;
    protected int field_22758, field_22759;
    /** active. */
    public boolean field_22763 = true;
    /** visible. */
    public boolean field_22764 = true;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.field_22758 = width; this.field_22759 = height; this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public int method_25368() { return field_22758; }
    public int method_25364() { return field_22759; }
    public void method_25358(int width) { this.field_22758 = width; }

    /** getMessage / setMessage. */
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }

    /** setTooltip / getTooltip. */
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    public class_7919 method_51254() { return tooltip; }

    /** setFocused / isFocused. */
    public void method_25365(boolean focused) { this.focused = focused; }
    public boolean method_25370() { return focused; }

    /** isMouseOver. */
    public boolean method_25405(double mx, double my) {
        return field_22763 && field_22764 && mx >= x && my >= y && mx < x + field_22758 && my < y + field_22759;
    }

    /** render: draws the widget when visible, and its tooltip when hovered. */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        method_48579(ctx, mouseX, mouseY, delta);
        if (tooltip != null && method_25405(mouseX, mouseY)) ctx.method_27535(TEXT, tooltip.getText(), mouseX + 12, mouseY - 12, 0xFFFFFF);
    }

    /** renderWidget: draws the message centred. */
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (message != null && !message.getString().isEmpty()) ctx.method_27534(TEXT, message, x + field_22758 / 2, y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    /** isValidClickButton: the left button. */
    protected boolean method_25351(int button) { return button == 0; }

    /** mouseClicked: a left click inside an active, visible widget runs onClick. */
    public boolean method_25402(double mx, double my, int button) {
        if (!field_22763 || !field_22764 || !method_25351(button) || !method_25405(mx, my)) return false;
        method_25348(mx, my);
        return true;
    }

    /** mouseReleased → onRelease. */
    public boolean method_25406(double mx, double my, int button) {
        if (!method_25351(button)) return false;
        method_25357(mx, my);
        return true;
    }

    /** mouseDragged → onDrag. */
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (!method_25351(button)) return false;
        method_25349(mx, my, dx, dy);
        return true;
    }

    /** mouseScrolled, keyPressed, charTyped: unhandled by default. */
    public boolean method_25401(double mx, double my, double horizontal, double vertical) { return false; }
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean method_25400(char chr, int modifiers) { return false; }

    /** onClick, onRelease, onDrag. */
    public void method_25348(double mx, double my) {}
    public void method_25357(double mx, double my) {}
    protected void method_25349(double mx, double my, double dx, double dy) {}
}
