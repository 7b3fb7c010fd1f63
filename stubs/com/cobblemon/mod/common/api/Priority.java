// Stand-in for Cobblemon's event Priority: handlers run from HIGHEST to LOWEST.
package com.cobblemon.mod.common.api;

public enum Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
