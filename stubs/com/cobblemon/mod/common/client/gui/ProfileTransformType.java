// Stand-in for Cobblemon's ProfileTransformType: how a GUI model is framed.
package com.cobblemon.mod.common.client.gui;

public enum ProfileTransformType { SUMMARY, PARTY, PORTRAIT, PROFILE }
