/*
 * Writes a recording file as one header followed by a stream of frames. The constructor creates
 * parent directories, truncates any existing file and writes a four-byte marker, the format
 * version, the game version string ("unknown" for null) and the start time. Each write appends the
 * timestamp, packet id, payload length and payload.
 */
package net.dorlevel.replay.record;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class SessionWriter implements AutoCloseable {

   static final int FORMAT_VERSION = 1;

    private final Path path;
   private final long startMillis;
    private DataOutputStream out;

   public SessionWriter(Path path, String mcVersion, long startMillis) throws IOException {
      this.path = path;
      this.startMillis = startMillis;
      Files.createDirectories(path.getParent());
      out = new DataOutputStream(new BufferedOutputStream(
            Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)));
      out.writeBytes("CXR1");
      out.writeInt(FORMAT_VERSION);
      out.writeUTF(mcVersion == null ? "unknown" : mcVersion);
      out.writeLong(startMillis);
   }

    public Path file() { return path; }

    public long startMillis() { return startMillis; }

    public void write(Frame frame) throws IOException {
      out.writeLong(frame.tMillis);
      out.writeInt(frame.packetId);
      out.writeInt(frame.data.length);
      out.write(frame.data);
   }

   public void flush() throws IOException {
      if (out != null) out.flush();
   }

   @Override
   public void close() throws IOException {
      if (out != null) {
         // The finally block closes and clears the stream even if flush throws, and it makes later
         // flush and close calls do nothing.
         try { out.flush(); } finally { out.close(); out = null; }
      }
   }
}
