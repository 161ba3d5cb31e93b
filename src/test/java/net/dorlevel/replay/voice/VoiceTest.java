/*
 * Tests voice chat end to end through GameHarness console commands. Setup writes WAV sources
 * (tones, noisy mic recordings and a scream), binds the whisper and shout keys, and boots the
 * client once until voice is enabled and the speaker output file voice-out.wav exists. Relay tests
 * place named peers, make them or the player's mic talk, and count the voice frames the server
 * sends to each peer in the printed console lines. Hearing tests take mark() as a byte offset into
 * voice-out.wav and compare the RMS of what was played after it. The last tests call VoiceConfig
 * and OpusCodec directly.
 */
package net.dorlevel.replay.voice;

import static net.dorlevel.replay.GameHarness.onClient;
import static net.dorlevel.replay.GameHarness.printedSince;
import static net.dorlevel.replay.GameHarness.run;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.dorlevel.replay.Cfg;
import net.dorlevel.replay.GameHarness;
import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.ClipMarker;
import net.dorlevel.replay.voice.client.ClientVoice;
import net.dorlevel.replay.voice.client.OpusCodec;
import net.dorlevel.replay.voice.client.VoiceConfig;
import net.dorlevel.replay.voice.client.VoiceDeviceScreen;
import net.dorlevel.replay.voice.client.VoiceSettingsScreen;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Voice chat through the console: peers talking from WAVs, the player's mic WAV, the speakers' WAV (voice-out.wav). */
class VoiceTest {
    static class_310 mc;
    /**
     * The speakers' output; its growing size serves as a position in time for mark(), settled()
     * and played().
     */
    static final Path OUT = Path.of("voice-out.wav");

    @BeforeAll
    static void boot() throws IOException {
        // Binds voice_whisper to U and voice_shout to Y, the keys the push-to-talk test presses;
        // cleanUp deletes the file again.
        Files.writeString(Path.of("options.txt"),
                "key_key.cognixstudio.voice_whisper:key.keyboard.u\nkey_key.cognixstudio.voice_shout:key.keyboard.y\n");
        // Fixed seed, so the noise in mic.wav and scream.wav is the same on every run.
        Random rnd = new Random(1);
        wav("short.wav", 0.4, t -> 0.3 * Math.sin(2 * Math.PI * 440 * t));
        wav("talk.wav", 1.0, t -> 0.3 * Math.sin(2 * Math.PI * 440 * t));
        // A 5000 Hz tone, used by the wall test to measure muffling.
        wav("hiss.wav", 1.0, t -> 0.3 * Math.sin(2 * Math.PI * 5000 * t));
        // the player's mic: a quiet room, then a voice; a scream: a quiet room, then very loud
        wav("mic.wav", 6.0, t -> 0.005 * rnd.nextGaussian() + (t > 0.3 ? 0.3 * Math.sin(2 * Math.PI * 440 * t) : 0));
        // Half a second of faint noise, then a square wave at 0.95, loud enough to be taken as a
        // scream in the clip test.
        wav("scream.wav", 1.5, t -> t < 0.5 ? 0.005 * rnd.nextGaussian() : Math.signum(Math.sin(2 * Math.PI * 700 * t)) * 0.95);
        mc = GameHarness.fresh();
        run("join");
        // Voice is taken as running once ClientVoice reports enabled and voice-out.wav has been
        // created.
        waitFor("voice to start", () -> ClientVoice.enabled() && Files.exists(OUT));
        run("leave");
    }

    @AfterAll
    static void cleanUp() throws IOException { Files.deleteIfExists(Path.of("options.txt")); }

    @AfterEach
    void backToTitle() {
        // The replay is stopped on the client thread. The wait also covers a pending return, so
        // the next test does not start mid-transition.
        if (ReplaySession.isActive()) client(ReplaySession::stop);
        waitFor("the replay to end", () -> !ReplaySession.isActive() && !ReplaySession.isReturnPending());
        if (mc.field_1687 != null) run("leave");
    }

