/*
 * Builds a paged picker for the microphone or the speaker, chosen by the input flag. Each layout
 * pass reloads the device list, with an empty "system default" entry at the front, and adds up to
 * seven device buttons plus Prev/Next and Cancel. It also works out the panel bounds that
 * rendering reads. Picking a device writes it to the voice config and goes back to the parent
 * screen, and the page number lasts across layout passes.
 */
package net.dorlevel.replay.voice.client;

import java.util.ArrayList;
import java.util.List;

import net.dorlevel.replay.ui.CognixLogo;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Modal device picker — a small panel listing the available capture or playback
 *  devices. Picking one stores it and returns to the parent screen. */
public final class VoiceDeviceScreen extends class_437 {
    private static final int GREEN = 0xFF7EC24B, GOLD = 0xFFCFBB80, TEXT = 0xFFEAF2E6,
            FAINT = 0xFF6A7663, PANEL = 0xE0121712, PANEL_LINE = 0xFF2E3A24;
    private final class_437 parent;
    private final boolean input;
    /**
     * Index 0 is always the empty default entry, so the size is at least 1; render uses a size of
     * 1 to show the "only default" notice.
     */
    private List<String> devices = new ArrayList<>();
    private int page;

    /**
     * Set during layout and read in rendering; until layout runs they stay 0.
     */
    private int panelX, panelY, panelW, panelH;
    private static final int PER_PAGE = 7;

    public VoiceDeviceScreen(class_437 parent, boolean input) {
        super(class_2561.method_43470(input ? "Select microphone" : "Select speaker"));
        this.parent = parent;
        this.input = input;
    }

    private VoiceConfig vc() { return ClientVoice.cfg(); }

    @Override
    protected void method_25426() {
        VoiceConfig vc = vc();
        int cx = this.field_22789 / 2;
        devices = new ArrayList<>();
        // The empty string matches a config value of "", so the default row gets the check mark
        // when nothing specific is stored.
        devices.add("");                                  // first entry = system default
        devices.addAll(input ? MicCapture.listInputDevices() : VoicePlayback.listOutputDevices());

        int bw = 300, bh = 18, dy = 21;
        panelW = bw + 16;
        panelX = cx - panelW / 2;
        panelY = 24;

        String cur = input ? vc.inputDevice() : vc.outputDevice();
        // Page 1 gives start 7, so entries 7 to 13 are shown if they exist.
        int start = page * PER_PAGE;
        int y = panelY + 30;
        int shown = 0;
        for (int i = 0; i < PER_PAGE && start + i < devices.size(); i++) {
            String dev = devices.get(start + i);
            boolean selected = dev.equals(cur);
            String label = (selected ? "§a✔ " : "§f") + (dev.isEmpty() ? "System default" : fit(dev));
            method_37063(new CogButton(cx - bw / 2, y + i * dy, bw, bh, class_2561.method_43470(label), b -> {
                // dev and vc are captured from this layout pass, so the click stores exactly the
                // string the row showed before truncation.
                if (input) vc.setInputDevice(dev); else vc.setOutputDevice(dev);
                if (this.field_22787 != null) this.field_22787.method_1507(parent);
            }));
            shown++;
        }
        // The list keeps at least one row of height even when a page shows nothing; with 3 rows,
        // listBottom = 54 + 63 = 117.
        int listBottom = y + Math.max(1, shown) * dy;

        if (devices.size() > PER_PAGE) {
            method_37063(new CogButton(cx - bw / 2, listBottom + 2, 60, 16,
                class_2561.method_43470("◀ Prev"), b -> { if (page > 0) { page--; this.method_41843(); } }));
            method_37063(new CogButton(cx + bw / 2 - 60, listBottom + 2, 60, 16,
                class_2561.method_43470("Next ▶"), b -> { if ((page + 1) * PER_PAGE < devices.size()) { page++; this.method_41843(); } }));
            listBottom += 20;
        }
        method_37063(new CogButton(cx - 50, listBottom + 6, 100, 16, class_2561.method_43470("§lCancel"),
            b -> method_25419()));

        // The panel ends 6 px below the Cancel button; with 3 rows and no paging, panelH = 117 +
        // 22 - 24 + 6 = 121.
        panelH = (listBottom + 6 + 16) - panelY + 6;
    }

    /**
     * Names over 46 characters are cut to 46 and get an ellipsis.
     */
    private String fit(String s) { return s.length() > 46 ? s.substring(0, 46) + "…" : s; }

    @Override public void method_25420(class_332 g, int mx, int my, float pt) { /* render() paints its own backdrop */ }

    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF05080A);                        // backdrop
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 2, GREEN);
        g.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, PANEL_LINE);
        g.method_25294(panelX, panelY, panelX + 1, panelY + panelH, PANEL_LINE);
        g.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, PANEL_LINE);
        CognixLogo.draw(g, this.field_22789 / 2 - 78, panelY + 4, 18);
        g.method_51439(this.field_22793,
            class_2561.method_43470("§l" + (input ? "SELECT MICROPHONE" : "SELECT SPEAKER")),
            this.field_22789 / 2 - 54, panelY + 8, TEXT, false);
        // The buttons are drawn after the panel fill, so they sit on top of it.
        super.method_25394(g, mx, my, pt);
        if (devices.size() <= 1)
            g.method_25300(this.field_22793, "§7Only the system default was found",
                this.field_22789 / 2, panelY + panelH - 30, FAINT);
    }

    /**
     * Closing always returns to the parent screen and stores nothing.
     */
    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(parent); }
}
