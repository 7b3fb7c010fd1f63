// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): wraps one image; upload sends nothing
// anywhere but is counted.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 image;
    private int uploads;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    /** upload. */
    public void method_4524() {
        if (image == null) throw new IllegalStateException("Trying to upload disposed texture " + method_4624());
        uploads++;
    }

    /** How many uploads happened (the first one is in the constructor). */
    public int uploadCount() { return uploads; }

    /** getImage / setImage (the old one is closed). */
    public class_1011 method_4525() { return image; }
    public void method_4526(class_1011 image) {
        if (this.image != null && this.image != image) this.image.close();
        this.image = image;
    }

    /** Closing the texture closes its image. */
    @Override public void close() {
        if (image != null) { image.close(); image = null; }
    }
}
