// Stand-in for Minecraft's NativeImage (class_1011): real pixels held as ints in Minecraft's ABGR order
// (red in the low byte), read from and written to PNG through ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read(InputStream): decodes a PNG. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a PNG");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) out.pixels[y * out.width + x] = swapRB(img.getRGB(x, y));
        return out;
    }

    /** writeTo(Path): encodes as PNG. */
    public void method_4314(Path path) throws IOException {
        int[] p = checked();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, swapRB(p[y * width + x]));
        if (!ImageIO.write(img, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    /** ARGB ↔ ABGR: swaps the red and blue bytes. */
    private static int swapRB(int c) { return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16); }

    private int[] checked() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }

    /** getWidth / getHeight. */
    public int method_4307() { return width; }
    public int method_4323() { return height; }

    /** getColor (ABGR). */
    public int method_4315(int x, int y) { return checked()[index(x, y)]; }

    /** setColor (ABGR). */
    public void method_4305(int x, int y, int color) { checked()[index(x, y)] = color; }

    /** getOpacity: the alpha byte. */
    public byte method_4311(int x, int y) { return (byte) (method_4315(x, y) >>> 24); }

    /** fillRect. */
    public void method_4326(int x, int y, int w, int h, int color) {
        for (int yy = y; yy < y + h; yy++) for (int xx = x; xx < x + w; xx++) method_4305(xx, yy, color);
    }

    /** copyFrom: the same pixels as another image of the same size. */
    public void method_4317(class_1011 other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image size mismatch");
        System.arraycopy(other.checked(), 0, checked(), 0, pixels.length);
    }

    /** Frees the pixels; later reads and writes throw. Closing twice is allowed. */
    @Override public void close() { pixels = null; }
}
