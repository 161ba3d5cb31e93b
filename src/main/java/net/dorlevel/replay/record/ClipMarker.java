package net.dorlevel.replay.record;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A saved-clip marker: a time slice of a parent session recording plus
 * title/metadata. A clip stores only (startMillis, endMillis) — it does
 * NOT copy packet bytes; the player reads the parent session file.
 */
public final class ClipMarker {

    public String sessionFile;   // parent .cxr path (absolute, normalized)
    public String title;
    public long startMillis;
    public long endMillis;
    public long savedEpochMs;    // when it was clipped
    public String reason;        // e.g. "manual"
    public boolean favorite;

    /**
     * Gson writes fields under their own names. Renaming a public field changes the JSON keys, and
     * markers written earlier lose that value when read back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Creates the parent directories first, so the clips folder need not exist beforehand.
     */
    public void writeTo(Path jsonFile) throws IOException {
        Files.createDirectories(jsonFile.getParent());
        Files.write(jsonFile, GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
    }

    /** Serialize to a JSON string. */
    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Gson returns null for an empty file, so callers must check the result.
     */
    public static ClipMarker read(Path json) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(json), StandardCharsets.UTF_8), ClipMarker.class);
    }
}
