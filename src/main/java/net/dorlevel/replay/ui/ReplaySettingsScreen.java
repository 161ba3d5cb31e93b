/*
 * Builds a settings card whose rows read the mod config on every frame and write it on every
 * click, keeping no local copy of the values. Positions come from small helper methods based on
 * the live width and height. The same helpers drive both drawing and hit-testing, so each switch
 * or stepper button is clickable exactly where it is painted. Three rows flip boolean keys, one
 * row steps the default clip length, and Back or Esc reopens the screen that opened this one. With
 * no config, the switches render as off, the length shows 30s, and only Back reacts.
 */
package net.dorlevel.replay.ui;

import net.dorlevel.replay.Cfg;
import net.dorlevel.replay.CognixStudio;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Settings, themed to match the app: dark panel, brand logo, leaf-green
 * toggle switches and a stepper control for highlight captures, auto-record
 * on join and the default clip length. All controls are drawn and hit-tested
 * by hand.
 */
public final class ReplaySettingsScreen extends class_437 {

    /**
     * The screen that Back and Esc hand to the client.
     */
    private final class_437 parent;

    public ReplaySettingsScreen(class_437 parent) {
        super(class_2561.method_43470("CognixStudio — Settings"));
        this.parent = parent;
    }

    // Layout is computed from the live width so the card never overflows the
    // screen.
    private int panelW() { return Math.min(430, this.field_22789 - 80); }
    /**
     * Example: a width of 400 gives panelW 320 and panelX 40, which puts ctrlX at 280. Rows sit at
     * y 66, 96, 126 and 156.
     */
    private int panelX() { return (this.field_22789 - panelW()) / 2; }
    private int rowY(int i) { return 66 + i * 30; }
    private int ctrlX() { return panelX() + panelW() - 80; }   // switch/stepper column
    private int backX() { return this.field_22789 / 2 - 50; }
    private int backY() { return this.field_22790 - 40; }

