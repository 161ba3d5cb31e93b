/*
 * Boots one client against a local clips service. The service's base URL and share token are
 * written into the config before launch. The tests then drive joins, moves, damage and key presses
 * through console lines, and check what lands in the session and clip folders and in the printed
 * log. All tests share that one client and its folders, so each test snapshots the existing files
 * first and inspects only what appears afterwards. Config changes are undone in finally blocks so
 * later tests see the defaults again.
 */
package net.dorlevel.replay;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.dorlevel.replay.record.ClipMarker;
import net.dorlevel.replay.record.CxrReader;
import net.dorlevel.replay.record.Frame;
import net.dorlevel.replay.record.NetCodec;
import net.dorlevel.replay.record.ParticleCapture;
import net.dorlevel.replay.record.SelfState;
import net.dorlevel.replay.record.SoundCapture;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2626;
import net.minecraft.class_2678;
import net.minecraft.class_2739;
import net.minecraft.class_2767;
import net.minecraft.class_2777;
import net.minecraft.class_310;
import net.minecraft.class_9129;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ClipsService;
import standin.Host;
import standin.Launcher;

/** Recording jobs as the client joins: session file, F8 / death / big-hit clips, the clip post, orphan cleanup. */
class RecordingTest {
    /**
     * Both paths are relative to the working directory, the same place boot() wipes and
     * GameHarness.files() lists.
     */
    static final Path SESSIONS = Path.of("cognix-studio/sessions"), CLIPS = Path.of("cognix-studio/clips");
    static HttpServer service;
    static class_310 mc;

    @BeforeAll
    static void boot() throws Exception {
        // As GameHarness.fresh(), with the config and the old session files laid down before the first tick.
        service = ClipsService.start(0, "tok-42");
        // Wiping both folders means the launch starts with no config and no sessions left over
        // from earlier runs.
        for (String d : new String[]{"cognix-studio", "config"}) wipe(Path.of(d));
        Files.createDirectories(Path.of("config"));
        // The base URL points at the service's random port and carries the matching token, which
        // makes Http.ready() true so saved clips get posted there.
        Files.writeString(Path.of("config/cognixstudio.properties"), "cognix.base-url=http://127.0.0.1:"
                + service.getAddress().getPort() + "\ncognix.share-token=tok-42\n");
        Files.createDirectories(SESSIONS);
        // kept-1 is referenced by a clip marker and orphan-2 is not. The marker records its
        // session under a different directory, so a full-path comparison would not keep the file.
        Files.writeString(SESSIONS.resolve("kept-1.cxr"), "x");
        Files.writeString(SESSIONS.resolve("orphan-2.cxr"), "x");
        ClipMarker m = new ClipMarker();
        m.sessionFile = "/old/place/sessions/kept-1.cxr";
        m.title = "kept";
        m.writeTo(CLIPS.resolve("1-kept.json"));
        // The files are laid down before boot because the orphan cleanup runs at start-up.
        Launcher.boot();
        mc = class_310.method_1551();
        // A short wait lets the first ticks run, including the start-up cleanup that
        // orphanSessionsDeletedAtStartReferencedKept checks.
        GameHarness.run("wait 0.2");
    }

    @AfterAll
    static void stop() {
        service.stop(0);
    }

    @Test
    void orphanSessionsDeletedAtStartReferencedKept() {
        assertTrue(Files.exists(SESSIONS.resolve("kept-1.cxr")));
        assertFalse(Files.exists(SESSIONS.resolve("orphan-2.cxr")));
    }

