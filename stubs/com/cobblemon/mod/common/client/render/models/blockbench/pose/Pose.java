// Stand-in for Cobblemon's Pose: a named pose, when it suits a state, and its named animations.
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.PoseType;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Pose {
    private final String poseName;
    private final Set<PoseType> poseTypes;
    private final Predicate<PosableState> condition;
    private final Map<String, Object> namedAnimations;

    public Pose(String poseName, Set<PoseType> poseTypes, Predicate<PosableState> condition, Map<String, Object> namedAnimations) {
        this.poseName = poseName;
        this.poseTypes = poseTypes;
        this.condition = condition;
        this.namedAnimations = namedAnimations;
    }

    public String getPoseName() { return poseName; }
    public Set<PoseType> getPoseTypes() { return poseTypes; }
    public Map<String, Object> getNamedAnimations() { return namedAnimations; }

    public boolean isSuitable(PosableState state) { return condition.test(state); }
}
