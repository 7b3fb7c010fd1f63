// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the client's end of
// the connection; [server] is the other end, set when the server accepts the player.
package net.minecraft;

import java.util.List;

public class class_634 {
    public class_3244 server;
    public boolean open = true;
    /** Host: for another player's client (not this process's), the payloads it received, decoded. */
    public List<class_8710> recorded;
}
