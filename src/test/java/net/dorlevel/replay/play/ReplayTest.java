package net.dorlevel.replay.play;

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
    static ClipMarker older, newer;
    /** Clip times (ms): a moment between each pair of recorded events, and just after the dirt. */
    static long early, mining, moved, dirt;

    @BeforeAll
    static void record() throws Exception {
        mc = GameHarness.fresh();
        GameHarness.run("join", "move 5 70 5 90 0", "block 6 70 6 stone");
        long a = System.currentTimeMillis();
        GameHarness.run("wait 1");
        long b = System.currentTimeMillis();
        GameHarness.run("peer Bob 8 70 8", "sound block.note_block.pling", "particle flame 5 71 5");
        long c = System.currentTimeMillis();
        GameHarness.run("mine 6 70 6 1");
        long d = System.currentTimeMillis();
        GameHarness.run("peer-move Bob 10 70 10", "move 7 70 7 180 10");
        long e = System.currentTimeMillis();
        GameHarness.run("wait 1");
        long f = System.currentTimeMillis();
        GameHarness.run("block 6 71 6 dirt", "peer-move Bob 12 70 12");
        long g = System.currentTimeMillis();
        GameHarness.run("wait 2", "key F8", "wait 0.5", "move 9 70 9 0 0", "key F8", "wait 0.5", "leave");
        List<ClipMarker> clips = new ArrayList<>();
        for (Path p : GameHarness.files("cognix-studio/clips", ".json")) clips.add(ClipMarker.read(p));
        clips.sort(Comparator.comparingLong(m -> m.savedEpochMs));
        assertEquals(2, clips.size());
        older = clips.get(0);
        newer = clips.get(1);
        long start;
        try (CxrReader r = new CxrReader(Path.of(newer.sessionFile))) { start = r.startMillis; }
        early = (a + b) / 2 - start;
        mining = (c + d) / 2 - start;
        moved = (e + f) / 2 - start;
        dirt = g + 200 - start;
    }

    // ---- helpers ----

    static void waitFor(String what, BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10_000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void client(Runnable r) { GameHarness.onClient(() -> { r.run(); return null; }); }

    static void replay(ClipMarker clip) {
        if (ReplaySession.isActive()) client(ReplaySession::stop);
        waitFor("the replay to end", () -> mc.field_1687 == null && !ReplaySession.isReturnPending());
        client(() -> ReplaySession.play(clip));
        waitFor("the clip to load", ReplaySession::isLoaded);
    }

    /** Pauses and seeks to a clip time (ms). */
    static void pauseAt(double ms) {
        client(() -> {
            if (ReplaySession.isPlaying()) ReplaySession.togglePause();
            ReplaySession.seekAbsolute(ms);
        });
    }

    /** Console lines printed by one command (host lines such as [chat] or [sound] left out). */
    static List<String> out(String cmd) {
        int i = Host.printed().size();
        GameHarness.run(cmd);
        return GameHarness.printedSince(i).stream().filter(l -> !l.startsWith("[")).toList();
    }

    static String entities() { return String.join("\n", out("entities")); }

    static String block(int x, int y, int z) { return out("inspect " + x + " " + y + " " + z).get(0); }

    /** The last frame's camera: x y z yaw pitch roll fov. */
    static double[] cam() {
        String[] p = out("camera").get(0).split(" ");
        double[] c = new double[p.length];
        for (int i = 0; i < p.length; i++) c[i] = Double.parseDouble(p[i]);
        return c;
    }

    static List<String> since(int i) { return GameHarness.printedSince(i); }

    static boolean printed(int i, String s) { return since(i).stream().anyMatch(l -> l.contains(s)); }

    static int count(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    static double playerX() { return GameHarness.onClient(() -> mc.field_1724.method_23317()); }

    // ---- jobs ----

    @Test
    void playFromTitleScreenRebuildsWorldAndPlaysInTime() {
        if (ReplaySession.isActive()) client(ReplaySession::stop);
        waitFor("the title screen", () -> mc.field_1687 == null && !ReplaySession.isReturnPending());
        client(() -> mc.method_1507(null));
        GameHarness.run("click 60 17", "click 300 95", "click 220 328");
        waitFor("the clip to load", ReplaySession::isLoaded);
        assertNotNull(mc.field_1687);
        assertEquals(newer.savedEpochMs, ReplaySession.currentClip().savedEpochMs);
        GameHarness.run("key K");
        double t0 = ReplaySession.playheadMs();
        assertTrue(t0 < early, "paused at " + t0);
        assertEquals("minecraft:air", block(6, 71, 6));
        assertFalse(entities().contains("Bob"));
        GameHarness.run("key K", "wait 1");
        double advanced = ReplaySession.playheadMs() - t0;
        assertTrue(advanced > 600 && advanced < 1400, "playhead moved " + advanced + " ms in 1 s");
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
        int id = GameHarness.onClient(() -> mc.field_1724.method_5628());
        var crack = GameHarness.onClient(() -> mc.field_1769.destroying().get(id));
        assertNotNull(crack, "the recorded break progress is shown");
        assertEquals(new class_2338(6, 70, 6), crack.pos());
        pauseAt(moved);
        assertTrue(entities().contains("Player 7.00 70.00 7.00 180.0 10.0"), entities());
        assertNull(GameHarness.onClient(() -> mc.field_1769.destroying().get(id)), "no crack once mined");
    }

    @Test
    void recordedSoundsAndParticlesPlayAgain() {
        replay(newer);
        pauseAt(early);
        int i = Host.printed().size();
        GameHarness.run("key K");
        waitFor("the flame", () -> GameHarness.onClient(() -> mc.field_1713.particles().stream()
                .anyMatch(p -> ((class_2398.Options) p.options).typeName().equals("minecraft:flame"))));
        waitFor("the pling", () -> printed(i, "[sound] minecraft:block.note_block.pling"));
        waitFor("the break", () -> printed(i, "[sound] minecraft:block.stone.break"));
        assertTrue(GameHarness.onClient(() -> mc.field_1713.particles().stream()
                .anyMatch(p -> ((class_2398.Options) p.options).typeName().equals("minecraft:block"))));
    }

    @Test
    void hudShowsModeKeysAndTimelineWithKeyframeTicks() {
        replay(newer);
        GameHarness.run("wait 0.3");
        BufferedImage a = mc.lastFrame();
        assertTrue(count(a, 6, 4, 16, 16, 0x55FF55) > 10, "green '● Replay' mode");
        int right = 0;
        for (int x = 0; x < 640; x++) for (int y = 6; y < 15; y++) if ((a.getRGB(x, y) & 0xFFFFFF) != 0x78A7FF) right = x;
        assertTrue(right > 350, "the keys line reaches x=" + right);
        GameHarness.run("wait 1");
        BufferedImage b = mc.lastFrame();
        int w0 = count(a, 160, 341, 480, 342, 0xFFFFFF), w1 = count(b, 160, 341, 480, 342, 0xFFFFFF);
        assertTrue(w1 > w0 + 20, "the timeline fill grows: " + w0 + " -> " + w1);
        GameHarness.run("key F6", "key N", "wait 0.2");
        BufferedImage c = mc.lastFrame();
        assertTrue(count(c, 6, 4, 16, 16, 0x55FFFF) > 10, "aqua '● Free Camera' mode");
        assertTrue(count(c, 160, 345, 481, 346, 0xFF55FF) >= 2, "a keyframe tick on the bar");
    }

    @Test
    void kPausesAndResumes() {
        replay(newer);
        GameHarness.run("key K");
        assertFalse(ReplaySession.isPlaying());
        double t = ReplaySession.playheadMs();
        GameHarness.run("wait 0.4");
        assertEquals(t, ReplaySession.playheadMs());
        GameHarness.run("key K", "wait 0.4");
        assertTrue(ReplaySession.isPlaying());
        assertTrue(ReplaySession.playheadMs() > t + 200);
    }

    @Test
    void arrowsSkipFiveSecondsAndBackRewindsSilently() {
        replay(newer);
        pauseAt(early);
        int i = Host.printed().size();
        GameHarness.run("key RIGHT");
        assertEquals(Math.min(early + 5000, newer.endMillis), ReplaySession.playheadMs(), 1e-6);
        assertEquals("minecraft:dirt", block(6, 71, 6));
        assertEquals("minecraft:air", block(6, 70, 6));
        assertTrue(entities().contains("Bob 12.00"));
        GameHarness.run("key LEFT");
        assertEquals(Math.min(early + 5000, newer.endMillis) - 5000, ReplaySession.playheadMs(), 1e-6);
        assertEquals("minecraft:air", block(6, 71, 6));
        assertEquals("minecraft:stone", block(6, 70, 6));
        String e = entities();
        assertFalse(e.contains("Bob"), e);
        assertTrue(e.contains("Player 5.00 70.00 5.00"), e);
        assertFalse(printed(i, "[sound]"), "seeks are silent: " + since(i));
    }

    @Test
    void commaAndPeriodChangeSpeed() {
        replay(newer);
        GameHarness.run("key COMMA");
        assertEquals(0.5, ReplaySession.speed());
        GameHarness.run("key PERIOD", "key PERIOD");
        assertEquals(2.0, ReplaySession.speed());
        client(ReplaySession::togglePause);
        double t = ReplaySession.playheadMs();
        GameHarness.run("key K", "wait 0.5", "key K");
        assertTrue(ReplaySession.playheadMs() - t > 750, "2x: " + (ReplaySession.playheadMs() - t));
    }

    @Test
    void f6FreeCameraFliesAndTurnsWithTheMouse() {
        replay(newer);
        pauseAt(moved);
        int i = Host.printed().size();
        GameHarness.run("key F6");
        assertTrue(ReplaySession.isFreeCam());
        assertTrue(printed(i, "[chat] Free camera ON"));
        double[] c0 = cam();
        assertArrayEquals(new double[]{7, 71.62, 7, 180}, new double[]{c0[0], c0[1], c0[2], c0[3]}, 0.01);
        GameHarness.run("hold W 0.5");
        double[] c1 = cam();
        double walk = c0[2] - c1[2];
        assertTrue(walk > 3, "yaw 180 flies towards -Z: " + walk);
        assertEquals(c0[0], c1[0], 1e-6);
        client(() -> mc.keyPress(341));
        GameHarness.run("hold W 0.5");
        client(() -> mc.keyRelease(341));
        double sprint = c1[2] - cam()[2];
        assertTrue(sprint > 2 * walk, "sprint " + sprint + " vs " + walk);
        GameHarness.run("hold SPACE 0.3");
        double[] up = cam();
        assertTrue(up[1] > c1[1] + 1);
        GameHarness.run("hold LEFT_SHIFT 0.3");
        assertTrue(cam()[1] < up[1] - 1);
        GameHarness.run("look 200 0");
        assertEquals(210, cam()[3], 0.01);
        assertTrue(entities().contains("Player 7.00 70.00 7.00 180.0"), "the player is not turned");
    }

    @Test
    void zxRollAndBracketsChangeFov() {
        replay(newer);
        int i = Host.printed().size();
        GameHarness.run("key F6", "hold Z 0.3");
        double[] c = cam();
        assertTrue(c[5] < -4, "roll " + c[5]);
        GameHarness.run("hold X 0.6");
        assertTrue(cam()[5] > 0);
        GameHarness.run("hold RIGHT_BRACKET 0.3");
        assertTrue(cam()[6] > 74);
        assertTrue(printed(i, "[chat] FOV 7"));
        GameHarness.run("hold LEFT_BRACKET 0.6");
        assertTrue(cam()[6] < 68);
    }

    @Test
    void nAddsKeyframesCClearsThemAndMPlaysThePath() {
        replay(newer);
        pauseAt(1000);
        int i = Host.printed().size();
        GameHarness.run("key F6", "key N");
        double[] a = cam();
        GameHarness.run("hold W 0.5");
        pauseAt(3000);
        GameHarness.run("key N");
        double[] b = cam();
        assertEquals(2, ReplaySession.keyframeCount());
        assertTrue(printed(i, "[chat] ◆ Keyframe 1 at 1s") && printed(i, "[chat] ◆ Keyframe 2 at 3s"));
        GameHarness.run("key M");
        assertTrue(ReplaySession.isPathMode());
        pauseAt(2000);
        double[] mid = cam();
        assertEquals((a[0] + b[0]) / 2, mid[0], 0.01);
        assertEquals((a[2] + b[2]) / 2, mid[2], 0.01);
        GameHarness.run("key C");
        assertEquals(0, ReplaySession.keyframeCount());
        assertFalse(ReplaySession.isPathMode());
        assertTrue(printed(i, "[chat] Keyframes cleared"));
    }

    @Test
    void bRecordsAFlightThenPlaysIt() {
        replay(newer);
        pauseAt(500);
        int i = Host.printed().size();
        GameHarness.run("key B");
        assertTrue(ReplaySession.isRecordingPath() && ReplaySession.isFreeCam() && ReplaySession.isPlaying());
        GameHarness.run("hold D 1");
        GameHarness.run("key B");
        assertFalse(ReplaySession.isRecordingPath());
        assertTrue(ReplaySession.isPathMode());
        assertTrue(ReplaySession.keyframeCount() >= 3, "points " + ReplaySession.keyframeCount());
        assertTrue(ReplaySession.playheadMs() < 500, "played from the clip start");
        assertTrue(printed(i, "[chat] ● REC PATH") && printed(i, "points) — playing back"));
        // The path starts at 0.5 s, where the flight began; before that the camera holds its first point.
        double z0 = cam()[2];
        GameHarness.run("wait 1");
        assertTrue(cam()[2] < z0 - 1, "the camera follows the path (D at yaw 90 flies towards -Z)");
    }

    @Test
    void gOpensTheTimelineWhereADragSeeks() {
        replay(newer);
        GameHarness.run("key K", "key G");
        assertInstanceOf(ReplayTimelineScreen.class, mc.field_1755);
        // The bar spans x 80..560 at y 324 in the 640x360 window.
        GameHarness.run("drag 200 324 440 324");
        assertEquals(newer.endMillis * 0.75, ReplaySession.playheadMs(), 15);
        GameHarness.run("key G");
        assertNull(mc.field_1755);
    }

    @Test
    void pageKeysHopToTheNeighbouringClip() {
        replay(newer);
        int i = Host.printed().size();
        GameHarness.run("key PAGE_DOWN");
        waitFor("the older clip", () -> ReplaySession.isLoaded() && ReplaySession.currentClip() != null
                && ReplaySession.currentClip().savedEpochMs == older.savedEpochMs);
        assertEquals(older.endMillis, ReplaySession.clipEndMs());
        GameHarness.run("key PAGE_DOWN", "key PAGE_UP");
        waitFor("the newer clip", () -> ReplaySession.isLoaded() && ReplaySession.clipEndMs() == newer.endMillis);
        assertTrue(printed(i, "(2/2)") && printed(i, "[chat] No next clip") && printed(i, "(1/2)"), "" + since(i));
    }

    @Test
    void escEndsTheReplayAndReturnsToTheClipList() {
        replay(newer);
        GameHarness.run("key ESCAPE");
        waitFor("the clip list", () -> mc.field_1755 instanceof ReplayBrowserScreen);
        assertFalse(ReplaySession.isActive());
        assertNull(mc.field_1687);
    }

    // ---- rules ----

    @Test
    void speedClampsAtBothEnds() {
        for (int k = 0; k < 8; k++) ReplaySession.cycleSpeed(-1);
        assertEquals(0.1, ReplaySession.speed());
        ReplaySession.cycleSpeed(1);
        assertEquals(0.25, ReplaySession.speed());
        for (int k = 0; k < 8; k++) ReplaySession.cycleSpeed(1);
        assertEquals(4.0, ReplaySession.speed());
        ReplaySession.resetSpeed();
    }

    @Test
    void seeksClampToTheClipWindow() {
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
        // The slow clip's session is a named pipe: its load finishes only once the test writes it.
        // Only the poses (x 0..30), small enough to cross the pipe in one read.
        byte[] bytes = Files.readAllBytes(Path.of(crafted("poses.cxr", false).sessionFile));
        ClipMarker slow = copy(newer, 0, 2000);
        slow.sessionFile = Path.of("slow.cxr").toAbsolutePath().toString();
        if (ReplaySession.isActive()) client(ReplaySession::stop);
        waitFor("the replay to end", () -> mc.field_1687 == null && !ReplaySession.isReturnPending());
        Path fifo = fifo(slow);
        client(() -> { ReplaySession.play(slow); ReplaySession.stop(); });
        feed(fifo, bytes);
        GameHarness.run("wait 0.5");
        assertFalse(ReplaySession.isLoaded());
        assertNull(mc.field_1687);

        waitFor("the replay to end", () -> !ReplaySession.isReturnPending());
        fifo = fifo(slow);
        client(() -> { ReplaySession.play(slow); ReplaySession.switchTo(newer); });
        waitFor("the switched clip", ReplaySession::isLoaded);
        pauseAt(moved);
        feed(fifo, bytes);
        GameHarness.run("wait 0.5");
        assertEquals(newer.endMillis, ReplaySession.clipEndMs());
        assertEquals(7, playerX(), 1e-4);
    }

    @Test
    void aKeyframeAtAnExistingTimeReplacesIt() {
        replay(newer);
        pauseAt(1000);
        client(() -> { ReplaySession.toggleFreeCam(); ReplaySession.addKeyframe(); });
        GameHarness.run("hold W 0.3");
        client(ReplaySession::addKeyframe);
        double[] replaced = cam();
        assertEquals(1, ReplaySession.keyframeCount());
        pauseAt(2000);
        GameHarness.run("hold W 0.3");
        client(() -> { ReplaySession.addKeyframe(); ReplaySession.togglePathMode(); });
        pauseAt(1000);
        assertEquals(replaced[2], cam()[2], 1e-3);
    }

    // ---- crafted sessions ----

    static ClipMarker copy(ClipMarker m, long start, long end) {
        ClipMarker c = new ClipMarker();
        c.sessionFile = m.sessionFile;
        c.title = "copy";
        c.startMillis = start;
        c.endMillis = end;
        c.savedEpochMs = 1;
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
                if (f.packetId != SelfState.SELF_ID) { if (packets) frames.add(f); }
                else if (template == null) template = SelfState.decode(f.data);
            }
        }
        long[] t = {0, 1000, 1000, 2000};
        for (int k = 0; k < t.length; k++) {
            template.x = 10 * k;
            frames.add(new Frame(t[k], SelfState.SELF_ID, template.encode()));
        }
        frames.sort(Comparator.comparingLong(f -> f.tMillis));
        try (SessionWriter w = new SessionWriter(out, "1.21.1", 0)) {
            for (Frame f : frames) w.write(f);
        }
        return m;
    }

    /** Writes the pipe; the loader stops reading at the clip end, so a broken pipe is expected. */
    static void feed(Path fifo, byte[] bytes) {
        try { Files.write(fifo, bytes); } catch (java.io.IOException expected) {}
    }

    static Path fifo(ClipMarker m) throws Exception {
        Path p = Path.of(m.sessionFile);
        Files.deleteIfExists(p);
        assertEquals(0, new ProcessBuilder("mkfifo", p.toString()).start().waitFor());
        return p;
    }
}
