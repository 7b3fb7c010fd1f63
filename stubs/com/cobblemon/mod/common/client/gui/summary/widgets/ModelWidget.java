// Stand-in for Cobblemon's ModelWidget: a GUI widget showing a Pokemon's model; keeps its settings and
// posable state, draws nothing.
package com.cobblemon.mod.common.client.gui.summary.widgets;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import org.joml.Vector3f;

public class ModelWidget extends class_339 {
    private final RenderablePokemon pokemon;
    private final float baseScale;
    private final double offsetY;
    /**
     * Only stored here: nothing handles a click, while Cobblemon's widget plays the cry on click.
     */
    private final boolean playCryOnClick;
    private final boolean shouldFollowCursor;
    private FloatingState state = new FloatingState();
    private final Vector3f rotationVector;

    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon, float baseScale, float rotationY,
                       double offsetY, boolean playCryOnClick, boolean shouldFollowCursor) {
        super(x, y, width, height, class_2561.method_43473());
        this.pokemon = pokemon;
        this.baseScale = baseScale;
        this.offsetY = offsetY;
        this.playCryOnClick = playCryOnClick;
        this.shouldFollowCursor = shouldFollowCursor;
        this.rotationVector = new Vector3f(0f, rotationY, 0f);
        state.setCurrentAspects(pokemon.getAspects());
    }

    public RenderablePokemon getPokemon() { return pokemon; }
    public float getBaseScale() { return baseScale; }
    public double getOffsetY() { return offsetY; }
    public boolean getPlayCryOnClick() { return playCryOnClick; }
    public boolean getShouldFollowCursor() { return shouldFollowCursor; }
    public FloatingState getState() { return state; }
    public void setState(FloatingState state) { this.state = state; }
    public Vector3f getRotationVector() { return rotationVector; }

    /** Draws the model: nothing here. */
    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
