// Stand-in for Minecraft 1.21.1's EditBox (class_342): a one-line text field (focus, typing, cursor keys, max length, responder).
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int cursor;
    private int displayPos;
    private Consumer<String> responder;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String method_1882() { return value; }

    public void method_1852(String s) {
        value = s.length() > maxLength ? s.substring(0, maxLength) : s;
        cursor = value.length();
        changed(s);
    }

    public void method_1858(boolean bordered) { this.bordered = bordered; }

    public void method_1880(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            cursor = Math.min(cursor, max);
            changed(value);
        }
    }

    public void method_1868(int color) { textColor = color; }

    public void method_1863(Consumer<String> responder) { this.responder = responder; }

    private void changed(String s) {
        if (responder != null) responder.accept(s);
    }

    private boolean canConsumeInput() { return field_22764 && method_25370(); }

    private void edit(String s, int newCursor) {
        value = s;
        cursor = newCursor;
        changed(value);
    }

    @Override
    public boolean method_25400(char c, int mods) {
        if (!canConsumeInput() || c < ' ' || c == '\u00a7' || c == 127) return false;
        if (value.length() < maxLength) edit(value.substring(0, cursor) + c + value.substring(cursor), cursor + 1);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scancode, int mods) {
        if (!canConsumeInput()) return false;
        // Only these six keys are handled, unlike the real EditBox, which also supports selection,
        // clipboard shortcuts and moving the cursor word by word.
        switch (key) {
            case 259 -> { if (cursor > 0) edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); }
            case 261 -> { if (cursor < value.length()) edit(value.substring(0, cursor) + value.substring(cursor + 1), cursor); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    private int innerWidth() { return bordered ? field_22758 - 8 : field_22758; }

    @Override
    public void method_25348(double mx, double my) {
        int dx = (int) Math.floor(mx) - method_46426() - (bordered ? 4 : 0);
        String shown = font.method_27523(value.substring(displayPos), innerWidth());
        cursor = displayPos + font.method_27523(shown, dx).length();
    }

    @Override
    protected void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick) {
        int x = method_46426(), y = method_46427(), w = field_22758, h = field_22759;
        if (bordered) {
            gg.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            gg.method_25294(x, y, x + w, y + h, 0xFF000000);
        }
        displayPos = Math.min(displayPos, cursor);
        while (font.method_1727(value.substring(displayPos, cursor)) > innerWidth()) displayPos++;
        String shown = font.method_27523(value.substring(displayPos), innerWidth());
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (h - 8) / 2 : y;
        gg.method_51433(font, shown, tx, ty, textColor, true);
        // The cursor is drawn on every focused frame, without the blinking of the real EditBox.
        if (method_25370()) {
            int cx = tx + font.method_1727(shown.substring(0, Math.min(shown.length(), cursor - displayPos)));
            if (cursor < value.length()) gg.method_25294(cx, ty - 1, cx + 1, ty + 10, 0xFFD0D0D0);
            else gg.method_51433(font, "_", cx, ty, textColor, true);
        }
    }

    @Override
    protected void method_47399(class_6382 output) {}
}