    @Test
    void relayReachesCapableListenersInRangeOnly() {
        // Near and Far stand 50 apart on x; Quiet never talks, and Deaf only sends a voice state
        // with both flags set.
        run("join", "peer Near 10.5 64 0.5", "peer Far 60.5 64 0.5", "peer Quiet 5.5 64 0.5", "peer Deaf 4.5 64 0.5");
        int i = printed();
        run("peer-talk Near short.wav", "peer-talk Far short.wav");
        send("Deaf", new MsgVoiceStateC2S(true, true));
        run("wait 0.6");
        // Each peer that talked or sent a state is expected to get the 9-byte hello.
        for (String p : new String[]{"Near", "Far", "Deaf"}) assertTrue(printedSince(i).contains("[peer " + p + "] cognixstudio:voice_hello_s2c 9 bytes"), p);
        // The peers' talk must not reach one another: Near and Far are out of range, and Quiet and
        // Deaf are excluded as the message at the end of the test says.
        assertEquals(0, frames(i, "Quiet") + frames(i, "Deaf") + frames(i, "Near") + frames(i, "Far"), "Near and Far are 50 apart");
        // the player's mic with V held reaches the near peer only
        run("mic mic.wav");
        i = printed();
        // About a second of push-to-talk should relay more than 30 frames to Near.
        run("hold V 1", "wait 0.2");
        assertTrue(frames(i, "Near") > 30, "near: " + frames(i, "Near"));
        assertEquals(0, frames(i, "Far") + frames(i, "Quiet") + frames(i, "Deaf"), "beyond 48 blocks, never said hello, deafened");
    }

    @Test
    void pushToTalkToggleWithWhisperAndShoutKeys() {
        run("join", "peer P30 30.5 64 0.5", "peer P70 70.5 64 0.5", "peer-talk P30 short.wav", "peer-talk P70 short.wav", "wait 0.6");
        // Toggle mode, where "key V" switches talking on or off instead of needing to be held. The
        // finally block restores hold mode for later tests.
        client(() -> ClientVoice.cfg().setPttToggle(true));
        try {
            run("mic mic.wav", "key V");
            int i = printed();
            run("hold U 1");
            // A whisper must not reach P30 at 30 blocks, apart from at most 8 frames; shout must
            // then carry to P70 at 70.
            assertTrue(frames(i, "P30") <= 8, "whisper reaches 24 blocks: " + frames(i, "P30"));
            assertEquals(0, frames(i, "P70"));
            i = printed();
            run("hold Y 1");
            assertTrue(frames(i, "P70") > 30, "shout reaches 96 blocks: " + frames(i, "P70"));
            i = printed();
            run("wait 0.6");
            // After the shout key is released, talking stays on at normal range, so P30 hears and
            // P70 gets at most 8 frames.
            assertTrue(frames(i, "P30") > 15, "talking stays on");
            assertTrue(frames(i, "P70") <= 8);
            run("key V", "wait 0.3");
            i = printed();
            run("wait 0.5");
            assertEquals(0, frames(i, "P30"), "toggled off");
        } finally {
            client(() -> ClientVoice.cfg().setPttToggle(false));
        }
    }

    @Test
    void globalOnlyForOperatorsAndOtherwiseSameDimension() {
        // Nx is in the_nether, Fa is 200 blocks away, and Op is 4.5 blocks from the origin and
        // close to the player.
        run("join", "peer Nx 3 64 0 the_nether", "peer Fa 200 64 0", "peer Op 0.5 64 4.5",
                "peer-talk Nx short.wav", "peer-talk Fa short.wav", "wait 0.6");
        int i = printed();
        // Op is not an operator yet, so the global request is expected to be ignored: far and
        // cross-dimension peers get nothing, and the player hears it with global off.
        run("peer-talk Op short.wav global", "wait 0.5");
        assertEquals(0, frames(i, "Fa") + frames(i, "Nx"));
        assertEquals(Boolean.FALSE, heardGlobal(), "the global bit is stripped for the player 4 blocks away");
        i = printed();
        // Once Op is an operator, global must skip both the range check and the dimension check.
        run("op Op", "peer-talk Op short.wav global", "wait 0.5");
        assertTrue(frames(i, "Fa") > 15 && frames(i, "Nx") > 15, "global skips range and dimension");
        assertEquals(Boolean.TRUE, heardGlobal());
    }

