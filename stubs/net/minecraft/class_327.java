// Stand-in for Minecraft's TextRenderer (class_327): measures text at 6 px per character, draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** fontHeight. */
    public final int field_2000 = 9;

    /** getWidth(String). */
    public int method_1727(String s) { return s == null ? 0 : s.length() * 6; }

    /** getWidth(Text). */
    public int method_27525(class_2561 t) { return method_1727(t.getString()); }

    /** trimToWidth: the longest prefix that fits. */
    public String method_27523(String s, int width) {
        int n = Math.max(0, Math.min(s.length(), width / 6));
        return s.substring(0, n);
    }

    /** wrapLines: greedy word wrap to the width. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        // Unlike Minecraft's per-glyph widths, a line here holds width/6 characters, so a width of
        // 100 fits 16.
        int max = Math.max(1, width / 6);
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > max) {
                    if (line.length() > 0) { lines.add(line(line.toString())); line.setLength(0); }
                    lines.add(line(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) { lines.add(line(line.toString())); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line(line.toString()));
        }
        return lines;
    }

    private static class_5481 line(String s) { return () -> s; }
}
