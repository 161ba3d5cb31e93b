/*
 * Wires the client side of the replay mod: it registers key bindings and hooks Fabric client tick,
 * connection and screen events, then builds the recording engine, config and clip folder lazily on
 * the first client tick and shares them through static fields. Each tick routes input either to
 * the replay session's camera and playback controls or, outside a replay, to recording capture,
 * voice controls, clip-save keys and death or big-hit highlights. Clip saves are queued through
 * volatile fields and carried out in onHudPost together with a framebuffer thumbnail. A saved clip
 * can trigger a JSON POST on a single background thread. The static accessors return null until
 * the first tick has run setup.
 */
package net.dorlevel.replay;

import net.dorlevel.replay.export.ClipExporter;
import net.dorlevel.replay.export.StripCapture;
import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.RecordingEngine;
import net.dorlevel.replay.ui.ExportMenuScreen;
import net.dorlevel.replay.ui.ReplayBrowserScreen;
import net.dorlevel.replay.ui.ReplaysButton;
import net.dorlevel.replay.voice.client.ClientVoiceNet;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric calls onInitializeClient on one instance; its instance fields hold per-world highlight
 * state, while the statics are read by HUD hooks and other classes.
 */
public final class ClientBootstrap implements ClientModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio");

    /**
     * Every binding gets the translation key "key.cognixstudio." plus the id, the same input-type
     * constant and the same category, so only the id and default key code differ.
     */
    private static net.minecraft.class_304 key(String id, int keyCode) {
        return new net.minecraft.class_304("key.cognixstudio." + id, net.minecraft.class_3675.class_307.field_1668,
                keyCode, "key.categories.cognixstudio");
    }

    public static final net.minecraft.class_304 SAVE_CLIP_KEY      = key("save_clip",      GLFW.GLFW_KEY_F8);
    public static final net.minecraft.class_304 OPEN_BROWSER_KEY   = key("open_browser",   GLFW.GLFW_KEY_F9);
    public static final net.minecraft.class_304 FREECAM_KEY        = key("free_cam",       GLFW.GLFW_KEY_F6);
    public static final net.minecraft.class_304 PAUSE_KEY          = key("pause",          GLFW.GLFW_KEY_K);
    public static final net.minecraft.class_304 SKIP_FWD_KEY       = key("skip_fwd",       GLFW.GLFW_KEY_RIGHT);
    public static final net.minecraft.class_304 SKIP_BACK_KEY      = key("skip_back",      GLFW.GLFW_KEY_LEFT);
    public static final net.minecraft.class_304 SPEED_DOWN_KEY     = key("speed_down",     GLFW.GLFW_KEY_COMMA);
    public static final net.minecraft.class_304 SPEED_UP_KEY       = key("speed_up",       GLFW.GLFW_KEY_PERIOD);
    public static final net.minecraft.class_304 KF_ADD_KEY         = key("kf_add",         GLFW.GLFW_KEY_N);
    public static final net.minecraft.class_304 KF_CLEAR_KEY       = key("kf_clear",       GLFW.GLFW_KEY_C);
    public static final net.minecraft.class_304 PATH_TOGGLE_KEY    = key("path_toggle",    GLFW.GLFW_KEY_M);
    public static final net.minecraft.class_304 ROLL_LEFT_KEY      = key("roll_left",      GLFW.GLFW_KEY_Z);
    public static final net.minecraft.class_304 ROLL_RIGHT_KEY     = key("roll_right",     GLFW.GLFW_KEY_X);
    public static final net.minecraft.class_304 FOV_DOWN_KEY       = key("fov_down",       GLFW.GLFW_KEY_LEFT_BRACKET);
    public static final net.minecraft.class_304 FOV_UP_KEY         = key("fov_up",         GLFW.GLFW_KEY_RIGHT_BRACKET);
    public static final net.minecraft.class_304 TIMELINE_KEY       = key("timeline",       GLFW.GLFW_KEY_G);
    public static final net.minecraft.class_304 REC_PATH_KEY       = key("rec_path",       GLFW.GLFW_KEY_B);
    public static final net.minecraft.class_304 PREV_CLIP_KEY      = key("prev_clip",      GLFW.GLFW_KEY_PAGE_UP);
    public static final net.minecraft.class_304 NEXT_CLIP_KEY      = key("next_clip",      GLFW.GLFW_KEY_PAGE_DOWN);
    public static final net.minecraft.class_304 EXPORT_KEY         = key("export",         GLFW.GLFW_KEY_O);
    public static final net.minecraft.class_304 VOICE_PTT_KEY      = key("voice_ptt",      GLFW.GLFW_KEY_V);
    public static final net.minecraft.class_304 VOICE_MUTE_KEY     = key("voice_mute",     GLFW.GLFW_KEY_HOME);
    public static final net.minecraft.class_304 VOICE_DEAFEN_KEY   = key("voice_deafen",   GLFW.GLFW_KEY_END);
    public static final net.minecraft.class_304 VOICE_MENU_KEY     = key("voice_menu",     GLFW.GLFW_KEY_J);
    /**
     * GLFW_KEY_UNKNOWN leaves whisper and shout without a default key until the player binds them.
     */
    public static final net.minecraft.class_304 VOICE_WHISPER_KEY  = key("voice_whisper",  GLFW.GLFW_KEY_UNKNOWN);
    public static final net.minecraft.class_304 VOICE_SHOUT_KEY    = key("voice_shout",    GLFW.GLFW_KEY_UNKNOWN);

    /**
     * ENGINE, CFG and BASE stay null until doSetup runs on the first client tick, which is why
     * each user of them checks for null.
     */
    private static RecordingEngine ENGINE;
    private static Cfg CFG;
    private static java.nio.file.Path BASE;
    /**
     * Set once the first capture failure is logged, so later failures in the same process stay
     * silent.
     */
    private static boolean recordWarned;

    /**
     * requestClip writes seconds, title and reason before setting this flag, so onHudPost, which
     * tests the flag first, reads a complete request; if two requests arrive before a render, only
     * the later one is saved.
     */
    private static volatile boolean savePending;
    private static volatile int saveSecs;
    private static volatile String saveTitle;
    private static volatile String saveReason;

    /**
     * Single worker for background network IO (Cognix clip notifications). Daemon thread so it never blocks JVM
     * exit.
     */
    private final java.util.concurrent.ExecutorService httpExec = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        // A single named thread runs notification tasks one at a time in submission order.
        Thread t = new Thread(r, "CognixStudio-net");
        t.setDaemon(true);
        return t;
    });

    /**
     * Guards doSetup so it runs on the first tick only.
     */
    private boolean setupDone;
    /**
     * Starts true so a death is detected only as an alive-to-dead change between ticks.
     */
    private boolean wasAlive = true;
    /**
     * onJoin sets this to -1 as a sentinel; detectAutoHighlights then takes the next reading as
     * the baseline instead of comparing against the previous world.
     */
    private float lastHealth = 20f;
    /**
     * Ticks left before another highlight may fire; set to 200 after a highlight and decremented
     * only inside detectAutoHighlights.
     */
    private int highlightCd = 0;

    @Override
    public void onInitializeClient() {
        // A binding left out of this array is not registered with Fabric and so cannot be rebound
        // in the controls screen.
        for (net.minecraft.class_304 k : new net.minecraft.class_304[]{SAVE_CLIP_KEY, OPEN_BROWSER_KEY, FREECAM_KEY,
                PAUSE_KEY, SKIP_FWD_KEY, SKIP_BACK_KEY, SPEED_DOWN_KEY, SPEED_UP_KEY, KF_ADD_KEY, KF_CLEAR_KEY,
                PATH_TOGGLE_KEY, ROLL_LEFT_KEY, ROLL_RIGHT_KEY, FOV_DOWN_KEY, FOV_UP_KEY, TIMELINE_KEY, REC_PATH_KEY,
                PREV_CLIP_KEY, NEXT_CLIP_KEY, EXPORT_KEY, VOICE_PTT_KEY, VOICE_MUTE_KEY, VOICE_DEAFEN_KEY,
                VOICE_MENU_KEY, VOICE_WHISPER_KEY, VOICE_SHOUT_KEY}) {
            KeyBindingHelper.registerKeyBinding(k);
        }
        ClientVoiceNet.register();

        // Setup runs from this tick handler rather than here, and the title-screen button below
        // appears only once BASE exists.
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> onLeave());
        // On screens of type class_442, adds a 118×22 button at (6, 6) that opens the replay
        // browser on BASE.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (BASE != null && screen instanceof net.minecraft.class_442) {
                net.fabricmc.fabric.api.client.screen.v1.Screens.getButtons(screen)
                        .add(new ReplaysButton(6, 6, 118, 22, b -> net.minecraft.class_310.method_1551()
                                .method_1507(new net.dorlevel.replay.ui.ReplayBrowserScreen(BASE))));
            }
        });

        LOG.info("CognixStudio client initializer wired");
    }

    /**
     * Paths derive from the game directory: clips under "cognix-studio" and config under "config".
     * CFG is built before the engine and voice init because both read it later.
     */
    private void doSetup() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();

        java.nio.file.Path gameDir = mc.field_1697.toPath();
        java.nio.file.Path base = gameDir.resolve("cognix-studio");
        BASE = base;

        CFG = new Cfg(gameDir.resolve("config"));

        String mcVersion = mc.method_1515();
        ENGINE = new RecordingEngine(base, mcVersion);
        // The save callback is attached before any recording can start, since ENGINE.start is
        // reached only through onWorldLogin.
        ENGINE.setOnClipSaved(this::onClipSaved);

        RecordingEngine.cleanupOrphans(base);

        // Share the client state with the rest of the mod.
        CognixStudio.setClientState(ENGINE, CFG, BASE);

        net.dorlevel.replay.voice.client.ClientVoice.init(CFG);
        // doSetup runs once, so the hook that shuts down the engine and voice on JVM exit is added
        // once.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ENGINE.shutdown();
            net.dorlevel.replay.voice.client.ClientVoice.shutdown();
        }, "CognixStudio-shutdown"));

        LOG.info("CognixStudio client ready — clips go to {}", base);
    }

    /**
     * Returns null before the first client tick has run doSetup.
     */
    public static RecordingEngine engine() {
        return ENGINE;
    }

    public static Cfg config() {
        return CFG;
    }

    /** Current key name bound to push-to-talk key, for contextual prompts. */
    public static String pttKeyName() {
        // Any Throwable while reading the key name yields "?", so a prompt built from it cannot
        // fail.
        try {
            return VOICE_PTT_KEY.method_16007().getString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Back to the clip list — stops all sounds first. */
    public static void returnToRecords() {
        // A failure while stopping sounds is ignored so the screen change still happens; without
        // BASE it falls back to a class_442 screen.
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        try {
            mc.method_1483().method_4881();
        }
        catch (Throwable t) {
        }
        if (BASE != null) {
            mc.method_1507(new ReplayBrowserScreen(BASE));
        }
        else {
            mc.method_1507(new net.minecraft.class_442());
        }
    }

    /**
     * Logged in — clear stale replay state and start auto-recording if enabled.
     */
    public static void onWorldLogin() {
        // The replay is aborted even when setup hasn't run, so stale replay state can't carry into
        // a new world; auto-recording defaults to on.
        net.dorlevel.replay.play.ReplaySession.abort();
        if (ENGINE == null || CFG == null) return;
        if (CFG.bool("record.auto", true)) ENGINE.start(serverLabel());
    }

    /**
     * Resets per-world highlight state; lastHealth -1 makes the first health reading a baseline
     * instead of a spurious big hit.
     */
    private void onJoin() {
        wasAlive = true;
        lastHealth = -1f;
        highlightCd = 0;
        net.dorlevel.replay.voice.client.ClientVoice.onJoinWorld();
    }

    /**
     * Stops recording on disconnect; ENGINE is null if setup never ran.
     */
    private void onLeave() {
        if (ENGINE != null) ENGINE.stop();
        net.dorlevel.replay.voice.client.ClientVoice.onLeaveWorld();
    }

    /**
     * Runs only during a replay: the exporter gets its per-frame hook first, then one strip frame
     * is captured.
     */
    public static void onHudPre() {
        if (ReplaySession.isActive()) {
            ClipExporter.onRenderFrame();
            // Capture one camera-strip frame per render frame.
            if (BASE != null) StripCapture.onFrame(BASE);
        }
    }

    /**
     * Pending saves are done here rather than in the tick so grabThumb reads the frame just drawn.
     */
    public static void onHudPost(net.minecraft.class_332 graphics) {
        if (savePending && ENGINE != null) {
            // The flag is cleared before saveClip, so a request is attempted once even if saveClip
            // throws.
            savePending = false;
            ENGINE.saveClip(saveSecs, saveTitle, saveReason, grabThumb());
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();
        // Voice HUD shows only outside replays.
        if (!ReplaySession.isActive()) {
            net.dorlevel.replay.voice.client.ClientVoice.renderHud(graphics, w, h);
        }
        // Everything below draws only during a replay.
        if (!ReplaySession.isActive()) return;

        // Exporting takes precedence over preparing; both lines are centred at y = 30.
        if (ClipExporter.isExporting()) {
            graphics.method_27534(mc.field_1772,
                    net.minecraft.class_2561.method_43470("§c● Exporting… §7" + ClipExporter.exportedFrames() + " frames"),
                    w / 2, 30, 0xFFFFFF);
        } else if (ClipExporter.isPreparing()) {
            graphics.method_27534(mc.field_1772,
                    net.minecraft.class_2561.method_43470("§e● Preparing export… §7(encoder + audio)"), w / 2, 30,
                    0xFFFFFF);
        }

        // Path mode wins over free camera, which wins over plain replay.
        String mode = ReplaySession.isPathMode() ? "§d● Cinematic Path" : (ReplaySession.isFreeCam() ? "§b● Free Camera" : "§a● Replay");
        graphics.method_51439(mc.field_1772, net.minecraft.class_2561.method_43470(
                mode + " §7— §fF6§7 Free · §fK§7 Pause · §f←/→§7 Skip · §f,/.§7 Speed §f" + trimSpeed(ReplaySession.speed())
                        + "×§7 · §fPgUp/Dn§7 Clip · §fO§7 Export · §fEsc§7 Exit"),
                6, 6, 0xFFFFFF, true);

        // While recording a path only the recording prompt shows; otherwise the hints gain a point
        // count and play/clear keys only when keyframes exist.
        String cine = ReplaySession.isRecordingPath()
                ? "§d● Recording a camera path §7— fly around, then press §fB§7 again to watch it play back"
                : ("§7Cinematic camera: §fB§7 Record a fly-through · §fZ/X§7 Tilt · §f[ ]§7 Zoom"
                        + (ReplaySession.keyframeCount() > 0
                                ? ("  §7·  §f" + ReplaySession.keyframeCount()
                                        + "§7 points — §fM§7 Play, §fC§7 Clear")
                                : ""));
        graphics.method_51439(mc.field_1772, net.minecraft.class_2561.method_43470(cine), 6, 18, 0xFFFFFF, true);

        // The duration is at least 1 ms so the divisions can't divide by zero, and fractions are
        // clamped to 0..1. Example: clip 10000–40000 ms, playhead 25000, screen width 480: dur
        // 30000, frac 0.5, barW min(320, 440) = 320, x = 80, fill width 160 px.
        if (ReplaySession.isLoaded()) {
            long cs = ReplaySession.clipStartMs();
            long ce = ReplaySession.clipEndMs();
            double dur = Math.max(1, ce - cs);
            double frac = Math.max(0, Math.min(1, (ReplaySession.playheadMs() - cs) / dur));
            int barW = Math.min(320, w - 40);
            int x = (w - barW) / 2;
            int y = h - 20;
            graphics.method_25294(x - 1, y - 1, x + barW + 1, y + 4, 0xB0000000);
            graphics.method_25294(x, y, x + (int) (barW * frac), y + 3, 0xFFFFFFFF);
            // Each keyframe gets a 2-px magenta tick at its clamped position, so keyframes outside
            // the clip sit at the bar ends.
            for (long kt : ReplaySession.keyframeTimes()) {
                double kf = Math.max(0, Math.min(1, (kt - cs) / dur));
                int kx = x + (int) (barW * kf);
                graphics.method_25294(kx - 1, y - 4, kx + 1, y + 6, 0xFFFF55FF);
            }
            String t = fmtTime((long) (ReplaySession.playheadMs() - cs)) + " / " + fmtTime((long) dur)
                    + (ReplaySession.isPlaying() ? "" : "  §e⏸ paused");
            graphics.method_27534(mc.field_1772, net.minecraft.class_2561.method_43470(t), w / 2, y - 11, 0xFFFFFF);
        }
    }

    /**
     * Whole speeds drop the decimal: 2.0 prints "2", 0.5 prints "0.5".
     */
    private static String trimSpeed(double s) {
        return s == Math.floor(s) ? String.valueOf((int) s) : String.valueOf(s);
    }

    /**
     * Negative input clamps to 0, and minutes do not roll over into hours: 125000 ms gives "2:05",
     * 3723000 ms gives "62:03".
     */
    private static String fmtTime(long ms) {
        long s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /**
     * Order matters: setup, then a pending return to the clip list, then Esc exit, then replay
     * controls, which return early so recording, voice and clip-save keys are skipped during a
     * replay.
     */
    private void onClientTick(net.minecraft.class_310 mc) {
        if (!setupDone) {
            setupDone = true;
            doSetup();
        }
        // setupDone is set before doSetup, so if setup throws it isn't retried and this guard
        // skips the rest of each tick.
        if (ENGINE == null || CFG == null) return;

        // A return to the clip list is pending — open it once we're out of the world.
        if (net.dorlevel.replay.play.ReplaySession.isReturnPending() && mc.field_1687 == null) {
            net.dorlevel.replay.play.ReplaySession.clearReturnPending();
            returnToRecords();
            return;
        }

        // Returning here keeps replay controls from acting in the same tick that the replay stops.
        if (ReplaySession.isActive() && mc.field_1755 instanceof net.minecraft.class_433) {
            ReplaySession.stop();      // Esc (pause screen) exits the replay.
            return;
        }

        // Keys in while loops call method_1436 until it returns false, so each queued press fires
        // its action once; roll and FOV use method_1434 in an if and apply once per tick while it
        // returns true.
        if (ReplaySession.isActive()) {
            while (FREECAM_KEY.method_1436())
                ReplaySession.toggleFreeCam();
            while (PAUSE_KEY.method_1436())
                ReplaySession.togglePause();
            // Skips step by 5.0 in either direction; speed moves one step down or up through
            // cycleSpeed.
            while (SKIP_FWD_KEY.method_1436())
                ReplaySession.skip(5.0);
            while (SKIP_BACK_KEY.method_1436())
                ReplaySession.skip(-5.0);
            while (SPEED_DOWN_KEY.method_1436())
                ReplaySession.cycleSpeed(-1);
            while (SPEED_UP_KEY.method_1436())
                ReplaySession.cycleSpeed(1);
            while (KF_ADD_KEY.method_1436())
                ReplaySession.addKeyframe();
            while (KF_CLEAR_KEY.method_1436())
                ReplaySession.clearKeyframes();
            while (PATH_TOGGLE_KEY.method_1436())
                ReplaySession.togglePathMode();
            while (REC_PATH_KEY.method_1436())
                ReplaySession.togglePathRecording();
            // Held keys repeat each tick: holding roll-left for 20 ticks passes -2.0 twenty times,
            // a total of -40; FOV moves 1.5 per tick.
            if (ROLL_LEFT_KEY.method_1434())
                ReplaySession.adjustRoll(-2.0f);
            if (ROLL_RIGHT_KEY.method_1434())
                ReplaySession.adjustRoll(2.0f);
            if (FOV_DOWN_KEY.method_1434())
                ReplaySession.adjustFov(-1.5f);
            if (FOV_UP_KEY.method_1434())
                ReplaySession.adjustFov(1.5f);
            while (TIMELINE_KEY.method_1436())
                mc.method_1507(new net.dorlevel.replay.ui.ReplayTimelineScreen());
            while (PREV_CLIP_KEY.method_1436())
                playAdjacentClip(-1);
            while (NEXT_CLIP_KEY.method_1436())
                playAdjacentClip(1);
            // Export presses are ignored while an export runs or without BASE.
            while (EXPORT_KEY.method_1436())
                if (BASE != null && !ClipExporter.isExporting()) mc.method_1507(new ExportMenuScreen(BASE));
            // Session and voice ticks still run during a replay before the early return.
            ReplaySession.clientTick(mc);
            net.dorlevel.replay.voice.client.ClientVoice.clientTick();
            return;
        }

        // While recording, the local player's encoded state is offered under SELF_ID every tick,
        // then its entity data is captured and highlights are checked.
        if (ENGINE.isRecording()) {
            net.minecraft.class_746 self = mc.field_1724;
            if (self != null) {
                try {
                    ENGINE.offer(net.dorlevel.replay.record.SelfState.SELF_ID,
                            net.dorlevel.replay.record.SelfState.capture(self).encode());
                    // record the player's own entity data
                    net.dorlevel.replay.record.PacketCapture.captureEntityData(self.method_5628(), self.method_5841());
                    detectAutoHighlights(self);
                } catch (Throwable t) {
                    // One warning per process; later capture failures are swallowed so recording
                    // keeps going.
                    if (!recordWarned) {
                        recordWarned = true;
                        LOG.warn("Recording capture failed (further warnings suppressed)", t);
                    }
                }
            }
        }

        // Voice: tick, push-to-talk, and the mute/deafen/menu keys.
        net.dorlevel.replay.voice.client.ClientVoice.clientTick();
        {
            // pttInput receives both whether the key is held now and whether any press was queued
            // this tick, so a tap shorter than a tick still registers.
            boolean pttPressed = false;
            while (VOICE_PTT_KEY.method_1436()) pttPressed = true;     // drain presses
            net.dorlevel.replay.voice.client.ClientVoice.pttInput(VOICE_PTT_KEY.method_1434(), pttPressed);
        }
        // Whisper / shout are held keys.
        net.dorlevel.replay.voice.client.ClientVoice.setWhisperHeld(VOICE_WHISPER_KEY.method_1434());
        net.dorlevel.replay.voice.client.ClientVoice.setShoutHeld(VOICE_SHOUT_KEY.method_1434());
        while (VOICE_MUTE_KEY.method_1436()) {
            net.dorlevel.replay.voice.client.ClientVoice.toggleMute();
            // The toast reads the state after toggling, so it shows the new mute state.
            toast(net.dorlevel.replay.voice.client.ClientVoice.isMuted()
                    ? "§eCognix Studio §7— mic §cmuted" : "§aCognix Studio §7— mic on");
        }
        while (VOICE_DEAFEN_KEY.method_1436()) {
            net.dorlevel.replay.voice.client.ClientVoice.toggleDeafen();
            toast(net.dorlevel.replay.voice.client.ClientVoice.isDeafened()
                    ? "§eCognix Studio §7— §cdeafened" : "§aCognix Studio §7— undeafened");
        }
        while (VOICE_MENU_KEY.method_1436()) {
            // The settings screen is opened with a null parent.
            mc.method_1507(new net.dorlevel.replay.voice.client.VoiceSettingsScreen(null));
        }

        while (OPEN_BROWSER_KEY.method_1436())
            if (BASE != null) mc.method_1507(new ReplayBrowserScreen(BASE));
        while (SAVE_CLIP_KEY.method_1436()) {
            // The default 30 s is clamped to [5, max]; the toast reports whether a save was
            // queued, not whether it completed.
            int secs = clampSeconds(CFG.intv("clip.default-seconds", 30));
            if (requestClip(secs, "Clip", "manual")) toast("§aCognix Studio §7— saved the last " + secs + "s");
            else toast("§eCognix Studio §7— not recording right now");
        }

        // Death detection runs whether or not recording is on; requestClip returns false when it
        // isn't.
        net.minecraft.class_746 player = mc.field_1724;
        if (player != null) {
            boolean alive = !player.method_29504();
            // Fires only on the tick the player goes from alive to dead, with the death highlight
            // enabled.
            if (wasAlive && !alive && CFG.bool("highlight.on-death", true)) {
                if (highlightCd == 0) {
                    int secs = clampSeconds(CFG.intv("clip.default-seconds", 30));
                    if (requestClip(secs, "Death", "death")) toast("§cCognix Studio §7— saved your death clip");
                }
                // The cooldown is reset on each death even when no clip was requested, and it only
                // counts down while recording.
                highlightCd = 200;
            }
            wasAlive = alive;
        }
    }

    /**
     * Runs only while recording with a player present, so the 200-tick cooldown counts recorded
     * ticks. A big hit needs a drop of at least 6 in one tick while still alive and off cooldown:
     * 18 to 11 (drop 7) fires, 18 to 13 (drop 5) doesn't, and a lethal hit goes to the death path
     * instead. The cooldown is set only when requestClip succeeds.
     */
    private void detectAutoHighlights(net.minecraft.class_746 p) {
        if (highlightCd > 0) highlightCd--;
        int secs = clampSeconds(CFG.intv("clip.default-seconds", 30));
        float hp = p.method_6032();
        if (lastHealth < 0) {
            lastHealth = hp;
            return;
        }
        if (CFG.bool("highlight.on-damage", true) && highlightCd == 0 && hp > 0 && (lastHealth - hp) >= 6f) {
            if (requestClip(secs, "Big hit", "damage")) {
                toast("§cCognix Studio §7— saved a big-hit clip");
                highlightCd = 200;
            }
        }
        lastHealth = hp;
    }

    /**
     * The upper bound is itself at least 5, so the result stays in [5, max]: with max 300, 400
     * gives 300 and 1 gives 5; with a configured max of 2, the max becomes 5 and 30 gives 5.
     */
    private int clampSeconds(int secs) {
        int max = Math.max(5, CFG.intv("clip.max-seconds", 300));
        return Math.max(5, Math.min(secs, max));
    }

    /**
     * Called by the engine after a clip is saved; it returns when notification is off or Http
     * reports it isn't ready, so no task is queued.
     */
    private void onClipSaved(net.dorlevel.replay.record.ClipMarker marker) {
        if (CFG == null || !CFG.bool("cognix.notify-on-save", true)) return;
        String base = CFG.str("cognix.base-url", "");
        Http http = new Http(base, CFG.str("cognix.share-token", ""));
        if (!http.ready()) return;
        httpExec.execute(() -> {
            // Title and reason go through jsonStr; seconds is the millisecond span divided down
            // with integer division, so 29999 ms sends 29.
            String body = "{\"title\":" + jsonStr(marker.title) + ",\"reason\":" + jsonStr(marker.reason)
                    + ",\"seconds\":" + ((marker.endMillis - marker.startMillis) / 1000) + ",\"saved_at\":"
                    + marker.savedEpochMs + "}";
            // A null response is not logged; only a non-null response logs the clip title.
            String resp = http.post("/mc/replay/clip", body);
            if (resp != null) LOG.info("Cognix notified of clip: {}", marker.title);
        });
    }

    /**
     * Prefers field_3761 of method_1558 when both are non-null, then "singleplayer-" plus the name
     * from method_1576 when method_1496 holds, and falls back to "session".
     */
    private static String serverLabel() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.method_1558() != null && mc.method_1558().field_3761 != null) return mc.method_1558().field_3761;
        if (mc.method_1496() && mc.method_1576() != null) {
            return "singleplayer-" + mc.method_1576().method_27728().method_150();
        }
        return "session";
    }

    /**
     * true means the save was queued for the next onHudPost, not that it finished; false when
     * setup hasn't run or nothing is recording.
     */
    public static boolean requestClip(int secs, String title, String reason) {
        if (ENGINE == null || !ENGINE.isRecording()) return false;
        saveSecs = secs;
        saveTitle = title;
        saveReason = reason;
        savePending = true;
        return true;
    }

    private static boolean thumbWarned;

    /**
     * Copies the full render target into an image, then downsamples by nearest neighbour to width
     * 320 with height kept in proportion and at least 1. Example: 1920×1080 gives th =
     * 320×1080/1920 = 180, and thumb pixel (x, y) is taken from (6x, 6y). A zero-sized target or
     * any Throwable returns null, so the clip is saved without a thumbnail. Both images are closed
     * by try-with-resources.
     */
    private static byte[] grabThumb() {
        try {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            net.minecraft.class_276 rt = mc.method_1522();
            int sw = rt.field_1482;
            int sh = rt.field_1481;
            if (sw <= 0 || sh <= 0) return null;
            try (net.minecraft.class_1011 full = new net.minecraft.class_1011(sw, sh, false)) {
                com.mojang.blaze3d.systems.RenderSystem.bindTexture(rt.method_30277());
                full.method_4327(0, false);
                full.method_4319();
                int tw = 320;
                int th = Math.max(1, tw * sh / sw);
                try (net.minecraft.class_1011 thumb = new net.minecraft.class_1011(tw, th, false)) {
                    for (int y = 0; y < th; y++)
                        for (int x = 0; x < tw; x++)
                            thumb.method_4305(x, y, full.method_4315(x * sw / tw, y * sh / th));
                    return thumb.method_24036();
                }
            }
        } catch (Throwable t) {
            if (!thumbWarned) {
                thumbWarned = true;
                LOG.warn("Clip thumbnail grab failed (further warnings suppressed)", t);
            }
            return null;
        }
    }

    /**
     * Re-reads every .json marker in the clips folder on each press and skips unreadable ones, so
     * the order matches the current files. The current clip is found by savedEpochMs; if it is
     * missing the call does nothing. Example: five clips with the current one at index 0 and dir
     * -1 gives ni = -1 and the "No previous clip" toast.
     */
    private static void playAdjacentClip(int dir) {
        if (BASE == null) return;
        net.dorlevel.replay.record.ClipMarker cur = ReplaySession.currentClip();
        if (cur == null) return;
        java.util.List<net.dorlevel.replay.record.ClipMarker> list = new java.util.ArrayList<>();
        java.nio.file.Path clipsDir = BASE.resolve("clips");
        if (java.nio.file.Files.isDirectory(clipsDir)) {
            try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(clipsDir)) {
                s.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    try {
                        net.dorlevel.replay.record.ClipMarker m = net.dorlevel.replay.record.ClipMarker.read(p);
                        if (m != null) list.add(m);
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }
        // Sorting on !favorite puts favorites (false) first, and negating savedEpochMs puts newer
        // clips first within each group.
        list.sort(java.util.Comparator.comparing((net.dorlevel.replay.record.ClipMarker m) -> !m.favorite)
                .thenComparing(m -> -m.savedEpochMs));
        int idx = -1;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).savedEpochMs == cur.savedEpochMs) {
                idx = i;
                break;
            }
        if (idx < 0) return;
        int ni = idx + dir;
        if (ni < 0 || ni >= list.size()) {
            toast("§7No " + (dir < 0 ? "previous" : "next") + " clip");
            return;
        }
        net.dorlevel.replay.record.ClipMarker next = list.get(ni);
        ReplaySession.switchTo(next);
        // The position in the toast is 1-based, and a null title shows as "Clip".
        toast("§a▶ " + (next.title == null ? "Clip" : next.title) + " §7(" + (ni + 1) + "/" + list.size() + ")");
    }

    /**
     * Without a local player the message is dropped.
     */
    public static void toast(String legacyColored) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(legacyColored), true);
    }

    /**
     * null becomes an empty JSON string; quote, backslash, newline, carriage return and tab are
     * escaped and other characters copied as-is, so a"b becomes "a\"b".
     */
    private static String jsonStr(String s) {
        if (s == null) return "\"\"";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':
                    b.append("\\\"");
                    break;
                case '\\':
                    b.append("\\\\");
                    break;
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                case '\t':
                    b.append("\\t");
                    break;
                default:
                    b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
