package net.dorlevel.replay.voice.client;

import io.netty.buffer.Unpooled;

import net.dorlevel.replay.CognixStudio;
import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.RecordingEngine;
import net.dorlevel.replay.voice.VoiceNet;
import net.minecraft.class_2540;

/**
 * Recorder + replay glue for {@link ClientVoice}.
 *
 * <p>The recorder serializes each remote/local voice frame (speaker varint,
 * x/y/z double, flags byte, opus length varint, opus bytes) and hands it to
 * {@link RecordingEngine#offer} on the {@link #VOICE_ID} channel. On replay that
 * byte payload is fed back to {@link ClientVoice#playReplayFrame}.
 */
public final class VoiceClipCapture {
    private VoiceClipCapture() {}

    /** The clip channel id for voice frames. */
    public static final int VOICE_ID = 0x564F4901;

    /**
     * Field order must match play() exactly, and both sides cap opus at 1024 bytes.
     */
    private static void write(int speakerId, double x, double y, double z, int flags, byte[] opus) {
        RecordingEngine eng = CognixStudio.engine();
        // Frames are dropped silently when not recording or when opus is empty or over 1024 bytes.
        if (eng == null || !eng.isRecording() || opus == null || opus.length == 0
                || opus.length > VoiceNet.MAX_OPUS_BYTES) return;
        try {
            // 24 bytes cover the three doubles. The buffer grows as needed for the varints and the
            // flag byte.
            class_2540 buf = new class_2540(Unpooled.buffer(opus.length + 24));
            buf.method_10804(speakerId);
            buf.method_52940(x).method_52940(y).method_52940(z);
            buf.method_52997(flags);
            buf.method_10804(opus.length);
            buf.method_52983(opus);
            // Copied out so the recorded bytes stay valid after release.
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            buf.release();
            eng.offer(VOICE_ID, data);
        } catch (Throwable ignored) {
        }
    }

    /** The local player's own mic frame. */
    public static void captureOutgoing(int selfId, double x, double y, double z, int flags, byte[] opus) {
        write(selfId, x, y, z, flags, opus);
    }

    /** A remote speaker's frame. */
    public static void captureIncoming(int speakerId, double x, double y, double z, int flags, byte[] opus) {
        write(speakerId, x, y, z, flags, opus);
    }

    /** Replay-time payload → decode + mix through the voice engine. */
    public static void play(byte[] data) {
        // Fail-safe: only mix recorded voice while a replay is active.
        if (!ReplaySession.isActive()) return;
        // Malformed or truncated payloads are dropped silently.
        try {
            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
            int speakerId = buf.method_10816();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            // flags travels as one byte, so only its low 8 bits survive, read back as 0..255.
            int flags = buf.readByte() & 0xFF;
            int n = buf.method_10816();
            // Rejects a corrupt length before allocating.
            if (n <= 0 || n > VoiceNet.MAX_OPUS_BYTES) return;
            byte[] opus = new byte[n];
            buf.method_52979(opus);
            ClientVoice.playReplayFrame(speakerId, x, y, z, flags, opus);
        } catch (Throwable ignored) {
        }
    }
}
