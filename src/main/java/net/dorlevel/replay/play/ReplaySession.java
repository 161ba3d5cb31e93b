package net.dorlevel.replay.play;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorlevel.replay.record.ClipMarker;
import net.dorlevel.replay.record.CxrReader;
import net.dorlevel.replay.record.Frame;
import net.dorlevel.replay.record.NetCodec;
import net.dorlevel.replay.record.ParticleCapture;
import net.dorlevel.replay.record.SelfState;
import net.dorlevel.replay.record.SoundCapture;
import net.dorlevel.replay.voice.client.VoiceClipCapture;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2626;
import net.minecraft.class_2637;
import net.minecraft.class_2648;
import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_2658;
import net.minecraft.class_2661;
import net.minecraft.class_2664;
import net.minecraft.class_2666;
import net.minecraft.class_2672;
import net.minecraft.class_2673;
import net.minecraft.class_2676;
import net.minecraft.class_2678;
import net.minecraft.class_2680;
import net.minecraft.class_2693;
import net.minecraft.class_2703;
import net.minecraft.class_2708;
import net.minecraft.class_2720;
import net.minecraft.class_2724;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_3532;
import net.minecraft.class_3895;
import net.minecraft.class_3944;
import net.minecraft.class_434;
import net.minecraft.class_442;
import net.minecraft.class_5455;
import net.minecraft.class_5498;
import net.minecraft.class_5892;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7701;
import net.minecraft.class_7828;
import net.minecraft.class_7965;
import net.minecraft.class_7975;
import net.minecraft.class_8675;
import net.minecraft.class_9782;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The core replay + FREE-CAM mechanism.
 *
 * Playback dispatches recorded packets into our own offline connection at the
 * right time, while the local player is posed from the recorded self-state
 * timeline. FREE-CAM decouples the camera from the player so you can fly
 * around and watch yourself; a keyframe path can be recorded and played back.
 */
public final class ReplaySession {
    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Play");

    private static volatile boolean active, freeCam, returnPending;
    private static double camX, camY, camZ, camPrevX, camPrevY, camPrevZ;
    private static float camYaw, camPitch;

    /** Free-cam cinematic: roll and FOV override (-1 = no override). */
    private static float freeCamRoll = 0f;
    private static float replayFov = -1f;

    /* ---- keyframe path (edit mode) ---- */
    private static final List<CameraKeyframe> keyframes = new ArrayList<>();
    private static volatile boolean pathMode;      // playback follows the interpolated path
    private static volatile boolean recordingPath;   // fly + auto-capture live
    private static int pathRecTick;
    /** Path-interpolated camera extras for RENDER (roll + fov), volatile like the transform. */
    private static volatile float renderRoll = 0f;
    private static volatile float renderFov = -1f;

    public static boolean isActive() { return active; }
    public static boolean isFreeCam() { return freeCam; }
    public static boolean isReturnPending() { return returnPending; }
    public static void clearReturnPending() { returnPending = false; }

    private static class_634 listener;
    /** Bumped on start/stop/abort so an in-flight async frame load never inits a dead session. */
    private static volatile int sessionGen;

    /** All in-clip frames, loaded once per clip. */
    private static volatile List<Frame> frames;
    /** Self-state timeline — built once from the stream. */
    private static volatile long[] selfTimes;
    private static volatile SelfState[] selfStates;
    public static volatile boolean selfUsing;
    public static volatile class_1268 selfUseHand;
    private static volatile boolean loaded;
    private static int nextIdx;
    private static int clipStartIdx;

    /** The clip window in recording time (ms). */
    private static long clipStart, clipEnd;
    /** Dispatch playback sounds, particles and voice for real (off during silent fast-forward/seek). */
    private static boolean dispatchRealtime;
    /** Pre-replay state of every block position the dispatched stream touched,
     * restored by a rewind. */
    private static final Map<Long, class_2680> blockBaseline = new HashMap<>();
    /** Playback cursor in recording time (ms). */
    private static double playheadMs;
    private static boolean playing;

    private static final double[] SPEEDS = {0.1, 0.25, 0.5, 1, 2, 4};
    private static int speedIdx = 3;
    public static double speed() { return speed; }
    private static double speed = 1.0;
    /**
     * The index is clamped to 0..5, so extra presses at either end keep the slowest or fastest
     * speed; index 3 is 1x.
     */
    public static void cycleSpeed(int dir) { speedIdx = Math.max(0, Math.min(speedIdx + dir, 5)); speed = SPEEDS[speedIdx]; }
    public static void resetSpeed() { speedIdx = 3; speed = 1.0; }

