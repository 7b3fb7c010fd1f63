// Stand-in for Cobblemon's RenderContext: the context passed down a model render (carries nothing here).
package com.cobblemon.mod.common.client.render.models.blockbench.repository;

public class RenderContext {
}
