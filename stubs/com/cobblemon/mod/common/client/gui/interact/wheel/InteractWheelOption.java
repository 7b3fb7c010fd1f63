// Stand-in for Cobblemon's interaction-wheel option: what it shows and what pressing it does.
package com.cobblemon.mod.common.client.gui.interact.wheel;

import java.util.function.Supplier;
import net.minecraft.class_2960;
import org.joml.Vector3f;

public class InteractWheelOption {
    private final class_2960 icon;
    private final class_2960 secondaryIcon;
    private final boolean enabled;
    private final String tooltipText;
    private final Supplier<Vector3f> colour;
    private final Runnable onPress;

    public InteractWheelOption(class_2960 icon, class_2960 secondaryIcon, boolean enabled, String tooltipText,
                               Supplier<Vector3f> colour, Runnable onPress) {
        this.icon = icon;
        this.secondaryIcon = secondaryIcon;
        this.enabled = enabled;
        this.tooltipText = tooltipText;
        this.colour = colour;
        this.onPress = onPress;
    }

    public class_2960 getIcon() { return icon; }
    public class_2960 getSecondaryIcon() { return secondaryIcon; }
    public boolean getEnabled() { return enabled; }
    public String getTooltipText() { return tooltipText; }
    public Supplier<Vector3f> getColour() { return colour; }
    public Runnable getOnPress() { return onPress; }

    /** What clicking this option in the wheel does (nothing while it is disabled). */
    public void press() { if (enabled) onPress.run(); }
}