    private ReplaySession() {}

    public static boolean isLoaded() { return loaded; }
    public static boolean isPlaying() { return playing; }
    public static double playheadMs() { return playheadMs; }
    /** The clip start (ms). */
    public static long clipStartMs() { return clipStart; }
    /** The clip end (ms). */
    public static long clipEndMs() { return clipEnd; }

    /** The clip currently loaded ({@code null} when idle). */
    private static volatile ClipMarker currentClip;
    public static ClipMarker currentClip() { return currentClip; }

    public static void play(ClipMarker clip) {
        class_310 mc = class_310.method_1551();
        // A second play while a session runs is ignored; switchTo is the way to change clips
        // mid-session.
        if (active) return;
        // playback runs on the title screen (own connection standalone)
        if (mc.field_1687 != null) { note(mc, "§eLeave to the title screen first, then Play."); return; }
        startInternal(mc, clip);
    }

    /** Hop the live session straight to another clip without going back to the
     * title screen. Falls back to {@link #play} when no session is active. */
    public static void switchTo(ClipMarker clip) {
        // Path, baseline and roll/FOV overrides are per clip and reset here, but free-cam and the
        // current world are kept.
        if (!active) { play(clip); return; }
        class_310 mc = class_310.method_1551();
        keyframes.clear();               // path belonged to the previous clip
        blockBaseline.clear();           // so does its pre-image baseline
        pathMode = false;
        recordingPath = false;
        renderRoll = 0f; renderFov = -1f;
        freeCamRoll = 0f; replayFov = -1f;
        try { mc.method_1483().method_4881(); } catch (Throwable ignored) {}
        startInternal(mc, clip);
    }

    private static void startInternal(class_310 mc, ClipMarker clip) {
        try {
        currentClip = clip;
        // Each start takes a new generation; the loader and initPlayback compare against it, so a
        // load finishing after stop, abort or switchTo for an older clip is thrown away.
        final int gen = ++sessionGen;
        listener = createSession(mc);
        active = true;
        freeCam = false;
        loaded = false;
        playing = false;
        speedIdx = 3;
        speed = 1;
        clipStart = clip.startMillis;
        clipEnd = clip.endMillis;
        final long endMs = clipEnd;
        final Path session = Paths.get(clip.sessionFile);
            // Load the clip's frames OFF the client thread; until initPlayback
            // flips `loaded`, clientTick() only runs the free cam.
            Thread loader = new Thread(() -> {
                List<Frame> loadedFrames = new ArrayList<>();
                try (CxrReader r = new CxrReader(session)) {
                    Frame f;
                    while ((f = r.next()) != null) {
                        // Reading stops at the first frame past the clip end, but every frame
                        // before the clip start is kept: initPlayback and a rewind replay them
                        // from index 0 to rebuild the world as it stood at clipStart. This relies
                        // on the file being in time order.
                        if (f.tMillis > endMs) break;
                        loadedFrames.add(f);
                    }
                } catch (Throwable t) {
                    LOG.error("Failed to load session frames", t);
                }
                // Checked on the client thread, where stop and switchTo change the generation, right
                // before anything is published, so a cancelled load never overwrites frames or the
                // pose timeline of a newer session.
                mc.execute(() -> {
                    if (gen != sessionGen) return; // stopped/aborted while loading — drop quietly
                    // The timeline and the frame list are both in place before initPlayback runs,
                    // so the client thread never sees loaded frames without poses.
                    buildSelfTimeline(loadedFrames);
                    frames = loadedFrames;
                    initPlayback(gen);
                });
            }, "CognixStudio-loader");
            // A daemon thread does not hold the JVM open if the game exits mid-load.
            loader.setDaemon(true);
            loader.start();
            LOG.info("Replay starting: {} [{}..{}]ms", session.getFileName(),
                    clipStart, clipEnd);
        } catch (Throwable t) {
            // A failure here leaves active false, so play() can be tried again instead of being
            // blocked by a session that never loaded.
            active = false; // don't strand a half-started session
            LOG.error("Failed to start replay", t);
            note(mc, "§cReplay failed to start — see log.");
        }
    }

