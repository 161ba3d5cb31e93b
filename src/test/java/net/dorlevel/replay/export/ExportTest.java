/*
 * Records one session with a single hurt sound about 1.5 s in and an F8 clip covering it, then
 * runs ordered tests against that clip. The tests cover GIF and MP4 exports through the export
 * menu, refusal of a new export while one runs or while no clip is loaded, the filmstrip baked
 * during playback, and the offline audio render. Order matters: later tests reuse the replay left
 * running by earlier ones and count export files already written. Results are read from printed
 * lines, files, pixel colours in fixed screen regions, and ffprobe and ffmpeg runs.
 */
package net.dorlevel.replay.export;

import static net.dorlevel.replay.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.ClipMarker;
import net.dorlevel.replay.record.CxrReader;
import net.dorlevel.replay.record.Frame;
import net.dorlevel.replay.record.SoundCapture;
import net.dorlevel.replay.ui.ClipInspectScreen;
import net.dorlevel.replay.ui.ExportMenuScreen;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One recorded session with a hurt sound ~1.5 s in; the clip is replayed and exported through the export menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportTest {
    /**
     * SKY is compared against the low 24 bits of pixels, so alpha never matters.
     */
    static final int SKY = 0x78A7FF;
    /**
     * Group 1 is the export file name, group 2 its extension, and group 3 the frame count.
     */
    static final Pattern DONE = Pattern.compile("Clip exported → (clip-\\d+\\.(gif|mp4)) \\((\\d+) frames\\)");
    static class_310 mc;
    static Path base;
    static ClipMarker clip;
    static long soundAt;   // session time of the recorded sound

    @BeforeAll
    static void record() throws Exception {
        mc = fresh();
        base = mc.field_1697.toPath().resolve("cognix-studio");
        // Waiting 1.5 s on each side puts the sound mid-session, where the F8 window, floored at
        // session start, covers it.
        run("join", "wait 1.5", "sound minecraft:entity.player.hurt", "wait 1.5", "key F8", "wait 0.5", "leave", "wait 0.3");
        clip = ClipMarker.read(files("cognix-studio/clips", ".json").get(0));
        // The session is scanned for sound frames to learn the sound's recorded time. There must
        // be exactly one, at least 0.5 s from either clip edge, so the audio checks have silence
        // before it.
        int sounds = 0;
        try (CxrReader r = new CxrReader(Path.of(clip.sessionFile))) {
            for (Frame f; (f = r.next()) != null; )
                if (f.packetId == SoundCapture.SOUND_ID) { soundAt = f.tMillis; sounds++; }
        }
        assertEquals(1, sounds, "one recorded sound");
        assertTrue(soundAt > clip.startMillis + 500 && soundAt < clip.endMillis - 500, "sound inside the clip");
    }

    @Test @Order(1)
    void exportMenuAndGifPlayTheClipAndWriteOneImagePerFrame() throws Exception {
        replay();
        run("key O");
        assertInstanceOf(ExportMenuScreen.class, mc.field_1755);
        int from = printed();
        run("click 320 166");                 // Export GIF
        // Choosing an export closes the menu and starts the exporter at once, with the playhead
        // moved back near the clip start.
        assertNull(mc.field_1755);
        assertTrue(ClipExporter.isExporting());
        assertTrue(ReplaySession.playheadMs() < clip.startMillis + 300, "plays from the clip start");
        run("wait 0.5");
        // Red pixels in the HUD band count as the exporting status text.
        assertTrue(hud(c -> red(c)) > 20, "HUD shows Exporting… N frames");
        Matcher m = awaitDone(from);
        byte[] gif = Files.readAllBytes(base.resolve("exports").resolve(m.group(1)));
        int frames = Integer.parseInt(m.group(3));
        double secs = (clip.endMillis - clip.startMillis) / 1000.0;
        // The GIF runs at 10 frames per clip second with a tolerance of 3. A 3.1 s clip expects 31
        // frames and accepts 28 through 34.
        assertEquals(10 * secs, frames, 3, "10 frames a second of clip");
        // gifImages walks the raw block structure and also checks that the trailer ends the file,
        // and ImageIO then counts the frames independently.
        assertEquals(frames, gifImages(gif), "one image per frame, then the trailer");
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(gif)));
        assertEquals(frames, r.getNumImages(true));
        BufferedImage last = r.read(frames - 1);
        assertEquals(480, last.getWidth());
        assertEquals(270, last.getHeight());
        assertEquals(0x6699FF, last.getRGB(100, 100) & 0xFFFFFF, "the replayed frame, sky quantized to the web palette");
    }

    @Test @Order(2)
    void exportRefusedWhileOneRuns() throws Exception {
        replay();
        int gifs = files("cognix-studio/exports", ".gif").size();
        // The first export is started and left running for a second, so the O press and the direct
        // begin calls below all meet a busy exporter.
        run("key O", "click 320 166", "wait 1");
        int from = printed();
        run("key O");
        assertNull(mc.field_1755, "no export menu while exporting");
        // The frame count is read in the same client step as both begin calls. If either call
        // restarted the export, the count would later drop below before.
        int before = onClient(() -> {
            int n = ClipExporter.exportedFrames();
            ClipExporter.beginGif(base);
            ClipExporter.beginMp4(base);
            return n;
        });
        assertTrue(ClipExporter.exportedFrames() >= before, "the running export was not restarted");
        assertFalse(ClipExporter.isPreparing());
        awaitDone(from);
        assertEquals(gifs + 1, files("cognix-studio/exports", ".gif").size());
        // Neither begin call may print its start line, which shows both were refused.
        assertTrue(printedSince(from).stream().noneMatch(l -> l.contains("Rendering audio") || l.contains("Exporting GIF")));
    }

    @Test @Order(3)
    void mp4CarriesTheClipAudioAtTheSoundsTime() throws Exception {
        replay();
        run("key O");
        int from = printed();
        run("click 320 192");                 // Export MP4
        // Right after the click, the MP4 path shows its preparing status in yellow, unlike the red
        // GIF status.
        BufferedImage first = mc.lastFrame();
        assertTrue(count(first, c -> yellow(c)) > 20, "HUD shows Preparing export…");
        Matcher m = awaitDone(from);
        assertTrue(printedSince(from).stream().anyMatch(l -> l.contains("Rendering audio")));
        assertEquals(List.of(), files("cognix-studio/exports", ".wav"), "the audio WAV is removed after");
        Path mp4 = base.resolve("exports").resolve(m.group(1));
        String probe = new String(exec("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name,nb_frames,r_frame_rate",
                "-of", "default=nw=1", mp4.toString()), StandardCharsets.US_ASCII);
        // The video must be H.264 at 20 fps, and its nb_frames must match the frame count the
        // exporter printed.
        assertTrue(probe.contains("codec_type=video") && probe.contains("codec_name=h264") && probe.contains("r_frame_rate=20/1"), probe);
        assertTrue(probe.contains("codec_type=audio") && probe.contains("codec_name=aac"), probe);
        int frames = Integer.parseInt(m.group(3));
        assertTrue(probe.contains("nb_frames=" + frames), probe);
        assertEquals(20 * (clip.endMillis - clip.startMillis) / 1000.0, frames, 4, "20 frames a second of clip");
        // The audio is decoded to mono 16-bit at 8000 Hz, so one millisecond is 8 samples. A sound
        // 1500 ms into the clip starts at sample 12000.
        byte[] pcm = exec("ffmpeg", "-v", "error", "-i", mp4.toString(), "-vn", "-ac", "1", "-ar", "8000", "-f", "s16le", "-");
        int at = (int) (soundAt - clip.startMillis) * 8;
        // 2400 samples is 0.3 s at this rate. The stretch before the sound must stay near silent,
        // and the 0.3 s from its start must peak high.
        assertTrue(peak(pcm, 0, at - 2400) < 300, "quiet before the sound");
        assertTrue(peak(pcm, at, at + 2400) > 8000, "loud where the sound was");
    }

    @Test @Order(4)
    void filmstripBakedWhileClipPlaysAndInspectShowsIt() throws Exception {
        replay();
        // The strip path is derived from the clip's save time, so no folder listing is needed.
        Path strip = StripCapture.stripFileFor(base.resolve("clips"), clip.savedEpochMs);
        // The wait allows the clip's length plus 3 s because the strip is baked while the clip
        // plays.
        waitFor("strip", (clip.endMillis - clip.startMillis) / 1000.0 + 3, () -> Files.exists(strip));
        BufferedImage img = ImageIO.read(strip.toFile());
        // The strip is 16 thumbnails of 160x90 side by side, and the centre pixel of each must be
        // sky.
        assertEquals(16 * 160, img.getWidth());
        assertEquals(90, img.getHeight());
        for (int s = 0; s < 16; s++) assertEquals(SKY, img.getRGB(s * 160 + 80, 45) & 0xFFFFFF, "thumbnail " + s);
        // Escape leaves the replay, then the Replays button and the clip entry open the inspect
        // screen.
        run("key ESCAPE", "wait 0.3", "click 60 17", "click 300 90");
        assertInstanceOf(ClipInspectScreen.class, mc.field_1755);
        BufferedImage thumb = mc.lastFrame();
        // Before any scrub, the label region has no yellow, and the live thumbnail region shows
        // non-sky crosshair pixels.
        assertEquals(0, count(thumb, 90, 30, 200, 50, c -> yellow(c)));
        assertTrue(count(thumb, 310, 105, 331, 126, c -> (c & 0xFFFFFF) != SKY) > 0, "the live thumbnail has the crosshair");
        // Holding the drag keeps the scrub in progress while the frame is grabbed, and the release
        // afterwards ends it.
        run("drag 90 260 200 260 hold");      // scrub the start handle
        BufferedImage f = mc.lastFrame();
        run("release");
        assertTrue(count(f, 90, 30, 200, 50, c -> yellow(c)) > 10, "the 'start' label over a strip frame");
        assertEquals(0, count(f, 310, 105, 331, 126, c -> (c & 0xFFFFFF) != SKY), "a strip frame, grabbed before the HUD");
    }

    @Test @Order(5)
    void exportRefusedWhileNoClipLoaded() {
        // Escape ends any replay left over from earlier tests, so no clip is loaded.
        if (ReplaySession.isActive()) run("key ESCAPE", "wait 0.3");
        // An empty suffix counts every file in the exports folder, WAV files included.
        int n = files("cognix-studio/exports", "").size();
        assertFalse(onClient(() -> {
            ClipExporter.beginGif(base);
            ClipExporter.beginMp4(base);
            return ClipExporter.isExporting() || ClipExporter.isPreparing();
        }));
        // The half-second wait catches any export file that might appear late.
        run("wait 0.5");
        assertEquals(n, files("cognix-studio/exports", "").size());
    }

    @Test @Order(6)
    void audioWavHeaderAndSoundAtItsOffset() throws Exception {
        Path wav = Files.createTempFile("clip", ".wav");
        assertTrue(ClipAudioRenderer.render(clip, wav));
        // At 48 kHz there are 48 samples per millisecond, and each stereo 16-bit sample frame is 4
        // bytes after a 44-byte header. A 3000 ms clip gives 144000 frames and 576044 bytes.
        int samples = (int) ((clip.endMillis - clip.startMillis) * 48);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + samples * 4, b.limit());
        assertEquals("RIFF", ascii(b, 0));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + samples * 4, b.getInt(4));
        assertEquals("WAVEfmt ", ascii(b, 8) + ascii(b, 12));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));       // PCM
        assertEquals(2, b.getShort(22));       // stereo
        assertEquals(48000, b.getInt(24));
        // A byte rate of 48000 × 4 and a block align of 4 both follow from stereo 16-bit samples.
        assertEquals(192000, b.getInt(28));
        assertEquals(4, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", ascii(b, 36));
        assertEquals(samples * 4, b.getInt(40));
        // This is the sound's offset in samples. Every sample before it must be exactly 0, and
        // within the next 4800 samples (0.1 s) more than 100 must exceed 8000 in magnitude.
        int off = (int) (soundAt - clip.startMillis) * 48;
        int loud = 0;
        for (int i = 0; i < samples; i++) {
            short l = b.getShort(44 + i * 4), r = b.getShort(46 + i * 4);
            assertEquals(l, r, "centre-mixed");
            if (i < off) assertEquals(0, l, "silent before the sound, sample " + i);
            else if (i < off + 4800 && Math.abs(l) > 8000) loud++;
        }
        assertTrue(loud > 100, "the sound starts at its offset");
        // A window after the sound mixes nothing: silence of the window's length, and false.
        ClipMarker late = ClipMarker.read(files("cognix-studio/clips", ".json").get(0));
        late.startMillis = soundAt + 1;
        assertFalse(ClipAudioRenderer.render(late, wav));
        byte[] quiet = Files.readAllBytes(wav);
        assertEquals(44 + (late.endMillis - late.startMillis) * 48 * 4, quiet.length);
        for (int i = 44; i < quiet.length; i++) assertEquals(0, quiet[i]);
        Files.delete(wav);
    }

    // ---- helpers ----

    /** Title → Replays → the clip → Play, unless a replay is already on. */
    private static void replay() {
        // isLoaded is awaited in both cases because a freshly started replay needs time to load
        // its session.
        if (!ReplaySession.isActive()) run("click 60 17", "click 300 90", "click 200 329");
        waitFor("replay loaded", 5, ReplaySession::isLoaded);
    }

    private static int printed() { return standin.Host.printed().size(); }

    private static Matcher awaitDone(int from) {
        Matcher[] m = new Matcher[1];
        // The matcher is captured inside the predicate, so the matching line's groups are what
        // gets returned.
        waitFor("export done", 20, () -> printedSince(from).stream().anyMatch(l -> (m[0] = DONE.matcher(l)).find())
                && !ClipExporter.isExporting());   // the line is printed just before the exporter resets
        return m[0];
    }

    /** Images in a GIF, walking its blocks from the header to the trailer that must end the file. */
    private static int gifImages(byte[] b) {
        assertEquals("GIF89a", new String(b, 0, 6, StandardCharsets.US_ASCII));
        // The GIF header and screen descriptor take 13 bytes. If bit 0x80 of byte 10 is set, a
        // global colour table of 3 × 2^(n+1) bytes follows, where n is the low 3 bits; n = 7 gives
        // 768.
        int p = 13 + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0), images = 0;
        while (true) {
            int t = b[p++] & 0xFF;
            if (t == 0x3B) { assertEquals(b.length, p, "trailer ends the file"); return images; }
            // 0x21 marks an extension: its label byte is skipped, then its sub-blocks.
            if (t == 0x21) p = subBlocks(b, p + 1);
            else if (t == 0x2C) {
                images++;
                // The descriptor's packed byte sits 8 bytes after the separator. The pointer skips
                // the 9-byte descriptor plus any local colour table.
                int packed = b[p + 8] & 0xFF;
                p += 9 + ((packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0);
                p = subBlocks(b, p + 1);        // after the LZW minimum code size
            } else fail("unexpected GIF block 0x" + Integer.toHexString(t) + " at " + (p - 1));
        }
    }

    private static int subBlocks(byte[] b, int p) {
        // Each sub-block starts with a length byte, and a zero length ends the chain. The returned
        // index points just past that zero.
        for (int n; (n = b[p++] & 0xFF) != 0; ) p += n;
        return p;
    }

    private static int peak(byte[] s16, int from, int to) {
        int max = 0;
        // Samples are read as little-endian signed 16-bit values. Bounds are clamped, so a window
        // reaching past either end just shrinks.
        for (int i = Math.max(0, from); i < Math.min(to, s16.length / 2); i++)
            max = Math.max(max, Math.abs((short) ((s16[2 * i] & 0xFF) | (s16[2 * i + 1] << 8))));
        return max;
    }

    private static byte[] exec(String... cmd) throws Exception {
        // stderr goes to the test's own output. stdout is read to the end before waitFor, so a
        // full pipe cannot stall the process.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
        return out;
    }

    private static String ascii(ByteBuffer b, int at) {
        byte[] s = new byte[4];
        b.get(at, s);
        return new String(s, StandardCharsets.US_ASCII);
    }

    /** HUD status line (centred at y 30) in the last frame. */
    private static int hud(IntPredicate colour) { return count(mc.lastFrame(), colour); }

    /**
     * The default region, x 220 to 420 and y 28 to 40, is the HUD status band around y 30.
     */
    private static int count(BufferedImage img, IntPredicate colour) { return count(img, 220, 28, 420, 40, colour); }

    private static int count(BufferedImage img, int x0, int y0, int x1, int y1, IntPredicate colour) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) if (colour.test(img.getRGB(x, y))) n++;
        return n;
    }

    /**
     * Thresholds accept a range of strongly red pixels rather than one exact colour.
     */
    private static boolean red(int c) { return (c >> 16 & 255) > 200 && (c >> 8 & 255) < 120 && (c & 255) < 120; }

    /**
     * Yellow needs both red and green high and blue low, so white text pixels are excluded.
     */
    private static boolean yellow(int c) { return (c >> 16 & 255) > 200 && (c >> 8 & 255) > 200 && (c & 255) < 120; }
}
