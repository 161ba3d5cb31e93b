/*
 * Keeps a small key/value settings store in cognixstudio.properties inside the given directory,
 * loaded once by the constructor. On first run, when the file is missing, it fills in built-in
 * defaults and writes them out. An existing file keeps its own values, except that a stored
 * clip.max-seconds of 120 is raised to 300 and saved. The typed getters parse on every call and
 * fall back to the caller's default, while set writes the whole file at once. Read and write
 * errors are swallowed, so a failed load just leaves the getters returning their defaults.
 */
package net.dorlevel.replay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Tiny properties-backed config. */
public final class Cfg {
    private final Path file;
    private final Properties props = new Properties();

    public Cfg(Path configDir) {
        this.file = configDir.resolve("cognixstudio.properties");
        load();
    }

    private void load() {
        if (Files.exists(file)) {
            // A read error is ignored, so the table may be empty or only partly loaded, and the
            // code carries on with whatever was read.
            try (InputStream in = Files.newInputStream(file)) { props.load(in); } catch (IOException ignored) {}
            // Raise a stored 120s clip cap to 300s.
            if ("120".equals(props.getProperty("clip.max-seconds"))) {
                props.setProperty("clip.max-seconds", "300");
                // Properties.store rewrites the whole file, so any hand-written comments or key
                // order in it are not kept.
                save();
            }
            return; // existing files keep their values; defaults are not re-applied
        }
        // === defaults (written once on first run) ===
        setDefault("record.auto", "true");              // auto-record every session
        setDefault("clip.default-seconds", "30");
        setDefault("clip.max-seconds", "300");          // up to 5 minutes
        setDefault("highlight.on-death", "true");
        setDefault("highlight.on-damage", "true");
        setDefault("highlight.on-scream", "true");
        setDefault("session.max-minutes", "20");
        // === OPTIONAL Cognix auto-push (token is a placeholder until you paste your own) ===
        setDefault("cognix.base-url", "https://clips-service.example");
        setDefault("cognix.share-token", "PASTE_YOUR_SHARE_TOKEN");
        setDefault("cognix.notify-on-save", "true");
        save();
    }

    /**
     * A key that is already present is kept. On the first-run path the table starts empty, so
     * every default is set.
     */
    private void setDefault(String k, String v) { if (!props.containsKey(k)) props.setProperty(k, v); }

    /**
     * Serialised with set so that two writers don't interleave their output in the file. A failed
     * write is silently dropped.
     */
    public synchronized void save() {
        try (OutputStream out = Files.newOutputStream(file)) {
            props.store(out, "CognixStudio — auto-records your session; press the Save Clip key to keep the last moment. Optional: paste a share token from the Cognix dashboard to post clips to your Discord.");
        } catch (IOException ignored) {}
    }

    public String str(String k, String def) { return props.getProperty(k, def); }
    /**
     * Only "true" in any letter case parses as true, so a stored "yes" or "1" reads as false. The
     * default applies only when the key is absent.
     */
    public boolean bool(String k, boolean def) { return Boolean.parseBoolean(props.getProperty(k, String.valueOf(def))); }
    /**
     * Each call rewrites the file, so setting several keys means one write per key.
     */
    public synchronized void set(String k, String v) { props.setProperty(k, v); save(); }
    public void setBool(String k, boolean v) { set(k, String.valueOf(v)); }

    public int intv(String k, int def) {
        // The stored value is trimmed before parsing, so "30 " gives 30, while "abc" or an empty
        // value returns def.
        try { return Integer.parseInt(props.getProperty(k, String.valueOf(def)).trim()); }
        catch (NumberFormatException e) { return def; }
    }
    public double dbl(String k, double def) {
        try { return Double.parseDouble(props.getProperty(k, String.valueOf(def)).trim()); }
        catch (NumberFormatException e) { return def; }
    }
}