    private static class_634 createSession(class_310 mc) {
        class_2535 conn = new class_2535(class_2598.field_11942);
        // Attaching the connection to an in-memory Netty channel gives it a channel without any
        // socket.
        new EmbeddedChannel(conn);
        class_5455.class_6890 reg = NetCodec.registry();
        // Falls back to the live connection's registries only when NetCodec has none yet; both can
        // still be null.
        if (reg == null && mc.method_1562() != null) reg = mc.method_1562().method_29091();
        NetCodec.set(reg);
        class_8675 cookie =
                new class_8675(
                        mc.method_53462(),
                        new class_7975(class_7965.field_41434, false, null, null),
                        reg, class_7701.field_40183, "cognixstudio",
                        null, null, Map.of(),
                        new class_338.class_9477(List.of(), List.of(), List.of()),
                        false, Map.of(), class_9782.field_51977);
        class_634 l = new class_634(mc, conn, cookie);
        conn.method_56330(NetCodec.clientboundProtocol(), l);
        return l;
    }

    /** Build the offline world from the already-loaded {@link #frames} and start
     * playing. Runs on the client thread, once per clip — see startInternal. */
    private static void initPlayback(int gen) {
        // Also drops the call if the session ended between scheduling and running on the client
        // thread.
        if (gen != sessionGen || !active) return; // stopped/aborted during load
        class_310 mc = class_310.method_1551();
        // Park the cursor at the clip start.
        nextIdx = 0;
        // dispatchRealtime is false here, so everything up to the clip start is applied without
        // sounds, particles or voice.
        fastForwardTo(mc, clipStart);
        // The cursor now points at the first frame after clipStart.
        clipStartIdx = nextIdx;
        playheadMs = clipStart;
        playing = true;
        loaded = true; // NOW clientTick() from the normal path takes over
        LOG.info("Replay ready — playing from {}ms", clipStart);
    }

    // ────────── per-tick ──────────

    public static void clientTick(class_310 mc) {
        if (!active) return;
        if (mc.field_1755 instanceof class_434) {
            mc.method_1507(null);
        }
        tickFreeCam(mc);
        // Past this point each tick advances the clock, dispatches, auto-captures a keyframe every
        // 4th tick while recording, free-cam and playing are all on, then re-poses the player. The
        // tick counter only advances when all three hold, because of short-circuit evaluation.
        if (!loaded) return; // cam is inert until the load completes (initPlayback)
        if (playing) {
            // One client tick is 50 ms of clip time at 1x; at 0.25x the playhead moves 12.5 ms per
            // tick, at 4x 200 ms.
            playheadMs += 50.0 * speed; // real-world clip timeline
            // Clamped so the playhead never passes clipEnd; playback stops there and stays paused
            // at the end.
            if (playheadMs >= clipEnd) {
                playheadMs = clipEnd; // reached the clip end → hold there, stop
                playing = false;
            }
            // Only this per-tick dispatch is realtime; seeks, rewinds and the initial fast-forward
            // leave the flag false and stay silent.
            dispatchRealtime = true;
            dispatchUpTo(mc, playheadMs, false); // keep the world current as it plays
            dispatchRealtime = false;
        }
        // auto-capture the free cam into the path while recording (every 4th tick)
        if (recordingPath && freeCam && playing && pathRecTick++ % 4 == 0) addKeyframe();
        // keep the local player on the recorded pose at the playhead
        applyPlayerAt(mc, playheadMs, false);
    }

    /** Apply the recorded self-pose at {@code timeMs} to the local player;
     * {@code snap} also resets its previous position so render can't lerp from the old spot. */
    private static void applyPlayerAt(class_310 mc, double timeMs, boolean snap) {
        class_746 lp = mc.field_1724;
        SelfState cur = interpolatedAt(timeMs);
        if (lp == null || cur == null) return;
        try {
            cur.apply(lp);
            if (snap) lp.method_22862();
        } catch (Throwable ignored) {}
    }

    /** Where the render camera is, THIS frame, interpolated by the vanilla
     * partialTick. Returns {@code {x, y, z, yaw, pitch}}, or {@code null} to
     * not take over. */
    public static double[] cameraTransform(float partialTick) {
        if (!active || !loaded) return null;
        // path playback follows the interpolated keyframe path
        if (pathMode && keyframes.size() >= 2) {
            // Between ticks the path time is extrapolated by partialTick the same way clientTick
            // advances the playhead, so the path moves smoothly; when paused it holds at the
            // playhead.
            double t = playheadMs + (playing ? partialTick * 50.0 * speed : 0.0);
            double[] s = CameraKeyframe.sample(keyframes, t);
            if (s != null) {
                // A sample holds x, y, z, yaw, pitch, roll and fov at indices 0 to 6; if sampling
                // yields null, the raw camera is used instead.
                renderRoll = (float) s[5];
                renderFov = (float) s[6];
                return new double[]{s[0], s[1], s[2], s[3], s[4]};
            }
        }
        double[] raw = cameraTransformRaw(partialTick);
        if (freeCam) {
            renderRoll = freeCamRoll;
            renderFov = replayFov;
        } else { renderRoll = 0f; renderFov = -1f; }
        return raw;
    }