    // Skip the vanilla background; render paints its own.
    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float delta) {
        gg.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF05080A);
        gg.method_25296(0, 0, this.field_22789, this.field_22790, 0xE6090F0A, 0xF2050806);

        int px = panelX(), pw = panelW();
        // Brand header.
        CognixLogo.draw(gg, px, 12, 26);
        gg.method_51433(this.field_22793, "§fCOGNIX §aSTUDIO §8· Settings", px + 36, 15, TEXT, true);
        gg.method_51433(this.field_22793, "§8what gets captured, and how long", px + 36, 28, FAINT, false);
        gg.method_25294(px, 47, px + pw, 48, 0x557EC24B);               // hairline

        // Reflect config state for the live values.
        var cfg = CognixStudio.config();

        drawRow(gg, 0, "Auto-save death clips", "when you die", mouseX, mouseY);
        // The fallback value true must match the default used when the click handler flips this
        // key, so the first click changes what is shown.
        drawToggle(gg, ctrlX(), rowY(0) - 1, cfg != null && cfg.bool("highlight.on-death", true), mouseX, mouseY);

        drawRow(gg, 1, "Auto-save big-hit clips", "sudden ≥3-heart damage", mouseX, mouseY);
        drawToggle(gg, ctrlX(), rowY(1) - 1, cfg != null && cfg.bool("highlight.on-damage", true), mouseX, mouseY);

        drawRow(gg, 2, "Auto-record on join", "applies next world you enter", mouseX, mouseY);
        drawToggle(gg, ctrlX(), rowY(2) - 1, cfg != null && cfg.bool("record.auto", true), mouseX, mouseY);

        drawRow(gg, 3, "Clip length", "how far back a saved clip reaches", mouseX, mouseY);
        // Uses the same 30-second default that step uses when the key is unset.
        int secs = cfg != null ? cfg.intv("clip.default-seconds", 30) : 30;
        drawStepper(gg, ctrlX() - 4, rowY(3) - 1, secs + "s", mouseX, mouseY);

        gg.method_51433(this.field_22793,
                "§8Manual capture (F8) is always on.",
                px, rowY(4) + 4, FAINT, false);

        // Back button (drawn manually so it matches).
        boolean bh = in(mouseX, mouseY, backX(), backY(), 100, 20);
        // Hover uses the same 100 by 20 box as the click test in mouseClicked, so the lighter fill
        // shows exactly where a click goes back.
        gg.method_25296(backX(), backY(), backX() + 100, backY() + 20, bh ? 0xFF22331E : 0xFF16201A, 0xFF10160F);
        gg.method_25294(backX(), backY(), backX() + 100, backY() + 1, 0x22FFFFFF);
        gg.method_25300(this.field_22793, bh ? "§fBack" : "§7Back",
                backX() + 50, backY() + 6, TEXT);

        super.method_25394(gg, mouseX, mouseY, delta);
    }

    private void drawRow(class_332 gg, int i, String label, String sub, int mouseX, int mouseY) {
        int x = panelX(), y = rowY(i), w = panelW();
        // The hover band spans the full card width, from 4 px above the label to 22 px below it,
        // covering both the label and the sub-line.
        boolean hover = in(mouseX, mouseY, x, y - 4, w, 26);
        if (hover) gg.method_25294(x - 4, y - 5, x + w + 4, y + 21, 0x14FFFFFF);
        gg.method_51433(this.field_22793, "§f" + label, x, y, TEXT, false);
        gg.method_51433(this.field_22793, "§8" + sub, x, y + 10, FAINT, false);
    }

    private void drawToggle(class_332 gg, int x, int y, boolean on, int mouseX, int mouseY) {
        int w = 40, h = 16;
        gg.method_25294(x, y, x + w, y + h, on ? withAlpha(GREEN, 0x66) : 0xFF23282A);
        gg.method_25294(x, y, x + w, y + 1, 0x22FFFFFF);
        // The knob slides right when on. For x = 280 it spans 305 to 317 when on and 283 to 295
        // when off, inside the 40-wide track.
        int kx = on ? x + w - 15 : x + 3;
        gg.method_25294(kx, y + 3, kx + 12, y + h - 3, on ? GREEN : 0xFF8A97A6);
    }

    private void drawStepper(class_332 gg, int x, int y, String value, int mouseX, int mouseY) {
        // The minus button sits at x - 44 and the plus at x + 4, with the value centered at x -
        // 12. mouseClicked repeats these offsets from ctrlX() - 4, so both places must change
        // together.
        drawBtn(gg, x - 44, y, "−", mouseX, mouseY);
        gg.method_25300(this.field_22793, "§f" + value, x - 12, y + 4, TEXT);
        drawBtn(gg, x + 4, y, "+", mouseX, mouseY);
    }

    private void drawBtn(class_332 gg, int x, int y, String label, int mouseX, int mouseY) {
        boolean hover = in(mouseX, mouseY, x, y, 16, 16);
        gg.method_25296(x, y, x + 16, y + 16, hover ? 0xFF22331E : 0xFF16201A, 0xFF10160F);
        gg.method_25294(x, y, x + 16, y + 1, 0x22FFFFFF);
        gg.method_25300(this.field_22793, "§a" + label, x + 8, y + 4, GREEN);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button acts. The config controls are tested before Back, and with no
        // config only Back can match.
        if (button == 0) {
            var cfg = CognixStudio.config();
            if (cfg != null) {
                if (in(mouseX, mouseY, ctrlX(), rowY(0) - 1, 40, 16)) {
                    cfg.setBool("highlight.on-death", !cfg.bool("highlight.on-death", true));
                    return true;
                }
                if (in(mouseX, mouseY, ctrlX(), rowY(1) - 1, 40, 16)) {
                    cfg.setBool("highlight.on-damage", !cfg.bool("highlight.on-damage", true));
                    return true;
                }
                if (in(mouseX, mouseY, ctrlX(), rowY(2) - 1, 40, 16)) {
                    cfg.setBool("record.auto", !cfg.bool("record.auto", true));
                    return true;
                }
                int sx = ctrlX() - 4;
                // Each stepper click moves the length by 5 seconds through step.
                if (in(mouseX, mouseY, sx - 44, rowY(3) - 1, 16, 16)) { step(cfg, -5); return true; }
                if (in(mouseX, mouseY, sx + 4,  rowY(3) - 1, 16, 16)) { step(cfg, +5); return true; }
            }
            if (in(mouseX, mouseY, backX(), backY(), 100, 20)) {
                goBack();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void step(Cfg cfg, int delta) {
        // The upper bound is clip.max-seconds but never below 5, so the clamp range is never
        // empty. Examples: 30 + 5 gives 35, 300 + 5 with a max of 300 stays 300, and 7 - 5 gives
        // 2, which is raised to 5.
        int max = Math.max(5, cfg.intv("clip.max-seconds", 300));
        int cur = cfg.intv("clip.default-seconds", 30);
        int next = Math.max(5, Math.min(max, cur + delta));
        // Stored as a string through the generic setter and read back by intv on the next frame.
        cfg.set("clip.default-seconds", String.valueOf(next));
    }

    @Override
    public void method_25419() { goBack(); }

    private void goBack() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Bounds are inclusive on both sides, so a box of width w accepts w + 1 pixel columns.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static int withAlpha(int rgb, int a) {
        // Alpha is clamped to 0..255 and replaces the top byte, so withAlpha(0xFF7EC24B, 0x66)
        // gives 0x667EC24B.
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    private static final int GREEN = 0xFF7EC24B;
    private static final int GOLD = 0xFFCFBB80;
    private static final int TEXT = 0xFFEAF2E6;
    private static final int FAINT = 0xFF6A7663;
}