    @Test
    void sessionRecordsPacketsSelfStatesSoundsParticlesAndCracking() throws Exception {
        // The snapshot is taken first because earlier tests in this class may already have left
        // session files behind.
        List<Path> before = GameHarness.files(SESSIONS.toString(), ".cxr");
        GameHarness.run("join", "wait 0.3", "move 5 64 4 90 0", "wait 0.2", "block 2 64 2 minecraft:stone", "mine 2 64 2 0.5",
                "sound entity.experience_orb.pickup", "particle minecraft:flame 1 65 1", "peer Alice 4 64 4",
                "peer-move Alice 6 64 6", "wait 0.3");
        // The player's entity id is read on the client thread so it can be matched against the
        // join and entity-data packets further down.
        int self = GameHarness.onClient(() -> mc.field_1724.method_5628());
        GameHarness.run("leave", "wait 0.3");
        // Removing the snapshot leaves only the file written by this join/leave cycle. Exactly one
        // must exist, and its singleplayer- prefix ties it to this world.
        List<Path> made = new ArrayList<>(GameHarness.files(SESSIONS.toString(), ".cxr"));
        made.removeAll(before);
        assertEquals(1, made.size());
        assertTrue(made.get(0).getFileName().toString().startsWith("singleplayer-"), made.toString());

        // The packed long of the block position is the key that every crack and destroy frame must
        // begin with.
        long block = new class_2338(2, 64, 2).method_10063();
        int stone = class_2248.method_9507(class_2248.byName("minecraft:stone"));
        List<class_2596<?>> packets = new ArrayList<>();
        List<SelfState> selves = new ArrayList<>();
        List<String> sounds = new ArrayList<>(), particles = new ArrayList<>();
        int cracks = 0, destroys = 0;
        // Frames are sorted by packetId. Packet frames are rebuilt, and self-state frames are
        // decoded. Sound frames carry an identifier, and particle frames carry a position, skipped
        // bytes and the particle type. Any other id falls to the block branch.
        try (CxrReader r = new CxrReader(made.get(0))) {
            for (Frame f; (f = r.next()) != null; ) {
                if (f.packetId == NetCodec.MC_PACKET_ID) packets.add(CxrReader.reconstruct(f));
                else if (f.packetId == SelfState.SELF_ID) selves.add(SelfState.decode(f.data));
                else if (f.packetId == SoundCapture.SOUND_ID) sounds.add(new class_2540(Unpooled.wrappedBuffer(f.data)).method_10810().toString());
                else if (f.packetId == ParticleCapture.PARTICLE_ID) {
                    class_9129 b = NetCodec.buffer(Unpooled.wrappedBuffer(f.data));
                    String at = b.readDouble() + " " + b.readDouble() + " " + b.readDouble();
                    b.skipBytes(24); // velocity
                    particles.add(at + " " + class_2398.field_48456.decode(b).typeName());
                } else {
                    // In the block branch, the first long must equal the mined block or
                    // assertEquals fails the test. A destroy frame then carries a block-state id,
                    // which is compared with stone.
                    class_2540 b = new class_2540(Unpooled.wrappedBuffer(f.data));
                    assertEquals(block, b.readLong());
                    if (f.packetId == ParticleCapture.CRACK_ID) cracks++;
                    else if (f.packetId == ParticleCapture.DESTROY_ID && b.readInt() == stone) destroys++;
                }
            }
        }
        assertFalse(packets.contains(null), "every packet frame decodes");
        assertTrue(packets.stream().anyMatch(p -> p instanceof class_2678 l && l.playerId() == self));
        assertTrue(packets.stream().anyMatch(p -> p instanceof class_2626 u && u.pos().method_10063() == block));
        assertTrue(packets.stream().anyMatch(p -> p instanceof class_2767 s && s.sound().equals("minecraft:entity.experience_orb.pickup")));
        assertTrue(packets.stream().anyMatch(p -> p instanceof class_2739 d && d.id() == self), "own entity data");
        assertTrue(packets.stream().anyMatch(p -> p instanceof class_2777 t && t.x() == 6 && t.z() == 6), "peer moved");
        // Exact comparisons work because the move line gave whole-number coordinates 5 and 4 and a
        // yaw of 90.
        assertTrue(selves.stream().anyMatch(s -> s.x == 5 && s.z == 4 && s.yRot == 90), "self state after move");
        // A breakStage of 0 or more marks a frame captured while the block was being mined.
        assertTrue(selves.stream().anyMatch(s -> s.breakStage >= 0 && s.breakPos == block), "self state while mining");
        assertTrue(sounds.contains("minecraft:entity.experience_orb.pickup"), sounds.toString());
        assertTrue(particles.contains("1.0 65.0 1.0 minecraft:flame"), particles.toString());
        assertTrue(cracks > 0, "crack frames");
        // Crack frames only need to be present, but exactly one destroy frame may carry the stone
        // state.
        assertEquals(1, destroys, "the broken stone's destroy frame");
    }

