// Stand-in for Minecraft's MutableText (class_5250): a literal or translatable part plus appended siblings.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** append. */
    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }

    /** append(String). */
    public class_5250 method_27693(String s) { return method_10852(class_2561.method_43470(s)); }

    /** The translation key, or null for a literal. */
    public String key() { return key; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? literal : translate(key, args));
        for (class_2561 t : siblings) sb.append(t.getString());
        return sb.toString();
    }

    @Override public String toString() { return getString(); }

    // ---- language table ----
    /** Minecraft's own keys that the mod uses. */
    private static final Map<String, String> GAME = Map.of(
            "gui.done", "Done", "gui.yes", "Yes", "gui.no", "No", "gui.cancel", "Cancel", "gui.back", "Back");
    private static final Map<String, Map<String, String>> LOADED = new HashMap<>();
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%d])");

    /** The en_us value of a key, looked up in assets/<ns>/lang/en_us.json for each dot segment of the key as ns. */
    public static synchronized String lookup(String key) {
        // The five game keys come from this fixed English table and all other keys from en_us
        // files only, unlike Minecraft, which resolves every key from the loaded language of the
        // chosen locale rather than by the key's dot segments.
        if (GAME.containsKey(key)) return GAME.get(key);
        for (String ns : key.split("\\.")) {
            String v = lang(ns).get(key);
            if (v != null) return v;
        }
        return null;
    }

    private static Map<String, String> lang(String ns) {
        return LOADED.computeIfAbsent(ns, n -> {
            Map<String, String> m = new HashMap<>();
            if (!n.matches("[a-z0-9_.-]+")) return m;
            try (InputStream in = class_5250.class.getClassLoader().getResourceAsStream("assets/" + n + "/lang/en_us.json")) {
                if (in == null) return m;
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().entrySet()) m.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception ignored) {
            }
            return m;
        });
    }

    static String translate(String key, Object[] args) {
        String format = lookup(key);
        if (format == null) return key;
        Matcher m = ARG.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if ("%".equals(m.group(2))) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // Here an index past the arguments becomes an empty string, unlike Minecraft,
                // which treats it as a translation error instead of filling it in.
                Object a = i >= 0 && i < args.length ? args[i] : null;
                rep = a instanceof class_2561 t ? t.getString() : a == null ? "" : String.valueOf(a);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }
}
