// Stand-in for Minecraft 1.21.1's AudioStream (class_4234): decoded 16-bit PCM read in chunks.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface class_4234 extends Closeable {
    AudioFormat method_19719();

    ByteBuffer method_19720(int size) throws IOException;
}
