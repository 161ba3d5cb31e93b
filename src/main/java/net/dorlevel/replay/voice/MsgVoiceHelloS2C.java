/*
 * Tells a client that voice is on, with the proximity range in blocks and whether it may use the
 * global channel. The server sends it only in reply to a state message with hello set. encode
 * writes the range and then the boolean, and the buffer constructor reads them in that order.
 */
package net.dorlevel.replay.voice;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Server → client handshake reply: voice enabled + server limits. globalAllowed is only true for ops. */
public final class MsgVoiceHelloS2C implements class_8710 {
    public static final class_8710.class_9154<MsgVoiceHelloS2C> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("cognixstudio", "voice_hello_s2c"));
    public static final class_9139<class_2540, MsgVoiceHelloS2C> STREAM_CODEC =
            class_9139.method_56438((msg, buf) -> msg.encode(buf), MsgVoiceHelloS2C::new);

    /**
     * Base hearing distance taken from the server config. Whisper and shout scale it on the server
     * side when frames are relayed.
     */
    public final double proximityRange;
    /**
     * Computed as config permission AND operator status at the moment the hello was answered.
     */
    public final boolean globalAllowed;

    public MsgVoiceHelloS2C(double proximityRange, boolean globalAllowed) {
        this.proximityRange = proximityRange;
        this.globalAllowed = globalAllowed;
    }

    public MsgVoiceHelloS2C(class_2540 buf) {
        this.proximityRange = buf.readDouble();
        this.globalAllowed = buf.readBoolean();
    }

    public void encode(class_2540 buf) {
        buf.method_52940(this.proximityRange);
        buf.method_52964(this.globalAllowed);
    }

    @Override
    public class_8710.class_9154<MsgVoiceHelloS2C> method_56479() {
        return TYPE;
    }
}
