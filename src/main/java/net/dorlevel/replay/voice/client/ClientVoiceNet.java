package net.dorlevel.replay.voice.client;

import net.dorlevel.replay.voice.MsgVoiceFrameS2C;
import net.dorlevel.replay.voice.MsgVoiceHelloS2C;
import net.dorlevel.replay.voice.VoiceNet;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client packet receivers for the voice payloads, kept apart from the shared networking code because they use
 * client-only APIs.
 */
public final class ClientVoiceNet {

    private ClientVoiceNet() {
    }

    /** Register the S→C receivers and the client→server sender. */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MsgVoiceFrameS2C.TYPE,
                (payload, context) -> {
                    // Empty frames are dropped before onFrame, so they neither update speaker
                    // state nor stamp the echo-reduction window.
                    if (payload.opus.length == 0) return; /* empty frames are ignored */
                    ClientVoice.onFrame(payload);
                });
        ClientPlayNetworking.registerGlobalReceiver(MsgVoiceHelloS2C.TYPE,
                (payload, context) -> ClientVoice.onHello(payload));
        // Hands ClientPlayNetworking.send to VoiceNet as the client path used by
        // VoiceNet.toServer.
        VoiceNet.setClientSender(ClientPlayNetworking::send);
    }
}
