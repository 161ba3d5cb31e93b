/*
 * Draws the voice overlay each frame from ClientVoice state. While you talk, a level meter appears
 * at the bottom left. A top-right panel appears only when someone was heard in the last 500 ms or
 * you are talking, muted or deafened. Your own status row comes first, then the other talkers
 * sorted by name, and the panel height grows by one row per entry.
 */
package net.dorlevel.replay.voice.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** HUD overlay: a top-right panel listing who is talking right now (heard within the
 *  last 500 ms) plus your own mic state, and level bars at the bottom-left while you talk. */
public final class VoiceHud {
    private static final int GREEN = 0xFF7EC24B, GOLD = 0xFFCFBB80, TEXT = 0xFFEAF2E6,
            FAINT = 0xFF6A7663, PANEL = 0xB0000000;

    private VoiceHud() {}

    public static void render(class_332 g, int w, int h) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn when there is no local player or voice is off.
        if (mc.field_1724 == null || !ClientVoice.enabled()) return;
        long now = System.currentTimeMillis();

        // —— others heard within the last 500 ms ——
        List<ClientVoice.SpeakerInfo> talkers = new ArrayList<>();
        for (ClientVoice.SpeakerInfo si : ClientVoice.speakers().values())
            if (now - si.lastHeard < 500) talkers.add(si);
        // Sorting ignores case so the row order does not jump between frames.
        talkers.sort((a, b) -> a.name.compareToIgnoreCase(b.name));

        boolean selfTalk = ClientVoice.isTalking();
        boolean muted = ClientVoice.isMuted();
        boolean deaf = ClientVoice.isDeafened();

        // —— level bars while you are talking ——
        if (selfTalk) {
            double lvl = ClientVoice.talkLevel();
            // A level of 0 gives 1 bar, 0.5 gives 4 and 1.0 gives 7. Bar i is 2 + 2i px tall,
            // bottom-aligned at baseY + 14 and 4 px apart.
            int bars = 1 + (int) Math.round(lvl * 6);
            int bx = 8, baseY = h - 30;
            for (int i = 0; i < bars; i++) {
                int bh = 2 + i * 2;
                g.method_25294(bx + i * 4, baseY + (14 - bh), bx + i * 4 + 3, baseY + 14, GREEN);
            }
            // The label starts 4 px past the last bar, so it moves right as the level rises.
            g.method_51439(mc.field_1772, class_2561.method_43470("§a▶ Talking"), bx + bars * 4 + 4, baseY + 4, GREEN, false);
        }

        if (talkers.isEmpty() && !selfTalk && !muted && !deaf) return;

        int rowH = 11;
        // Your row counts once even if more than one of the three states is set.
        int rows = talkers.size() + (selfTalk || muted || deaf ? 1 : 0);
        // Two talkers plus your row gives 14 + 33 + 4 = 51 px.
        int panelW = 128, panelH = 14 + rows * rowH + 4;
        int x = w - panelW - 6, y = 6;
        g.method_25294(x, y, x + panelW, y + panelH, PANEL);
        g.method_25294(x, y, x + panelW, y + 1, GREEN);
        g.method_51439(mc.field_1772, class_2561.method_43470("§lVoice"), x + 6, y + 4, GOLD, false);
        g.method_51439(mc.field_1772, class_2561.method_43470(deaf ? "§c⊘" : "§a♪"), x + panelW - 14, y + 4, TEXT, false);

        int ry = y + 14;
        if (selfTalk || muted || deaf) {
            String label; int dot;
            // Deafened outranks muted, and muted outranks talking, so only one state label shows.
            if (deaf) { label = "§7Deafened"; dot = 0xFFE05555; }
            else if (muted) { label = "§7Mic muted"; dot = 0xFFE0B050; }
            else { label = "§fYou"; dot = GREEN; }
            drawRow(g, mc, x, ry, panelW, dot, label, selfIndicator());
            ry += rowH;
        }
        for (ClientVoice.SpeakerInfo si : talkers) {
            // A speaker at about zero volume gets a faint dot instead of green.
            int dot = si.volume <= 0.0001 ? FAINT : GREEN;
            String name = (si.name == null || si.name.isBlank()) ? "Player" : si.name;
            // Blank names show as "Player", and long names are cut to 14 characters to fit the 128
            // px panel.
            if (name.length() > 14) name = name.substring(0, 14);
            String tag = si.global ? "§b◉" : "§7◈";
            drawRow(g, mc, x, ry, panelW, dot, "§f" + name, tag);
            ry += rowH;
        }
    }

    /** icon for your own row: ◉ when talking globally, ◈ when proximity-only */
    private static String selfIndicator() {
        VoiceConfig vc = ClientVoice.cfg();
        // A missing config gives an empty tag, which drawRow skips.
        if (vc == null) return "";
        if (ClientVoice.globalAllowed() && !vc.proximity()) return "§b◉";
        return "§7◈";
    }

    private static void drawRow(class_332 g, class_310 mc, int x, int ry, int panelW, int dot,
                                String label, String rightTag) {
        g.method_25294(x + 6, ry + 2, x + 9, ry + 5, dot);
        g.method_51439(mc.field_1772, class_2561.method_43470(label), x + 14, ry, TEXT, false);
        if (rightTag != null && !rightTag.isEmpty()) {
            // The tag is right-aligned by measuring its width, so it ends 6 px from the panel
            // edge.
            int tw = mc.field_1772.method_1727(rightTag);
            g.method_51439(mc.field_1772, class_2561.method_43470(rightTag), x + panelW - tw - 6, ry, FAINT, false);
        }
    }
}
