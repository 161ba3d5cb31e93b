/*
 * Carries a relayed voice frame to one listener: the speaker's entity id, the speaker's position
 * at relay time, the server-filtered flags, the sender's sequence number and the audio bytes.
 * encode and the buffer constructor share one fixed field order (id, x, y, z, flags, seq, length,
 * bytes), which must stay identical on both sides. STREAM_CODEC binds them to TYPE.
 */
package net.dorlevel.replay.voice;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Server → client: a (distance-filtered) voice frame from {@code speakerId}, already addressed. */
public final class MsgVoiceFrameS2C implements class_8710 {
    public static final class_8710.class_9154<MsgVoiceFrameS2C> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("cognixstudio", "voice_frame_s2c"));
    public static final class_9139<class_2540, MsgVoiceFrameS2C> STREAM_CODEC =
            class_9139.method_56438((msg, buf) -> msg.encode(buf), MsgVoiceFrameS2C::new);

    public final int speakerId;
    public final double x, y, z;
    /**
     * Holds the sender's bits, with the global bit already cleared when the server refused a
     * global request.
     */
    public final int flags;
    public final long seq;
    public final byte[] opus;

    public MsgVoiceFrameS2C(int speakerId, double x, double y, double z, int flags, long seq, byte[] opus) {
        this.speakerId = speakerId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.flags = flags;
        this.seq = seq;
        this.opus = opus == null ? new byte[0] : opus;
    }

    public MsgVoiceFrameS2C(class_2540 buf) {
        this.speakerId = buf.method_10816();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        // Masking with 0xFF keeps the flag value in 0..255 instead of sign-extending a negative
        // byte.
        this.flags = buf.readByte() & 0xFF;
        this.seq = buf.method_10792();
        int n = buf.method_10816();
        // Uses the same guard as the client frame. Only lengths of 1 to 1024 are read; any other
        // length leaves an empty payload.
        if (n > 0 && n <= VoiceNet.MAX_OPUS_BYTES) {
            byte[] b = new byte[n];
            buf.method_52979(b);
            this.opus = b;
        } else {
            this.opus = new byte[0];
        }
    }

    public void encode(class_2540 buf) {
        buf.method_10804(this.speakerId);
        buf.method_52940(this.x);
        buf.method_52940(this.y);
        buf.method_52940(this.z);
        buf.method_52997(this.flags);
        buf.method_10791(this.seq);
        buf.method_10804(this.opus.length);
        buf.method_52983(this.opus);
    }

    @Override
    public class_8710.class_9154<MsgVoiceFrameS2C> method_56479() {
        return TYPE;
    }
}
