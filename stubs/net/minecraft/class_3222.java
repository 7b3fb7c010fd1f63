// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a joined player on the server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1297 {
    public final MinecraftServer field_13995;
    /** networkHandler: set while the player is connected. */
    public class_3244 field_13987;
    private final int permissionLevel;

    public class_3222(MinecraftServer server, int permissionLevel) {
        super(server.method_30002());
        this.field_13995 = server;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermissionLevel: operators have level 2 or more, other players 0. */
    public boolean method_5687(int level) { return permissionLevel >= level; }
}