    @Test
    void serverConfigSetsRangeAndGlobal() throws IOException {
        // Server-side settings; the defaults read here are 48 blocks and global allowed.
        Path file = Path.of("config/cognixstudio-server.properties");
        Properties p = props(file);
        assertEquals("48", p.getProperty("voice.proximity-range"));
        assertEquals("true", p.getProperty("voice.global-allowed"));
        Files.writeString(file, "voice.proximity-range=10\nvoice.global-allowed=false\n");
        try {
            run("join", "peer L8 0.5 64 8.5", "peer L15 0.5 64 15.5", "peer G 100 64 0", "op G",
                    "peer-talk L8 short.wav", "peer-talk L15 short.wav", "wait 0.6", "mic mic.wav");
            int i = printed();
            // L8 within 10 blocks must hear the player. L15 must hear neither the player nor
            // operator G's global talk, since global is switched off.
            run("hold V 0.6", "peer-talk G short.wav global", "wait 0.5");
            assertTrue(frames(i, "L8") > 15);
            assertEquals(0, frames(i, "L15"), "range 10, and global is off for operators too");
        } finally {
            // Writes the defaults back so later tests relay at 48 blocks again.
            Files.writeString(file, "voice.proximity-range=48\nvoice.global-allowed=true\n");
        }
    }

    @Test
    void rateLimitWindowAndEmptyFramesAreDropped() throws Exception {
        run("join", "peer S 2.5 64 0.5", "peer L 4.5 64 0.5");
        send("S", new MsgVoiceStateC2S(true, false));
        send("L", new MsgVoiceStateC2S(true, false));
        // A frame of 960 silent samples encoded at 24000, so the relay has a real Opus frame to
        // pass on.
        byte[] opus = new OpusCodec.Encoder(24000).encode(new short[960]);
        int i = printed();
        onClient(() -> {
            // All 100 frames are delivered inside one client task, so they fall into a single rate
            // window; L is expected to receive only 80.
            for (int s = 0; s < 100; s++) receive("S", MsgVoiceFrameC2S.TYPE.id(), PayloadTypeRegistry.Impl.C2S.encode(new MsgVoiceFrameC2S(s, 0, opus)));
            return null;
        });
        assertEquals(80, frames(i, "L"), "80 frames a second");
        // Waiting just over a second starts a new window, so the next frame from S passes again.
        run("wait 1.05");
        i = printed();
        send("S", new MsgVoiceFrameC2S(100, 0, opus));
        // lengths of 0 and over 1024 decode as empty frames, which the server drops
        sendBytes("S", MsgVoiceFrameC2S.TYPE.id(), frameHead(0));
        sendBytes("S", MsgVoiceFrameC2S.TYPE.id(), frameHead(1025));
        assertEquals(1, frames(i, "L"), "a new window");
    }

    @Test
    void frameLengthsOutsideOneTo1024ReadAsEmpty() {
        for (int n : new int[]{0, 1025}) {
            // n 0 and 1025 bracket the accepted 1..1024 lengths, and both directions must decode
            // them as empty.
            assertEquals(0, new MsgVoiceFrameC2S(buf(frameHead(n), new byte[n])).opus.length, "c2s " + n);
            class_2540 s2c = buf(new byte[0], new byte[0]);
            // Builds an S2C frame by hand, ending with length n and n bytes, so the S2C
            // constructor is tested on the same lengths.
            s2c.method_10804(3).method_52940(1).method_52940(2).method_52940(3).method_52997(0).method_10791(9).method_10804(n).method_52983(new byte[n]);
            assertEquals(0, new MsgVoiceFrameS2C(s2c).opus.length, "s2c " + n);
        }
        assertEquals(1024, new MsgVoiceFrameC2S(buf(frameHead(1024), new byte[1024])).opus.length);
    }

