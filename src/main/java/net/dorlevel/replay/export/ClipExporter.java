package net.dorlevel.replay.export;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.ClipMarker;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the looped clip by playing the replay timeline and grabbing frames from the main render
 * target. The frames are downscaled and either encoded as an animated GIF or piped as raw frames to
 * ffmpeg for MP4, while the clip plays. ffmpeg is auto-downloaded on first MP4 export if missing.
 */
public final class ClipExporter {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Export");

    // Client ticks per second.
    private static final int TICK_FPS = 20;
    // GIF
    private static final int GIF_FPS = 10;
    private static final int GIF_MAX_W = 480;
    private static final int GIF_MAX_FRAMES = 1000;
    // MP4
    private static final int MP4_FPS = TICK_FPS;        // 1:1 with the client tick over the clip
    private static final int MP4_MAX_W = 1280;
    private static final int MP4_MAX_FRAMES = 6200;     // ~310 s cap

    private static final int NONE = 0, GIF = 1, MP4 = 2;

    private static volatile int mode = NONE;
    private static volatile boolean exporting;
    private static volatile boolean audioRendering;
    private static volatile Path pendingMp4Base;
    private static volatile Path wavFile;

    private static long nextSampleMs, endMs;
    private static int fps, maxW, maxFrames, outW, outH, frames;
    private static Path baseDir, outFile;

    private static OutputStream out;          // GIF stream
    private static GifEncoder gif;

    private static Process ffmpeg;            // MP4 pipe
    private static OutputStream ffStdin;
    private static Thread ffWriter;           // async writer so ffmpeg stalls never block the render thread
    private static BlockingQueue<byte[]> mp4Queue;
    private static volatile boolean mp4Stop;

    private ClipExporter() {}

    public static boolean isExporting() { return exporting; }
    public static int exportedFrames() { return frames; }
    public static boolean isPreparing() { return pendingMp4Base != null || FfmpegManager.isDownloading() || audioRendering; }

    public static void beginGif(Path base) {
        if (exporting || isPreparing() || !ReplaySession.isLoaded()) return;
        baseDir = base;
        start(GIF, GIF_FPS, GIF_MAX_W, GIF_MAX_FRAMES, ".gif");
        toast("§aExporting GIF… §7(playing the clip)");
    }

    public static void beginMp4(Path base) {
        if (exporting || isPreparing() || !ReplaySession.isLoaded()) return;
        baseDir = base;
        if (FfmpegManager.find(base) != null) {
            prepareAudio(base);
        } else {
            toast("§eGetting the video encoder (one-time ~40 MB)…");
            FfmpegManager.ensureAsync(base, () -> prepareAudio(base), err -> toast("§cVideo encoder unavailable: " + err));
        }
    }

    /** Renders the clip's recorded audio to a WAV off-thread, then queues the MP4 export. */
    private static void prepareAudio(Path base) {
        audioRendering = true;
        toast("§eRendering audio…");
        ClipMarker clip = ReplaySession.currentClip();
        Thread t = new Thread(() -> {
            Path wav = null;
            try {
                if (clip != null && clip.sessionFile != null) {
                    Path w = base.resolve("exports").resolve("audio-" + System.currentTimeMillis() + ".wav");
                    Files.createDirectories(w.getParent());
                    if (ClipAudioRenderer.render(clip, w)) wav = w; else Files.deleteIfExists(w);
                }
            } catch (Throwable e) { LOG.warn("Audio render failed", e); }
            wavFile = wav;
            audioRendering = false;
            pendingMp4Base = base;   // the MP4 export starts on the render thread via onRenderFrame
        }, "CognixStudio-audio");
        t.setDaemon(true);
        t.start();
    }

