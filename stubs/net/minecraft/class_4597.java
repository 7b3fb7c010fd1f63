// Stand-in for Minecraft's VertexConsumerProvider (class_4597) and its Immediate (class_4598): hands out a
// consumer per layer that counts vertices; draw only clears the batch.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Immediate. */
    class class_4598 implements class_4597 {
        private final Map<class_1921, int[]> pending = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            int[] count = pending.computeIfAbsent(layer, l -> new int[1]);
            return (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> count[0]++;
        }

        /** Vertices sent since the last draw, over all layers. */
        public int pendingVertices() {
            int n = 0;
            for (int[] c : pending.values()) n += c[0];
            return n;
        }

        /** draw. */
        public void method_22993() { pending.clear(); }
    }
}