    /** FOV of the playback as of this frame, or −1 for "no override" (the
     * hook then leaves the player's own FOV alone). */
    public static float fovAt(float partialTick) {
        if (!active || !loaded) return -1f;
        if (pathMode && keyframes.size() >= 2) {
            double t = playheadMs + (playing ? partialTick * 50.0 * speed : 0.0);
            double[] s = CameraKeyframe.sample(keyframes, t);
            if (s != null) return (float) s[6];
        }
        // Mirrors the path sampling in cameraTransform so the FOV and the transform agree within a
        // frame.
        return replayFov; // −1 = "no override"
    }

    /** Raw per-frame camera: the free-cam, else (first person only) the
     * player's recorded eye pose at the current interpolated sample. */
    private static double[] cameraTransformRaw(float partialTick) {
        if (freeCam) {
            double rx = class_3532.method_16436(partialTick, camPrevX, camX);
            double ry = class_3532.method_16436(partialTick, camPrevY, camY);
            double rz = class_3532.method_16436(partialTick, camPrevZ, camZ);
            return new double[]{rx, ry, rz, camYaw, camPitch};
        }
        class_310 mc = class_310.method_1551();
        if (!mc.field_1690.method_31044().method_31034()) return null;
        double time = playheadMs + (playing ? partialTick * 50.0 * speed : 0.0);
        SelfState s = interpolatedAt(time);
        if (s == null) return null;
        // 1.62 is used as the eye height only when no local player exists.
        double eye = mc.field_1724 != null ? mc.field_1724.method_5751() : 1.62;
        return new double[]{s.x, s.y + eye, s.z, s.yRot, s.xRot};
    }

    public static int keyframeCount() { return keyframes.size(); }
    public static boolean isPathMode() { return pathMode; }
    public static boolean isRecordingPath() { return recordingPath; }

    /** Path recording: toggle, fly, and the camera keyframes itself so you keep
     * eyes on your body. Toggling ON starts the replay playing and captures the
     * flight; toggling OFF stops the capture and plays the path. */
    public static void togglePathRecording() {
        class_310 mc = class_310.method_1551();
        if (!active) return;
        if (!recordingPath) {
            if (!freeCam) setFreeCam(mc, true);
            keyframes.clear();
            pathMode = false;
            pathRecTick = 0;
            recordingPath = true;
            if (!playing) playing = true; // watch the whole replay as you fly it
            note(mc, "§d● REC PATH §7— fly the camera; press again to play it back");
        } else {
            recordingPath = false;
            // Path playback needs at least 2 points; the seek back to clipStart is a backward
            // seek, so it rewinds and rebuilds the world first.
            if (keyframes.size() >= 2) { pathMode = true; seekTo(mc, clipStart); playing = true; } // play the path from the clip start
            note(mc, "§dPath recorded (" + keyframes.size() + " points) — playing back");
        }
    }

    /** Keyframe sample-times (ms) for the HUD. */
    public static long[] keyframeTimes() {
        long[] out = new long[keyframes.size()];
        for (int i = 0; i < out.length; i++) out[i] = keyframes.get(i).time;
        return out;
    }

    /** Roll/FOV the camera renders with this frame. */
    public static float renderRoll() { return renderRoll; }
    public static float renderFov() { return renderFov; }

