package net.dorlevel.replay.record;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a session to a {@code .cxr} file. A single background I/O thread owns
 * the session writer and appends the frames handed off by the capture hooks.
 * Saving a clip only flushes the session file and writes a small marker, so a
 * clip is playable the moment it's saved.
 */
public final class RecordingEngine {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Rec");

    private final Path baseDir;
    private final String mcVersion;
    /** Single daemon I/O thread, reused for every session. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CognixStudio-io");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set and cleared only on the I/O thread, by the tasks that start() and stop() queue.
     */
    private final AtomicReference<SessionWriter> writer = new AtomicReference<>();

    private volatile boolean sessionActive = false;
    private volatile long sessionStartMs = 0L;

    private volatile Consumer<ClipMarker> onClipSaved;

    public RecordingEngine(Path baseDir, String mcVersion) {
        this.baseDir = baseDir;
        this.mcVersion = mcVersion;
    }

    public void setOnClipSaved(Consumer<ClipMarker> cb) {
        this.onClipSaved = cb;
    }

    public boolean isRecording() {
        return sessionActive;
    }

    /** Begin a session file for {@code serverLabel}. Stops any prior session first. */
    public void start(String serverLabel) {
        // The prior session's close is queued before this session's writer creation, on the same
        // thread.
        stop();
        long now = System.currentTimeMillis();
        sessionStartMs = now;
        // Marked active before the writer exists. Offers made in the meantime queue behind the
        // writer creation and so reach the new file.
        sessionActive = true;
        String safe = sanitize(serverLabel);
        // The name is the sanitized label, a dash and the start time in epoch milliseconds, e.g.
        // "My_Server-<now>.cxr".
        Path file = baseDir.resolve("sessions").resolve(safe + "-" + now + ".cxr");
        io.execute(() -> {
            try {
                writer.set(new SessionWriter(file, mcVersion, now));
                LOG.info("Recording session started: {}", file);
            } catch (IOException e) {
                LOG.error("Failed to start session recording", e);
                // After a failed start, later offers and clip saves are refused because
                // sessionActive is false.
                sessionActive = false;
            }
        });
    }

    /** Stop + close the current session (no-op if not started). */
    public void stop() {
        // After a failed start the flag is already false, so nothing is queued.
        if (!sessionActive) return;
        sessionActive = false;
        // The writer is detached on the I/O thread, behind the start that creates it and the
        // offers and saves queued before this stop.
        io.execute(() -> {
            SessionWriter w = writer.getAndSet(null);
            if (w == null) return;
            try {
                w.close();
                LOG.info("Recording session stopped: {}", w.file());
            } catch (IOException e) {
                LOG.warn("Error closing session recording", e);
            }
        });
    }

    /**
     * Queue already-encoded bytes as a frame. The timestamp is taken here, the
     * file write is deferred to the I/O thread.
     */
    public void offer(int packetId, byte[] data) {
        if (!sessionActive) return;
        // Example: a call 95,000 ms after the start gives t = 95,000 no matter when the write
        // runs.
        long t = System.currentTimeMillis() - sessionStartMs;
        io.execute(() -> {
            SessionWriter cur = writer.get();
            if (cur == null) return;
            try {
                cur.write(new Frame(t, packetId, data));
            } catch (IOException e) {
                LOG.error("Recording write failed — stopping session", e);
                // Called on the I/O thread, stop() queues the close behind the task now running.
                stop();
            }
        });
    }

    /**
     * Save the trailing {@code seconds} as a named clip. Writes a small marker JSON
     * whose slice points into the flushed session file instead of copying packet
     * bytes. Returns false when not recording.
     */
    public boolean saveClip(int seconds, String title, String reason) {
        return saveClip(seconds, title, reason, null);
    }

