/*
 * Shows a centered panel offering two export formats plus Cancel, drawn over the still-visible
 * world. The panel rectangle is fixed in init and stored in fields. Render reuses those fields to
 * paint the dim backdrop, the brand frame and the header, and the superclass then draws the
 * buttons on top. Each format button first clears the current screen and then passes the base path
 * to the matching ClipExporter entry point. Cancel and Esc only clear the screen.
 */
package net.dorlevel.replay.ui;

import java.nio.file.Path;

import net.dorlevel.replay.export.ClipExporter;
import net.dorlevel.replay.voice.client.CogButton;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The export-format picker — a brand-styled panel with a GIF row and an MP4
 * row, each with a faint one-liner. A choice closes the screen and starts
 * that export.
 */
public final class ExportMenuScreen extends class_437 {

    private static final int GREEN = 0xFF7EC24B;
    private static final int GOLD = 0xFFCFBB80;
    private static final int TEXT = 0xFFEAF2E6;
    private static final int FAINT = 0xFF6A7663;
    private static final int PANEL = 0xE0121712;
    private static final int PANEL_LINE = 0xFF2E3A24;

    /**
     * Passed unchanged to whichever ClipExporter call the player picks.
     */
    private final Path base;
    private int panelX, panelY, panelW, panelH;

    public ExportMenuScreen(Path base) {
        super(class_2561.method_43470("Export clip"));
        this.base = base;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        // The panel is a fixed 224 by 118 box centered on screen. The buttons are placed relative
        // to panelY so they stay inside it, with the Cancel row ending at panelY + 106, just above
        // the footer line.
        panelW = 224;
        panelH = 118;
        panelX = cx - panelW / 2;
        panelY = this.field_22790 / 2 - panelH / 2;

        int bw = 196, x = cx - bw / 2, y = panelY + 34;
        this.method_37063(new CogButton(x, y, bw, 22,
                class_2561.method_43470("§aExport GIF §7— quick, small file"), b -> {
            // The screen is cleared before the export call, so this menu is no longer shown once
            // the export begins.
            close();
            ClipExporter.beginGif(base);
        }));
        this.method_37063(new CogButton(x, y + 26, bw, 22,
                class_2561.method_43470("§bExport MP4 §7— video, best quality"), b -> {
            close();
            ClipExporter.beginMp4(base);
        }));
        this.method_37063(new CogButton(cx - 44, y + 54, 88, 18,
                class_2561.method_43470("§7Cancel"), b -> method_25419()));
    }

    private void close() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(null);
        }
    }

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float delta) {
        // no-op: keep the world visible
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float delta) {
        gg.method_25294(0, 0, this.field_22789, this.field_22790, 0xC805080A);              // dim
        gg.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        gg.method_25294(panelX, panelY, panelX + panelW, panelY + 2, GREEN);     // brand top bar
        gg.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, PANEL_LINE);
        gg.method_25294(panelX, panelY, panelX + 1, panelY + panelH, PANEL_LINE);
        gg.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, PANEL_LINE);

        CognixLogo.draw(gg, panelX + 8, panelY + 6, 16);
        gg.method_51439(this.field_22793, class_2561.method_43470("§lEXPORT §aCLIP"), panelX + 28, panelY + 10, TEXT, false);

        // Widgets are drawn after the panel fills so the buttons sit on top of them. The footer
        // text comes last.
        super.method_25394(gg, mouseX, mouseY, delta);
        gg.method_25300(this.field_22793,
                "§8MP4 fetches a video encoder once (~40 MB)",
                this.field_22789 / 2, panelY + panelH - 12, FAINT);
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(null);
        }
    }

    /**
     * Returning false keeps the game from pausing while the picker is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }
}