    /** Snapshot the current playhead camera into the keyframe path. */
    public static void addKeyframe() {
        if (!active || !loaded) return;
        // With partialTick 0 the sample is taken at the tick boundary, not mid-frame. A null
        // camera, possible outside free-cam, adds no keyframe.
        double[] t = cameraTransformRaw(0f);
        if (t == null) return;
        class_310 mc = class_310.method_1551();
        // Without a replay FOV override, the keyframe stores the player's own FOV option so path
        // sampling always has a positive value.
        float fov = replayFov > 0f ? replayFov : mc.field_1690.method_41808().method_41753();
        float roll = freeCam ? freeCamRoll : 0f;
        // Keyframe time is the playhead truncated to whole milliseconds.
        CameraKeyframe kf = new CameraKeyframe((long) playheadMs,
                t[0], t[1], t[2], (float) t[3], (float) t[4], roll, fov);
        // sorted insert; replace an exact-time sample instead of duplicating
        int idx = 0;
        while (idx < keyframes.size() && keyframes.get(idx).time < kf.time) idx++;
        // Keeps keyframes sorted by time with no two at the same millisecond; pressing the key
        // again while paused replaces the sample. The chat note shows whole seconds, e.g. 12750 ms
        // shows as 12s.
        if (idx < keyframes.size() && keyframes.get(idx).time == kf.time) keyframes.set(idx, kf);
        else keyframes.add(idx, kf);
        if (!recordingPath) // while auto-recording, spamming the keyframe chat line is noise
            note(mc, "§d◆ Keyframe " + keyframes.size() + " §7at " + (kf.time / 1000) + "s");
    }

    public static void clearKeyframes() {
        keyframes.clear();
        pathMode = false;
        note(class_310.method_1551(), "§7Keyframes cleared");
    }

    public static void togglePathMode() {
        class_310 mc = class_310.method_1551();
        if (keyframes.size() < 2) {
            note(mc, "§eAdd at least 2 keyframes first (press §fN§e in free-cam)");
            return;
        }
        pathMode = !pathMode;
        // Path mode always sets the third-person value; leaving it restores whatever free-cam
        // implies.
        mc.field_1690.method_31043(pathMode ? class_5498.field_26665
                : freeCam ? class_5498.field_26665 : class_5498.field_26664);
        note(mc, pathMode ? "§dCinematic path ON" : "§7Cinematic path OFF");
    }

    public static void adjustRoll(float d) {
        // Roll is only kept while something renders it: free-cam or a path.
        if (!freeCam && !pathMode) return;
        freeCamRoll += d;
    }

    public static void adjustFov(float d) {
        class_310 mc = class_310.method_1551();
        // The first adjustment starts from the player's current FOV; after that the override is
        // kept within 10..150, e.g. 70 then +5 gives 75.
        if (replayFov <= 0f) replayFov = mc.field_1690.method_41808().method_41753();
        replayFov = class_3532.method_15363(replayFov + d, 10f, 150f);
        note(mc, "§7FOV §f" + (int) replayFov);
    }

    // ────────── self-state timeline ──────────

    /** Interpolate the recorded self-pose at a time, clamped to the timeline;
     * {@code null} before the timeline loads. */
    private static SelfState interpolatedAt(double timeMs) {
        long[] ts = selfTimes;
        SelfState[] ss = selfStates;
        if (ts == null || ts.length == 0) return null;
        // Times outside the timeline return the first or last pose instead of extrapolating.
        if (timeMs <= ts[0]) return ss[0];
        if (timeMs >= ts[ts.length - 1]) return ss[ts.length - 1];
        int lo = 0, hi = ts.length - 1;
        // Binary search keeps ts[lo] <= timeMs < ts[hi]; the array must be in ascending time
        // order.
        while (lo + 1 < hi) { int mid = (lo + hi) >>> 1; if (ts[mid] <= timeMs) lo = mid; else hi = mid; }
        long t0 = ts[lo], t1 = ts[hi];
        // For ts {0, 100, 200} and timeMs 150: lo 1, hi 2, f 0.5. Equal neighbouring times give f
        // 0 instead of dividing by zero.
        float f = t1 > t0 ? (float) ((timeMs - t0) / (t1 - t0)) : 0f;
        return SelfState.lerp(ss[lo], ss[hi], f);
    }

    /** Extract the self-state frames of the loaded clip into the pose timeline. */
    private static void buildSelfTimeline(List<Frame> fr) {
        List<Long> times = new ArrayList<>();
        List<SelfState> states = new ArrayList<>();
        for (Frame f : fr) {
            // Self-state frames that fail to decode are dropped, so the timeline can have fewer
            // poses than frames of that id.
            if (f.packetId != SelfState.SELF_ID) continue;
            try {
                SelfState st = SelfState.decode(f.data);
                times.add(f.tMillis);
                states.add(st);
            } catch (Throwable ignored) {}
        }
        long[] t = new long[times.size()];
        for (int i = 0; i < t.length; i++) t[i] = times.get(i);
        selfTimes = t;
        selfStates = states.toArray(new SelfState[0]);
    }