    @Test
    void hearingPeersAtTheirPositionsWithHudMuteAndDeafen() throws Exception {
        run("join", "peer Bob 3.5 64 0.5");
        // Playback is measured only after this byte offset, so earlier sound is left out.
        long at = mark();
        run("peer-talk Bob talk.wav", "wait 0.5", "shot hud.png", "wait 0.8");
        double[] east = played(at);
        assertTrue(east[0] + east[1] > 0.06, "heard: " + east[0] + " " + east[1]);
        BufferedImage hud = ImageIO.read(new File("hud.png"));
        // Taken while Bob is talking, so the HUD pixel at (570, 6) is expected to show the talker.
        assertEquals(0x7EC24B, hud.getRGB(570, 6) & 0xFFFFFF, "the voice HUD lists the talker");
        at = mark();
        run("peer-move Bob -2.5 64 0.5", "peer-talk Bob talk.wav", "wait 1.3");
        double[] west = played(at);
        // Moving Bob from x 3.5 to −2.5 must swap the louder ear. With east 0.08/0.03 and west
        // 0.03/0.08 the differences are +0.05 and −0.05, so their product is negative.
        assertTrue((east[0] - east[1]) * (west[0] - west[1]) < 0, "the other ear: " + east[0] + "/" + east[1] + " vs " + west[0] + "/" + west[1]);
        // settled() waits for Bob's earlier talk to finish, so its tail does not count as heard.
        at = settled();
        run("peer-move Bob 60.5 64 0.5", "peer-talk Bob talk.wav", "wait 1.3");
        assertTrue(sum(played(at)) < 0.005, "too far away");

        run("peer-move Bob 3.5 64 0.5");
        int i = printed();
        // END toggles deafen and HOME toggles the mic. Pressing END, END, HOME, HOME yields the
        // four chat lines in order, and both settings end back at false.
        run("key END");
        at = settled();
        run("peer-talk Bob talk.wav", "wait 1.3");
        assertTrue(sum(played(at)) < 0.005, "deafened");
        run("key END", "key HOME", "mic mic.wav", "hold V 0.6");
        assertEquals(0, frames(i, "Bob"), "muted");
        run("key HOME");
        assertEquals(List.of("[chat] Cognix Studio — deafened", "[chat] Cognix Studio — undeafened",
                "[chat] Cognix Studio — mic muted", "[chat] Cognix Studio — mic on"),
                printedSince(i).stream().filter(l -> l.startsWith("[chat]")).toList());
        assertEquals("false", clientProps().getProperty("voice.deafened"));
        assertEquals("false", clientProps().getProperty("voice.muted"));
    }

    @Test
    void wallsMuffleAndPlayerVolumeAndMuteApply() throws Exception {
        run("join", "peer Bob 3.5 64 0.5");
        long at = mark();
        run("peer-talk Bob hiss.wav", "wait 1.3");
        double open = sum(played(at));
        // Two stacked stone blocks at x 2. Hiss heard through them must fall below 80% of the open
        // level.
        run("block 2 64 0 stone", "block 2 65 0 stone", "wait 0.2");
        at = mark();
        run("peer-talk Bob hiss.wav", "wait 1.3");
        double walled = sum(played(at));
        assertTrue(walled < open * 0.8, "occluded " + walled + " vs " + open);
        // Clears the wall and opens the voice settings with J. The two clicks must leave the first
        // roster player's saved volume at 0.0.
        run("block 2 64 0 air", "block 2 65 0 air", "key J", "click 374 37", "click 442 66");
        // Per-player volumes are saved under voice.player. followed by the player's UUID.
        String key = "voice.player." + onClient(() -> ClientVoice.roster().get(0).uuid);
        assertEquals("0.0", clientProps().getProperty(key));
        at = settled();
        run("peer-talk Bob hiss.wav", "wait 1.3");
        assertTrue(sum(played(at)) < 0.005, "muted player");
        // The same button clicked again, then the one at x 287, must leave that player's volume at
        // 0.9.
        run("click 442 66", "click 287 66");
        assertEquals("0.9", clientProps().getProperty(key));
        run("key ESCAPE");
    }

