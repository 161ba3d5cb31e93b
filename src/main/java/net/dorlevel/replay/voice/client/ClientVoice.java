package net.dorlevel.replay.voice.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dorlevel.replay.Cfg;
import net.dorlevel.replay.ClientBootstrap;
import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.voice.MsgVoiceFrameC2S;
import net.dorlevel.replay.voice.MsgVoiceFrameS2C;
import net.dorlevel.replay.voice.MsgVoiceHelloS2C;
import net.dorlevel.replay.voice.MsgVoiceStateC2S;
import net.dorlevel.replay.voice.VoiceNet;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_742;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side voice runtime: mic capture, encoding and sending, incoming playback, and the settings mic test.
 *
 * Capture and playback start once the server's voice hello arrives; the mic is only opened when the voice toggle
 * ({@link VoiceConfig#enabled()}) is on. Device failures are caught and logged rather than thrown.
 */
public final class ClientVoice {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Voice");

    private static Cfg cfg;
    private static VoiceConfig vc;
    private static MicCapture mic;
    private static VoicePlayback playback;
    private static volatile OpusCodec.Encoder encoder;

    private static volatile boolean started;
    private static volatile boolean playbackStarted;
    private static volatile boolean voiceEnabled;   /* server handshake */
    private static volatile boolean globalAllowed;
    static {
        // Global voice counts as allowed until a hello says otherwise. Nothing is sent before
        // voiceEnabled is set anyway.
        globalAllowed = true; /* until the server's hello arrives */
    }

    /* Auto-clip on scream: a loud mic frame saves a clip, rate-limited. */
    private static volatile long lastScream;
    /* Hello retry: the hello is resent a few times until the server's hello arrives. */
    private static int helloAttempts;
    private static long lastHelloMs;
    private static volatile long remoteActiveUntil;        /* echo reduction: remote voice seen recently */
    /**
     * These sentinels make the first tick with a config see a change and apply the configured
     * devices.
     */
    private static String lastInputDevice = "\0", lastOutputDevice = "\0";

    /**
     * Loopback mic test: records ~4 s of mic, then plays it back raw or through encode → playback with the chosen
     * effect/mode. 0 idle · 1 recording · 3 ready · 4 playing raw · 5 playing opus.
     */
    private static final int LOOPBACK_MAX = 200; /* 20 ms frames ⇒ ~4 s */
    private static final int LOOPBACK_ID = -1542; /* synthetic speaker id so it doesn't reuse a real player */

    private static volatile int loopbackState;
    private static final java.util.List<byte[]> loopbackFrames = new java.util.ArrayList<>();
    private static final java.util.List<short[]> loopbackRaw = new java.util.ArrayList<>();

    private static volatile boolean pttHeld, whisperHeld, shoutHeld, talking;
    private static volatile long vadHoldUntil; /* VAD: keep "talking" open across a short pause after loud audio */

    /**
     * Only frames actually sent use a number. It is reset on each world join.
     */
    private static long seq;

    private static volatile int selfId = -1;
    private static volatile double selfX, selfY, selfZ;
    /* Replaced by reference on each refresh so readers on other threads always see a complete snapshot. */
    private static volatile Map<Integer, Ref> idToPlayer = new ConcurrentHashMap<>();
    private static final Map<Integer, SpeakerInfo> speakers = new ConcurrentHashMap<>();
    private static int refreshCd;
    private static volatile boolean previewMic;

    private ClientVoice() {
    }

    public static final class Ref {
        public final UUID uuid;
        public final String name;

        Ref(UUID u, String n) {
            uuid = u;
            name = n;
        }
    }

    /**
     * Most recent speaker info for the HUD and spatial/occlusion state, written from the network and client threads.
     * All fields volatile so the HUD render thread sees current values.
     */
    public static final class SpeakerInfo {
        public volatile String name = "";
        public volatile UUID uuid;
        public volatile double x, y, z;
        public volatile boolean global;
        public volatile long lastHeard;
        public volatile double occlusion;
        /** Per-player volume applied to this speaker. */
        public volatile double volume = 1.0;
    }

    private interface Paced {
        void run() throws InterruptedException;
    }

    /* ---- lifecycle ---- */

    public static void init(Cfg c) {
        cfg = c;
        vc = new VoiceConfig(c);
        playback = new VoicePlayback();
        mic = new MicCapture();
        mic.setSink(ClientVoice::onMicFrame);
    }

    public static void shutdown() {
        try {
            if (mic != null) mic.stop();
        } catch (Throwable ignored) {
        }
        try {
            if (playback != null) playback.shutdown();
        } catch (Throwable ignored) {
        }
    }

    public static void onJoinWorld() {
        voiceEnabled = false;               /* server has not confirmed yet */
        seq = 0;
        helloAttempts = 0;
        lastHelloMs = 0;
        speakers.clear();
        // A fresh map rather than clear(), so a reader holding the old reference keeps a complete
        // snapshot.
        idToPlayer = new ConcurrentHashMap<>();
    }

    public static void onLeaveWorld() {
        voiceEnabled = false;
        talking = false;
        // Clearing started lets the next hello run ensureStarted again and reopen the mic.
        // playbackStarted is not cleared, so playback is only flushed here.
        started = false;
        speakers.clear();
        try {
            if (mic != null) mic.stop();
        } catch (Throwable ignored) {
        }
        try {
            if (playback != null) playback.flush();
        } catch (Throwable ignored) {
        }
    }

    public static void onHello(MsgVoiceHelloS2C msg) {
        // voiceEnabled is volatile and written last, so any thread that reads it as true also sees
        // this hello's globalAllowed.
        globalAllowed = msg.globalAllowed;
        if (playback != null) playback.setProximityRange(msg.proximityRange);
        voiceEnabled = true; /* only the server's hello enables voice */
    }

    /* ---- capture / playback start (lazy; tolerant of missing devices) ---- */

    private static synchronized void ensureStarted() {
        if (started || vc == null) return;
        // This is set before the work, so a missing or throwing device is not retried every tick.
        // restartCapture reopens the mic.
        started = true;
        ensurePlayback(); /* playback first, so listening works without a mic */
        if (vc.enabled()) {
            startCapture(); /* mic is optional */
        }
    }

    /** Bring up the speaker. Idempotent; tolerant of a missing/broken output device. */
    public static synchronized void ensurePlayback() {
        if (playbackStarted || playback == null) {
            return;
        }
        // This is set before start, so a failing start is swallowed and not retried.
        playbackStarted = true;
        try {
            if (vc != null) {
                playback.setOutputDevice(vc.outputDevice());
            }
            playback.setMasterVolume(vc != null ? vc.masterVolume() : 1.0);
            playback.start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * (Re)start the mic capture with the configured device, noise suppression and gain. Tolerant of a missing or
     * broken microphone; lists the devices in the log when starting fails.
     */
    private static void startCapture() {
        if (mic == null || vc == null) return;
        try {
            // Config errors are logged, but starting is still attempted with whatever settings
            // took.
            mic.setDevice(vc.inputDevice());
            mic.setNoiseSuppression(vc.noiseSuppression());
            mic.setGain(vc.micGain());
        } catch (Throwable t) {
            LOG.warn("Mic config failed", t);
        }
        boolean ok;
        try {
            ok = mic.start();
        } catch (Throwable t) {
            ok = false;
            LOG.warn("Mic start threw", t);
        }
        LOG.info("Mic start -> running={}, available={}", mic.isRunning(), mic.isAvailable());
        if (!ok) MicCapture.dumpDevices();
        // The encoder is kept across restarts. If creating it fails it stays null, and onMicFrame
        // retries on each open frame.
        if (encoder == null) {
            try {
                encoder = new OpusCodec.Encoder(vc.bitrate());
            } catch (Throwable t) {
                LOG.warn("Opus encoder init failed (capture still works)", t);
            }
        }
    }

    /** Stops and restarts capture so a changed device or setting takes effect. */
    public static void restartCapture() {
        if (mic == null || vc == null) return;
        try {
            mic.stop();
        } catch (Throwable ignored) {
        }
        startCapture();
    }

    /**
     * Start a mic capture for the settings preview only (the menu level meter). Does NOT touch playback and does NOT
     * flip {@code voiceEnabled}, so nothing gets transmitted. Ended by {@link #endMicPreview()}.
     */
    public static void beginMicPreview() {
        // If the mic already runs, previewMic stays false, so endMicPreview will not stop a
        // capture it did not start.
        if (mic == null || vc == null || mic.isRunning()) return;
        previewMic = true;
        startCapture();
    }

    /**
     * Stop the mic only if the preview started it and voice is not enabled by the server.
     */
    public static void endMicPreview() {
        if (previewMic) {
            previewMic = false;
            // While server voice is active, the mic keeps running for transmission.
            if (!voiceEnabled && mic != null) {
                try {
                    mic.stop();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** The mic is currently capturing. */
    public static boolean micRunning() {
        return mic != null && mic.isRunning();
    }

    /** Any input device exists. */
    public static boolean hasMicDevice() {
        return MicCapture.anyInputDevice();
    }

    /* ---- outbound (mic → server) ---- */

    private static void onMicFrame(short[] pcm, double rms) {
        // Both run before the gating below, so a muted or disabled user still gets scream clips
        // and a working mic test.
        maybeScreamClip(rms); /* auto-clip detection runs regardless of the voice toggles */
        if (loopbackState == 1) captureLoopback(pcm); /* mic test recording */
        if (!voiceEnabled || vc == null || !vc.enabled() || vc.muted()) {
            talking = false;
            return;
        }
        long now = System.currentTimeMillis();
        /* VAD w/ echo reduction: lift the threshold briefly after we last heard remote voice */
        double thr = vc.activationThreshold();
        // Worked: a threshold of 0.02 becomes 0.05 for 250 ms after any incoming frame.
        if (vc.echoReduction() && now < remoteActiveUntil) thr *= 2.5;
        boolean want = vc.pushToTalk() ? pttHeld : (rms >= thr);
        if (want) vadHoldUntil = now + 250; /* loud audio keeps the gate open ~250 ms (debounce) */
        // Push-to-talk ignores the hold, so releasing the key cuts sending on the next frame.
        boolean open = vc.pushToTalk() ? pttHeld : (now < vadHoldUntil);
        if (!open) {
            talking = false;
            return;
        }
        talking = true;
        // If the encoder cannot be made, this frame is dropped while talking stays true. Creation
        // is retried on the next frame.
        if (encoder == null) {
            try {
                encoder = new OpusCodec.Encoder(vc.bitrate());
            } catch (Throwable t) {
                return;
            }
        }
        byte[] opus = encoder.encode(pcm);
        if (opus == null) return;

        /* Flags: bit 0 global, bit 1 whisper, bit 2 shout, bits 3-5 effect. Global only when proximity is off and the
         * server allows it. */
        boolean global = !vc.proximity() && globalAllowed;
        int flags = global ? VoiceNet.F_GLOBAL : 0;
        // Whisper wins if both keys are held, so at most one range bit is set.
        if (whisperHeld) flags |= VoiceNet.F_WHISPER;
        else if (shoutHeld) flags |= VoiceNet.F_SHOUT;
        // Worked: global, shout and effect 2 give 1 | 4 | (2 << 3) = 21. The mask keeps the effect
        // within bits 3-5.
        flags |= (vc.effect() & 7) << 3; /* sender picks their voice effect */
        VoiceNet.toServer(new MsgVoiceFrameC2S(seq++, flags, opus));
        VoiceClipCapture.captureOutgoing(selfId, selfX, selfY, selfZ, flags, opus); /* own voice for clips */
    }

    /** A loud mic frame requests an auto-clip named "Scream", with an 8 s cooldown. */
    private static void maybeScreamClip(double rms) {
        if (cfg == null || !cfg.bool("highlight.on-scream", true)) return;
        if (rms < cfg.dbl("highlight.scream-level", 0.45)) return;
        long now = System.currentTimeMillis();
        // lastScream starts at 0, so the first loud frame qualifies. The stamp is set before the
        // request.
        if (now - lastScream < 8000) return; /* cooldown */
        lastScream = now;
        int def = cfg.intv("clip.default-seconds", 30);
        int max = Math.max(5, cfg.intv("clip.max-seconds", 120));
        // Worked: default 30 and max 120 give 30. A default of 200 gives 120. A max of 3 is raised
        // to 5, and a default below 5 also gives 5.
        int secs = Math.max(5, Math.min(def, max));
        ClientBootstrap.requestClip(secs, "Scream", "scream");
    }

    /* ---- mic test (settings) ---- */

    /** Begin a ~4 s loopback recording. Opens the playback device so the test can be heard. */
    public static void startMicTest() {
        // This only starts from idle or ready, so a recording or playback in progress is not
        // restarted.
        if (loopbackState != 0 && loopbackState != 3) return;
        if (vc == null) return;
        synchronized (loopbackFrames) {
            loopbackFrames.clear();
            loopbackRaw.clear();
        }
        beginMicPreview(); /* mic preview only; does NOT flip voiceEnabled (never transmits) */
        ensurePlayback();  /* playback is needed to hear the test */
        if (encoder == null) {
            try {
                encoder = new OpusCodec.Encoder(vc.bitrate());
            } catch (Throwable t) {
                return;
            }
        }
        // Recording is set last, after the buffers are cleared and the encoder exists, because
        // captureLoopback runs as soon as the state reads 1. If the encoder cannot be made, the
        // state stays unchanged.
        loopbackState = 1;
    }

    private static void captureLoopback(short[] pcm) {
        boolean full;
        synchronized (loopbackFrames) {
            // The array is copied so later writes to the caller's array do not alter the
            // recording.
            loopbackRaw.add(pcm.clone());
            if (encoder != null) {
                byte[] o = encoder.encode(pcm);
                if (o != null) loopbackFrames.add(o);
            }
            // Fullness counts raw frames. The encoded list can be shorter when encode returns
            // null. 200 frames of 20 ms is about 4 s.
            full = loopbackRaw.size() >= LOOPBACK_MAX;
        }
        if (full) loopbackState = 3;
    }

    /** Play the recorded raw PCM back. */
    public static void playMicTestRaw() {
        if (loopbackState != 3) return;
        short[][] frames;
        synchronized (loopbackFrames) {
            // The snapshot is taken under the lock, so the playback thread iterates its own array.
            frames = loopbackRaw.toArray(new short[0][]);
        }
        loopbackState = 4;
        spawnPlayback(() -> {
            // This local sequence is separate from the outbound counter.
            long seq = 0;
            for (short[] f : frames) {
                if (playback != null)
                    playback.submitRaw(LOOPBACK_ID, true, f, 1f, seq++);
                Thread.sleep(20);
            }
        });
    }

    /** Play the encoded recording back with the chosen effect, simulated distance and optional packet loss. */
    public static void playMicTestOpus() {
        if (loopbackState != 3) return;
        byte[][] frames;
        synchronized (loopbackFrames) {
            frames = loopbackFrames.toArray(new byte[0][]);
        }
        int effect = vc != null ? vc.effect() : 0;
        int prox = vc != null ? vc.testProximity() : 0;
        boolean loss = vc != null && vc.testLoss();
        // Worked: test proximity 0 plays at full level, 1 at 0.6, and any other value at 0.22.
        float distGain = (prox == 0 ? 1f : (prox == 1 ? 0.6f : 0.22f));
        loopbackState = 5;
        spawnPlayback(() -> {
            long seq = 0;
            for (byte[] f : frames) {
                // The number is taken before the loss check, so a dropped frame leaves a gap in
                // the sequence passed to playback.
                long s = seq++;
                // About 6% of frames are dropped. The sleep keeps the dropped frame's time slot.
                if (loss && Math.random() < 0.06) {
                    Thread.sleep(20); /* simulated packet loss */
                    continue;
                }
                if (playback != null)
                    playback.submit(LOOPBACK_ID, 0, 0, 0, true, f, distGain, effect, 0.0, 1f, s);
                Thread.sleep(20);
            }
        });
    }

    /** Paced (20 ms/frame), interruptible playback on a daemon thread; returns the test to "ready" when done. */
    private static void spawnPlayback(Paced body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (InterruptedException e) {
                /* aborted */
            } finally {
                // This runs on normal end, interrupt or exception, so the test always returns to
                // ready.
                loopbackState = 3;
            }
        }, "CognixStudio-mic-test");
        // A daemon thread, so an unfinished test does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Discard a finished recording (only when the test is in the "ready" state). */
    public static void clearMicTest() {
        if (loopbackState == 3) loopbackState = 0;
    }

    public static int loopbackState() {
        return loopbackState;
    }

    /* ---- inbound (server → speaker) ---- */

    /**
     * Play a voice frame stored in a replay, using the recorded {@code flags} for channel, effect and range.
     * No occlusion and no sequence number.
     */
    public static void playReplayFrame(int speakerId, double x, double y, double z, int flags, byte[] opus) {
        ensurePlayback();
        if (playback == null) {
            return;
        }
        // Replay frames use the flag layout written by onMicFrame.
        boolean global = (flags & VoiceNet.F_GLOBAL) != 0;
        int effect = (flags >> 3) & 7; /* recorded effect passes through */
        playback.submit(speakerId, x, y, z, global, opus, 1f, effect,
                /* occlusion */ 0.0, rangeMul(flags), /* logicalSeq */ -1L);
    }

    private static float rangeMul(int flags) {
        // Shout is checked first, so a frame with both range bits plays at twice the range.
        // Whisper halves it.
        if ((flags & VoiceNet.F_SHOUT) != 0) return 2f;
        if ((flags & VoiceNet.F_WHISPER) != 0) return 0.5f;
        return 1f;
    }

    public static void onFrame(MsgVoiceFrameS2C msg) {
        // A deafened client returns before stamping remoteActiveUntil, so incoming voice does not
        // raise the local threshold.
        if (vc == null || vc.deafened() || playback == null) return;
        remoteActiveUntil = System.currentTimeMillis() + 250; /* drives echo reduction */
        Ref ref = idToPlayer.get(msg.speakerId);
        // Speakers missing from the latest refresh play at full volume.
        double vol = (ref != null) ? vc.playerVolume(ref.uuid) : 1.0;

        boolean global = (msg.flags & VoiceNet.F_GLOBAL) != 0;
        int effect = (msg.flags >> 3) & 7; /* listener hears the speaker's effect */
        /* Update HUD / spatial state for this speaker. */
        SpeakerInfo si = speakers.computeIfAbsent(msg.speakerId, k -> new SpeakerInfo());
        si.x = msg.x;
        si.y = msg.y;
        si.z = msg.z;
        si.global = global;
        si.lastHeard = System.currentTimeMillis();
        si.volume = vol;
        if (ref != null) {
            si.name = ref.name;
            si.uuid = ref.uuid;
        }
        // HUD state and clip capture happen even for a speaker set to zero volume. Only playback
        // is skipped.
        VoiceClipCapture.captureIncoming(msg.speakerId, msg.x, msg.y, msg.z, msg.flags, msg.opus); /* live-clip ring */
        if (vol <= 0.0001) return; /* fully silenced */

        // Occlusion comes from the last updateOcclusion pass, up to 10 ticks old. A speaker new
        // since then plays with 0.
        playback.submit(msg.speakerId, msg.x, msg.y, msg.z, global, msg.opus,
                (float) vol, effect, si.occlusion, rangeMul(msg.flags),
                msg.seq);
    }

    /* ---- tick ---- */

    public static void clientTick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            selfId = mc.field_1724.method_5628();
            selfX = mc.field_1724.method_23317();
            selfY = mc.field_1724.method_23318();
            selfZ = mc.field_1724.method_23321();
        }
        /* No hello is sent while a replay is playing. */
        boolean inReplay = ReplaySession.isActive();
        // Up to 5 hellos at least 2 s apart, about 10 s of tries. The count resets only on world
        // join.
        if (!inReplay && !voiceEnabled && vc != null && mc.field_1687 != null && mc.field_1724 != null
                && helloAttempts < 5) {
            long now = System.currentTimeMillis();
            if (now - lastHelloMs > 2000) {
                lastHelloMs = now;
                helloAttempts++;
                VoiceNet.toServer(new MsgVoiceStateC2S(true, vc.deafened()));
            }
        }
        if (voiceEnabled) ensureStarted(); /* lazy start only once the server has said hello */

        /* Keep the listener pose in sync with the camera. */
        if (playback != null && playback.isReady()) {
            class_4184 cam = mc.field_1773.method_19418();
            if (cam != null) {
                class_243 p = cam.method_19326();
                Vector3f look = cam.method_19335();
                Vector3f up = cam.method_19336();
                playback.setListener(p.field_1352, p.field_1351, p.field_1350, look.x(), look.y(), look.z(), up.x(),
                        up.y(), up.z());
            }
        }

        /* Apply live-tunable settings continuously. */
        if (vc != null && mic != null) {
            // These are reapplied every tick, so settings changes apply without restarting
            // capture.
            mic.setGain(vc.micGain());
            mic.setNoiseSuppression(vc.noiseSuppression());
        }
        if (vc != null && playback != null) {
            playback.setMasterVolume(vc.masterVolume());
            playback.setPlc(vc.plc());
        }
        if (vc != null && encoder != null) {
            encoder.setBitrate(vc.bitrate());
        }
        if (vc != null) {
            String in = vc.inputDevice();
            if (!in.equals(lastInputDevice)) {
                lastInputDevice = in;
                if (mic != null) {
                    mic.setDevice(in);
                    // Only a running mic is restarted. A stopped one picks up the device on its
                    // next start.
                    if (mic.isRunning()) restartCapture(); /* apply selection instantly */
                }
            }
            String outDev = vc.outputDevice();
            if (!outDev.equals(lastOutputDevice)) {
                lastOutputDevice = outDev;
                if (playback != null) playback.setOutputDevice(outDev);
            }
        }

        if (mc.field_1687 != null && --refreshCd <= 0) {
            // The roster and occlusion refresh every 10 ticks.
            refreshCd = 10;
            Map<Integer, Ref> map = new ConcurrentHashMap<>();
            try {
                for (class_742 pl : mc.field_1687.method_18456()) {
                    map.put(pl.method_5628(), new Ref(pl.method_5667(), pl.method_7334().getName()));
                }
            } catch (Throwable ignored) {
            }
            // The map is published by reference only once filled. A failure part-way still
            // publishes what was gathered.
            idToPlayer = map;
            /* Wall occlusion for the active speakers. */
            updateOcclusion(mc);
        }
        long now = System.currentTimeMillis();
        // Speakers silent for more than 1.2 s drop off the HUD and out of occlusion updates.
        speakers.entrySet().removeIf(en -> now - en.getValue().lastHeard > 1200);
    }

    /** Per-speaker wall occlusion via one raycast each. Only when the feature is on; otherwise cleared. */
    private static void updateOcclusion(class_310 mc) {
        // With the feature off, values are zeroed so playback stops filtering speakers.
        if (vc == null || !vc.occlusion() || mc.field_1724 == null || mc.field_1687 == null) {
            for (SpeakerInfo si : speakers.values())
                si.occlusion = 0.0;
            return;
        }
        class_243 ear = mc.field_1724.method_33571();
        for (SpeakerInfo si : speakers.values()) {
            if (si.global) {
                si.occlusion = 0.0;
                continue; /* global speakers are never occluded */
            }
            try {
                // The ray targets 1 block above the speaker's recorded position.
                class_243 to = new class_243(si.x, si.y + 1.0, si.z);
                class_3965 hit = mc.field_1687.method_17742(new class_3959(
                        ear, to,
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, mc.field_1724));
                // The result is blocked or clear, with no grading. 0.85 gives AudioDsp a lowpass
                // of 0.2775.
                si.occlusion = (hit != null
                        && hit.method_17783() == class_239.class_240.field_1332) ? 0.85 : 0.0;
            } catch (Throwable t) {
                si.occlusion = 0.0;
            }
        }
    }

    public static void renderHud(class_332 gg, int screenW, int screenH) {
        VoiceHud.render(gg, screenW, screenH);
    }

    /* ---- input ---- */

    /** PTT input: hold (down/up), or toggle-on-press (latched) when pttToggle is set. */
    private static boolean pttLatched;

    public static void pttInput(boolean down, boolean pressed) {
        if (vc != null && vc.pushToTalk()) {
            if (vc.pttToggle()) {
                // The toggle flips only on press events. Switching modes clears the latch.
                if (pressed) pttLatched = !pttLatched;
                pttHeld = pttLatched;
            } else {
                pttHeld = down;
                pttLatched = false;
            }
        } else {
            pttHeld = false;
            pttLatched = false;
        }
    }

    /** Held state of the whisper and shout keys. */
    public static void setWhisperHeld(boolean v) {
        whisperHeld = v;
    }

    public static void setShoutHeld(boolean v) {
        shoutHeld = v;
    }

    public static double talkLevel() {
        // Worked: an RMS of 0.2 shows 0.7, and about 0.29 or more shows full.
        return talking ? Math.min(1.0, micLevel() * 3.5) : 0.0;
    }

    public static void toggleMute() {
        if (vc == null) return;
        vc.setMuted(!vc.muted());
    }

    public static void toggleDeafen() {
        if (vc == null) return;
        boolean d = !vc.deafened();
        vc.setDeafened(d);
        if (d && playback != null) playback.flush(); /* cut queued audio instantly */
        VoiceNet.toServer(new MsgVoiceStateC2S(false, d)); /* tell the server the new deafen state */
    }

    public static void toggleProximity() {
        if (vc == null) return;
        vc.setProximity(!vc.proximity());
    }

    public static void cycleEffect() {
        if (vc == null) return;
        // Effects cycle through 0..5, and 5 wraps to 0.
        vc.setEffect((vc.effect() + 1) % 6);
    }

    /* ---- queries ---- */

    public static VoiceConfig cfg() {
        return vc;
    }

    public static boolean enabled() {
        return voiceEnabled;
    }

    public static boolean globalAllowed() {
        return globalAllowed;
    }

    public static boolean isTalking() {
        return talking;
    }

    public static boolean isMuted() {
        return vc != null && vc.muted();
    }

    public static boolean isDeafened() {
        return vc != null && vc.deafened();
    }

    public static double micLevel() {
        return mic != null ? mic.lastRms() : 0.0;
    }

    public static boolean micAvailable() {
        return mic != null && mic.isAvailable();
    }

    public static Map<Integer, SpeakerInfo> speakers() {
        return speakers;
    }

    /** Other online players sorted by name, excluding self. Built on demand. */
    public static java.util.List<Ref> roster() {
        java.util.List<Ref> out = new java.util.ArrayList<>();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return out;
        java.util.UUID self = mc.field_1724 != null ? mc.field_1724.method_5667() : null;
        try {
            for (class_742 pl : mc.field_1687.method_18456()) {
                // Self is matched by UUID. The list is rebuilt on every call.
                if (self != null && pl.method_5667().equals(self)) continue;
                out.add(new Ref(pl.method_5667(), pl.method_7334().getName()));
            }
        } catch (Throwable ignored) {
        }
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }
}
