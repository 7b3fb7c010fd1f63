// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the client's own player.
package net.minecraft;

public class class_746 extends class_1297 {
    public class_746(class_638 world) { super(world); }
}
