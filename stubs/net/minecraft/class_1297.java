// Stand-in for Minecraft's Entity (intermediary class_1297): a uuid, a world and a box around its position.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;
    private double x, y, z;

    public class_1297() {}

    public class_1297(class_1937 world) { this.world = world; }

    /** getUuid */
    public UUID method_5667() { return uuid; }

    /** setUuid */
    public void method_5826(UUID uuid) { this.uuid = uuid; }

    /** getWorld */
    public class_1937 method_37908() { return world; }

    /** Host: the world this entity lives in (set when the world adds it). */
    public void setWorld(class_1937 world) { this.world = world; }

    /** getServer: the server of the entity's world, null on the client. */
    public net.minecraft.server.MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }

    /** setPosition */
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /** getBoundingBox: 0.6 wide, 1.8 high, standing on its position. */
    public class_238 method_5829() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
}
