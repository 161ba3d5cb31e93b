/*
 * Checks the properties-backed config in three ways. Defaults are written on the first
 * construction, and values set later survive a reload. A stored clip.max-seconds of 120 is raised
 * to 300, both in memory and in the file. A value that cannot be read as an int yields the
 * caller's fallback.
 */
package net.dorlevel.replay;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CfgTest {

    @TempDir
    Path dir;

    @Test
    void defaultsWrittenOnceAndKept() throws Exception {
        Cfg c = new Cfg(dir);
        assertTrue(Files.exists(dir.resolve("cognixstudio.properties")));
        assertEquals(30, c.intv("clip.default-seconds", 0));
        c.set("clip.default-seconds", "45");
        c.set("record.auto", "false");
        // A second instance reads the same directory, so getting 45 and false back shows that
        // set() reached the file and not only memory.
        Cfg again = new Cfg(dir);
        assertEquals(45, again.intv("clip.default-seconds", 0));
        assertFalse(again.bool("record.auto", true));
    }

    @Test
    void storedCapOf120RaisedTo300() throws Exception {
        Files.writeString(dir.resolve("cognixstudio.properties"), "clip.max-seconds=120\n");
        assertEquals(300, new Cfg(dir).intv("clip.max-seconds", 0));
        assertTrue(Files.readString(dir.resolve("cognixstudio.properties")).contains("clip.max-seconds=300"));
    }

    @Test
    void unparsableNumberGivesCallersDefault() throws Exception {
        Files.writeString(dir.resolve("cognixstudio.properties"), "clip.default-seconds=30s\n");
        assertEquals(17, new Cfg(dir).intv("clip.default-seconds", 17));
    }
}
