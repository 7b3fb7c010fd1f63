// Stand-in for Fabric Loader and the game's start: creates the mod's entrypoints from fabric.mod.json
// (main, then client; modmenu on demand), runs a server and the client in this one process, joins a
// player with a sample party, presses key.brarelin.open and prints the screen that opens.
// Tests use the same pieces: boot, server, join, leave, tick, press, modMenuScreen.
package host;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.entity.PokemonEntitySpawnEvent;
import com.cobblemon.mod.common.api.events.pokemon.interaction.PokemonInteractionGUICreationEvent;
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class Start {
    private static boolean booted;

    private Start() {}

    public static void main(String[] args) {
        boot();
        Pokemon pikachu = new Pokemon();
        pikachu.setSpecies(new Species("pikachu"));
        pikachu.setShiny(true);
        Pokemon eevee = new Pokemon();
        eevee.setSpecies(new Species("eevee"));
        // The sample species have no art here: a blank placeholder texture each, for "Edit parts".
        for (Pokemon p : List.of(pikachu, eevee)) class_3300.put(VaryingModelRepository.getTexture(p.getSpecies().getResourceIdentifier(), null), blankPng());
        join(server(true), 0, pikachu, eevee);
        press("key.brarelin.open");
        tick(1);
        class_437 screen = class_310.method_1551().field_1755;
        System.out.println("Config folder: " + FabricLoader.getInstance().getConfigDir());
        System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.field_22785.getString() + "\""));
        if (screen == null) return;
        for (class_339 w : screen.method_25396()) System.out.println("  [" + w.getClass().getSimpleName() + "] " + w.method_25369().getString());
        for (String s : class_332.renderFrame(screen, 0, 0, 0f)) System.out.println("  drawn: " + s);
    }

    private static byte[] blankPng() {
        var out = new java.io.ByteArrayOutputStream();
        try { javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", out); }
        catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    /** Fabric's part, once per process: the main entrypoints, then the client ones. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        class_310.method_1551();   // the client's thread is this one
        for (Object e : entrypoints("main")) ((ModInitializer) e).onInitialize();
        for (Object e : entrypoints("client")) ((ClientModInitializer) e).onInitializeClient();
    }

    /** Creates the entrypoints of one kind named in fabric.mod.json ("class" or {"value": "class"}). */
    public static List<Object> entrypoints(String kind) {
        List<Object> out = new ArrayList<>();
        try (var in = new InputStreamReader(Start.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            var list = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray(kind);
            if (list == null) return out;
            for (JsonElement e : list) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                out.add(Class.forName(name).getDeclaredConstructor().newInstance());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the " + kind + " entrypoints", e);
        }
        return out;
    }

    /** A server at a local address, running the mod or not. */
    public static MinecraftServer server(boolean withMod) { return new MinecraftServer(withMod, "127.0.0.1:25565"); }

    /**
     * The client's player joins [server] with [permissionLevel] (2 = operator) and [party] in its
     * server party, mirrored to the client; JOIN fires on the server (when it runs the mod), then on
     * the client.
     */
    public static class_3222 join(MinecraftServer server, int permissionLevel, Pokemon... party) {
        class_310 client = class_310.method_1551();
        class_3222 player = new class_3222(server, permissionLevel);
        for (Pokemon p : party) Cobblemon.storage.getParty(player).add(p);
        class_634 clientEnd = new class_634();
        class_3244 serverEnd = new class_3244(player, clientEnd);
        clientEnd.server = serverEnd;
        player.field_13987 = serverEnd;
        server.method_3760().method_14571().add(player);
        server.method_30002().addEntity(player);
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client.field_1687);
        client.field_1724.method_5826(player.method_5667());
        client.field_1687.addEntity(client.field_1724);
        client.setConnection(clientEnd, new class_642("Server", server.address()));
        CobblemonClient.storage.getParty().set(Cobblemon.storage.getParty(player));
        if (server.hasMod()) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(serverEnd, p -> ServerPlayNetworking.send(player, p), server);
        }
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientEnd, ClientPlayNetworking::send, client);
        return player;
    }

    /**
     * Another player joins [server] from a client elsewhere that runs the mod; the payloads it gets
     * are kept in [received].
     */
    public static class_3222 joinOther(MinecraftServer server, int permissionLevel, Pokemon... party) {
        class_3222 player = new class_3222(server, permissionLevel);
        for (Pokemon p : party) Cobblemon.storage.getParty(player).add(p);
        class_634 clientEnd = new class_634();
        clientEnd.recorded = new CopyOnWriteArrayList<>();
        clientEnd.server = new class_3244(player, clientEnd);
        player.field_13987 = clientEnd.server;
        server.method_3760().method_14571().add(player);
        if (server.hasMod()) ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(clientEnd.server, p -> ServerPlayNetworking.send(player, p), server);
        return player;
    }

    /** What another player's client received (see joinOther). */
    public static List<class_8710> received(class_3222 other) { return other.field_13987.client.recorded; }

    /** A wild Pokémon spawns in [server]'s world unless a POKEMON_ENTITY_SPAWN handler cancels it. */
    public static PokemonEntitySpawnEvent spawn(MinecraftServer server, Pokemon pokemon) {
        var event = CobblemonEvents.POKEMON_ENTITY_SPAWN.post(new PokemonEntitySpawnEvent(new PokemonEntity(server.method_30002(), pokemon)));
        if (!event.isCanceled()) server.method_30002().addEntity(event.getEntity());
        return event;
    }

    /** [entity] leaves [server]'s world for [reason] (a despawn is DISCARDED), then ENTITY_UNLOAD fires. */
    public static void despawn(MinecraftServer server, class_1297 entity, class_1297.class_5529 reason) {
        entity.method_5650(reason);
        server.method_30002().removeEntity(entity);
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, server.method_30002());
    }

    /** The player opens the interaction wheel on a Pokémon: the options it shows. */
    public static List<InteractWheelOption> wheel(UUID pokemonId) {
        return CobblemonEvents.POKEMON_INTERACTION_GUI_CREATION.post(new PokemonInteractionGUICreationEvent(pokemonId)).getOptions();
    }

    /** The client leaves its server: DISCONNECT, then no world, player, connection or screen. */
    public static void leave() {
        class_310 client = class_310.method_1551();
        class_634 h = client.method_1562();
        if (h == null) return;
        h.open = false;
        class_3222 player = h.server.field_14140;
        player.field_13987 = null;
        player.field_13995.method_3760().method_14571().remove(player);
        player.field_13995.method_30002().removeEntity(player);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(h, client);
        client.setConnection(null, null);
        client.method_1507(null);
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1692 = null;
        CobblemonClient.storage.getParty().set(List.of());
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) class_310.method_1551().method_1574();
    }

    /** The player presses the key of the binding with this translation key. */
    public static void press(String translationKey) {
        KeyBindingHelper.find(translationKey).press();
    }

    /** Mod Menu's settings button: the modmenu entrypoint's screen, opened over [parent]. */
    public static class_437 modMenuScreen(class_437 parent) {
        class_437 screen = ((ModMenuApi) entrypoints("modmenu").get(0)).getModConfigScreenFactory().create(parent);
        class_310.method_1551().method_1507(screen);
        return screen;
    }
}