    @Test
    void f8SavesClipWithFrameThumbnailAndSaysSoOrSaysNotRecording() throws Exception {
        GameHarness.run("join", "wait 0.5");
        List<Path> before = clips();
        int i = Host.printed().size();
        GameHarness.run("key F8");
        ClipMarker m = newClips(before, 1).get(0);
        assertEquals("Clip", m.title);
        assertEquals("manual", m.reason);
        // The window is the 30 s ending at the save, floored at session time 0. An endMillis of
        // 500 gives a start of 0, and 45_000 would give 15_000.
        assertTrue(m.endMillis > 0 && m.startMillis == Math.max(0, m.endMillis - 30_000), m.startMillis + ".." + m.endMillis);
        assertTrue(Files.exists(Path.of(m.sessionFile)));
        assertTrue(GameHarness.printedSince(i).contains("[chat] Cognix Studio — saved the last 30s"));
        // The thumbnail is named from the save time and title. It must equal every second pixel of
        // the last frame in both directions, a point-sampled halving down to 320x180.
        BufferedImage thumb = ImageIO.read(CLIPS.resolve(m.savedEpochMs + "-Clip.png").toFile());
        BufferedImage frame = GameHarness.onClient(() -> mc.lastFrame());
        assertEquals(320, thumb.getWidth());
        assertEquals(180, thumb.getHeight());
        for (int y = 0; y < 180; y++)
            for (int x = 0; x < 320; x++)
                assertEquals(frame.getRGB(2 * x, 2 * y), thumb.getRGB(x, y), "thumbnail pixel " + x + "," + y);
        GameHarness.run("leave");

        List<Path> sessions = GameHarness.files(SESSIONS.toString(), ".cxr");
        // With record.auto off, joining starts no session. F8 must then report that nothing is
        // recording, write no clip, and leave the session list unchanged.
        ClientBootstrap.config().set("record.auto", "false");
        try {
            i = Host.printed().size();
            GameHarness.run("join", "wait 0.3", "key F8", "wait 0.3");
            assertTrue(GameHarness.printedSince(i).contains("[chat] Cognix Studio — not recording right now"));
            assertEquals(0, newClips(clips(), 0).size());
            assertEquals(sessions, GameHarness.files(SESSIONS.toString(), ".cxr"), "no session while record.auto is off");
        } finally {
            ClientBootstrap.config().set("record.auto", "true");
            GameHarness.run("leave");
        }
    }

    @Test
    void deathSavesClipByItselfUnlessSettingsOff() throws Exception {
        List<Path> before = clips();
        int i = Host.printed().size();
        // hurt 20 is lethal from full health, so the single clip must be the death clip, with no
        // big-hit clip beside it.
        GameHarness.run("join", "wait 0.3", "hurt 20", "wait 0.3");
        List<ClipMarker> got = newClips(before, 1);
        assertEquals(1, got.size(), "a lethal hit is a death clip, not a big hit");
        assertEquals("Death", got.get(0).title);
        assertEquals("death", got.get(0).reason);
        assertTrue(GameHarness.printedSince(i).contains("[chat] Cognix Studio — saved your death clip"));
        assertFalse(GameHarness.printedSince(i).contains("[chat] Cognix Studio — saved a big-hit clip"));
        GameHarness.run("leave");

        // With both highlight switches off, neither the non-lethal 7-point hit nor the lethal one
        // may save a clip. newClips with expect 0 waits its full half second before counting.
        ClientBootstrap.config().set("highlight.on-death", "false");
        ClientBootstrap.config().set("highlight.on-damage", "false");
        try {
            before = clips();
            GameHarness.run("join", "wait 0.3", "hurt 7", "wait 0.3", "hurt 20", "wait 0.3");
            assertEquals(0, newClips(before, 0).size());
        } finally {
            ClientBootstrap.config().set("highlight.on-death", "true");
            ClientBootstrap.config().set("highlight.on-damage", "true");
            GameHarness.run("leave");
        }
    }

    @Test
    void bigHitIsDropOfSixThenCooldownBlocksHitsAndDeath() throws Exception {
        List<Path> before = clips();
        int i = Host.printed().size();
        // 20 -> 15 (drop 5: nothing), -> 9 (drop 6: big hit), -> 3 and -> dead inside the cooldown: nothing.
        GameHarness.run("join", "wait 0.3", "hurt 5", "wait 0.3", "hurt 6", "wait 0.3", "hurt 6", "wait 0.3", "hurt 5", "wait 0.5");
        List<ClipMarker> got = newClips(before, 1);
        assertEquals(1, got.size());
        assertEquals("Big hit", got.get(0).title);
        assertEquals("damage", got.get(0).reason);
        // Exactly one chat line overall shows that the later hit and the death inside the cooldown
        // both stayed silent.
        assertEquals(1, GameHarness.printedSince(i).stream().filter(l -> l.startsWith("[chat] Cognix Studio")).count());
        assertTrue(GameHarness.printedSince(i).contains("[chat] Cognix Studio — saved a big-hit clip"));
        GameHarness.run("leave");
    }

