/*
 * Drives the replay player end to end through the console harness. record() plays a scripted
 * session once, reads the two saved clip markers, and turns wall-clock marks and the newer
 * session's break-progress frames into clip times. Most tests then load a clip with replay(),
 * which first ends any running replay, and check world contents, camera values, HUD pixels and
 * printed console lines. All tests share the static client, clip markers and times, so the command
 * order inside record() fixes what later checks expect. The last part writes crafted sessions and
 * named pipes to test pose interpolation and dropped loads.
 */
package net.dorlevel.replay.play;

import static net.dorlevel.replay.GameHarness.onClient;
import static net.dorlevel.replay.GameHarness.run;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dorlevel.replay.GameHarness;
import net.dorlevel.replay.record.ClipMarker;
import net.dorlevel.replay.record.CxrReader;
import net.dorlevel.replay.record.Frame;
import net.dorlevel.replay.record.SelfState;
import net.dorlevel.replay.record.SessionWriter;
import net.dorlevel.replay.ui.ReplayBrowserScreen;
import net.dorlevel.replay.ui.ReplayTimelineScreen;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Plays back a session recorded once through the console: two clips of about 5.5 s and 6 s. */
class ReplayTest {
    static class_310 mc;
    /**
     * Ordered by savedEpochMs; record() asserts that exactly two markers exist.
     */
    static ClipMarker older, newer;
    /** Clip times (ms): between the stone and Bob, mid-mining, between the move to 7 70 7 and the dirt, after the dirt. */
    static long early, mining, moved, dirt;

    @BeforeAll
    static void record() throws Exception {
        mc = GameHarness.fresh();
        run("join", "move 5 70 5 90 0", "block 6 70 6 stone");
        // a and b bracket the one-second wait after the stone is placed and before Bob appears, so
        // their midpoint falls in that quiet span.
        long a = System.currentTimeMillis();
        run("wait 1");
        long b = System.currentTimeMillis();
        run("peer Bob 8 70 8", "sound block.note_block.pling", "particle flame 5 71 5");
        run("mine 6 70 6 1", "peer-move Bob 10 70 10", "move 7 70 7 180 10");
        long e = System.currentTimeMillis();
        run("wait 1");
        long f = System.currentTimeMillis();
        run("block 6 71 6 dirt", "peer-move Bob 12 70 12");
        long g = System.currentTimeMillis();
        // The two F8 presses bracket a move and waits; record() then expects exactly two clip
        // files in cognix-studio/clips.
        run("wait 2", "key F8", "wait 0.5", "move 9 70 9 0 0", "key F8", "wait 0.5", "leave");
        List<ClipMarker> clips = new ArrayList<>();
        for (Path p : GameHarness.files("cognix-studio/clips", ".json")) clips.add(ClipMarker.read(p));
        clips.sort(Comparator.comparingLong(m -> m.savedEpochMs));
        assertEquals(2, clips.size());
        older = clips.get(0);
        newer = clips.get(1);
        // Frame times are used as they are, while wall-clock marks have the session's startMillis
        // subtracted.
        long start;
        List<Long> cracks = new ArrayList<>();
        try (CxrReader r = new CxrReader(Path.of(newer.sessionFile))) {
            start = r.startMillis;
            // Every self-state frame with breakStage >= 0 is a moment the local player was
            // cracking a block; their times are collected in file order.
            for (Frame fr; (fr = r.next()) != null; )
                if (fr.packetId == SelfState.SELF_ID && SelfState.decode(fr.data).breakStage >= 0) cracks.add(fr.tMillis);
        }
        // For example a = 10000, b = 11000 and start = 4000 give early = 6500.
        early = (a + b) / 2 - start;
        // The middle crack frame, so mining lies inside the break, not at its first or last stage;
        // with no crack frame, get(0) on the empty list throws IndexOutOfBoundsException.
        mining = cracks.get(cracks.size() / 2);
        moved = (e + f) / 2 - start;
        // 200 ms after the command that placed the dirt and moved Bob to 12 70 12 returned.
        dirt = g + 200 - start;
    }

    // ---- helpers ----

