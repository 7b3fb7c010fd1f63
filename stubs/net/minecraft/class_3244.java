// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): the server's end of
// one player's connection; [client] is the other end.
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;
    public final class_634 client;

    public class_3244(class_3222 player, class_634 client) {
        this.field_14140 = player;
        this.client = client;
    }
}
