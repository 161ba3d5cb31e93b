// Stand-in host: a peer's voice client — says hello, then sends the mod's voice payloads, Opus-encoded from a WAV, in real time on the server tick.
package standin.world;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PeerVoice {
    private PeerVoice() {}

    private static final int RATE = 48000, FRAME = 960; // 20 ms frames, as the mod's encoder
    public static final int GLOBAL = 1, WHISPER = 2, SHOUT = 4; // the frame's flag bits

    /** A peer speaking: its Opus frames, their flags, when it began, the next frame to send. */
    private static final class Talk {
        final class_3222 peer;
        final List<byte[]> frames;
        final int flags;
        final long start = System.nanoTime();
        int next;

        Talk(class_3222 peer, List<byte[]> frames, int flags) { this.peer = peer; this.frames = frames; this.flags = flags; }
    }

    private static final List<Talk> talks = new ArrayList<>(); // client thread only
    private static final Map<String, Long> seqs = new HashMap<>(); // each peer's next frame number, as its client counts

    /** The peer's client says hello (voice on, not deafened), then speaks the WAV from now on. */
    public static void talk(class_3222 peer, Path wav, int flags) throws IOException {
        List<byte[]> frames = encode(read(wav));
        send(peer, "voice_state_c2s", b -> b.method_52997(1)); // bit0 hello, bit1 deafened
        talks.removeIf(t -> t.peer == peer);
        talks.add(new Talk(peer, frames, flags));
    }

    /** Whether a peer still has frames of a talk to send (client thread). */
    public static boolean talking() { return !talks.isEmpty(); }

    /** Server tick: each talk sends the frames whose 20 ms slot has begun; a peer no longer on the server stops. */
    public static void tick(MinecraftServer server) {
        long now = System.nanoTime();
        talks.removeIf(t -> {
            if (!server.method_3760().method_14571().contains(t.peer)) return true;
            int due = (int) Math.min(t.frames.size(), (now - t.start) / 20_000_000L + 1);
            String name = t.peer.method_7334().getName();
            for (; t.next < due; t.next++) {
                byte[] opus = t.frames.get(t.next);
                long seq = seqs.merge(name, 1L, Long::sum) - 1;
                // MsgVoiceFrameC2S: seq varlong, flags byte, length varint, the Opus bytes
                send(t.peer, "voice_frame_c2s", b -> b.method_10791(seq).method_52997(t.flags).method_10804(opus.length).method_52983(opus));
            }
            return t.next >= t.frames.size();
        });
    }

    /** The payload's bytes as the peer's client writes them, decoded by the registered codec and handed to the server. */
    private static void send(class_3222 peer, String type, Consumer<class_2540> write) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        write.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        ServerPlayNetworking.receive(peer, PayloadTypeRegistry.Impl.C2S.decode(class_2960.method_60655("cognixstudio", type), bytes));
    }

    /** The WAV as 48 kHz mono 16-bit samples (channels averaged, linearly resampled). */
    private static short[] read(Path wav) throws IOException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
            AudioFormat f = in.getFormat();
            int ch = f.getChannels();
            byte[] bytes;
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, ch, true, false), in)) {
                bytes = pcm.readAllBytes();
            }
            ShortBuffer s = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int frames = s.remaining() / ch;
            double step = f.getSampleRate() / RATE;
            short[] out = new short[(int) (frames / step)];
            for (int i = 0; i < out.length; i++) {
                double pos = i * step, frac = pos - (int) pos;
                double a = mono(s, (int) pos, ch), b = mono(s, Math.min((int) pos + 1, frames - 1), ch);
                out[i] = (short) Math.round(a + (b - a) * frac);
            }
            return out;
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("not a PCM WAV file: " + wav, e);
        }
    }

    private static double mono(ShortBuffer s, int i, int ch) {
        double sum = 0;
        for (int c = 0; c < ch; c++) sum += s.get(i * ch + c);
        return sum / ch;
    }

    /** 20 ms Opus frames (concentus, VOIP, as the mod's client encodes); the last frame is padded with silence. */
    private static List<byte[]> encode(short[] pcm) throws IOException {
        pcm = Arrays.copyOf(pcm, (pcm.length + FRAME - 1) / FRAME * FRAME);
        try {
            OpusEncoder enc = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            List<byte[]> out = new ArrayList<>();
            byte[] buf = new byte[1024];
            for (int i = 0; i < pcm.length; i += FRAME) out.add(Arrays.copyOf(buf, enc.encode(pcm, i, FRAME, buf, 0, buf.length)));
            return out;
        } catch (OpusException e) {
            throw new IOException("Opus encoding failed", e);
        }
    }
}
