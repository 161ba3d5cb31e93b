/*
 * Builds a two-tab voice settings panel from the current VoiceConfig, laying out widgets for the
 * Audio or the Players tab. Each widget callback changes the config and then calls method_41843,
 * so method_25426 runs again and recomputes its labels. Layout fields such as panel size, meter
 * position and doneY are written during that build and read by method_25394, so drawing depends on
 * a build having run first. The tick method polls ClientVoice.loopbackState and calls method_41843
 * whenever the state changes, which swaps the mic test buttons. The mic preview is begun on every
 * build and ended by method_25419 and method_25432.
 */
package net.dorlevel.replay.voice.client;

import java.util.ArrayList;
import java.util.List;

import net.dorlevel.replay.ClientBootstrap;
import net.dorlevel.replay.ui.CognixLogo;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Cognix-styled voice settings panel with audio and player tabs and a live mic test.
 */
public final class VoiceSettingsScreen extends class_437 {
    private static final int GREEN = 0xFF7EC24B;
    private static final int GOLD = 0xFFCFBB80;
    private static final int TEXT = 0xFFEAF2E6;
    private static final int FAINT = 0xFF6A7663;
    private static final int PANEL = 0xE0121712;
    private static final int PANEL_LINE = 0xFF2E3A24;

    /**
     * Indexed by vc.effect(), so the effect value must stay within 0..5; the effect toggle cycles
     * with modulo the array length, so six presses bring it back to the start.
     */
    private static final String[] EFFECTS = { "None", "Radio", "Cave", "Deep", "Chipmunk", "Monster" };

    private final class_437 parent;
    /**
     * tab and page are instance fields, so they keep their values across rebuilds; page is used
     * only by the Players tab.
     */
    private int tab; // 0 Audio, 1 Players
    private int page;

    /**
     * Written by the init methods and read in method_25394; initPlayers sets meterY to -1 so the
     * meter block is skipped.
     */
    private int meterX, meterY, meterW, doneY, panelX, panelY, panelW, panelH;
    /**
     * Snapshot taken in initPlayers; method_25394 reads this same list, so drawn names line up
     * with the row buttons until the next build.
     */
    private List<ClientVoice.Ref> roster = new ArrayList<>();

