// Stand-in for Minecraft's DrawContext (class_332): draws nothing, but keeps every string drawn with it
// in this frame, in order, so a frame can be read.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** The context of the last frame made by renderFrame. */
    public static class_332 lastFrame;

    private final List<String> strings = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private int scissorDepth;

    public class_332() {}

    /** Renders one frame of the screen on a fresh context and returns the strings it drew. */
    public static List<String> renderFrame(class_437 screen, int mouseX, int mouseY, float delta) {
        class_332 ctx = new class_332();
        lastFrame = ctx;
        screen.method_25394(ctx, mouseX, mouseY, delta);
        return ctx.drawnStrings();
    }

    /** The strings drawn with this context since it was made or cleared. */
    public List<String> drawnStrings() { return strings; }

    /** Starts a new frame: forgets the strings drawn so far. */
    public void beginFrame() { strings.clear(); }

    /** getMatrices. */
    public class_4587 method_51448() { return matrices; }

    /** draw(): flushes batched drawing; nothing is batched here. */
    public void method_51452() {}

    /** enableScissor / disableScissor. */
    public void method_44379(int x1, int y1, int x2, int y2) { scissorDepth++; }
    public void method_44380() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    /** fill. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    /** drawBorder. */
    public void method_49601(int x, int y, int width, int height, int color) {}

    /** drawTexture(id, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight). */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    /** drawCenteredTextWithShadow(Text). */
    public void method_27534(class_327 tr, class_2561 text, int centerX, int y, int color) { strings.add(text.getString()); }

    /** drawCenteredTextWithShadow(String). */
    public void method_25300(class_327 tr, String text, int centerX, int y, int color) { strings.add(text); }

    /** drawCenteredTextWithShadow(OrderedText). */
    public void method_35719(class_327 tr, class_5481 text, int centerX, int y, int color) { strings.add(text.text()); }

    /** drawTextWithShadow(String); returns the x after the text. */
    public int method_25303(class_327 tr, String text, int x, int y, int color) { strings.add(text); return x + tr.method_1727(text); }

    /** drawTextWithShadow(Text). */
    public int method_27535(class_327 tr, class_2561 text, int x, int y, int color) { return method_25303(tr, text.getString(), x, y, color); }

    /** drawText(Text, shadow). */
    public int method_51439(class_327 tr, class_2561 text, int x, int y, int color, boolean shadow) { return method_27535(tr, text, x, y, color); }
}
