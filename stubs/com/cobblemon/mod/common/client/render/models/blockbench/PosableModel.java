// Stand-in for Cobblemon's PosableModel: named animations and poses; drawing does nothing.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

public class PosableModel {
    private final Map<String, Object> animations = new LinkedHashMap<>();
    private final Map<String, Pose> poses = new LinkedHashMap<>();
    private Bone rootPart;
    private class_4597 bufferProvider;

    public Map<String, Object> getAnimations() { return animations; }
    public Map<String, Pose> getPoses() { return poses; }
    public Bone getRootPart() { return rootPart; }
    public void setRootPart(Bone rootPart) { this.rootPart = rootPart; }
    public class_4597 getBufferProvider() { return bufferProvider; }
    public void setBufferProvider(class_4597 provider) { this.bufferProvider = provider; }

    /** The model's animation of that name, else the one the state's current pose names. */
    public Object getAnimation(PosableState state, String name, Object runtime) {
        Object a = animations.get(name);
        Pose pose = state.getCurrentPose() == null ? null : poses.get(state.getCurrentPose());
        return a != null || pose == null ? a : pose.getNamedAnimations().get(name);
    }

    public class_1921 getLayer(class_2960 texture, boolean emissive, boolean translucent, boolean ignoreLight) {
        // Emissive, translucent and ignoreLight are ignored, so every texture gets one layer;
        // Cobblemon's model picks its layer by those flags.
        return class_1921.method_23578(texture);
    }

    /** Draws nothing. */
    public void render(RenderContext context, class_4587 matrices, class_4588 buffer, int packedLight, int packedOverlay, int color) {}
}
