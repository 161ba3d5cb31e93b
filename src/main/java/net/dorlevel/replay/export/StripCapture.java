package net.dorlevel.replay.export;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;

import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.ClipMarker;
import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bakes the active clip's filmstrip (16 evenly spaced thumbnails) while that clip plays
 * in replay. The strip PNG is written once to {@code clips/<clipId>.strip.png}; if the
 * file already exists, nothing is captured.
 *
 * Capture is driven from the render thread via {@link #onFrame(Path)}: when the replay
 * playhead reaches each of the 16 evenly spaced marks we grab that frame from the
 * framebuffer.
 */
public final class StripCapture {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Strip");
    /** Thumbnails in the strip. */
    public static final int N = 16;
    /** Maximum thumbnail width in px; height follows the source aspect ratio. */
    private static final int THUMB_W = 160;

    /** Epoch-ms of the clip whose strip we are baking (MIN = none). */
    private static long currentId = Long.MIN_VALUE;
    private static boolean active;
    private static int nextSlot;
    private static int thumbW, thumbH;
    /** RGB-int thumbnails keyed by slot index. */
    private static int[][] slots;
    private static long cs, ce;
    private static Path stripFile;

    private StripCapture() {}

    /** Path of the strip PNG for the clip saved at {@code savedEpochMs}. */
    public static Path stripFileFor(Path clipsDir, long savedEpochMs) {
        return clipsDir.resolve(savedEpochMs + ".strip.png");
    }

    /** Per-frame hook (render thread). No-op when no clip is active or the strip exists. */
    public static void onFrame(Path baseDir) {
        try {
            ClipMarker cur = ReplaySession.currentClip();
            if (cur == null) return;
            // A clip change restarts capture and throws away any partly filled slots. Replaying
            // the same clip does not restart it, because currentId is unchanged.
            if (cur.savedEpochMs != currentId) initFor(cur, baseDir);
            if (!active || slots == null) return;

            long ph = (long) ReplaySession.playheadMs();
            // Marks include both clip ends, split into N - 1 gaps. For cs=0, ce=3000: slot 0 is at
            // 0, slot 1 at 200, slot 15 at 3000. Multiplying before dividing keeps the long math
            // exact.
            long target = cs + (ce - cs) * nextSlot / (N - 1);
            // Capture the frame just as the playhead reaches (or has passed) the mark.
            if (ph + 1 >= target) {
                int[] rgb = grab();
                // A failed grab still advances the slot, so capture never stalls; that slot is
                // drawn black.
                if (rgb != null) slots[nextSlot] = rgb;
                nextSlot++;
                if (nextSlot >= N) {
                    save();
                    // This stays off until a different clip becomes current, so a finished strip
                    // is saved once.
                    active = false;
                }
            }
        } catch (Throwable t) {
            // After a failure the same clip is not retried, because currentId already matches.
            active = false; // never let filmstrip capture break playback
        }
    }

    private static void initFor(ClipMarker cur, Path baseDir) {
        currentId = cur.savedEpochMs;
        active = false;
        slots = null;
        try {
            stripFile = stripFileFor(baseDir.resolve("clips"), cur.savedEpochMs);
            // Already baked: nothing to capture.
            if (Files.exists(stripFile)) return;
            cs = ReplaySession.clipStartMs();
            ce = ReplaySession.clipEndMs();
            // A zero or negative length clip leaves capture inactive.
            if (ce <= cs) return;
            slots = new int[N][];
            nextSlot = 0;
            // A size of 0 tells grab() to take the thumbnail size from the first frame it reads.
            thumbW = 0;
            thumbH = 0;
            active = true;
        } catch (Throwable t) {
            active = false;
        }
    }

    /**
     * Composite the N captured thumbnails left-to-right into the horizontal strip
     * and encode it to {@code stripFile}. Missing thumbnails are left black.
     * Pixels are written in the image's ABGR packing.
     */
    private static void save() {
        try {
            // If no frame was ever grabbed, no file is written. The slots are still released in
            // finally.
            if (thumbW <= 0 || thumbH <= 0) return;
            try (class_1011 strip = new class_1011(thumbW * N, thumbH, false)) {
                for (int s = 0; s < N; s++) {
                    int[] rgb = slots[s];
                    for (int y = 0; y < thumbH; y++) {
                        for (int x = 0; x < thumbW; x++) {
                            int c = rgb != null ? rgb[y * thumbW + x] : 0;
                            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                            // Repacks the RGB int into ABGR with full alpha.
                            strip.method_4305(s * thumbW + x, y,
                                    0xFF000000 | (b << 16) | (g << 8) | r);
                        }
                    }
                }
                Files.write(stripFile, strip.method_24036());
            }
            LOG.debug("Saved filmstrip {}", stripFile.getFileName());
        } catch (Throwable t) {
            LOG.warn("Filmstrip save failed", t);
        } finally {
            slots = null;
        }
    }

    /** Read the main framebuffer and return a downsampled thumbnail as RGB ints. */
    private static int[] grab() {
        class_310 mc = class_310.method_1551();
        class_276 rt = mc.method_1522();
        int sw = rt.field_1482, sh = rt.field_1481;
        if (sw <= 0 || sh <= 0) return null;
        // The size is fixed at the first grab so every thumbnail matches even if the window
        // resizes. For 1920x1080 this gives 160x90. A 100x50 window keeps 100x50. Math.max stops
        // the height reaching 0 on very wide windows.
        if (thumbW == 0) {
            thumbW = Math.min(THUMB_W, sw);
            thumbH = Math.max(1, thumbW * sh / sw);
        }
        final int tw = thumbW, th = thumbH;
        // Downsample by nearest-neighbour from a full-size framebuffer capture.
        try (class_1011 full = new class_1011(sw, sh, false)) {
            // Binds the render target's texture so the next calls read from it.
            RenderSystem.bindTexture(rt.method_30277());
            full.method_4327(0, false);
            full.method_4319();
            int[] rgb = new int[tw * th];
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    // Nearest-neighbour sample, unpacked from ABGR into an RGB int.
                    int pix = full.method_4315(x * sw / tw, y * sh / th);
                    int r = pix & 0xFF, g = (pix >> 8) & 0xFF, b = (pix >> 16) & 0xFF;
                    rgb[y * tw + x] = (r << 16) | (g << 8) | b;
                }
            }
            return rgb;
        } catch (Throwable t) {
            return null;
        }
    }
}
