// Stand-in for Cobblemon's PosableState: the model, pose, aspects and animations of one drawn Pokemon.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.entity.PoseType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PosableState {
    private PosableModel currentModel;
    private String currentPose;
    private Set<String> currentAspects = new HashSet<>();
    private final List<Object> activeAnimations = new ArrayList<>();
    private final Object runtime = new Object();
    private int age;

    public PosableModel getCurrentModel() { return currentModel; }
    public void setCurrentModel(PosableModel model) { this.currentModel = model; }
    public String getCurrentPose() { return currentPose; }
    public Set<String> getCurrentAspects() { return currentAspects; }
    public void setCurrentAspects(Set<String> aspects) { this.currentAspects = aspects; }
    public List<Object> getActiveAnimations() { return activeAnimations; }
    /** The expression runtime animations are evaluated with (opaque here). */
    public Object getRuntime() { return runtime; }

    /** Enters a pose of the current model; a pose the model lacks is refused. */
    public void setPose(String pose) {
        if (currentModel == null || !currentModel.getPoses().containsKey(pose)) throw new IllegalArgumentException("No pose " + pose);
        currentPose = pose;
    }

    /** Enters the first pose of the current model that has [poseType] and suits this state. */
    public void setPoseToFirstSuitable(PoseType poseType) {
        if (currentModel == null) return;
        for (Map.Entry<String, Pose> e : currentModel.getPoses().entrySet()) {
            if (e.getValue().getPoseTypes().contains(poseType) && e.getValue().isSuitable(this)) { currentPose = e.getKey(); return; }
        }
    }

    /** Starts each named animation the model can play here, ahead of those running. */
    public void addFirstAnimation(Set<String> animation) {
        if (currentModel == null) return;
        for (String name : animation) {
            Object found = currentModel.getAnimation(this, name, runtime);
            if (found != null) activeAnimations.add(0, found);
        }
    }

    public void updateAge(int ticks) { age = ticks; }

    public float getAnimationSeconds() { return age / 20f; }
}
