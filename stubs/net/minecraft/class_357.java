// Stand-in for Minecraft's SliderWidget (class_357): a 0..1 value moved by click, drag and arrow keys;
// each change calls applyValue and updateMessage, release calls onRelease.
package net.minecraft;

public abstract class class_357 extends class_339 {
    /** value, 0..1. */
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** updateMessage. */
    protected abstract void method_25346();

    /** applyValue. */
    protected abstract void method_25344();

    /** setValue: clamps, applies when it changed, and updates the label. */
    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }

    /** setValueFromMouse: the 4 px ends are the extremes. */
    private void setValueFromMouse(double mx) {
        setValue((mx - (method_46426() + 4)) / (double) (method_25368() - 8));
    }

    @Override public void method_25348(double mx, double my) { setValueFromMouse(mx); }

    @Override protected void method_25349(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 263 && keyCode != 262) return false;
        float step = keyCode == 263 ? -1.0f : 1.0f;
        setValue(field_22753 + step / (method_25368() - 8));
        return true;
    }
}
