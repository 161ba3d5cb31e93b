package net.dorlevel.replay.voice;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Shared (common) registration of the voice payload types and the server receivers, plus
 * send helpers for both directions.
 */
public final class VoiceNet {

    private VoiceNet() {}

    // flags bit layout (mirrors VoiceServer)
    public static final int F_GLOBAL = 1, F_WHISPER = 2, F_SHOUT = 4;
    /**
     * Both frame decoders turn a larger length into an empty frame, so encoded frames must stay
     * within this.
     */
    public static final int MAX_OPUS_BYTES = 1024; // hard cap on a single opus frame

    /** Client-installed sender for CLIENT→SERVER payloads (MsgVoiceFrameC2S / MsgVoiceStateC2S). */
    public interface ClientSender { void send(class_8710 p); }

    /**
     * Volatile so a sender installed on one thread is seen by whichever thread calls toServer.
     */
    private static volatile ClientSender CLIENT_SENDER;

    public static void setClientSender(ClientSender s) {
        CLIENT_SENDER = s;
    }

    /**
     * Registers codecs for both directions, so this runs on both sides before any voice payload is
     * sent.
     */
    public static void registerCommon() {
        // C→S
        PayloadTypeRegistry.playC2S().register(MsgVoiceFrameC2S.TYPE, MsgVoiceFrameC2S.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(MsgVoiceStateC2S.TYPE, MsgVoiceStateC2S.STREAM_CODEC);
        // S→C
        PayloadTypeRegistry.playS2C().register(MsgVoiceFrameS2C.TYPE, MsgVoiceFrameS2C.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(MsgVoiceHelloS2C.TYPE, MsgVoiceHelloS2C.STREAM_CODEC);

        // A length rejected by the decoder arrives here as an empty frame.
        ServerPlayNetworking.registerGlobalReceiver(MsgVoiceFrameC2S.TYPE, (payload, context) ->
                {
                    // Empty frames are dropped, never relayed.
                    if (payload.opus.length != 0) {
                        VoiceServer.get().onFrame(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(MsgVoiceStateC2S.TYPE, (payload, context) ->
                VoiceServer.get().onState(context.player(), payload));
    }

    /** Send a CLIENT→SERVER payload. No-op if no client sender is installed. */
    public static void toServer(Object msg) {
        ClientSender s = CLIENT_SENDER;
        // Anything that is not a payload, or a call made before a sender is installed, is ignored.
        if (s == null || !(msg instanceof class_8710 p)) return;
        // Send failures are swallowed so the caller never sees an exception.
        try { s.send(p); } catch (Throwable ignored) {}
    }

    /** Server → one player. */
    public static void toPlayer(class_3222 p, Object msg) {
        if (p == null || !(msg instanceof class_8710 pl)) return;
        // Send failures are swallowed here as well.
        try { ServerPlayNetworking.send(p, pl); } catch (Throwable ignored) {}
    }
}