    // ────────── playback engine ──────────

    /** Dispatch recorded frames up to {@code targetMs}, advancing the cursor. */
    private static void dispatchUpTo(class_310 mc, double targetMs, boolean skipHeavy) {
        List<Frame> fr = frames;
        if (fr == null) return;
        // nextIdx only moves forward here; a frame is dispatched once, and frames at exactly
        // targetMs are included.
        while (nextIdx < fr.size()) {
            Frame f = fr.get(nextIdx);
            if (f.tMillis > targetMs) break;
            dispatchNow(mc, f, skipHeavy);
            nextIdx++;
        }
    }

    private static void fastForwardTo(class_310 mc, double targetMs) {
        dispatchUpTo(mc, targetMs, false);
    }

    private static void dispatchNow(class_310 mc, Frame frame, boolean skipHeavy) {
        // self-state frames only feed the pose timeline
        if (frame.packetId == SelfState.SELF_ID) return;
        // sound frames: heard during real playback only
        if (frame.packetId == SoundCapture.SOUND_ID) {
            if (dispatchRealtime) SoundCapture.play(frame.data);
            return;
        }
        // particle frames: shown during real playback only
        if (frame.packetId == ParticleCapture.PARTICLE_ID
                || frame.packetId == ParticleCapture.CRACK_ID
                || frame.packetId == ParticleCapture.DESTROY_ID) {
            if (dispatchRealtime) ParticleCapture.play(frame.packetId, frame.data);
            return;
        }
        // voice clips: heard during real playback only (silent during cursor seeks)
        if (frame.packetId == VoiceClipCapture.VOICE_ID) {
            if (dispatchRealtime) VoiceClipCapture.play(frame.data);
            return;
        }
        // The capture frames above never reach packet reconstruction; a frame that cannot be
        // reconstructed is skipped.
        class_2596<?> p = CxrReader.reconstruct(frame);
        if (p == null) return;
        // packets never replayed
        if (p instanceof class_2658) return;
        // These packet types are dropped on every pass, realtime or not. Only event id 2001 of
        // that one type is dropped; its other events are handled.
        if (p instanceof class_2708) return;
        if (p instanceof class_2649 || p instanceof class_2653) return;
        if (p instanceof class_2767 || p instanceof class_2765) return;
        if (p instanceof class_2661 || p instanceof class_2720 || p instanceof class_3944
                || p instanceof class_2648 || p instanceof class_3895 || p instanceof class_2693
                || p instanceof class_5892) return;
        if (p instanceof class_2673 le && le.method_11532() == 2001) return;
        if (p instanceof class_2666) return;
        // skipHeavy = the silent rebuild pass of a rewind: heavy packets are skipped
        if (skipHeavy) {
            // Reached only from softRewindTo; the silent rebuild leaves out these types and any
            // chunk data for chunks the world already has.
            if (p instanceof class_2678 || p instanceof class_2724) {
                return;
            }
            if (p instanceof class_2703 || p instanceof class_7828) {
                return;
            }
            if (p instanceof class_2672 cp) {
                // chunk data for an already-loaded chunk is skipped; apply only first loads
                if (mc.field_1687 == null || mc.field_1687.method_2935().method_12123(cp.method_11523(), cp.method_11524()))
                    return;
            } else if (isChunkHeavy(p)) {
                return;
            }
        }

        // record the pre-replay state of every block position the stream first
        // touches, so a rewind can restore it
        if (!skipHeavy) {
            // The baseline is recorded only on non-rewind passes and keeps the first value seen
            // per position, so it always holds the state before the stream first changed it, not a
            // replayed one.
            if (mc.field_1687 != null) {
                if (p instanceof class_2626 bu) {
                    long key = bu.method_11309().method_10063();
                    if (!blockBaseline.containsKey(key))
                        blockBaseline.put(key, mc.field_1687.method_8320(bu.method_11309()));
                } else if (p instanceof class_2637 sbu) {
                    sbu.method_30621((pos, state) -> {
                        long key = pos.method_10063();
                        if (!blockBaseline.containsKey(key))
                            blockBaseline.put(key, mc.field_1687.method_8320(pos));
                    });
                } else if (p instanceof class_2664 ex) {
                    for (class_2338 bp : ex.method_11479()) {
                        long key = bp.method_10063();
                        if (!blockBaseline.containsKey(key))
                            blockBaseline.put(key, mc.field_1687.method_8320(bp));
                    }
                }
            }
        }
        // A packet that fails to handle is logged and skipped; the frame cursor still advances.
        try {
            handleGeneric(p, listener);
        } catch (Throwable t) {
            LOG.warn("Replay packet handle failed: {}", p.getClass().getSimpleName(), t);
        }
    }

