/*
 * Rebuilds a clip's audio from a recorded session file and writes it out as 16-bit stereo 48000 Hz
 * WAV. render streams the file frame by frame and keeps only the frames that fall inside the
 * clip's time window. Sound frames go to mixSound, which gets mono PCM from decodeEvent through a
 * per-render cache, and voice frames go to mixVoice, which keeps one decoder per speaker. Both add
 * samples into shared int left/right arrays at the frame's sample offset. writeWav then clamps the
 * sums to 16 bits and writes a 44-byte header followed by interleaved samples. The cache and the
 * decoders live only for a single render call.
 */
package net.dorlevel.replay.export;

import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import net.dorlevel.replay.record.ClipMarker;
import net.dorlevel.replay.record.SoundCapture;
import net.dorlevel.replay.voice.VoiceNet;
import net.dorlevel.replay.voice.client.OpusCodec;
import net.dorlevel.replay.voice.client.VoiceClipCapture;
import net.minecraft.class_1111;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5819;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the recorded audio for the clip window to a 48kHz stereo WAV.
 *
 * The audio is re-synthesized from the recorded frames:
 *  - sound frames (event id, volume, pitch) → the event's .ogg is decoded to
 *    mono PCM, pitch-resampled, scaled by volume and centre-mixed;
 *  - voice frames (opus) → decoded per speaker and centre-mixed.
 *
 * Returns false if nothing could be decoded or rendering failed.
 */
public final class ClipAudioRenderer {
    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Audio");

    /**
     * Serves as the output rate, the scale for turning timestamps into sample offsets, and the
     * target rate for resampling.
     */
    private static final int RATE = 48000;
    // Upper bound on the rendered clip length.
    private static final int MAX_SECONDS = 320;

    private ClipAudioRenderer() {}

