// Stand-in for Minecraft's RenderSystem: keeps the render state the mod sets and reads (blend, depth test,
// shader colour, projection and model-view matrices); no GPU exists, so nothing reaches OpenGL.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static boolean blend, depthTest;
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f modelView = new Matrix4f();

    private RenderSystem() {}

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static boolean isBlendEnabled() { return blend; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static boolean isDepthTestEnabled() { return depthTest; }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor; }

    public static Matrix4f getProjectionMatrix() { return projection; }
    public static void setProjectionMatrix(Matrix4f m) { projection = new Matrix4f(m); }
    public static Matrix4f getModelViewMatrix() { return modelView; }
    public static void setModelViewMatrix(Matrix4f m) { modelView = new Matrix4f(m); }
}
