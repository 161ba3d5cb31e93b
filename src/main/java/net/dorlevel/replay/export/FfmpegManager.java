/*
 * Locates or fetches an ffmpeg executable and remembers its path in one shared volatile field.
 * find checks that memo, then a binary in the base directory's bin folder, then whether an ffmpeg
 * on the system path runs with exit code 0; it never downloads. ensureAsync calls find first. Only
 * on Windows or macOS it then downloads a zip on a daemon thread, extracts the matching executable
 * into bin, sets the memo and runs the ready callback on that thread. The downloading flag and the
 * status text let other code poll progress while this runs.
 */
package net.dorlevel.replay.export;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an ffmpeg binary for MP4 export: a cached copy, the system one, or a build downloaded
 * once on demand, only when the user first exports an MP4.
 */
public final class FfmpegManager {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/ffmpeg");

    /**
     * Once set, find returns this without touching the disk again, so a binary deleted later is
     * not noticed until restart.
     */
    private static volatile String resolved;       // cached binary path once ready
    private static volatile boolean downloading;
    /**
     * Moves through "downloading", "extracting" and then "ready" or "failed"; it stays empty until
     * a download is attempted.
     */
    private static volatile String status = "";

    private FfmpegManager() {}

    public static boolean isDownloading() { return downloading; }
    public static String status() { return status; }

    /** Returns the cached binary path or "ffmpeg" if usable, otherwise null. Does not download. */
    public static String find(Path baseDir) {
        // The check order gives a previously downloaded copy in bin priority over any system-wide
        // ffmpeg.
        if (resolved != null) return resolved;
        Path cached = cachedPath(baseDir);
        if (Files.isRegularFile(cached)) { resolved = cached.toString(); return resolved; }
        // The bare name "ffmpeg" relies on the process launcher's own path lookup when the export
        // later starts it.
        if (systemHas()) { resolved = "ffmpeg"; return resolved; }
        return null;
    }

    /** Ensures ffmpeg is ready (downloading in the background if needed) then runs onReady. */
    public static void ensureAsync(Path baseDir, Runnable onReady, Consumer<String> onFail) {
        if (find(baseDir) != null) { onReady.run(); return; }
        // A second request made while a download is running returns without calling either
        // callback, so only the first caller hears the outcome.
        if (downloading) return;
        String url = urlForPlatform();
        if (url == null) { onFail.accept("no auto-download for this OS — please install ffmpeg"); return; }
        // Both fields are set before the thread starts, so isDownloading is already true when this
        // method returns.
        downloading = true; status = "downloading";
        Thread t = new Thread(() -> {
            try {
                Path binDir = baseDir.resolve("bin");
                Files.createDirectories(binDir);
                Path tmp = binDir.resolve("ffmpeg-dl.tmp");
                download(url, tmp);
                status = "extracting";
                Path exe = cachedPath(baseDir);
                extractFfmpeg(tmp, exe);
                Files.deleteIfExists(tmp);
                // The zip extraction drops file permissions, so the Unix binary needs its
                // executable bit restored; a failure here is ignored.
                if (!isWindows()) { try { exe.toFile().setExecutable(true); } catch (Throwable ignored) {} }
                resolved = exe.toString();
                status = "ready";
                LOG.info("ffmpeg ready at {}", exe);
                // The callback runs on the download thread, not the caller's thread, after the
                // memo is set, so a find call it makes succeeds.
                onReady.run();
            } catch (Throwable e) {
                LOG.warn("ffmpeg download/extract failed", e);
                status = "failed";
                onFail.accept(String.valueOf(e.getMessage()));
            } finally {
                // Cleared on both success and failure, so a later request can retry the download.
                downloading = false;
            }
        }, "CognixStudio-ffmpeg-dl");
        t.setDaemon(true);
        t.start();
    }

    private static Path cachedPath(Path baseDir) {
        return baseDir.resolve("bin").resolve(isWindows() ? "ffmpeg.exe" : "ffmpeg");
    }

    private static String os() { return System.getProperty("os.name", "").toLowerCase(); }
    private static boolean isWindows() { return os().contains("win"); }
    private static boolean isMac() { return os().contains("mac") || os().contains("darwin"); }

    private static String urlForPlatform() {
        if (isWindows()) return "https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip";
        if (isMac()) return "https://evermeet.cx/ffmpeg/getrelease/ffmpeg/zip";
        return null; // Linux: install via package manager
    }

    private static boolean systemHas() {
        try {
            // Merging stderr into stdout and draining it keeps the child from blocking on a full
            // pipe before waitFor; a launch failure, such as no ffmpeg on the path, lands in the
            // catch and gives false.
            Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Throwable t) { return false; }
    }

    private static void download(String url, Path dest) throws IOException {
        String cur = url;
        // Redirects are followed by hand, at most five hops; with automatic following off, each
        // 3xx is seen here, and a sixth redirect ends in the exception below.
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(20000);
            c.setReadTimeout(120000);
            c.setRequestProperty("User-Agent", "CognixStudio");
            int code = c.getResponseCode();
            if (code / 100 == 3) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("redirect without Location");
                // A relative Location such as "/get/x.zip" is resolved against the URL that
                // returned it, keeping that URL's scheme and host.
                cur = loc.startsWith("http") ? loc : new URL(new URL(cur), loc).toString();
                continue;
            }
            // Any code other than 200 and 3xx, such as 404, stops the download here.
            if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code + " from " + cur); }
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        throw new IOException("too many redirects");
    }

    private static void extractFfmpeg(Path zip, Path outExe) throws IOException {
        String want = isWindows() ? "ffmpeg.exe" : "ffmpeg";
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName().replace('\\', '/');
                // Only the last path segment is compared, ignoring case, so the binary is found at
                // any depth in the archive; backslashes are normalised first so Windows-style
                // entry names split the same way.
                String base = name.substring(name.lastIndexOf('/') + 1);
                if (base.equalsIgnoreCase(want)) {
                    // Copied beside it first, so a failed copy never leaves a partial binary that find() takes.
                    Path part = outExe.resolveSibling(outExe.getFileName() + ".part");
                    Files.copy(zis, part, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part, outExe, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            }
        }
        throw new IOException("ffmpeg binary not found inside the downloaded archive");
    }
}