    @Test
    void settingsScreenSavesAndRunsTheMicTest() throws Exception {
        run("join", "key J");
        assertInstanceOf(VoiceSettingsScreen.class, mc.field_1755);
        // The three clicks are expected to turn occlusion off, turn push-to-talk toggle on and set
        // input gain to 3.0.
        run("click 240 105", "click 240 73", "click 436 73");
        Properties p = clientProps();
        assertEquals("false", p.getProperty("voice.occlusion"));
        assertEquals("true", p.getProperty("voice.ptt-toggle"));
        assertEquals(3.0, Double.parseDouble(p.getProperty("voice.input-gain")), 0.05);
        // The first clicks undo those settings. The click at (398, 105) opens the device list, and
        // (320, 84) picks a microphone and returns.
        run("click 240 73", "click 240 73", "click 361 73", "click 240 105", "click 398 105");
        assertInstanceOf(VoiceDeviceScreen.class, mc.field_1755);
        run("click 320 84");
        assertInstanceOf(VoiceSettingsScreen.class, mc.field_1755);
        assertEquals("Stand-in Microphone", clientProps().getProperty("voice.input-device"));

        run("mic mic.wav", "click 320 185");
        // Loopback states as the assertion messages label them: 1 is recording, 3 is the state
        // waited for after each step, 4 is raw playback and 5 is playback as others hear it.
        assertEquals(1, ClientVoice.loopbackState(), "recording");
        waitFor("the recording", () -> ClientVoice.loopbackState() == 3);
        long at = mark();
        run("wait 0.2", "click 200 185", "wait 1");
        assertEquals(4, ClientVoice.loopbackState());
        assertTrue(sum(played(at)) > 0.05, "raw playback");
        waitFor("raw playback", () -> ClientVoice.loopbackState() == 3);
        // These clicks set test-proximity to 1 and turn test-loss on, as read back from the config
        // after the Opus playback.
        run("wait 0.2", "click 200 201", "click 400 201");
        at = mark();
        run("click 320 185", "wait 1");
        assertEquals(5, ClientVoice.loopbackState());
        assertTrue(sum(played(at)) > 0.03, "as others hear it, near");
        waitFor("opus playback", () -> ClientVoice.loopbackState() == 3);
        assertEquals("1", clientProps().getProperty("voice.test-proximity"));
        assertEquals("true", clientProps().getProperty("voice.test-loss"));
        run("wait 0.2", "click 420 185");
        assertEquals(1, ClientVoice.loopbackState(), "again");
        run("key ESCAPE");
    }

    @Test
    void screamSavesAClipWhoseReplayAndMp4CarryTheVoice() throws Exception {
        // Bob talks first, so his voice is in the recording when the scream from the mic triggers
        // a clip.
        run("join", "peer Bob 3.5 64 0.5", "peer-talk Bob talk.wav", "wait 1.2", "mic scream.wav", "wait 1.2");
        waitFor("the scream clip", () -> !GameHarness.files("cognix-studio/clips", ".json").isEmpty());
        ClipMarker clip = ClipMarker.read(GameHarness.files("cognix-studio/clips", ".json").get(0));
        assertEquals("scream", clip.reason);
        run("leave");
        long at = mark();
        client(() -> ReplaySession.play(clip));
        // Also stops waiting once the playhead is within 100 ms of the clip's end, in case the
        // replay is still active.
        waitFor("the replay", () -> !ReplaySession.isActive() || ReplaySession.playheadMs() >= ReplaySession.clipEndMs() - 100);
        assertTrue(sum(played(at)) > 0.03, "the replay plays Bob's voice");
        // The key and click must produce an MP4 in exports; the wait also requires the exporter to
        // have finished.
        run("key O", "click 320 192");
        waitFor("the MP4", () -> !GameHarness.files("cognix-studio/exports", ".mp4").isEmpty()
                && !net.dorlevel.replay.export.ClipExporter.isExporting());
        // ffmpeg decodes the MP4's audio to raw mono 16-bit little-endian samples at 8 kHz on its
        // standard output.
        byte[] pcm = new ProcessBuilder("ffmpeg", "-v", "error", "-i", GameHarness.files("cognix-studio/exports", ".mp4").get(0).toString(),
                "-ac", "1", "-ar", "8000", "-f", "s16le", "-").start().getInputStream().readAllBytes();
        double sq = 0;
        // Each byte pair is joined low byte first into a signed short and scaled by 32768; bytes
        // 0x00, 0x40, for example, give 16384, or 0.5.
        for (int k = 0; k + 1 < pcm.length; k += 2) sq += Math.pow((short) ((pcm[k] & 0xFF) | pcm[k + 1] << 8) / 32768.0, 2);
        assertTrue(Math.sqrt(sq / (pcm.length / 2)) > 0.03, "the MP4's audio holds the voice");
    }

