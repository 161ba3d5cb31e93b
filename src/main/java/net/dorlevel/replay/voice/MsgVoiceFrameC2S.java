/*
 * Carries one client-sent voice frame: a sequence number, a flag value and an encoded audio
 * payload. encode writes seq, flags, payload length and payload bytes in that order, and the
 * buffer constructor reads them back in the same order, so both must change together. STREAM_CODEC
 * binds the pair to TYPE.
 */
package net.dorlevel.replay.voice;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Client → server: 1 encoded Opus voice frame. flags bit0=global, bit1=whisper, bit2=shout. */
public final class MsgVoiceFrameC2S implements class_8710 {
    public static final class_8710.class_9154<MsgVoiceFrameC2S> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("cognixstudio", "voice_frame_c2s"));
    public static final class_9139<class_2540, MsgVoiceFrameC2S> STREAM_CODEC =
            class_9139.method_56438((msg, buf) -> msg.encode(buf), MsgVoiceFrameC2S::new);

    public final long seq;
    public final int flags;
    public final byte[] opus;

    public MsgVoiceFrameC2S(long seq, int flags, byte[] opus) {
        this.seq = seq;
        this.flags = flags;
        // A null payload becomes an empty array, so encode can always take its length. The server
        // receiver drops empty frames instead of relaying them.
        this.opus = opus == null ? new byte[0] : opus;
    }

    public MsgVoiceFrameC2S(class_2540 buf) {
        this.seq = buf.method_10792();
        this.flags = buf.readByte() & 0xFF;
        int n = buf.method_10816();
        // Lengths outside 1..MAX_OPUS_BYTES (1024) give an empty payload and no payload bytes are
        // read. For example, n=0 and n=2000 both give a zero-length frame.
        if (n > 0 && n <= VoiceNet.MAX_OPUS_BYTES) {
            byte[] b = new byte[n];
            buf.method_52979(b);
            this.opus = b;
        } else {
            this.opus = new byte[0];
        }
    }

    public void encode(class_2540 buf) {
        buf.method_10791(this.seq);
        buf.method_52997(this.flags);
        buf.method_10804(this.opus.length);
        buf.method_52983(this.opus);
    }

    @Override
    public class_8710.class_9154<MsgVoiceFrameC2S> method_56479() {
        return TYPE;
    }
}