    static void waitFor(String what, BooleanSupplier c) {
        // Passes 10 as the harness wait limit; the description names the condition when it fails.
        GameHarness.waitFor(what, 10, c);
    }

    /**
     * Wraps the action as a value-returning task for onClient and drops its null result.
     */
    static void client(Runnable r) { onClient(() -> { r.run(); return null; }); }

    static void stopReplay() {
        // Stops only when a replay is active, then waits for field_1687 to clear and any pending
        // return to finish, so the next play starts from a fully ended replay.
        if (ReplaySession.isActive()) client(ReplaySession::stop);
        waitFor("the replay to end", () -> mc.field_1687 == null && !ReplaySession.isReturnPending());
    }

    static void replay(ClipMarker clip) {
        stopReplay();
        client(() -> ReplaySession.play(clip));
        // Waits until both the session reports loaded and field_1687 is set.
        waitFor("the clip to load", () -> ReplaySession.isLoaded() && mc.field_1687 != null);
    }

    /** Pauses and seeks to a clip time (ms). */
    static void pauseAt(double ms) {
        client(() -> {
            // togglePause flips the state, so it is called only while playing; calling it while
            // paused would resume playback.
            if (ReplaySession.isPlaying()) ReplaySession.togglePause();
            ReplaySession.seekAbsolute(ms);
        });
    }

    /** Console lines printed by one command (host lines such as [chat] or [sound] left out). */
    static List<String> out(String cmd) {
        // The mark is taken before the command runs, so only this command's lines are read.
        int i = mark();
        run(cmd);
        // Host lines begin with '[' and are dropped.
        return GameHarness.printedSince(i).stream().filter(l -> !l.startsWith("[")).toList();
    }

    static String entities() { return String.join("\n", out("entities")); }

    /**
     * The first non-host line of inspect is the block id, such as minecraft:dirt.
     */
    static String block(int x, int y, int z) { return out("inspect " + x + " " + y + " " + z).get(0); }

    /** The last frame's camera: x y z yaw pitch roll fov. */
    static double[] cam() {
        // camera prints space-separated numbers; later tests read index 3 as yaw, 5 as roll and 6
        // as fov.
        String[] p = out("camera").get(0).split(" ");
        double[] c = new double[p.length];
        for (int i = 0; i < p.length; i++) c[i] = Double.parseDouble(p[i]);
        return c;
    }

    static int mark() { return Host.printed().size(); }

    static List<String> since(int i) { return GameHarness.printedSince(i); }

    static boolean printed(int i, String s) { return since(i).stream().anyMatch(l -> l.contains(s)); }