    @Test
    void configClampsAndLostPacketConcealment(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Cfg cfg = new Cfg(dir);
        VoiceConfig vc = new VoiceConfig(cfg);
        // Every value is outside its range. The assert below expects 0.9 to clamp to 0.5, −1 to 0,
        // 100 to 6000, 5 to 2, 9 to 5 and −2 to 0.
        for (String kv : new String[]{"activation-threshold=0.9", "input-gain=-1", "bitrate=100", "master-volume=5", "effect=9", "test-proximity=-2"}) {
            cfg.set("voice." + kv.split("=")[0], kv.split("=")[1]);
        }
        assertArrayEquals(new double[]{0.5, 0, 6000, 2, 5, 0},
                new double[]{vc.activationThreshold(), vc.micGain(), vc.bitrate(), vc.masterVolume(), vc.effect(), vc.testProximity()});
        java.util.UUID bob = java.util.UUID.randomUUID();
        // Setters clamp too: bitrate 999999 becomes 64000 and player volume 7 becomes 2.0. The
        // gain is stored rounded to three decimals, so 1.23456 is saved as 1.235.
        vc.setBitrate(999_999);
        vc.setMicGain(1.23456);
        vc.setPlayerVolume(bob, 7);
        assertEquals(64000, vc.bitrate());
        assertEquals(2.0, vc.playerVolume(bob));
        assertEquals("1.235", cfg.str("voice.input-gain", ""));

        OpusCodec.Encoder enc = new OpusCodec.Encoder(24000);
        OpusCodec.Decoder dec = new OpusCodec.Decoder();
        // 959 samples is one short of a 960-sample frame, so the encoder is expected to return
        // null.
        assertNull(enc.encode(new short[959]), "a short frame");
        for (int f = 0; f < 10; f++) {
            short[] pcm = new short[960];
            // Indexing by f × 960 + s keeps the 440 Hz sine continuous across the ten frames, so
            // concealment has a steady tone to carry on.
            for (int s = 0; s < 960; s++) pcm[s] = (short) (9000 * Math.sin(2 * Math.PI * 440 * (f * 960 + s) / 48000.0));
            assertNotNull(dec.decode(enc.encode(pcm)));
        }
        short[] concealed = dec.decodePlc();
        double sq = 0;
        for (short s : concealed) sq += s * (double) s;
        // A sine of amplitude 9000 has an RMS of about 6364; concealment must keep more than 1000
        // of it.
        assertTrue(Math.sqrt(sq / 960) > 1000, "the lost frame carries the tone on");
    }

    // ---- helpers ----

    static int printed() { return standin.Host.printed().size(); }

    static long frames(int from, String peer) {
        // Counts server-to-peer voice frames addressed to peer among the console lines printed
        // since index from.
        return printedSince(from).stream().filter(l -> l.startsWith("[peer " + peer + "] cognixstudio:voice_frame_s2c")).count();
    }

    /** A payload from a peer's client, through the registered codec to the server's receiver. */
    static void send(String peer, class_8710 payload) {
        sendBytes(peer, payload.method_56479().id(), PayloadTypeRegistry.Impl.C2S.encode(payload));
    }

    static void sendBytes(String peer, class_2960 id, byte[] bytes) {
        // Runs on the client thread, where receive() must be called.
        onClient(() -> receive(peer, id, bytes));
    }

    /** On the client thread (which ticks the integrated server). */
    static boolean receive(String peer, class_2960 id, byte[] bytes) {
        // Finds the peer's server-side player by name and decodes the bytes with the registered
        // codec before passing them to the server's receiver.
        ServerPlayNetworking.receive(mc.singleplayerServer.method_3760().method_14566(peer), PayloadTypeRegistry.Impl.C2S.decode(id, bytes));
        return true;
    }