    /** As {@link #saveClip(int, String, String)} plus an optional thumbnail (PNG
     *  bytes), written next to the marker. */
    public boolean saveClip(int seconds, String title, String reason, byte[] thumbnailPng) {
        // true only means the save was queued; failures are logged on the I/O thread.
        if (!sessionActive) return false;
        long endT = System.currentTimeMillis() - sessionStartMs;
        // Example: endT = 95,000 and seconds = 30 give startT = 65,000. A session shorter than the
        // clip clamps to 0. The 1000L keeps the multiplication in long.
        long startT = Math.max(0, endT - seconds * 1000L);
        io.execute(() -> {
            SessionWriter w = writer.get();
            if (w == null) return;
            try {
                // Flush the pending frames to disk so the slice the clip points at
                // is complete.
                w.flush();

                ClipMarker m = new ClipMarker();
                // cleanupOrphans compares only the file name of this path.
                m.sessionFile = w.file().toAbsolutePath().normalize().toString();
                m.title = (title == null || title.isBlank()) ? "Clip" : title;
                m.startMillis = startT;
                m.endMillis = endT;
                m.savedEpochMs = System.currentTimeMillis();
                m.reason = reason == null ? "manual" : reason;

                // The marker and its thumbnail share this base, e.g. "<savedEpochMs>-My_Clip.json"
                // and ".png".
                String base = m.savedEpochMs + "-" + sanitize(m.title);
                Path clipJson = baseDir.resolve("clips").resolve(base + ".json");
                m.writeTo(clipJson);
                // Sidecar thumbnail, if one was provided.
                if (thumbnailPng != null && thumbnailPng.length > 0) {
                    try {
                        Files.write(baseDir.resolve("clips").resolve(base + ".png"), thumbnailPng);
                    } catch (IOException ie) {
                        LOG.warn("Failed to write clip thumbnail", ie);
                    }
                }
                LOG.info("Clip saved: {} ({}s)", clipJson, seconds);

                Consumer<ClipMarker> cb = onClipSaved;
                // The callback runs on the I/O thread.
                if (cb != null) cb.accept(m);
            } catch (IOException e) {
                LOG.error("Failed to save clip", e);
            }
        });
        return true;
    }

    /** Drain queued work, close the writer, and stop the I/O thread. */
    public void shutdown() {
        // Queue the final close BEHIND any in-flight offers, then stop accepting.
        stop();
        io.shutdown();
        try {
            // Waits at most 3 seconds and ignores whether the queue finished; the daemon thread
            // does not hold the JVM open.
            io.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Filesystem-safe slug of at most 40 characters for a name embedded in a filename; "session" for null or blank input. */
    private static String sanitize(String s) {
        if (s == null || s.isBlank()) return "session";
        // Every character outside A–Z, a–z, 0–9, '.', '_' and '-' becomes '_', e.g. "My Server!" →
        // "My_Server_".
        String out = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return out.length() > 40 ? out.substring(0, 40) : out;
    }

    /**
     * Delete session files that no saved clip marker references.
     */
    public static void cleanupOrphans(Path baseDir) {
        // Run this only while nothing is recording. The live session has no marker yet and would
        // be deleted as an orphan.
        try {
            Path clips = baseDir.resolve("clips");
            Path sessions = baseDir.resolve("sessions");
            if (!Files.isDirectory(sessions)) return;

            // Session file names referenced by a saved clip marker.
            Set<String> referenced = new HashSet<>();
            if (Files.isDirectory(clips)) {
                try (Stream<Path> s = Files.list(clips)) {
                    // A marker that fails to parse protects nothing, so its session file can be
                    // deleted.
                    s.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                        try {
                            ClipMarker m = ClipMarker.read(p);
                            if (m != null && m.sessionFile != null) {
                                // Matching is by file name only, ignoring the directory stored in
                                // the marker.
                                referenced.add(Paths.get(m.sessionFile).getFileName().toString());
                            }
                        } catch (Exception ignored) {
                            // Unreadable marker — skip it.
                        }
                    });
                }
            }

            try (Stream<Path> s = Files.list(sessions)) {
                s.filter(p -> p.toString().endsWith(".cxr"))
                    .filter(p -> !referenced.contains(p.getFileName().toString()))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                            LOG.info("Removed orphan session {}", p.getFileName());
                        } catch (Exception ignored) {
                        }
                    });
            }
        } catch (Exception e) {
            LOG.warn("Orphan cleanup failed", e);
        }
    }
}