    static int count(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        // Only the low 24 bits are compared, so alpha is ignored; bounds are half-open, x0 to x1-1
        // and y0 to y1-1.
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** The free camera's flight per tick while the keys are held (camera and tick count read together). */
    static double step(int... keys) {
        client(() -> { for (int k : keys) mc.keyPress(k); });
        // The first 0.2 s lets the flight get under way before sampling.
        run("wait 0.2");
        // Position and tick count come from one onClient call, so they belong to the same moment.
        double[] a = onClient(() -> new double[]{mc.lastCamera[0], mc.lastCamera[2], mc.ticks()});
        run("wait 0.3");
        double[] b = onClient(() -> new double[]{mc.lastCamera[0], mc.lastCamera[2], mc.ticks()});
        client(() -> { for (int k : keys) mc.keyRelease(k); });
        // Horizontal x/z distance per elapsed tick: 6 blocks over 10 ticks gives 0.6.
        return Math.hypot(b[0] - a[0], b[1] - a[1]) / (b[2] - a[2]);
    }

    /** The playhead and the game's tick count, read together. */
    static double[] clock() { return onClient(() -> new double[]{ReplaySession.playheadMs(), mc.ticks()}); }

    static double playerX() { return onClient(() -> mc.field_1724.method_23317()); }

    // ---- jobs ----

    @Test
    void playFromTitleScreenRebuildsWorldAndPlaysInTime() {
        stopReplay();
        client(() -> mc.method_1507(null));
        // The three clicks go from the title screen to a loaded clip; the test then expects the
        // newer clip.
        run("click 60 17", "click 300 95", "click 220 328");
        // The login frame may lie a few ms after the clip start: then the first played tick makes the world.
        waitFor("the world", () -> ReplaySession.isLoaded() && mc.field_1687 != null);
        assertEquals(newer.savedEpochMs, ReplaySession.currentClip().savedEpochMs);
        run("key K");
        double t0 = ReplaySession.playheadMs();
        // Paused before early, the dirt is not placed yet and Bob is absent.
        assertTrue(t0 < early, "paused at " + t0);
        assertEquals("minecraft:air", block(6, 71, 6));
        assertFalse(entities().contains("Bob"));
        run("key K");
        double[] c0 = clock();
        run("wait 1");
        double[] c1 = clock();
        // In time: 50 ms of clip per game tick (20 a second) at 1x.
        assertTrue(c1[1] - c0[1] > 10);
        // At 1x each tick adds exactly 50 ms: 12 ticks give 600 ms.
        assertEquals(50 * (c1[1] - c0[1]), c1[0] - c0[0], 1e-6);
        waitFor("the playhead past the dirt", () -> ReplaySession.playheadMs() >= dirt);
        assertEquals("minecraft:dirt", block(6, 71, 6));
        assertTrue(entities().contains("Bob 12.00 70.00 12.00"), entities());
    }

    @Test
    void localPlayerIsPosedFromRecordedStateWithItsBlockBreaking() {
        replay(newer);
        pauseAt(early);
        assertTrue(entities().contains("Player 5.00 70.00 5.00 90.0 0.0"), entities());
        pauseAt(mining);
        int id = onClient(() -> mc.field_1724.method_5628());
        // destroying() is keyed by the player's entity id; at the mining time its entry must point
        // at 6 70 6.
        var crack = onClient(() -> mc.field_1769.destroying().get(id));
        assertNotNull(crack, "the recorded break progress is shown");
        assertEquals(new class_2338(6, 70, 6), crack.pos());
        pauseAt(moved);
        assertTrue(entities().contains("Player 7.00 70.00 7.00 180.0 10.0"), entities());
        // At moved the mining has finished, so the player's entry is gone.
        assertNull(onClient(() -> mc.field_1769.destroying().get(id)), "no crack once mined");
    }

    @Test
    void recordedSoundsAndParticlesPlayAgain() {
        replay(newer);
        pauseAt(early);
        int i = mark();
        // Resuming from early plays past Bob's entry and the mining, so the flame, pling and stone
        // break must be emitted as the playhead reaches them.
        run("key K");
        waitFor("the flame", () -> onClient(() -> mc.field_1713.particles().stream()
                .anyMatch(p -> ((class_2398.Options) p.options).typeName().equals("minecraft:flame"))));
        waitFor("the pling", () -> printed(i, "[sound] minecraft:block.note_block.pling"));
        waitFor("the break", () -> printed(i, "[sound] minecraft:block.stone.break"));
        assertTrue(onClient(() -> mc.field_1713.particles().stream()
                .anyMatch(p -> ((class_2398.Options) p.options).typeName().equals("minecraft:block"))));
    }

    @Test
    void hudShowsModeKeysAndTimelineWithKeyframeTicks() {
        replay(newer);
        run("wait 0.3");
        BufferedImage a = mc.lastFrame();
        // The 10x12 box at x 6, y 4 must hold more than 10 green 0x55FF55 pixels.
        assertTrue(count(a, 6, 4, 16, 16, 0x55FF55) > 10, "green '● Replay' mode");
        int right = 0;
        // right ends as the last column in rows 6 to 14 holding any pixel other than 0x78A7FF.
        for (int x = 0; x < 640; x++) for (int y = 6; y < 15; y++) if ((a.getRGB(x, y) & 0xFFFFFF) != 0x78A7FF) right = x;
        assertTrue(right > 350, "the keys line reaches x=" + right);
        run("wait 1");
        BufferedImage b = mc.lastFrame();
        // Row 341 from x 160 to 479 counts white fill pixels; one more second of play must add
        // more than 20.
        int w0 = count(a, 160, 341, 480, 342, 0xFFFFFF), w1 = count(b, 160, 341, 480, 342, 0xFFFFFF);
        assertTrue(w1 > w0 + 20, "the timeline fill grows: " + w0 + " -> " + w1);
        // F6 switches to free camera and N adds a keyframe, which must appear in 0xFF55FF on row
        // 345.
        run("key F6", "key N", "wait 0.2");
        BufferedImage c = mc.lastFrame();
        assertTrue(count(c, 6, 4, 16, 16, 0x55FFFF) > 10, "aqua '● Free Camera' mode");
        assertTrue(count(c, 160, 345, 481, 346, 0xFF55FF) >= 2, "a keyframe tick on the bar");
    }

    @Test
    void kPausesAndResumes() {
        replay(newer);
        run("key K");
        double t = ReplaySession.playheadMs();
        run("wait 0.4");
        assertFalse(ReplaySession.isPlaying());
        // Paused, the playhead stays exactly where it was.
        assertEquals(t, ReplaySession.playheadMs());
        run("key K", "wait 0.4");
        // 0.4 s of play must move it more than 200 ms past t.
        assertTrue(ReplaySession.isPlaying() && ReplaySession.playheadMs() > t + 200);
    }

    @Test
    void arrowsSkipFiveSecondsAndBackRewindsSilently() {
        replay(newer);
        pauseAt(early);
        int i = mark();
        run("key RIGHT");
        // RIGHT adds 5000 ms but stops at endMillis; the world then shows the dirt and the mined
        // stone.
        assertEquals(Math.min(early + 5000, newer.endMillis), ReplaySession.playheadMs(), 1e-6);
        assertEquals("minecraft:dirt", block(6, 71, 6));
        assertEquals("minecraft:air", block(6, 70, 6));
        assertTrue(entities().contains("Bob 12.00"));
        run("key LEFT");
        // LEFT subtracts 5000 from that clamped value, so when the clip end cut the skip short,
        // the playhead lands before early.
        assertEquals(Math.min(early + 5000, newer.endMillis) - 5000, ReplaySession.playheadMs(), 1e-6);
        assertEquals("minecraft:air", block(6, 71, 6));
        assertEquals("minecraft:stone", block(6, 70, 6));
        String e = entities();
        assertFalse(e.contains("Bob"), e);
        assertTrue(e.contains("Player 5.00 70.00 5.00"), e);
        // Rebuilding the world for a seek must not replay recorded sounds.
        assertFalse(printed(i, "[sound]"), "seeks are silent: " + since(i));
    }

    @Test
    void commaAndPeriodChangeSpeed() {
        replay(newer);
        run("key COMMA");
        // From 1x one COMMA step gives 0.5, and two PERIOD steps from there give 2.0.
        assertEquals(0.5, ReplaySession.speed());
        run("key PERIOD", "key PERIOD");
        assertEquals(2.0, ReplaySession.speed());
        double[] c0 = clock();
        run("wait 0.5");
        double[] c1 = clock();
        // At 2x each tick adds 100 ms of clip.
        assertEquals(100 * (c1[1] - c0[1]), c1[0] - c0[0], 1e-6);
    }

    @Test
    void f6FreeCameraFliesAndTurnsWithTheMouse() {
        replay(newer);
        pauseAt(moved);
        int i = mark();
        run("key F6");
        assertTrue(ReplaySession.isFreeCam());
        assertTrue(printed(i, "[chat] Free camera ON"));
        double[] c0 = cam();
        // The free camera starts at the player's recorded pose, with y 1.62 above the recorded
        // height of 70.
        assertArrayEquals(new double[]{7, 71.62, 7, 180}, new double[]{c0[0], c0[1], c0[2], c0[3]}, 0.01);
        run("hold W 0.5");
        double[] c1 = cam();
        double walk = c0[2] - c1[2];
        // At yaw 180 forward is -Z, so z shrinks while x stays fixed.
        assertTrue(walk > 3, "yaw 180 flies towards -Z: " + walk);
        assertEquals(c0[0], c1[0], 1e-6);
        // Key 87 alone flies 0.6 blocks per tick; with 341 also held the rate is 1.6.
        assertEquals(0.6, step(87), 1e-6);
        assertEquals(1.6, step(87, 341), 1e-6);
        c1 = cam();
        run("hold SPACE 0.3");
        double[] up = cam();
        assertTrue(up[1] > c1[1] + 1);
        run("hold LEFT_SHIFT 0.3");
        assertTrue(cam()[1] < up[1] - 1);
        // 200 horizontal look units turn the camera from yaw 180 to 210 while the recorded player
        // keeps yaw 180.
        run("look 200 0");
        assertEquals(210, cam()[3], 0.01);
        assertTrue(entities().contains("Player 7.00 70.00 7.00 180.0"), "the player is not turned");
    }

    @Test
    void zxRollAndBracketsChangeFov() {
        replay(newer);
        int i = mark();
        run("key F6", "hold Z 0.3");
        // Holding Z drives roll below -4; holding X twice as long brings it back past zero.
        assertTrue(cam()[5] < -4);
        run("hold X 0.6");
        assertTrue(cam()[5] > 0);
        run("hold RIGHT_BRACKET 0.3");
        // RIGHT_BRACKET raises fov above 74 and announces it in chat; twice as long on
        // LEFT_BRACKET brings it below 68.
        assertTrue(cam()[6] > 74);
        assertTrue(printed(i, "[chat] FOV 7"));
        run("hold LEFT_BRACKET 0.6");
        assertTrue(cam()[6] < 68);
    }

    @Test
    void nAddsKeyframesCClearsThemAndMPlaysThePath() {
        replay(newer);
        // Keyframes go at 1 s and 3 s, with a W flight between them so their positions differ.
        pauseAt(1000);
        int i = mark();
        run("key F6", "key N");
        double[] a = cam();
        run("hold W 0.5");
        pauseAt(3000);
        run("key N");
        double[] b = cam();
        assertEquals(2, ReplaySession.keyframeCount());
        assertTrue(printed(i, "[chat] ◆ Keyframe 1 at 1s") && printed(i, "[chat] ◆ Keyframe 2 at 3s"));
        run("key M");
        assertTrue(ReplaySession.isPathMode());
        pauseAt(2000);
        double[] mid = cam();
        // In path mode 2 s is halfway between the keys, so camera x and z must be the midpoints of
        // a and b.
        assertEquals((a[0] + b[0]) / 2, mid[0], 0.01);
        assertEquals((a[2] + b[2]) / 2, mid[2], 0.01);
        run("key C");
        // C both empties the keyframes and leaves path mode.
        assertFalse(ReplaySession.keyframeCount() > 0 || ReplaySession.isPathMode());
        assertTrue(printed(i, "[chat] Keyframes cleared"));
    }

    @Test
    void bRecordsAFlightThenPlaysIt() {
        replay(newer);
        pauseAt(500);
        int i = mark();
        run("key B");
        // B turns on path recording and free camera and resumes playback together.
        assertTrue(ReplaySession.isRecordingPath() && ReplaySession.isFreeCam() && ReplaySession.isPlaying());
        run("hold D 1", "key B");
        assertFalse(ReplaySession.isRecordingPath());
        assertTrue(ReplaySession.isPathMode() && ReplaySession.keyframeCount() >= 3);
        // Stopping with B switches to path mode and plays from the clip start, so the playhead is
        // back below 500.
        assertTrue(ReplaySession.playheadMs() < 500, "played from the clip start");
        assertTrue(printed(i, "[chat] ● REC PATH") && printed(i, "points) — playing back"));
        long[] kt = ReplaySession.keyframeTimes();
        pauseAt(kt[0]);
        double[] first = cam();
        pauseAt(kt[kt.length - 1]);
        double[] last = cam();
        // Camera positions at the first and last recorded keys must be more than one block apart.
        assertTrue(Math.hypot(last[0] - first[0], last[2] - first[2]) > 1, "the camera follows the flown path");
    }

    @Test
    void gOpensTheTimelineWhereADragSeeks() {
        replay(newer);
        run("key K", "key G");
        assertInstanceOf(ReplayTimelineScreen.class, mc.field_1755);
        // The bar spans x 80..560 at y 324 in the 640x360 window.
        run("drag 200 324 440 324");
        assertEquals(newer.endMillis * 0.75, ReplaySession.playheadMs(), 15);
        run("key G");
        assertNull(mc.field_1755);
    }

    @Test
    void pageKeysHopToTheNeighbouringClip() {
        replay(newer);
        int i = mark();
        // PAGE_DOWN loads the older clip (2/2); a second PAGE_DOWN finds no next clip, and PAGE_UP
        // returns to the newer one (1/2).
        run("key PAGE_DOWN");
        waitFor("the older clip", () -> ReplaySession.isLoaded() && ReplaySession.currentClip() != null
                && ReplaySession.currentClip().savedEpochMs == older.savedEpochMs);
        assertEquals(older.endMillis, ReplaySession.clipEndMs());
        run("key PAGE_DOWN", "key PAGE_UP");
        waitFor("the newer clip", () -> ReplaySession.isLoaded() && ReplaySession.clipEndMs() == newer.endMillis);
        assertTrue(printed(i, "(2/2)") && printed(i, "[chat] No next clip") && printed(i, "(1/2)"), "" + since(i));
    }

    @Test
    void escEndsTheReplayAndReturnsToTheClipList() {
        replay(newer);
        run("key ESCAPE");
        // ESCAPE ends the replay, clears field_1687 and shows ReplayBrowserScreen.
        waitFor("the clip list", () -> mc.field_1755 instanceof ReplayBrowserScreen);
        assertFalse(ReplaySession.isActive());
        assertNull(mc.field_1687);
    }

    // ---- rules ----

    @Test
    void speedClampsAtBothEnds() {
        // Eight steps down pin the speed at 0.1 and one step up gives 0.25; eight steps up pin it
        // at 4.0.
        for (int k = 0; k < 8; k++) ReplaySession.cycleSpeed(-1);
        assertEquals(0.1, ReplaySession.speed());
        ReplaySession.cycleSpeed(1);
        assertEquals(0.25, ReplaySession.speed());
        for (int k = 0; k < 8; k++) ReplaySession.cycleSpeed(1);
        assertEquals(4.0, ReplaySession.speed());
        // Resets the speed so later tests do not inherit 4x.
        ReplaySession.resetSpeed();
    }

    @Test
    void seeksClampToTheClipWindow() {
        // The clip window runs from mining to moved: a seek to -5000 clamps to mining, and
        // skip(60) clamps to moved.
        ClipMarker mid = copy(newer, mining, moved);
        replay(mid);
        pauseAt(-5000);
        assertEquals(mining, ReplaySession.playheadMs());
        client(() -> ReplaySession.skip(60));
        assertEquals(moved, ReplaySession.playheadMs());
        // The world at a later clip start is built from the frames before it.
        assertTrue(entities().contains("Bob"));
    }

    @Test
    void selfStateInterpolatesAndTakesTheLaterPoseAtEqualTimes() throws Exception {
        // Poses run x 0 at 0 ms, 10 and 20 at 1000 ms, and 30 at 2000 ms: 500 is halfway 0 to 10,
        // giving 5; at 1000 the later pose, 20, wins; 1500 is halfway 20 to 30, giving 25.
        replay(crafted("crafted.cxr", true));
        pauseAt(500);
        assertEquals(5, playerX(), 1e-4);
        pauseAt(1000);
        assertEquals(20, playerX(), 1e-4);
        pauseAt(1500);
        assertEquals(25, playerX(), 1e-4);
    }

    @Test
    void aLoadFinishingAfterStopOrSwitchIsDropped() throws Exception {
        // The slow clip's session is a named pipe holding only the poses (x 0..30): its load ends when it is written.
        byte[] bytes = Files.readAllBytes(Path.of(crafted("poses.cxr", false).sessionFile));
        ClipMarker slow = copy(newer, 0, 2000);
        slow.sessionFile = Path.of("slow.cxr").toAbsolutePath().toString();
        stopReplay();
        Path fifo = fifo(slow);
        // Play then stop before the pipe is written, so the load is still blocked on its read;
        // once fed, its result must neither mark the session loaded nor set field_1687.
        client(() -> { ReplaySession.play(slow); ReplaySession.stop(); });
        feed(fifo, bytes);
        run("wait 0.5");
        assertFalse(ReplaySession.isLoaded());
        assertNull(mc.field_1687);

        waitFor("the replay to end", () -> !ReplaySession.isReturnPending());
        fifo = fifo(slow);
        // This round switches to newer before the pipe is fed; the late slow load must not replace
        // newer's end time or the player's x of 7 at moved.
        client(() -> { ReplaySession.play(slow); ReplaySession.switchTo(newer); });
        waitFor("the switched clip", ReplaySession::isLoaded);
        pauseAt(moved);
        feed(fifo, bytes);
        run("wait 0.5");
        assertEquals(newer.endMillis, ReplaySession.clipEndMs());
        assertEquals(7, playerX(), 1e-4);
    }

    @Test
    void aKeyframeAtAnExistingTimeReplacesIt() {
        replay(newer);
        pauseAt(1000);
        client(() -> { ReplaySession.toggleFreeCam(); ReplaySession.addKeyframe(); });
        run("hold W 0.3");
        // A second N at the same 1000 ms time leaves one keyframe holding the camera after the
        // flight.
        client(ReplaySession::addKeyframe);
        double[] replaced = cam();
        assertEquals(1, ReplaySession.keyframeCount());
        pauseAt(2000);
        run("hold W 0.3");
        client(() -> { ReplaySession.addKeyframe(); ReplaySession.togglePathMode(); });
        pauseAt(1000);
        // Path mode at 1000 must give the replaced keyframe's z.
        assertEquals(replaced[2], cam()[2], 1e-3);
    }

    // ---- crafted sessions ----

    static ClipMarker copy(ClipMarker m, long start, long end) {
        // Only sessionFile and the window are set; savedEpochMs keeps the ClipMarker default.
        ClipMarker c = new ClipMarker();
        c.sessionFile = m.sessionFile;
        c.startMillis = start;
        c.endMillis = end;
        return c;
    }

    /** Self-states at x 0, 10, 20 (t 0, 1000, 1000) and 30 (t 2000), with the recorded packets when asked. */
    static ClipMarker crafted(String name, boolean packets) throws Exception {
        Path out = Path.of(name).toAbsolutePath();
        ClipMarker m = copy(newer, 0, 2000);
        m.sessionFile = out.toString();
        List<Frame> frames = new ArrayList<>();
        SelfState template = null;
        try (CxrReader r = new CxrReader(Path.of(newer.sessionFile))) {
            for (Frame f; (f = r.next()) != null; ) {
                // Recorded self-states are left out; the first one becomes the template, so the
                // crafted poses reuse its other fields and only x changes.
                if (f.packetId != SelfState.SELF_ID) { if (packets) frames.add(f); }
                else if (template == null) template = SelfState.decode(f.data);
            }
        }
        long[] t = {0, 1000, 1000, 2000};
        for (int k = 0; k < t.length; k++) {
            // The one template object is mutated and encoded each pass: x 0, 10, 20, 30.
            template.x = 10 * k;
            frames.add(new Frame(t[k], SelfState.SELF_ID, template.encode()));
        }
        // List.sort is stable, so the two 1000 ms poses keep x 10 before x 20, which makes 20 the
        // later pose.
        frames.sort(Comparator.comparingLong(f -> f.tMillis));
        try (SessionWriter w = new SessionWriter(out, "1.21.1", 0)) {
            for (Frame f : frames) w.write(f);
        }
        return m;
    }

    /**
     * Writing to a named pipe blocks until a reader opens it, so this returns only once the
     * pending load reads the bytes.
     */
    static void feed(Path fifo, byte[] bytes) throws Exception { Files.write(fifo, bytes); }

    static Path fifo(ClipMarker m) throws Exception {
        Path p = Path.of(m.sessionFile);
        // mkfifo fails on an existing path, so any old file is deleted first, and the exit code
        // must be 0.
        Files.deleteIfExists(p);
        assertEquals(0, new ProcessBuilder("mkfifo", p.toString()).start().waitFor());
        return p;
    }
}