    /**
     * The global flag of the first speaker the client holds, or null when nobody is speaking.
     */
    static Boolean heardGlobal() { return onClient(() -> ClientVoice.speakers().values().stream().map(s -> s.global).findFirst().orElse(null)); }

    /**
     * Writes 7, 0 and then len as the length, and returns only those bytes; callers may or may not
     * append the opus bytes themselves.
     */
    static byte[] frameHead(int len) {
        class_2540 b = buf(new byte[0], new byte[0]);
        b.method_10791(7).method_52997(0).method_10804(len);
        byte[] out = new byte[b.readableBytes()];
        b.readBytes(out);
        return out;
    }

    /**
     * A fresh buffer holding a followed by b.
     */
    static class_2540 buf(byte[] a, byte[] b) { return new class_2540(Unpooled.buffer().writeBytes(a).writeBytes(b)); }

    static Properties props(Path file) throws IOException {
        Properties p = new Properties();
        p.load(Files.newBufferedReader(file));
        return p;
    }

    static Properties clientProps() throws IOException { return props(Path.of("config/cognixstudio.properties")); }

    static void client(Runnable r) { onClient(() -> { r.run(); return null; }); }

    static void waitFor(String what, BooleanSupplier c) {
        // Fails after 15 seconds if the condition has not come true.
        GameHarness.waitFor(what, 15, c);
    }

    /**
     * The current size of voice-out.wav in bytes, used as the start for played().
     */
    static long mark() throws IOException { return Files.size(OUT); }

    /**
     * Waits for the previous talk to be played out (every peer has sent its last frame and the client has let every
     * speaker go, 1.2 s after its last frame) and the speakers to fall silent (the last 0.1 s), then marks.
     */
    static long settled() throws IOException {
        waitFor("the talk to be played out", () -> onClient(() -> !standin.world.PeerVoice.talking() && ClientVoice.speakers().isEmpty()));
        waitFor("silence", () -> {
            // 38,400 bytes is 4,800 stereo float frames of 8 bytes each, which the doc comment
            // above counts as 0.1 s. The IOException is rethrown unchecked because BooleanSupplier
            // cannot throw it.
            try { return sum(played(mark() - 38_400)) < 1e-4; } catch (IOException e) { throw new RuntimeException(e); }
        });
        return mark();
    }

    static double sum(double[] lr) { return lr[0] + lr[1]; }

    /** RMS of the left and right channels the speakers played since {@code from} (float stereo after a 68-byte header). */
    static double[] played(long from) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(OUT.toFile(), "r")) {
            // Skips the header and aligns to whole 8-byte frames measured from it. For example,
            // from 1000 gives 68 + 928 = 996, and any from below 68 starts at 68.
            long start = 68 + Math.max(0, from - 68) / 8 * 8;
            // Drops a partly written trailing frame, so the float buffer splits cleanly into left
            // and right pairs.
            byte[] b = new byte[(int) ((f.length() - start) / 8 * 8)];
            f.seek(start);
            f.readFully(b);
            FloatBuffer fb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            double l = 0, r = 0;
            // At least 1, so an empty span yields 0 rather than dividing by zero.
            int n = Math.max(1, fb.remaining() / 2);
            while (fb.remaining() >= 2) {
                double x = fb.get(), y = fb.get();
                l += x * x;
                r += y * y;
            }
            return new double[]{Math.sqrt(l / n), Math.sqrt(r / n)};
        }
    }

    static void wav(String name, double secs, DoubleUnaryOperator f) throws IOException {
        // Mono 16-bit samples at 48000 per second, clipped to [−1, 1] and stored low byte first. A
        // value of 0.3, for example, becomes 9830.
        int n = (int) (secs * 48000);
        byte[] b = new byte[n * 2];
        for (int k = 0; k < n; k++) {
            int s = (int) Math.round(32767 * Math.max(-1, Math.min(1, f.applyAsDouble(k / 48000.0))));
            b[2 * k] = (byte) s;
            b[2 * k + 1] = (byte) (s >> 8);
        }
        // Written into the working directory, where the "mic" and "peer-talk" commands name these
        // files.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(48000, 16, 1, true, false), n),
                AudioFileFormat.Type.WAVE, new File(name));
    }
}
