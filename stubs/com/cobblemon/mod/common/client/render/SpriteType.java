// Stand-in for Cobblemon's SpriteType: the kinds of sprite the model repository answers.
package com.cobblemon.mod.common.client.render;

public enum SpriteType { PROFILE, PORTRAIT }
