// Stand-in for Cobblemon's PoseType: the kinds of pose a model can take.
package com.cobblemon.mod.common.entity;

public enum PoseType { STAND, WALK, SLEEP, PROFILE, PORTRAIT, NONE }
