// Stand-in for Minecraft 1.21.1's GuiGraphics (class_332): fills, gradients, text, blits and scissor into the frame image.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    private final Graphics2D g;
    private final class_4587 pose = new class_4587();
    private final Deque<Rectangle> scissor = new ArrayDeque<>();

    public class_332(BufferedImage target) {
        g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    /** Sets the clip (screen space) and the pose's translation for the next draw. */
    private Graphics2D gfx() {
        g.setTransform(new java.awt.geom.AffineTransform());
        g.setClip(scissor.peek());
        // Only the pose's translation is used here, rounded to whole pixels, unlike the real
        // GuiGraphics, which applies the full pose matrix; scale or rotation on the pose has no
        // effect on anything drawn here.
        g.translate(Math.round(pose.translation().x), Math.round(pose.translation().y));
        return g;
    }

    public class_4587 method_51448() { return pose; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        gfx().setColor(new Color(color, true));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_25296(int x1, int y1, int x2, int y2, int from, int to) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; t = from; from = to; to = t; }
        gfx();
        for (int y = y1; y < y2; y++) {
            float f = (y - y1 + 0.5f) / (y2 - y1);
            int c = 0;
            for (int s = 0; s < 32; s += 8)
                c |= Math.round(((from >>> s) & 0xFF) * (1 - f) + ((to >>> s) & 0xFF) * f) << s;
            g.setColor(new Color(c, true));
            g.fillRect(x1, y, x2 - x1, 1);
        }
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        return font.draw(gfx(), text, x, y, color, shadow);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public void method_25300(class_327 font, String text, int x, int y, int color) {
        method_51433(font, text, x - font.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 font, class_2561 text, int x, int y, int color) {
        method_25300(font, text.getString(), x, y, color);
    }

    /** blit: region (u, v, uW, vH) of a texW x texH texture, scaled into (x, y, w, h). */
    public void method_25293(class_2960 id, int x, int y, int w, int h, float u, float v, int uW, int vH, int texW, int texH) {
        class_1044 tex = class_310.method_1551().method_1531().method_4619(id);
        BufferedImage img = tex == null ? null : tex.image();
        if (img == null || w <= 0 || h <= 0) return;
        float sx = (float) img.getWidth() / texW, sy = (float) img.getHeight() / texH;
        gfx().drawImage(img, x, y, x + w, y + h, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + uW) * sx), Math.round((v + vH) * sy), null);
    }

    /** enableScissor: clip to the rectangle (moved by the pose), within any enclosing one. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        // The scissor rectangle is moved by the rounded translation only, whereas the real
        // enableScissor transforms it by the whole pose matrix.
        int tx = Math.round(pose.translation().x), ty = Math.round(pose.translation().y);
        Rectangle r = new Rectangle(x1 + tx, y1 + ty, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle i = scissor.isEmpty() ? r : scissor.peek().intersection(r);
        scissor.push(i.isEmpty() ? new Rectangle() : i);
    }

    public void method_44380() {
        if (scissor.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissor.pop();
    }

    public boolean containsPointInScissor(int x, int y) { return scissor.isEmpty() || scissor.peek().contains(x, y); }

    /** Host: the frame is done. */
    public void end() { g.dispose(); }
}
