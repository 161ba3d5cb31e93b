// Stand-in microphone: what the room sounds like — the WAV set by the console's `mic FILE.wav`, heard from the moment it is set.
package standin.sound;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Mic {
    /** A WAV's 16-bit samples (interleaved), its rate and channels, and when it started sounding. */
    private record Clip(short[] samples, float rate, int channels, long startNanos) {}

    private static volatile Clip clip;

    private Mic() {}

    /** From now on the microphone hears this WAV (once, then silence); null: silence. */
    public static void setFile(Path wav) throws IOException {
        if (wav == null) { clip = null; return; }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
            AudioFormat f = in.getFormat();
            AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
            byte[] bytes;
            try (AudioInputStream conv = AudioSystem.getAudioInputStream(pcm, in)) { bytes = conv.readAllBytes(); }
            short[] s = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            clip = new Clip(s, f.getSampleRate(), f.getChannels(), System.nanoTime());
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("not a PCM WAV file: " + wav, e);
        }
    }

    /** The sound at time t (System.nanoTime) on channel ch of chs: the WAV, linearly resampled; 0 outside it. */
    static short sample(long t, int ch, int chs) {
        Clip c = clip;
        if (c == null || t < c.startNanos) return 0;
        double pos = (t - c.startNanos) * 1e-9 * c.rate;
        int frames = c.samples.length / c.channels;
        int i = (int) pos;
        if (i >= frames) return 0;
        double frac = pos - i, a = frame(c, i, ch, chs), b = i + 1 < frames ? frame(c, i + 1, ch, chs) : a;
        return (short) Math.round(a + (b - a) * frac);
    }

    /** One output channel of frame i: mono is copied to every channel, several channels average into mono. */
    private static double frame(Clip c, int i, int ch, int chs) {
        if (chs == 1 && c.channels > 1) {
            double sum = 0;
            for (int k = 0; k < c.channels; k++) sum += c.samples[i * c.channels + k];
            return sum / c.channels;
        }
        return c.samples[i * c.channels + Math.min(ch, c.channels - 1)];
    }
}
