// Stand-in for Minecraft's ButtonWidget (class_4185) and its builder: a click or Enter/Space runs the action.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder. */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    /** onPress. */
    public void method_25306() { onPress.onPress(this); }

    @Override public void method_25348(double mx, double my) { method_25306(); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || !(keyCode == 257 || keyCode == 32 || keyCode == 335)) return false;
        // Unlike Minecraft, which also plays the button click sound before running the action on
        // Enter or Space, this stub only runs the action.
        method_25306();
        return true;
    }

    /** PressAction. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builder. */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;
        private class_7919 tooltip;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        /** dimensions. */
        public class_7840 method_46434(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        /** position. */
        public class_7840 method_46433(int x, int y) { this.x = x; this.y = y; return this; }
        /** size / width. */
        public class_7840 method_46437(int width, int height) { this.width = width; this.height = height; return this; }
        public class_7840 method_46432(int width) { this.width = width; return this; }
        /** tooltip. */
        public class_7840 method_46436(class_7919 tooltip) { this.tooltip = tooltip; return this; }

        /** build. */
        public class_4185 method_46431() {
            class_4185 b = new class_4185(x, y, width, height, message, onPress);
            b.method_47400(tooltip);
            return b;
        }
    }
}