    public VoiceSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Cognix Voice"));
        this.parent = parent;
    }

    /**
     * May return null; both method_25426 and method_25394 check for null and show a fallback
     * instead of tab content.
     */
    private VoiceConfig vc() { return ClientVoice.cfg(); }

    @Override
    protected void method_25426() {
        VoiceConfig vc = vc();
        // Runs on every build, including the rebuilds triggered by buttons and by the tick, not
        // only when the screen first opens.
        ClientVoice.beginMicPreview();
        int cx = this.field_22789 / 2;
        panelW = 324;
        panelX = cx - panelW / 2;
        panelY = 8;

        this.method_37063(new CogButton(cx - 104, panelY + 22, 100, 15,
                tabLabel("Audio", tab == 0), b -> { tab = 0; this.method_41843(); }));
        this.method_37063(new CogButton(cx + 4, panelY + 22, 100, 15,
                tabLabel("Players", tab == 1), b -> { tab = 1; this.method_41843(); }));

        // With no config, no tab widgets are added and doneY is set to a fixed 80.
        if (vc == null) { doneY = 80; }
        else if (tab == 0) initAudio(vc, cx);
        else initPlayers(vc, cx);

        // Keeps Done at least 20 pixels above the bottom edge: a height of 240 with doneY 260
        // gives 220. panelH then covers the button plus a margin, e.g. 220 + 20 - 8 + 4 = 236.
        doneY = Math.min(doneY, this.field_22790 - 20);
        panelH = (doneY + 20) - panelY + 4;

        this.method_37063(new CogButton(cx - 50, doneY, 100, 16,
                class_2561.method_43470("§lDone"), b -> this.method_25419()));
    }

    // ── AUDIO ──────────────────────────────────────────────────────────
    private void initAudio(VoiceConfig vc, int cx) {
        // Two 150-wide columns: the left one ends at cx-4 and the right one starts at cx+4,
        // leaving an 8-pixel gap; rows are 16 apart for 15-high buttons.
        final int bw = 150, bh = 15, dy = 16;
        int left = cx - 154, right = cx + 4;
        int y = panelY + 42;

        int ly = y;
        addToggle(left, ly, bw, bh, "Voice: " + onOff(vc.enabled()), () -> vc.setEnabled(!vc.enabled())); ly += dy;
        String key = ClientBootstrap.pttKeyName();
        String modeLabel = !vc.pushToTalk() ? "Mode: §fVoice activation"
                : vc.pttToggle() ? "Mode: §fPTT toggle §7[" + key + "]"
                                 : "Mode: §fPTT hold §7[" + key + "]";
        // Cycles through three modes in order: voice activation, then PTT hold, then PTT toggle,
        // then back to voice activation.
        addToggle(left, ly, bw, bh, modeLabel, () -> {
            if (!vc.pushToTalk()) { vc.setPushToTalk(true); vc.setPttToggle(false); }
            else if (!vc.pttToggle()) { vc.setPttToggle(true); }
            else { vc.setPushToTalk(false); vc.setPttToggle(false); }
        }); ly += dy;
        String chanLabel = ClientVoice.globalAllowed()
                ? "Channel: " + (vc.proximity() ? "Proximity" : "§bGlobal")
                : "Channel: Proximity §8(OP)";
        // When global voice is not allowed, the button still shows and triggers a rebuild, but
        // proximity is left unchanged.
        addToggle(left, ly, bw, bh, chanLabel,
                () -> { if (ClientVoice.globalAllowed()) vc.setProximity(!vc.proximity()); }); ly += dy;
        addToggle(left, ly, bw, bh, "Occlusion: " + onOff(vc.occlusion()), () -> vc.setOcclusion(!vc.occlusion())); ly += dy;
        addToggle(left, ly, bw, bh, "Effect: §f" + EFFECTS[vc.effect()], () -> vc.setEffect((vc.effect() + 1) % EFFECTS.length)); ly += dy;
        addToggle(left, ly, bw, bh, "Noise suppression: " + onOff(vc.noiseSuppression()), () -> vc.setNoiseSuppression(!vc.noiseSuppression())); ly += dy;
        addToggle(left, ly, bw, bh, "Echo reduction: " + onOff(vc.echoReduction()), () -> vc.setEchoReduction(!vc.echoReduction())); ly += dy;
        addToggle(left, ly, bw, bh, "Loss concealment: " + onOff(vc.plc()), () -> vc.setPlc(!vc.plc())); ly += dy;
        int leftEnd = ly;

        int ry = y;
        // Each slider writes straight into vc through its setter; the two doubles are the range,
        // e.g. 0 to 2 for master volume.
        this.method_37063(new CogSlider(right, ry, bw, bh, "Master vol", vc.masterVolume(), 0.0, 2.0, vc::setMasterVolume, true)); ry += dy;
        this.method_37063(new CogSlider(right, ry, bw, bh, "Mic gain", vc.micGain(), 0.0, 4.0, vc::setMicGain, true)); ry += dy;
        // Only present in voice activation mode, so under push-to-talk the right column is one row
        // shorter.
        if (!vc.pushToTalk()) {
            this.method_37063(new CogSlider(right, ry, bw, bh, "Activation", vc.activationThreshold(), 0.005, 0.5, vc::setActivationThreshold, false)); ry += dy;
        }
        // The slider works in kbps: a stored 24000 shows as 24.0, and a slider value of 32.6 is
        // written back as 32600.
        this.method_37063(new CogSlider(right, ry, bw, bh, "Quality kbps", vc.bitrate() / 1000.0, 8.0, 48.0,
                v -> vc.setBitrate((int) Math.round(v * 1000)), true)); ry += dy;
        // Opens a VoiceDeviceScreen with this screen as its parent, passing true from the Mic
        // button and false from the Speaker button.
        this.method_37063(new CogButton(right, ry, bw, bh,
                class_2561.method_43470("Mic: §f" + shortDev(vc.inputDevice())), b -> {
                    if (this.field_22787 != null)
                        this.field_22787.method_1507(new VoiceDeviceScreen(this, true));
                })); ry += dy;
        this.method_37063(new CogButton(right, ry, bw, bh,
                class_2561.method_43470("Speaker: §f" + shortDev(vc.outputDevice())), b -> {
                    if (this.field_22787 != null)
                        this.field_22787.method_1507(new VoiceDeviceScreen(this, false));
                })); ry += dy;
        // Quick mic mute and deafen toggles
        this.method_37063(new CogButton(right, ry, (bw - 4) / 2, bh,
                class_2561.method_43470(vc.muted() ? "§eMic muted" : "Mic on"), b -> { vc.setMuted(!vc.muted()); this.method_41843(); }));
        // Each half is (150-4)/2 = 73 wide and the second starts 77 pixels to the right, so both
        // fit the 150 column with a 4-pixel gap.
        this.method_37063(new CogButton(right + (bw - 4) / 2 + 4, ry, (bw - 4) / 2, bh,
                class_2561.method_43470(vc.deafened() ? "§eDeafened" : "Hearing"), b -> { ClientVoice.toggleDeafen(); this.method_41843(); }));
        // Steps past the shared mute and deafen row so that rightEnd falls below it.
        ry += dy;
        int rightEnd = ry;

        // Full-width mic test + live meter
        int contentBottom = Math.max(leftEnd, rightEnd);
        // Spans both columns: (cx+4+150) - (cx-154) = 308 pixels.
        int fullW = (right + bw) - left;
        int ls = ClientVoice.loopbackState(); // 1 recording, 3 recorded, 4 playing raw, 5 playing as others
        int testRows = 1;
        if (ls == 3) { // recorded — two playback modes plus simulation options
            testRows = 2;
            // Three buttons share fullW with two 4-pixel gaps: third = (308-8)/3 = 100, and the
            // last button takes the remainder, 308 - 208 = 100, so any rounding loss goes to it.
            int third = (fullW - 8) / 3;
            this.method_37063(new CogButton(left, contentBottom, third, bh,
                    class_2561.method_43470("§a▶ Raw"), b -> ClientVoice.playMicTestRaw()));
            this.method_37063(new CogButton(left + third + 4, contentBottom, third, bh,
                    class_2561.method_43470("§b▶ As others"), b -> ClientVoice.playMicTestOpus()));
            this.method_37063(new CogButton(left + 2 * (third + 4), contentBottom, fullW - 2 * (third + 4), bh,
                    class_2561.method_43470("§7↻ Again"), b -> ClientVoice.startMicTest()));
            int half = (fullW - 4) / 2;
            String proxLabel = "Sim distance: "
                    + (vc.testProximity() == 0 ? "§7Off" : vc.testProximity() == 1 ? "§eNear" : "§eFar");
            // Simulated distance cycles 0, 1, 2 through modulo 3, shown as Off, Near and Far.
            this.method_37063(new CogButton(left, contentBottom + dy, half, bh,
                    class_2561.method_43470(proxLabel), b -> { vc.setTestProximity((vc.testProximity() + 1) % 3); this.method_41843(); }));
            this.method_37063(new CogButton(left + half + 4, contentBottom + dy, fullW - half - 4, bh,
                    class_2561.method_43470("Sim packet loss: " + onOff(vc.testLoss())), b -> { vc.setTestLoss(!vc.testLoss()); this.method_41843(); }));
        } else if (ls == 1 || ls == 4 || ls == 5) {
            String t = ls == 1 ? "§6● Recording… speak now" : ls == 4 ? "§b▶ Playing raw…" : "§b▶ Playing as others…";
            // A status-only button: it has an empty handler and field_22763 set to false on the
            // returned widget.
            this.method_37063(new CogButton(left, contentBottom, fullW, bh,
                    class_2561.method_43470(t), b -> {})).field_22763 = false;
        } else {
            // Any other state, including values not named above, shows the start-test button.
            this.method_37063(new CogButton(left, contentBottom, fullW, bh,
                    class_2561.method_43470("§a♪ Test mic — record & hear yourself"), b -> ClientVoice.startMicTest()));
        }
        meterX = left; meterW = fullW;
        // Leaves 12 pixels for the caption; with two test rows and contentBottom 186, meterY = 186
        // + 32 + 12 = 230, and Done goes 22 lower at 252.
        meterY = contentBottom + testRows * dy + 12;
        doneY = meterY + 22;
    }

    // ── PLAYERS ────────────────────────────────────────────────────────
    private void initPlayers(VoiceConfig vc, int cx) {
        // Fetched on each build, so the list and the page count follow players joining or leaving.
        roster = ClientVoice.roster();
        int perPage = 8, rowH = 20, bh = 16;
        int y = panelY + 50;
        // When the roster shrinks, the page is pulled back to its last one.
        page = Math.min(page, Math.max(0, (roster.size() - 1) / perPage));
        // With 17 players on page 3, the last page is (17-1)/8 = 2, so page drops to 2 and start
        // becomes 16; an empty roster gives -1/8 = 0 because Java division truncates.
        int start = page * perPage;
        for (int i = 0; i < perPage && start + i < roster.size(); i++) {
            ClientVoice.Ref r = roster.get(start + i);
            int ry = y + i * rowH;
            // cur is captured when the row is built, so a click adjusts from that value; the
            // rebuild then captures the new volume for the next click.
            double cur = vc.playerVolume(r.uuid);
            this.method_37063(new CogButton(cx - 42, ry, 18, bh, class_2561.method_43470("−"),
                    b -> { vc.setPlayerVolume(r.uuid, cur - 0.1); this.method_41843(); }));
            this.method_37063(new CogButton(cx - 22, ry, 18, bh, class_2561.method_43470("+"),
                    b -> { vc.setPlayerVolume(r.uuid, cur + 0.1); this.method_41843(); }));
            // Volumes at or below 0.0001 count as muted, and unmuting always sets 1.0 rather than
            // an earlier level.
            this.method_37063(new CogButton(cx + 90, ry, 64, bh,
                    class_2561.method_43470(cur <= 0.0001 ? "§7unmute" : "§7mute"),
                    b -> { vc.setPlayerVolume(r.uuid, cur <= 0.0001 ? 1.0 : 0.0); this.method_41843(); }));
        }
        // An empty roster still reserves one row, which method_25394 fills with the no-players
        // message.
        int listBottom = y + Math.min(perPage, Math.max(1, roster.size())) * rowH;
        if (roster.size() > perPage) {
            this.method_37063(new CogButton(cx - 104, listBottom + 2, 100, 16,
                    class_2561.method_43470("◀ Prev"), b -> { if (page > 0) { page--; this.method_41843(); } }));
            this.method_37063(new CogButton(cx + 4, listBottom + 2, 100, 16,
                    class_2561.method_43470("Next ▶"), b -> { if ((page + 1) * perPage < roster.size()) { page++; this.method_41843(); } }));
            listBottom += 20;
        }
        meterY = -1; // no mic test on this tab
        doneY = listBottom + 8;
    }

    /**
     * Wraps a plain Runnable so every toggle calls method_41843 after changing the config,
     * refreshing its label.
     */
    private void addToggle(int x, int y, int w, int h, String label, Runnable onClick) {
        this.method_37063(new CogButton(x, y, w, h, class_2561.method_43470(label),
                b -> { onClick.run(); this.method_41843(); }));
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float pt) {
        // Backdrop is drawn manually in method_25394; the default one is skipped.
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float pt) {
        // Later fills cover earlier ones: the full-screen backdrop, the panel body, a 2-pixel top
        // bar, then one-pixel bottom, left and right edges.
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF05080A);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 2, GREEN);
        g.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, PANEL_LINE);
        g.method_25294(panelX, panelY, panelX + 1, panelY + panelH, PANEL_LINE);
        g.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, PANEL_LINE);
        class_2561 title = class_2561.method_43470("§lCOGNIX §a§lVOICE");
        int logo = 16, gap = 5;
        int tw = this.field_22793.method_27525(title);
        // Centres logo, gap and title as one group; the title starts logo + gap = 21 pixels after
        // hx.
        int hx = this.field_22789 / 2 - (logo + gap + tw) / 2;
        CognixLogo.draw(g, hx, panelY + 5, logo);
        g.method_51439(this.field_22793, title, hx + logo + gap, panelY + 9, TEXT, false);

        // Runs after the panel fills so the widgets draw over them, and before the meter and
        // player text.
        super.method_25394(g, mouseX, mouseY, pt);

        VoiceConfig vc = vc();
        if (vc == null) {
            g.method_25300(this.field_22793, "§7Voice not initialised", this.field_22789 / 2, 64, FAINT);
            return;
        }

        // meterY > 0 screens out the -1 that the Players tab leaves behind.
        if (tab == 0 && meterY > 0) {
            // The level is scaled by 3 and capped at 1, so 0.2 fills 60% of the bar and anything
            // above one third fills all of it.
            double level = Math.min(1.0, ClientVoice.micLevel() * 3.0);
            boolean talk = ClientVoice.isTalking();
            g.method_51433(this.field_22793, "§6Mic test", meterX, meterY - 10, GOLD, false);
            if (talk) {
                // The talking square grows from 3 pixels with talkLevel; at 0.5 it is 3 + 3 = 6
                // pixels.
                int s = 3 + (int) (ClientVoice.talkLevel() * 7);
                int gx = meterX + 44, gy = meterY - 9;
                g.method_25294(gx, gy, gx + s, gy + s, GREEN);
                g.method_51433(this.field_22793, "§atalking", gx + 12, meterY - 10, GREEN, false);
            }
            g.method_25294(meterX, meterY, meterX + meterW, meterY + 7, 0xFF0E120C);
            g.method_25294(meterX, meterY, meterX + (int) (meterW * level), meterY + 7, talk ? GREEN : 0xFF4A6B32);
            if (!vc.pushToTalk()) {
                // Uses the same ×3 scale as the level bar so the mark lines up with it: a
                // threshold of 0.1 on a 308-wide meter sits 92 pixels in, and Math.min holds
                // larger thresholds such as 0.5 at the right end.
                int tx = Math.min(meterX + meterW, meterX + (int) (meterW * (vc.activationThreshold() * 3.0)));
                g.method_25294(tx, meterY - 2, tx + 1, meterY + 9, GOLD);
            }
            int ls = ClientVoice.loopbackState();
            String mic;
            if (ls == 1) mic = "§6● Recording — speak now (4s)…";
            else if (ls == 3) mic = "§eRecorded — pick §aRaw §7(your mic) or §bAs others §7(Opus + effect)";
            else if (ls == 4) mic = "§b▶ Playing raw — your mic untouched…";
            else if (ls == 5) mic = "§b▶ Playing exactly how others hear you…";
            else if (ClientVoice.micRunning()
                    && ClientVoice.micAvailable())
                mic = ClientVoice.enabled()
                        ? "§aVoice ready — talk to test" : "§aMic working §7(server has no voice yet)";
            else if (ClientVoice.hasMicDevice())
                mic = "§eMic found — opening…";
            else mic = "§cNo microphone detected";
            // Status is chosen by priority: loopback states first, then a running and available
            // mic, then a detected device, and otherwise the no-microphone message.
            g.method_51433(this.field_22793, mic, meterX, meterY + 11, TEXT, false);
        } else if (tab == 1) {
            // Repeats the constants from initPlayers so these rows line up with its buttons; a
            // change to one must be made in both.
            int cx = this.field_22789 / 2, perPage = 8, rowH = 20, y = panelY + 50;
            int start = page * perPage;
            g.method_51433(this.field_22793, "§6Player volumes", cx - 154, panelY + 40, GOLD, false);
            if (roster.isEmpty()) g.method_51433(this.field_22793, "§7No other players online", cx - 154, y + 4, FAINT, false);
            for (int i = 0; i < perPage && start + i < roster.size(); i++) {
                ClientVoice.Ref r = roster.get(start + i);
                int ry = y + i * rowH;
                double v = vc.playerVolume(r.uuid);
                // Cut to 16 characters with no ellipsis, unlike shortDev.
                String name = r.name.length() > 16 ? r.name.substring(0, 16) : r.name;
                // Volume is shown as a rounded percentage, e.g. 1.5 shows as 150%.
                String pct = v <= 0.0001 ? "§8muted" : (int) Math.round(v * 100) + "%";
                g.method_51433(this.field_22793, "§f" + name, cx - 154, ry + 5, TEXT, false);
                g.method_51433(this.field_22793, pct, cx + 4, ry + 5, v <= 0.0001 ? FAINT : GREEN, false);
            }
        }
    }

    /**
     * Starts at -99 so the first tick normally sees a different state and triggers one rebuild.
     */
    private int lastLoop = -99;
    @Override public void method_25393() {
        // Rebuild widgets when the loopback state changes (label + button set differ)
        int ls = ClientVoice.loopbackState();
        if (ls != lastLoop) { lastLoop = ls; this.method_41843(); }
    }

    /**
     * Clears the recorded test and ends the preview before returning to the parent; if field_22787
     * is null, the screen is not switched but the cleanup has already run.
     */
    @Override public void method_25419() {
        ClientVoice.clearMicTest();
        ClientVoice.endMicPreview();
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    /**
     * Also ends the preview here, so leaving by a path other than method_25419 still stops it.
     */
    @Override public void method_25432() { ClientVoice.endMicPreview(); }

    private static class_2561 tabLabel(String name, boolean active) {
        return class_2561.method_43470(active ? "§a§l" + name : "§7" + name);
    }
    private static String onOff(boolean b) { return b ? "§aOn" : "§7Off"; }
    /**
     * Null or empty names show "Default"; names longer than 16 characters are cut to 16 plus an
     * ellipsis.
     */
    private static String shortDev(String d) {
        if (d == null || d.isEmpty()) return "Default";
        return d.length() > 16 ? d.substring(0, 16) + "…" : d;
    }
}
