// Stand-in for Minecraft 1.21.1's OggAudioStream: an .ogg sound decoded with STB vorbis to 16-bit little-endian PCM.
package standin.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import javax.sound.sampled.AudioFormat;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_4234;
import net.minecraft.class_5912;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes the whole sound up front into one in-memory PCM buffer, which method_19720 then hands
 * out in whole-frame slices; the game's stream decodes as it reads. The sound is looked up in the
 * resources, then on the class path, then on disk.
 */
public final class OggStream implements class_4234 {
    private final AudioFormat format;
    private final ByteBuffer pcm;

    private OggStream(AudioFormat format, ByteBuffer pcm) {
        this.format = format;
        this.pcm = pcm;
    }

    /** Opens ns:path from the resources, else assets/ns/path on the class path, else ./assets/ns/path. */
    public static OggStream open(class_5912 resources, class_2960 loc) {
        try (InputStream in = find(resources, loc)) {
            if (in == null) throw new IOException("sound not found: " + loc);
            return decode(in.readAllBytes(), loc);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream find(class_5912 resources, class_2960 loc) throws IOException {
        if (resources != null) {
            Optional<class_3298> res = resources.method_14486(loc);
            if (res.isPresent()) return res.get().method_14482();
        }
        String name = "assets/" + loc.method_12836() + "/" + loc.method_12832();
        InputStream in = OggStream.class.getClassLoader().getResourceAsStream(name);
        if (in != null) return in;
        Path file = Path.of(name);
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }

    private static OggStream decode(byte[] ogg, class_2960 loc) throws IOException {
        ByteBuffer mem = MemoryUtil.memAlloc(ogg.length).put(ogg).flip();
        try (MemoryStack stack = MemoryStack.stackPush(); STBVorbisInfo info = STBVorbisInfo.malloc()) {
            long v = STBVorbis.stb_vorbis_open_memory(mem, stack.mallocInt(1), null);
            if (v == MemoryUtil.NULL) throw new IOException("not a vorbis file: " + loc);
            try {
                STBVorbis.stb_vorbis_get_info(v, info);
                int ch = info.channels();
                ShortBuffer chunk = stack.mallocShort(4096 * ch);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteBuffer bytes = ByteBuffer.allocate(chunk.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int n; (n = STBVorbis.stb_vorbis_get_samples_short_interleaved(v, ch, chunk.clear())) > 0; ) {
                    bytes.clear().asShortBuffer().put(chunk.limit(n * ch));
                    out.write(bytes.array(), 0, n * ch * 2);
                }
                AudioFormat fmt = new AudioFormat(info.sample_rate(), 16, ch, true, false);
                return new OggStream(fmt, ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
            } finally {
                STBVorbis.stb_vorbis_close(v);
            }
        } finally {
            MemoryUtil.memFree(mem);
        }
    }

    public AudioFormat method_19719() { return format; }

    /** Up to size bytes (whole sample frames); empty at the end. */
    public synchronized ByteBuffer method_19720(int size) {
        int frame = format.getFrameSize();
        int n = Math.min(pcm.remaining(), Math.max(frame, size / frame * frame));
        ByteBuffer out = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        out.put(pcm.slice(pcm.position(), n)).flip();
        pcm.position(pcm.position() + n);
        return out;
    }

    /**
     * Does nothing in this stub, since no stream stays open after decoding; the game's stream
     * closes its input here.
     */
    public void close() {}
}
