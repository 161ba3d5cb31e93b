package net.dorlevel.replay.record;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_9139;

/**
 * Streaming reader for {@code .cxr}. Reads one frame at a time straight off
 * the file so long sessions never load fully into memory.
 */
public final class CxrReader implements AutoCloseable {

    private final DataInputStream in;

    public final String mcVersion;
    public final long startMillis;
    public final int formatVersion;

    /**
     * The header is read in this order: 4-byte magic, int format version, modified-UTF version
     * string, then the long start time. Reordering these reads breaks every existing file.
     */
    public CxrReader(Path file) throws IOException {
        this.in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)));
        byte[] magic = new byte[4];
        // When the constructor fails no reader reaches the caller, so the stream is closed here,
        // for a bad magic and for a header that ends early alike.
        try {
            in.readFully(magic);
            if (magic[0] != 'C' || magic[1] != 'X' || magic[2] != 'R' || magic[3] != '1') {
                throw new IOException("Not a CognixStudio session file (bad magic)");
            }
            this.formatVersion = in.readInt();
            this.mcVersion = in.readUTF();
            this.startMillis = in.readLong();
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /** Next frame, or null at end of stream. */
    public Frame next() throws IOException {
        // Only an EOF on the timestamp counts as a clean end of stream. A file cut off inside the
        // id, length or payload throws instead.
        long t;
        try {
            t = in.readLong();
        } catch (EOFException eof) {
            return null;
        }
        int id = in.readInt();
        int len = in.readInt();
        // Caps a single frame at 64 * 1024 * 1024 = 67,108,864 bytes. A corrupt length therefore
        // cannot request a huge array, and negatives are rejected.
        if (len < 0 || len > 64 * 1024 * 1024) throw new IOException("Corrupt frame length: " + len);
        byte[] data = new byte[len];
        in.readFully(data);
        return new Frame(t, id, data);
    }

    /** Reconstruct a {@link Frame} back into an MC packet for replay. Null on failure. */
    public static class_2596<?> reconstruct(Frame f) {
        class_9139<ByteBuf, class_2596<? super class_2602>> codec = NetCodec.codec();
        if (codec == null) return null;
        var buf = Unpooled.wrappedBuffer(f.data);
        try {
            return codec.decode(buf);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
