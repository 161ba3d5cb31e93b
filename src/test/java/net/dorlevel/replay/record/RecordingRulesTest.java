/*
 * Checks RecordingEngine and CxrReader against files in a JUnit temporary directory. Each engine
 * test starts a session, offers frames or saves clips, and shuts the engine down before looking
 * for .cxr files under sessions and .json markers under clips. The last test hand-writes session
 * files that CxrReader must refuse.
 */
package net.dorlevel.replay.record;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingRulesTest {

    @TempDir
    Path base;

    /**
     * Returns the entries of dir whose path ends with ext. A folder the engine never created reads
     * as an empty list rather than an exception.
     */
    private static List<Path> list(Path dir, String ext) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(ext)).toList(); }
    }

    @Test
    void clipWindowStartClampsToZeroAndOddLabelMakesSafeFileName() throws Exception {
        RecordingEngine eng = new RecordingEngine(base, "1.21.1");
        // The label holds a space, punctuation, a path climb and 60 z's. The asserts expect it
        // mapped to My_Server__.._x_y and cut so that 40 characters stand before the last hyphen:
        // those 17 plus 23 of the z's.
        eng.start("My Server!/../x:y" + "z".repeat(60));
        eng.offer(7, new byte[]{1, 2, 3});
        // A window of 30 ending right after start reaches back before the session began, so the
        // marker's start is expected at 0. The blank title and null reason are expected to come
        // back as Clip and manual.
        assertTrue(eng.saveClip(30, " ", null));
        eng.shutdown();
        Path session = list(base.resolve("sessions"), ".cxr").get(0);
        String name = session.getFileName().toString();
        assertTrue(name.startsWith("My_Server__.._x_y"), name);
        assertEquals(40, name.substring(0, name.lastIndexOf('-')).length());
        ClipMarker m = ClipMarker.read(list(base.resolve("clips"), ".json").get(0));
        assertEquals(0, m.startMillis);
        assertEquals("Clip", m.title);
        assertEquals("manual", m.reason);
        // The single offered frame must read back with its id and payload unchanged.
        try (CxrReader r = new CxrReader(session)) {
            Frame f = r.next();
            assertEquals(7, f.packetId);
            assertArrayEquals(new byte[]{1, 2, 3}, f.data);
        }
    }

    @Test
    void stopBeforeTheWriterExistsStillClosesThatSession() throws Exception {
        RecordingEngine eng = new RecordingEngine(base, "1.21.1");
        // Opened only after stop(), so the start, offer and stop for the second session all queue
        // behind the blocked callback.
        CountDownLatch held = new CountDownLatch(1);
        eng.setOnClipSaved(m -> { try { held.await(); } catch (InterruptedException ignored) {} });
        eng.start("first");
        assertTrue(eng.saveClip(5, "x", null));   // its callback holds the I/O thread
        eng.start("second");                      // so this session's writer is not made yet
        eng.offer(7, new byte[]{4});
        // Runs while the second session's writer is still pending. The read below expects the
        // frame offered just before to reach the second file anyway.
        eng.stop();
        held.countDown();
        eng.shutdown();
        // Session file names begin with the label, so the prefix picks the second session out of
        // the .cxr files.
        Path second = list(base.resolve("sessions"), ".cxr").stream()
                .filter(p -> p.getFileName().toString().startsWith("second")).findFirst().orElseThrow();
        try (CxrReader r = new CxrReader(second)) {
            assertArrayEquals(new byte[]{4}, r.next().data);
        }
    }

    @Test
    void nothingSavedWhenNotRecording() {
        // No start() came first, so there is no session to clip and saveClip must report false.
        assertFalse(new RecordingEngine(base, "1.21.1").saveClip(30, "x", "manual"));
    }

    @Test
    void corruptSessionFilesAreRefused() throws Exception {
        // Eight bytes without the CXR1 magic: the constructor must throw, so close() is reached
        // only if opening succeeds.
        Path bad = Files.writeString(base.resolve("bad.cxr"), "NOPE....");
        assertThrows(IOException.class, () -> new CxrReader(bad).close());
        Path f = base.resolve("len.cxr");
        // A header the test expects the reader to accept, then a frame whose last int, -4, is the
        // negative length the file is named for. Opening therefore succeeds and only next() should
        // throw.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(f))) {
            out.writeBytes("CXR1");
            out.writeInt(1);
            out.writeUTF("1.21.1");
            out.writeLong(0);
            out.writeLong(5);
            out.writeInt(1);
            out.writeInt(-4);
        }
        try (CxrReader r = new CxrReader(f)) {
            assertThrows(IOException.class, r::next);
        }
    }
}
