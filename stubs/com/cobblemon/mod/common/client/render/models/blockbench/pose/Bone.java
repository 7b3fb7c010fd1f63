// Stand-in for Cobblemon's Bone: a model part that can be rendered (here it draws nothing).
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

public interface Bone {
    void render(RenderContext context, class_4587 matrices, class_4588 buffer, int packedLight, int packedOverlay, int color);
}