    public static boolean render(ClipMarker clip, Path outWav) {
        try {
            long cs = clip.startMillis, ce = clip.endMillis;
            // For a window of 10000..40000 ms this gives 30000 ms, so total is 1,440,000 samples.
            // If the end is not after the start, the clip is 1 ms (48 samples), and anything
            // longer is capped at 320000 ms (15,360,000 samples).
            long durMs = Math.min(MAX_SECONDS * 1000L, Math.max(1L, ce - cs));
            int total = (int) (durMs * RATE / 1000);
            // Samples are summed as ints so that overlapping sources don't wrap around; they are
            // saturated to 16 bits only when written.
            int[] left = new int[total];
            int[] right = new int[total];

            class_310 mc = class_310.method_1551();
            class_4237 lib = new class_4237(mc.method_1478());
            class_1144 sm = mc.method_1483();
            class_5819 rnd = class_5819.method_43047();
            // The cache is keyed by the event's string form. A failed decode is stored as an empty
            // array so the same event is not decoded again.
            Map<String, short[]> soundCache = new HashMap<>();
            // Each speaker's packets go through the same decoder instance across frames, so one
            // speaker's stream never runs through another speaker's decoder.
            Map<Integer, OpusCodec.Decoder> voiceDec = new HashMap<>();

            boolean any = false;
            // diagnostics
            int soundFrames = 0, soundOk = 0, voiceFrames = 0, voiceOk = 0, inWindow = 0, totalFrames = 0;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    Files.newInputStream(Paths.get(clip.sessionFile))))) {
                // The header is two ints, a UTF string and a long, and none of its values are
                // used. Any other layout would misalign every frame read after it.
                in.readInt(); in.readInt(); in.readUTF(); in.readLong(); // header
                while (true) {
                    long t;
                    // Running out of data at the start of a frame ends the loop normally. Running
                    // out partway through a frame instead reaches the outer catch, so no WAV is
                    // written and the method returns false.
                    try { t = in.readLong(); } catch (EOFException eof) { break; }
                    int pid = in.readInt(); int len = in.readInt();
                    // A length out of range stops the reading. The frames mixed so far are kept
                    // and the WAV is still written.
                    if (len < 0 || len > 8_000_000) break;
                    byte[] data = new byte[len]; in.readFully(data);
                    totalFrames++;
                    // Both ends of the window are inclusive. A skipped frame has already been read
                    // in full, which keeps the stream aligned with the next frame.
                    if (t < cs || t > ce) continue;
                    inWindow++;
                    // For t = cs + 2500 the offset is 2500 * 48000 / 1000 = 120000. Frames beyond
                    // the 320 s cap land at or past total and are dropped.
                    int off = (int) ((t - cs) * RATE / 1000);
                    if (off < 0 || off >= total) continue;
                    try {
                        // Only sound and voice frames are mixed; any other type is skipped.
                        if (pid == SoundCapture.SOUND_ID) {
                            soundFrames++;
                            if (mixSound(data, off, left, right, lib, sm, rnd, soundCache)) { any = true; soundOk++; }
                        } else if (pid == VoiceClipCapture.VOICE_ID) {
                            voiceFrames++;
                            if (mixVoice(data, off, left, right, voiceDec)) { any = true; voiceOk++; }
                        }
                    } catch (Throwable perFrame) {
                        // A bad frame is logged and skipped, and the loop goes on to the next one.
                        LOG.warn("audio frame decode threw", perFrame);
                    }
                }
            }
            LOG.info("Audio render: window[{}..{}] {} frames total, {} in-window; sounds {}/{} decoded, voice {}/{} decoded → any={}",
                    cs, ce, totalFrames, inWindow, soundOk, soundFrames, voiceOk, voiceFrames, any);
            // The file is written even when nothing was mixed, which gives a silent WAV. Only the
            // return value reports that case.
            writeWav(outWav, left, right);
            return any;
        } catch (Throwable t) {
            LOG.warn("Audio render failed", t);
            return false;
        }
    }

    private static boolean mixSound(byte[] data, int off, int[] left, int[] right,
                                    class_4237 lib, class_1144 sm, class_5819 rnd,
                                    Map<String, short[]> cache) {
        // The fields must be read in the order they were written. Those before volume and pitch
        // are read only to move past them.
        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
        class_2960 event = buf.method_10810();
        buf.method_10816(); // sound category (unused)
        buf.readDouble(); buf.readDouble(); buf.readDouble(); // position (unused)
        float vol = buf.readFloat(), pitch = buf.readFloat();
        // A frame with zero or negative volume adds nothing and counts as not decoded.
        if (vol <= 0f) return false;

        short[] pcm = cache.get(event.toString());
        if (pcm == null) {
            pcm = decodeEvent(event, lib, sm, rnd);
            cache.put(event.toString(), pcm == null ? new short[0] : pcm);
        }
        if (pcm == null || pcm.length == 0) return false;
        // pitch resample (nearest sample): step through the source faster/slower (>1 = higher).
        double step = Math.max(0.1, Math.min(4.0, pitch));
        int outLen = (int) (pcm.length / step);
        // Centre-mix scaled by the recorded volume.
        for (int i = 0; i < outLen; i++) {
            // Samples that would run past the end of the clip are dropped.
            int idx = off + i; if (idx >= left.length) break;
            int s = pcm[(int) (i * step)];
            // A volume above 1 amplifies the sound, and any overflow is saturated in writeWav.
            int v = (int) (s * vol);
            left[idx] += v; right[idx] += v;
        }
        return true;
    }

    private static boolean mixVoice(byte[] data, int off, int[] left, int[] right,
                                    Map<Integer, OpusCodec.Decoder> decoders) {
        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
        int speaker = buf.method_10816();
        buf.readDouble(); buf.readDouble(); buf.readDouble(); // position (unused)
        // The stored volume byte is read only to move past it, so voice is always mixed at full
        // gain.
        buf.readByte(); // volume
        int n = buf.method_10816();
        // The length is checked before it is used to size the array.
        if (n <= 0 || n > VoiceNet.MAX_OPUS_BYTES) return false;
        byte[] opus = new byte[n]; buf.method_52979(opus);
        OpusCodec.Decoder dec = decoders.get(speaker);
        if (dec == null) {
            // If a decoder can't be created, nothing is stored, so the next frame from this
            // speaker tries again.
            try { dec = new OpusCodec.Decoder(); } catch (Throwable t) { return false; }
            decoders.put(speaker, dec);
        }
        // The decoded samples are placed one per output sample, with no resampling.
        short[] pcm = dec.decode(opus);
        if (pcm == null) return false;
        // Centre-mix at full gain.
        for (int i = 0; i < pcm.length; i++) {
            int idx = off + i; if (idx >= left.length) break;
            left[idx] += pcm[i]; right[idx] += pcm[i];
        }
        return true;
    }

    /** Pick a concrete sound from the event and decode it to mono 48k PCM. */
    private static short[] decodeEvent(class_2960 event, class_4237 lib, class_1144 sm, class_5819 rnd) {
        try {
            class_1146 wse = sm.method_4869(event);
            if (wse == null) { LOG.debug("no sound event for {}", event); return null; }
            // The variant is picked at random, but the cache is keyed on the event, so the first
            // pick is used for the whole render.
            class_1111 sound = wse.method_4887(rnd);               // picks one variant
            if (sound == null) { LOG.debug("no sound in event {}", event); return null; }
            class_2960 sndLoc = sound.method_4767();
            // An event sound at namespace:path is opened as namespace:sounds/path.ogg.
            class_2960 ogg = class_2960.method_60655(sndLoc.method_12836(), "sounds/" + sndLoc.method_12832() + ".ogg");

            // Open the .ogg through the sound loader (waiting up to 4s) and read it fully.
            class_4234 stream = lib.method_19744(ogg, false).get(4L, TimeUnit.SECONDS);
            AudioFormat fmt = stream.method_19719();
            int ch = Math.max(1, fmt.getChannels());
            // A sample rate that is not positive is treated as 48000.
            float sr = fmt.getSampleRate() > 0 ? fmt.getSampleRate() : RATE;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (stream) {   // closed also when a read throws
                while (true) {
                    ByteBuffer chunk = stream.method_19720(65536);
                    // A null or empty chunk means the stream has ended.
                    if (chunk == null || !chunk.hasRemaining()) break;
                    byte[] tmp = new byte[chunk.remaining()];
                    chunk.get(tmp);
                    raw.write(tmp);
                }
            }
            byte[] bytes = raw.toByteArray();
            if (bytes.length < 2) return null;

            ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The bytes are read as interleaved 16-bit little-endian samples. With 2 channels, 8
            // bytes make 2 frames, and any partial trailing frame is dropped.
            int frames = bytes.length / 2 / ch;
            short[] mono = new short[frames];
            for (int i = 0; i < frames; i++) {
                int acc = 0;
                for (int c = 0; c < ch; c++) acc += bb.getShort();
                // The channels are averaged with integer division, so 1000 and -200 become 400.
                mono[i] = (short) (acc / ch);
            }
            if ((int) sr == RATE) return mono;
            // nearest-sample resample to 48k
            int outN = (int) ((long) frames * RATE / (long) sr);
            // At least one sample is produced, so the index below stays valid even for very short
            // sounds.
            short[] out = new short[Math.max(1, outN)];
            double r = (double) frames / out.length;
            for (int i = 0; i < out.length; i++) out[i] = mono[Math.min(frames - 1, (int) (i * r))];
            return out;
        } catch (Throwable t) {
            LOG.debug("decode failed for {}: {}", event, String.valueOf(t));
            return null;
        }
    }

    private static void writeWav(Path outWav, int[] left, int[] right) throws Exception {
        int n = left.length;
        // At the 320 s cap this is 15,360,000 * 4 = 61,440,000 bytes, which still fits in an int.
        int dataBytes = n * 2 * 2; // stereo 16-bit
        try (OutputStream os = Files.newOutputStream(outWav)) {
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes("US-ASCII")); h.putInt(36 + dataBytes); h.put("WAVE".getBytes("US-ASCII"));
            // The header declares PCM format 1 with 2 channels. It also gives a byte rate of RATE
            // * 4 = 192000 and a block align of 4 bytes at 16 bits per sample.
            h.put("fmt ".getBytes("US-ASCII")); h.putInt(16); h.putShort((short) 1); h.putShort((short) 2);
            h.putInt(RATE); h.putInt(RATE * 4); h.putShort((short) 4); h.putShort((short) 16);
            h.put("data".getBytes("US-ASCII")); h.putInt(dataBytes);
            os.write(h.array());
            // All the sample data is built in memory before the single write.
            byte[] out = new byte[dataBytes]; int p = 0;
            for (int i = 0; i < n; i++) {
                short l = clamp(left[i]), rr = clamp(right[i]);
                // Each frame is written as the left sample then the right sample, both low byte
                // first.
                out[p++] = (byte) (l & 0xff); out[p++] = (byte) ((l >> 8) & 0xff);
                out[p++] = (byte) (rr & 0xff); out[p++] = (byte) ((rr >> 8) & 0xff);
            }
            os.write(out);
        }
    }
    /**
     * Out-of-range sums are saturated, so two full-scale sounds of 30000 each give 60000, which is
     * written as 32767.
     */
    private static short clamp(int v) { return v > 32767 ? 32767 : (v < -32768 ? -32768 : (short) v); }
}