    private static void start(int m, int f, int mw, int mf, String ext) {
        try {
            long cs = ReplaySession.clipStartMs();
            long ce = ReplaySession.clipEndMs();
            ReplaySession.resetSpeed();
            ReplaySession.seekAbsolute(cs);
            if (!ReplaySession.isPlaying()) ReplaySession.togglePause();
            mode = m; fps = f; maxW = mw; maxFrames = mf; endMs = ce;
            nextSampleMs = cs; frames = 0; outW = 0; outH = 0;
            gif = null; out = null; ffmpeg = null; ffStdin = null;
            Path dir = baseDir.resolve("exports");
            Files.createDirectories(dir);
            outFile = dir.resolve("clip-" + System.currentTimeMillis() + ext);
            exporting = true;
        } catch (Throwable t) {
            LOG.warn("Export failed to start", t);
            abort();
        }
    }

    /** Called once per rendered frame (right after drawing). */
    public static void onRenderFrame() {
        if (!exporting && pendingMp4Base != null) {
            Path b = pendingMp4Base;
            pendingMp4Base = null;
            baseDir = b;
            start(MP4, MP4_FPS, MP4_MAX_W, MP4_MAX_FRAMES, ".mp4");
            toast("§aExporting MP4… §7(playing the clip)");
        }
        if (!exporting) return;
        try {
            long ph = (long) ReplaySession.playheadMs();
            boolean done = ph >= endMs || frames >= maxFrames;
            if (!done && ph >= nextSampleMs) {
                int[] rgb = grabScaled(maxW);   // our replay-driven world is drawn by now
                if (rgb != null) {
                    if (mode == GIF) feedGif(rgb); else feedMp4(rgb);
                    frames++;
                }
                nextSampleMs += Math.max(1, 1000 / fps);   // fixed steps of clip time, so a late frame does not cost a sample
            }
            if (done) finish();
        } catch (Throwable t) {
            LOG.warn("Export frame failed", t);
            abort();
        }
    }

    private static void feedGif(int[] rgb) throws Exception {
        if (gif == null) {
            out = new BufferedOutputStream(Files.newOutputStream(outFile));
            gif = new GifEncoder(out, outW, outH, fps);
        }
        gif.addFrame(rgb);
    }

