// Stand-in for Cobblemon's FloatingState: a posable state not tied to an entity (GUI models).
package com.cobblemon.mod.common.client.render.models.blockbench;

public class FloatingState extends PosableState {
}
