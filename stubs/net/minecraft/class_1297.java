// Stand-in for Minecraft's Entity (intermediary class_1297): a uuid, a world, a box around its position and why it
// was removed.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;
    private double x, y, z;
    private class_5529 removalReason;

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

    /** remove: the entity leaves its world for [reason]. */
    public void method_5650(class_5529 reason) { removalReason = reason; }

    /** getRemovalReason: null while the entity is in its world. */
    public class_5529 method_35049() { return removalReason; }

    /** RemovalReason: killed, discarded (a despawn) or unloaded with its chunk. */
    public enum class_5529 {
        field_26998, field_26999, field_27000;

        /** shouldDestroy: the entity is gone for good, not saved with its chunk. */
        public boolean method_31486() { return this != field_27000; }
    }
}
