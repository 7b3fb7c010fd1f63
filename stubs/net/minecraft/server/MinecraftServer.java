// Stand-in for Minecraft's dedicated/integrated server: its players and one world. A server runs
// with or without the mod; without it, the mod's server-side receivers and join handler are absent.
package net.minecraft.server;

import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final boolean withMod;
    private final String address;
    private final class_3324 players = new class_3324();
    private final class_3218 overworld = new class_3218(this);

    public MinecraftServer(boolean withMod, String address) {
        this.withMod = withMod;
        this.address = address;
    }

    /** Host: the address clients join it at. */
    public String address() { return address; }

    /** Host: whether this server runs the mod (its C2S receivers and JOIN handlers). */
    public boolean hasMod() { return withMod; }

    /** getPlayerManager */
    public class_3324 method_3760() { return players; }

    /** getOverworld */
    public class_3218 method_30002() { return overworld; }
}