    @Test
    void savedClipPostedToClipsServiceUnlessNotifyOff() throws Exception {
        GameHarness.run("join", "wait 0.3");
        List<Path> before = clips();
        GameHarness.run("key F8");
        ClipMarker m = newClips(before, 1).get(0);
        // The expected log line is the exact JSON body posted. Its seconds field is the clip
        // length truncated to whole seconds, so 30_999 ms gives 30.
        String post = "[clips] clip {\"title\":\"Clip\",\"reason\":\"manual\",\"seconds\":" + (m.endMillis - m.startMillis) / 1000
                + ",\"saved_at\":" + m.savedEpochMs + "}";
        // The log is polled for up to three seconds because the post can land after the clip file
        // appears.
        long end = System.currentTimeMillis() + 3000;
        while (!Host.printed().contains(post) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(Host.printed().contains(post), post);

        ClientBootstrap.config().set("cognix.notify-on-save", "false");
        try {
            before = clips();
            GameHarness.run("key F8", "wait 0.5");
            m = newClips(before, 1).get(0);
            // Only the saved_at suffix is matched because it is unique to this clip, so any line
            // ending with it would be a post of this clip.
            String saved = ",\"saved_at\":" + m.savedEpochMs + "}";
            assertTrue(Host.printed().stream().noneMatch(l -> l.endsWith(saved)), "no post with notify-on-save off");
        } finally {
            ClientBootstrap.config().set("cognix.notify-on-save", "true");
            GameHarness.run("leave");
        }
    }

    @Test
    void f8ClipLengthBoundedByFiveAndMax() {
        GameHarness.run("join", "wait 0.3");
        try {
            // {clip.default-seconds, clip.max-seconds, seconds F8 saves}
            for (String[] c : new String[][]{{"2", "300", "5"}, {"900", "300", "300"}, {"30", "1", "5"}, {"45", "60", "45"}}) {
                ClientBootstrap.config().set("clip.default-seconds", c[0]);
                ClientBootstrap.config().set("clip.max-seconds", c[1]);
                int i = Host.printed().size();
                GameHarness.run("key F8", "wait 0.2");
                assertTrue(GameHarness.printedSince(i).contains("[chat] Cognix Studio — saved the last " + c[2] + "s"),
                        String.join(",", c) + " " + GameHarness.printedSince(i));
            }
        } finally {
            // These restore the defaults the other tests rely on, such as the 30 s window checked
            // in the F8 test.
            ClientBootstrap.config().set("clip.default-seconds", "30");
            ClientBootstrap.config().set("clip.max-seconds", "300");
            GameHarness.run("leave");
        }
    }

    private static List<Path> clips() {
        // Only the .json markers count as clips; thumbnails in the same folder are ignored.
        return GameHarness.files(CLIPS.toString(), ".json");
    }

    /** The clip markers saved since {@code before}, once {@code expect} of them are there (or after a short wait). */
    private static List<ClipMarker> newClips(List<Path> before, int expect) throws Exception {
        // With expect 0 the loop cannot end early, so it always waits the whole 500 ms to catch a
        // clip that should not appear. Otherwise it stops once expect new files exist or 3 s have
        // passed.
        long end = System.currentTimeMillis() + (expect == 0 ? 500 : 3000);
        List<Path> now;
        do {
            Thread.sleep(50);
            now = new ArrayList<>(clips());
            now.removeAll(before);
        } while ((expect == 0 || now.size() < expect) && System.currentTimeMillis() < end);
        List<ClipMarker> out = new ArrayList<>();
        for (Path p : now) out.add(ClipMarker.read(p));
        // Sorting by save time makes get(0) the earliest new clip, whatever order the directory
        // listing uses.
        out.sort(Comparator.comparingLong(c -> c.savedEpochMs));
        return out;
    }

    private static void wipe(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse path order visits each directory after its contents, so the directory is
            // already empty when its own delete runs.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
