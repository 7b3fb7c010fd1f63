// Stand-in for Minecraft's ModelPart (class_630) with its Cuboid (class_628), Quad (class_593) and
// Vertex (class_618): box geometry with the usual box UV layout, sent to a vertex consumer; nothing is drawn.
package net.minecraft;

import java.util.List;
import java.util.Map;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Builds a part's box geometry with the box UV layout, then renders it by pushing the stack,
 * moving to the pivot, rotating, and sending each cuboid's vertices and each child's to the
 * consumer. Unlike Minecraft's ModelPart, this stub has no hidden flag and no per-axis scale: a
 * visible part always emits its own cuboids, and rotate never scales.
 */
public final class class_630 {
    /** pivot X/Y/Z, pitch/yaw/roll, visible. */
    public float field_3657, field_3656, field_3655, field_3654, field_3675, field_3674;
    public boolean field_3665 = true;
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.cuboids = cuboids;
        this.children = children;
    }

    /** getChild. */
    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** rotate: moves the stack to the pivot and applies the rotation (Z, Y, X). */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0)
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
    }

    /** render: its cuboids, then its children, under its own transform. */
    public void method_22699(class_4587 matrices, class_4588 consumer, int light, int overlay, int color) {
        if (!field_3665 || cuboids.isEmpty() && children.isEmpty()) return;
        matrices.method_22903();
        method_22703(matrices);
        for (class_628 c : cuboids) c.method_32089(matrices.method_23760(), consumer, light, overlay, color);
        for (class_630 child : children.values()) child.method_22699(matrices, consumer, light, overlay, color);
        matrices.method_22909();
    }

    /** Cuboid. */
    public static final class class_628 {
        /** sides. */
        public final class_593[] field_3649;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                         float extraX, float extraY, float extraZ, boolean mirror, float texW, float texH) {
            float f = x - extraX, g = y - extraY, h = z - extraZ;
            float i = x + sizeX + extraX, j = y + sizeY + extraY, l = z + sizeZ + extraZ;
            if (mirror) { float t = i; i = f; f = t; }
            class_618 v1 = new class_618(f, g, h), v2 = new class_618(i, g, h), v3 = new class_618(i, j, h), v4 = new class_618(f, j, h);
            class_618 v5 = new class_618(f, g, l), v6 = new class_618(i, g, l), v7 = new class_618(i, j, l), v8 = new class_618(f, j, l);
            float a = u, b = u + sizeZ, c = u + sizeZ + sizeX, d = u + sizeZ + sizeX + sizeX, e = u + sizeZ + sizeX + sizeZ, k = u + sizeZ + sizeX + sizeZ + sizeX;
            float m = v, n = v + sizeZ, o = v + sizeZ + sizeY;
            field_3649 = new class_593[]{
                    new class_593(new class_618[]{v6, v5, v1, v2}, b, m, c, n, texW, texH, mirror, new Vector3f(0, -1, 0)),
                    new class_593(new class_618[]{v3, v4, v8, v7}, c, n, d, m, texW, texH, mirror, new Vector3f(0, 1, 0)),
                    new class_593(new class_618[]{v1, v5, v8, v4}, a, n, b, o, texW, texH, mirror, new Vector3f(-1, 0, 0)),
                    new class_593(new class_618[]{v2, v1, v4, v3}, b, n, c, o, texW, texH, mirror, new Vector3f(0, 0, -1)),
                    new class_593(new class_618[]{v6, v2, v3, v7}, c, n, e, o, texW, texH, mirror, new Vector3f(1, 0, 0)),
                    new class_593(new class_618[]{v5, v6, v7, v8}, e, n, k, o, texW, texH, mirror, new Vector3f(0, 0, 1)),
            };
        }

        /** renderCuboid: each quad's vertices, in model units (pixels / 16), through the pose. */
        public void method_32089(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay, int color) {
            Matrix4f pose = entry.method_23761();
            Matrix3f normalMatrix = entry.method_23762();
            for (class_593 quad : field_3649) {
                Vector3f normal = normalMatrix.transform(new Vector3f(quad.field_3501));
                for (class_618 vertex : quad.field_3502) {
                    Vector4f p = pose.transform(new Vector4f(vertex.field_3605.x() / 16.0F, vertex.field_3605.y() / 16.0F, vertex.field_3605.z() / 16.0F, 1.0F));
                    consumer.method_23919(p.x(), p.y(), p.z(), color, vertex.field_3604, vertex.field_3603, overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    /** Quad: four vertices with texture coordinates and a facing. */
    public static final class class_593 {
        public final class_618[] field_3502;
        public final Vector3f field_3501;

        public class_593(class_618[] corners, float u1, float v1, float u2, float v2, float texW, float texH, boolean mirror, Vector3f direction) {
            class_618[] vs = {
                    corners[0].remap(u2 / texW, v1 / texH), corners[1].remap(u1 / texW, v1 / texH),
                    corners[2].remap(u1 / texW, v2 / texH), corners[3].remap(u2 / texW, v2 / texH)};
            if (mirror) {
                for (int s = 0; s < 2; s++) { class_618 t = vs[s]; vs[s] = vs[3 - s]; vs[3 - s] = t; }
                direction.mul(-1, 1, 1);
            }
            field_3502 = vs;
            field_3501 = direction;
        }
    }

    /** Vertex: position in pixels and texture coordinates 0..1. */
    public static final class class_618 {
        public final Vector3f field_3605;
        public final float field_3604, field_3603;

        public class_618(float x, float y, float z) { this(new Vector3f(x, y, z), 0, 0); }

        public class_618(Vector3f pos, float u, float v) { field_3605 = pos; field_3604 = u; field_3603 = v; }

        class_618 remap(float u, float v) { return new class_618(field_3605, u, v); }
    }
}
