// Stand-in for Minecraft's MatrixStack (class_4587): a stack of JOML pose matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.add(new class_4665(new Matrix4f(), new Matrix3f())); }

    /** push. */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    /** pop. */
    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack is empty");
        stack.removeLast();
    }

    /** translate(float). */
    public void method_46416(float x, float y, float z) { stack.getLast().position.translate(x, y, z); }

    /** translate(double). */
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }

    /** scale. */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.position.scale(x, y, z);
        // For a uniform scale such as 2, 2, 2, this stub halves the normal matrix, unlike
        // Minecraft, which keeps the normal matrix at unit scale in that case.
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1 / x, 1 / y, 1 / z);
    }

    /** multiply(Quaternionf). */
    public void method_22907(Quaternionf q) {
        class_4665 top = stack.getLast();
        top.position.rotate(q);
        top.normal.rotate(q);
    }

    /** peek. */
    public class_4665 method_23760() { return stack.getLast(); }

    /** isEmpty: only the base entry is left. */
    public boolean method_22911() { return stack.size() == 1; }

    /** One pose: position and normal matrices. */
    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        public class_4665(Matrix4f position, Matrix3f normal) { this.position = position; this.normal = normal; }

        /** getPositionMatrix. */
        public Matrix4f method_23761() { return position; }

        /** getNormalMatrix. */
        public Matrix3f method_23762() { return normal; }
    }
}
