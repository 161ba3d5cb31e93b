package net.dorlevel.replay.voice.client;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

import net.dorlevel.replay.voice.VoiceNet;

/**
 * Thin wrapper over Concentus (pure-Java Opus) so the rest of the voice client
 * never touches the library directly. Fixed at 48 kHz mono, 20 ms frames.
 */
public final class OpusCodec {
    public static final int SAMPLE_RATE = 48000;
    /** 20 ms at 48 kHz. */
    public static final int FRAME_SAMPLES = 960;

    private OpusCodec() {
    }

    /** One Opus encoder for the local mic (VOIP application, tuned for speech). */
    public static final class Encoder {
        private final OpusEncoder enc;
        /**
         * Caps a packet at 1024 bytes; VoiceClipCapture enforces the same limit.
         */
        private final byte[] scratch = new byte[VoiceNet.MAX_OPUS_BYTES];

        public Encoder(int bitrate) throws OpusException {
            enc = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            // A failure to set any option is ignored, leaving that option at the encoder's
            // default. The clamp matches VoiceConfig.bitrate().
            try { enc.setBitrate(Math.max(6000, Math.min(64000, bitrate))); } catch (Throwable ignored) {}
            // Tell the encoder this is voice, not music.
            try { enc.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE); } catch (Throwable ignored) {}
            // Moderate complexity (10 = max).
            try { enc.setComplexity(5); } catch (Throwable ignored) {}
            try { enc.setUseVBR(true); } catch (Throwable ignored) {}
            // Announce modest loss so the encoder hardens against lost packets.
            try { enc.setPacketLossPercent(10); } catch (Throwable ignored) {}
        }

        /** Adjust the encode bitrate at runtime. */
        public synchronized void setBitrate(int bitrate) {
            // Synchronized with encode so a bitrate change never lands mid-encode.
            try { enc.setBitrate(Math.max(6000, Math.min(64000, bitrate))); } catch (Throwable ignored) {}
        }

        /** @return an independently-owned Opus packet, or null on failure */
        public synchronized byte[] encode(short[] pcm) {
            // Shorter frames are rejected; for longer ones only the first 960 samples are encoded.
            if (pcm == null || pcm.length < FRAME_SAMPLES) return null;
            try {
                int n = enc.encode(pcm, 0, FRAME_SAMPLES, scratch, 0, scratch.length);
                if (n <= 0) return null;
                // Copied out because scratch is reused by the next encode.
                byte[] out = new byte[n];
                System.arraycopy(scratch, 0, out, 0, n);
                return out;
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /** One Opus decoder dedicated to a single remote speaker. */
    public static final class Decoder {
        /**
         * Unlike Encoder there is no locking, so one Decoder must not be shared across threads.
         */
        private final OpusDecoder dec;

        public Decoder() throws OpusException {
            dec = new OpusDecoder(SAMPLE_RATE, 1);
        }

        /** @return 960 decoded samples, or null on failure */
        public short[] decode(byte[] opus) {
            if (opus == null || opus.length == 0) return null;
            short[] out = new short[FRAME_SAMPLES];
            try {
                int n = dec.decode(opus, 0, opus.length, out, 0, FRAME_SAMPLES, false);
                return n > 0 ? out : null;
            } catch (Throwable t) {
                return null;
            }
        }

        /** Packet-loss concealment: synthesize a smooth 20 ms frame to cover a
         *  missing packet (Opus PLC), instead of a dropout/click. */
        public short[] decodePlc() {
            short[] out = new short[FRAME_SAMPLES];
            try {
                // A null packet marks the frame as lost, so the decoder extrapolates from its own
                // state. This only works on the decoder that handled that speaker's preceding
                // packets.
                int n = dec.decode(null, 0, 0, out, 0, FRAME_SAMPLES, false);
                return n > 0 ? out : null;
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
