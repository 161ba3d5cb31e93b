// Stand-in for Minecraft 1.21.1's Font (class_327): a plain AWT font 9 px high, § colour/bold codes; width matches drawing.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_327 {
    public final int field_2000 = 9;
    private static final Font PLAIN = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    /**
     * Bold text uses AWT's bold face here, whereas Minecraft's Font draws each glyph a second time
     * one pixel to the right and widens each glyph's advance by one pixel.
     */
    private static final Font BOLD = PLAIN.deriveFont(Font.BOLD);
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private final FontMetrics plain;
    private final FontMetrics bold;

    public class_327() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        plain = g.getFontMetrics(PLAIN);
        bold = g.getFontMetrics(BOLD);
        g.dispose();
    }

    public int method_1727(String s) { return layout(null, s, 0, 0, 0xFFFFFFFF, false); }

    public int method_27525(class_5348 text) { return method_1727(text.getString()); }

    /** plainSubstrByWidth: the longest start of s no wider than width. */
    public String method_27523(String s, int width) {
        int i = 0;
        while (i < s.length() && method_1727(s.substring(0, i + 1)) <= width) i++;
        return s.substring(0, i);
    }

    /** Draws s with its top-left at (x, y); returns the x after it (plus the shadow's pixel). */
    int draw(Graphics2D g, String s, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) layout(g, s, x + 1, y + 1, color, true);
        return x + layout(g, s, x, y, color, false) + (shadow ? 1 : 0);
    }

    /** Walks s by its § codes, drawing each run when g is set; returns the width. */
    private int layout(Graphics2D g, String s, int x, int y, int base, boolean shadow) {
        int color = base, width = 0;
        boolean isBold = false;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i <= s.length(); i++) {
            boolean code = i < s.length() - 1 && s.charAt(i) == '\u00a7';
            if (i < s.length() && !code) {
                if (s.charAt(i) != '\u00a7') run.append(s.charAt(i));
                continue;
            }
            width += run(g, run.toString(), x + width, y, color, isBold, shadow);
            run.setLength(0);
            if (!code) break;
            char k = Character.toLowerCase(s.charAt(++i));
            int idx = "0123456789abcdef".indexOf(k);
            if (idx >= 0) {
                color = (base & 0xFF000000) | COLORS[idx];
                isBold = false;
            } else if (k == 'r') {
                color = base;
                isBold = false;
            } else if (k == 'l') {
                isBold = true;
            }
        }
        return width;
    }

    private int run(Graphics2D g, String text, int x, int y, int color, boolean isBold, boolean shadow) {
        if (text.isEmpty()) return 0;
        FontMetrics m = isBold ? bold : plain;
        if (g != null) {
            if (shadow) color = (color & 0xFCFCFC) >> 2 | (color & 0xFF000000);
            g.setFont(m.getFont());
            g.setColor(new Color(color, true));
            g.drawString(text, x, y + 7);
        }
        return m.stringWidth(text);
    }
}
