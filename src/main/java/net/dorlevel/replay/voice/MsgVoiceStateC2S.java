/*
 * Carries a client's voice state to the server as one packed byte, with bit 0 for the hello
 * handshake and bit 1 for deafen. encode packs both booleans and the buffer constructor unpacks
 * them with masks, so the bit assignment must match in both.
 */
package net.dorlevel.replay.voice;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Client → server: handshake (hello=true enables voice) + deafen state. */
public final class MsgVoiceStateC2S implements class_8710 {
    public static final class_8710.class_9154<MsgVoiceStateC2S> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("cognixstudio", "voice_state_c2s"));
    public static final class_9139<class_2540, MsgVoiceStateC2S> STREAM_CODEC =
            class_9139.method_56438((msg, buf) -> msg.encode(buf), MsgVoiceStateC2S::new);

    public final boolean hello;
    public final boolean deafened;

    public MsgVoiceStateC2S(boolean hello, boolean deafened) {
        this.hello = hello;
        this.deafened = deafened;
    }

    public MsgVoiceStateC2S(class_2540 buf) {
        // Bits above bit 1 are ignored. For example, a byte of 3 means hello and deafened, and 2
        // means deafened only.
        int b = buf.readByte();
        this.hello = (b & 1) != 0;
        this.deafened = (b & 2) != 0;
    }

    public void encode(class_2540 buf) {
        buf.method_52997((this.hello ? 1 : 0) | (this.deafened ? 2 : 0));
    }

    @Override
    public class_8710.class_9154<MsgVoiceStateC2S> method_56479() {
        return TYPE;
    }
}