    /** Chunk data and light updates, skipped during a rewind rebuild. */
    private static boolean isChunkHeavy(class_2596<?> p) {
        return p instanceof class_2672
                || p instanceof class_2676;
    }

    /** Play ⇄ pause the replay clock. */
    public static boolean togglePause() { if (!loaded) return playing; playing = !playing; return playing; }

    /** Jump the replay clock by {@code deltaSeconds} (negative = rewind), clamped to the clip. */
    public static void skip(double deltaSeconds) {
        if (!loaded) return;
        // Negative deltas rewind through seekTo; ignored until the clip has loaded.
        seekTo(class_310.method_1551(), playheadMs + deltaSeconds * 1000.0);
    }

    /** Jump the replay clock to an ABSOLUTE time (ms). */
    public static void seekAbsolute(double timeMs) {
        if (!loaded) return;
        seekTo(class_310.method_1551(), timeMs);
    }

    private static void seekTo(class_310 mc, double targetMs) {
        // The target is clamped to the clip window, so skip() past either end lands on clipStart
        // or clipEnd.
        double target = Math.max(clipStart, Math.min(targetMs, clipEnd));
        // A target equal to the playhead counts as forward and dispatches nothing new.
        if (target >= playheadMs) {
            // forward seeks just fast-forward the cursor
            fastForwardTo(mc, target);
        } else {
            // backward seeks reset the world and rebuild silently up to the target
            softRewindTo(mc, target);
        }

        // snap the player to the seek target so it doesn't lerp from the old spot
        playheadMs = target;
        // Snapping resets the player's previous position, so a jump is not rendered as a glide.
        applyPlayerAt(mc, target, true);
    }

    /**
     * The rewind: restore every block the stream touched from its captured
     * pre-image, remove every entity but the local player, then silently
     * re-dispatch the stream from the start up to the target.
     */
    private static void softRewindTo(class_310 mc, double targetMs) {
        // blocks: apply the pre-image of every touched pos
        if (mc.field_1687 != null) {
            // Blocks are restored before entity removal and the rebuild; positions the stream
            // never touched are left as they are.
            for (Map.Entry<Long, class_2680> e : blockBaseline.entrySet()) {
                try { mc.field_1687.method_8652(class_2338.method_10092(e.getKey()), e.getValue(), 3); } catch (Throwable ignored) {}
            }
        }
        // entities: remove them; the re-dispatch below recreates them from the recorded packets
        class_638 cl = mc.field_1687;
        if (cl != null && mc.field_1724 != null) {
            // Ids are collected first so the entity collection is not changed while it is being
            // iterated; only the local player is kept.
            List<Integer> ids = new ArrayList<>();
            for (class_1297 en : cl.method_18112()) {
                if (en != mc.field_1724) ids.add(en.method_5628());
            }
            for (int id : ids) {
                try { cl.method_2945(id, class_1297.class_5529.field_26999); } catch (Throwable ignored) {}
            }
        }
        // re-dispatch silently from the first frame up to the target
        List<Frame> fr = frames;
        if (fr == null) return;
        // The rebuild starts at frame 0, not at the clip start, because the world at clipStart is
        // itself built from earlier frames.
        nextIdx = 0;
        while (nextIdx < fr.size()) {
            Frame f = fr.get(nextIdx);
            if (f.tMillis > targetMs) break;
            dispatchNow(mc, f, true);
            nextIdx++;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_2547> void handleGeneric(class_2596<T> packet, class_2547 listener) {
        // The unchecked cast assumes every replayed packet accepts the session's class_634
        // listener.
        packet.method_11054((T) listener);
    }

    public static void stop() {
        if (!active) return;
        // reset the session state now; the world is left on the client thread
        resetState();
        // State is reset at once on the calling thread; the screen change is queued to the client
        // thread.
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            try {
                if (mc.field_1687 != null) {
                    mc.method_52703(new class_442());
                }
                LOG.info("Replay stopped");
            } catch (Throwable t) { LOG.warn("Replay teardown issue", t); }
        });
    }

