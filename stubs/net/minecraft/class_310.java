// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client, its world,
// player, screen and HUD, its connection, and a task queue run on the client's thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    private static class_310 instance;

    /** IS_SYSTEM_MAC */
    public static final boolean field_1703 = false;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_1297 field_1692;
    public final class_329 field_1705 = new class_329();

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041();
    private class_634 handler;
    private class_642 serverEntry;

    /** getInstance: created on first use; the thread that creates it is the client's thread. */
    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** setScreen: the old screen is told it was removed, the new one is laid out at the GUI size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** getNetworkHandler: null when not joined. */
    public class_634 method_1562() { return handler; }

    /** getCurrentServerEntry */
    public class_642 method_1558() { return serverEntry; }

    /** getWindow */
    public class_1041 method_22683() { return window; }

    // Render side (UI helper): textures, assets, the main framebuffer and the vertex buffers; nothing draws.
    private final class_1060 textureManager = new class_1060();
    private final class_3300 resourceManager = new class_3300();
    private final class_276 framebuffer = new class_6367(window.method_4489(), window.method_4506(), true, field_1703);
    private final class_4599 buffers = new class_4599();

    /** getTextureManager / getResourceManager / getFramebuffer / getBufferBuilders */
    public class_1060 method_1531() { return textureManager; }
    public class_3300 method_1478() { return resourceManager; }
    public class_276 method_1522() { return framebuffer; }
    public class_4599 method_22940() { return buffers; }

    /** Host: the client joins ([handler] and [entry] set) or leaves (both null). */
    public void setConnection(class_634 handler, class_642 entry) {
        this.handler = handler;
        this.serverEntry = entry;
    }

    /** Runs [task] on the client's thread: now when called there, else on the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** tick: queued tasks, the screen's tick, then Fabric's END_CLIENT_TICK. */
    public void method_1574() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