    private static void feedMp4(int[] rgb) throws Exception {
        if (ffmpeg == null) startFfmpeg();
        if (mp4Queue == null) return;
        byte[] buf = new byte[outW * outH * 3];
        int p = 0;
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            buf[p++] = (byte) ((c >> 16) & 0xFF);
            buf[p++] = (byte) ((c >> 8) & 0xFF);
            buf[p++] = (byte) (c & 0xFF);
        }
        // Hand off to the writer thread. Back-pressure only when it lags (200 ms cap).
        // Drop the frame rather than block if the pipe is wedged.
        if (!mp4Queue.offer(buf, 200, TimeUnit.MILLISECONDS)) {
            LOG.debug("MP4 frame dropped (encoder behind)");
        }
    }

    private static void startFfmpeg() throws Exception {
        String ff = FfmpegManager.find(baseDir);
        if (ff == null) throw new IllegalStateException("ffmpeg missing");
        Path logFile = baseDir.resolve("bin").resolve("ffmpeg-last.log");
        Files.createDirectories(logFile.getParent());
        Path wav = wavFile;
        List<String> cmd = new ArrayList<>(List.of(ff, "-y",
                "-f", "rawvideo", "-pixel_format", "rgb24",
                "-video_size", outW + "x" + outH, "-framerate", String.valueOf(fps), "-i", "-"));
        if (wav != null) { cmd.add("-i"); cmd.add(wav.toString()); }   // audio as second input
        cmd.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"));
        if (wav != null) cmd.addAll(List.of("-c:a", "aac", "-shortest"));
        cmd.addAll(List.of("-movflags", "+faststart", outFile.toString()));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectError(logFile.toFile());   // a log file is always drainable; a pipe could block ffmpeg
        ffmpeg = pb.start();
        ffStdin = ffmpeg.getOutputStream();

        // A small dedicated writer thread consumes the queue so that if ffmpeg ever stalls the pipe,
        // only this thread blocks (and frames get dropped) — never the client/render thread.
        mp4Queue = new ArrayBlockingQueue<>(16);
        mp4Stop = false;
        ffWriter = new Thread(() -> {
            try {
                while (true) {
                    byte[] b = mp4Queue.poll(200, TimeUnit.MILLISECONDS);
                    if (b == null) {
                        if (mp4Stop && mp4Queue.isEmpty()) break;
                        continue;
                    }
                    if (b.length == 0) break;     // end-of-stream sentinel
                    ffStdin.write(b);
                }
                ffStdin.flush();
            } catch (Throwable t) {
                LOG.warn("MP4 writer failed", t);
            } finally {
                try { ffStdin.close(); } catch (Throwable ignored) {}
            }
        }, "CognixStudio-mp4-writer");
        ffWriter.setDaemon(true);
        ffWriter.start();
    }

    private static void finish() {
        try {
            if (mode == GIF) {
                if (gif != null) gif.finish();
                if (out != null) out.close();
            } else {
                mp4Stop = true;                       // signal end-of-stream to the writer thread
                if (mp4Queue != null) mp4Queue.offer(new byte[0]);
                if (ffWriter != null) ffWriter.join(5000);
                if (ffmpeg != null && !ffmpeg.waitFor(15, TimeUnit.SECONDS)) ffmpeg.destroyForcibly();
                if (ffmpeg != null && ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg exited with " + ffmpeg.exitValue());
            }
            toast("§aClip exported §7→ " + (outFile != null ? outFile.getFileName() : "?")
                    + " §7(" + frames + " frames)");
            LOG.info("Exported {} ({} frames)", outFile, frames);
        } catch (Throwable t) {
            LOG.warn("Export finish failed", t);
            abort();
        } finally {
            reset();
        }
    }

    private static void abort() {
        try { if (out != null) out.close(); } catch (Throwable ignored) {}
        try { if (ffStdin != null) ffStdin.close(); } catch (Throwable ignored) {}
        try { if (ffmpeg != null) ffmpeg.destroyForcibly(); } catch (Throwable ignored) {}
        try { if (outFile != null) Files.deleteIfExists(outFile); } catch (Throwable ignored) {}
        toast("§cExport failed");
        reset();
    }

    private static void reset() {
        exporting = false;
        mode = NONE;
        gif = null;
        out = null;
        ffmpeg = null;
        ffStdin = null;
        ffWriter = null;
        mp4Queue = null;
        try { if (wavFile != null) Files.deleteIfExists(wavFile); } catch (Throwable ignored) {}
        wavFile = null;
    }

    /**
     * Reads back the main render target's color texture, downscales it to at most
     * {@code maxWidth} (even dimensions) and returns xRGB pixels top-down. Runs inside the render thread.
     */
    private static int[] grabScaled(int maxWidth) {
        class_310 mc = class_310.method_1551();
        class_276 rt = mc.method_1522();
        int sw = rt.field_1482, sh = rt.field_1481;
        if (sw <= 0 || sh <= 0) return null;

        int tw = Math.min(maxWidth, sw); tw -= tw % 2; if (tw < 2) tw = 2;
        int th = Math.max(2, tw * sh / sw); th -= th % 2;

        if (outW == 0) { outW = tw; outH = th; }
        tw = outW; th = outH;

        try (class_1011 full = new class_1011(sw, sh, false)) {
            RenderSystem.bindTexture(rt.method_30277());
            full.method_4327(0, false);
            full.method_4319();
            int[] rgb = new int[tw * th];
            for (int y = 0; y < th; y++)
                for (int x = 0; x < tw; x++) {
                    int pix = full.method_4315(x * sw / tw, y * sh / th);   // 0xAABBGGRR
                    int r = pix & 0xFF, g = (pix >> 8) & 0xFF, b = (pix >> 16) & 0xFF;
                    rgb[y * tw + x] = (r << 16) | (g << 8) | b;
                }
            return rgb;
        } catch (Throwable t) {
            LOG.warn("Export frame grab failed", t);
            return null;
        }
    }

    private static void toast(String s) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), true);
    }
}