    /** Hard reset without a screen (level left while a replay was 'active') —
     * clears all session state so the cam/packets don't linger. */
    public static void abort() {
        if (!active) return;
        resetState();
        LOG.info("Replay aborted (level left)");
    }

    private static void resetState() {
        // Ends any in-flight load whose generation no longer matches.
        ++sessionGen; // cancels an in-flight loader
        active = false;
        currentClip = null;
        freeCam = false;
        loaded = false;
        playing = false;
        frames = null;
        selfTimes = null;
        selfStates = null;
        listener = null;
        nextIdx = 0;
        blockBaseline.clear();
        keyframes.clear();
        pathMode = false;
        recordingPath = false;
        renderRoll = 0f;
        renderFov = -1f;
        freeCamRoll = 0f;
        replayFov = -1f;
        // Set on both stop and abort; cleared only through clearReturnPending.
        returnPending = true;
        try {
            class_310.method_1551().method_1483().method_4881();
            class_310.method_1551().field_1690.method_31043(class_5498.field_26664);
        } catch (Throwable ignored) {}
    }

    public static void toggleFreeCam() {
        if (!active) return;
        setFreeCam(class_310.method_1551(), !freeCam);
    }

    private static void setFreeCam(class_310 mc, boolean on) {
        freeCam = on;
        class_746 p = mc.field_1724;
        // The free cam starts at the player's eye position and rotation, with prev equal to
        // current so the first frame does not interpolate from a stale spot.
        if (on && p != null) {
            // Start from the player's current eye position and rotation so the
            // takeover doesn't jump.
            camX = camPrevX = p.method_23317(); camY = camPrevY = p.method_23320(); camZ = camPrevZ = p.method_23321();
            camYaw = p.method_36454(); camPitch = p.method_36455();
        }
        // Roll resets on exit, but the FOV override stays until the session ends.
        if (!on) freeCamRoll = 0f; // a re-entered free-cam starts level; replayFov SURVIVES
        // free cam on = third person (see your body); off = back to first person
        mc.field_1690.method_31043(on ? class_5498.field_26665 : class_5498.field_26664);
        note(mc, on
                ? "§bFree camera ON §7— WASD+mouse to fly, watch yourself; §fF6§7 to exit"
                : "§7Free camera OFF");
    }

    public static void applyMouse(double yawTurn, double pitchTurn) {
        if (!freeCam) return;
        // Mouse input is scaled by 0.15; pitch is clamped to -90..90 so the camera cannot flip
        // over.
        camYaw += (float) (yawTurn * 0.15);
        camPitch = class_3532.method_15363(camPitch + (float) (pitchTurn * 0.15), -90f, 90f);
    }

    /** Replay fly-cam: movement keys relative to the camera yaw, jump/sneak
     * vertical, sprint for speed — only while free-cam is active. */
    public static void tickFreeCam(class_310 mc) {
        if (!active || !freeCam) return;
        camPrevX = camX; camPrevY = camY; camPrevZ = camZ;
        // Camera speed per tick: 1.6 with the sprint key held, else 0.6.
        double flySpeed = mc.field_1690.field_1867.method_1434() ? 1.6 : 0.6;
        // Degrees to radians; the constant is pi / 180.
        float rad = camYaw * 0.017453292f;
        double sin = Math.sin(rad), cos = Math.cos(rad);
        double dx = 0, dy = 0, dz = 0;
        if (mc.field_1690.field_1894.method_1434()) { dx -= sin; dz += cos; }
        if (mc.field_1690.field_1881.method_1434()) { dx += sin; dz -= cos; }
        if (mc.field_1690.field_1913.method_1434()) { dx += cos; dz += sin; }
        if (mc.field_1690.field_1849.method_1434()) { dx -= cos; dz -= sin; }
        if (mc.field_1690.field_1903.method_1434()) dy += 1;
        if (mc.field_1690.field_1832.method_1434()) dy -= 1;
        // The input vector is normalised so diagonals are no faster, e.g. forward plus strafe has
        // length √2 and still moves 0.6. With no key held, or opposing keys cancelling, the camera
        // stays put.
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 1.0E-6) {
            camX += dx / len * flySpeed;
            camY += dy / len * flySpeed;
            camZ += dz / len * flySpeed;
        }
    }

    private static void note(class_310 mc, String legacyColored) {
        // With no local player, for example before the world loads, the message goes to the log
        // instead.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(legacyColored), true);
        else LOG.info(legacyColored);
    }

}
