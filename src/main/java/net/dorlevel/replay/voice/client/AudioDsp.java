package net.dorlevel.replay.voice.client;

/**
 * Voice-effect DSP on 16-bit PCM: a one-pole lowpass (used by some effects and by wall occlusion), an echo and a
 * bit crusher. Filter and echo state carry over between calls.
 */
public final class AudioDsp {

    /**
     * Delay line length in samples. Each repeat plays this many samples after the sound it echoes.
     */
    private static final int ECHO_SAMPLES = 9600; /* delay line length in samples */
    private static final double ECHO_MIX = 0.45;

    /** Pitch multiplier for an effect. 1.0 = no pitch change. */
    public static float pitchFor(int dspEffect) {
        return switch (dspEffect) {
            case 4 -> 1.5f;
            case 3 -> 0.72f;
            case 5 -> 0.6f;
            default -> 1.0f;
        };
    }

    private final short[] echo = new short[ECHO_SAMPLES];
    private int echoPos = 0;
    private float lpPrev = 0f;

    /**
     * In-place processing.
     *
     * @param occlusion 0 (clear) .. 1 (fully blocked by a wall). More occlusion lowers the lowpass cutoff.
     */
    public void process(short[] pcm, int dspEffect, double occlusion) {
        double effectAlpha = switch (dspEffect) {
            case 1 -> 0.30;
            case 5 -> 0.18;
            default -> 1.0;
        };
        // Worked: occlusion 0.85, the value set for a blocked ray, gives 1 - 0.85*0.85 = 0.2775.
        // Full occlusion 1.0 gives 0.15.
        double wallAlpha = 1.0 - 0.85 * clamp01(occlusion); /* max 0.85 ⇒ never absolute 0 */
        // The stronger filter wins. Effect 5 at 0.18 beats a wall at 0.2775.
        double lpAlpha = Math.min(effectAlpha, wallAlpha);
        // At 1.0 the filter returns its input unchanged, so it is skipped.
        if (lpAlpha < 1.0) {
            lowpass(pcm, lpAlpha);
        }
        if (dspEffect == 2) {
            applyEcho(pcm);
        }
        if (dspEffect == 1) {
            crush(pcm);
        }
    }

    private void lowpass(short[] pcm, double a) {
        // y starts from the previous call's last output, so consecutive frames join without a
        // step.
        float y = lpPrev;
        for (int i = 0; i < pcm.length; i++) {
            y += (float) (a * (pcm[i] - y));
            pcm[i] = clampS(y);
        }
        lpPrev = y;
    }

    private void applyEcho(short[] pcm) {
        for (int i = 0; i < pcm.length; i++) {
            int delayed = echo[echoPos];
            // Output is fed back, so each repeat is 0.45 of the one before it. An impulse of 1000
            // echoes as 450, then 202.
            int mixed = pcm[i] + (int) (delayed * ECHO_MIX);
            short out = clampS(mixed);
            echo[echoPos] = out; /* feed output back into the delay line */
            echoPos = (echoPos + 1) % echo.length;
            pcm[i] = out;
        }
    }

    /** Bit crushing: drops the low 4 bits of each sample. */
    private void crush(short[] pcm) {
        for (int i = 0; i < pcm.length; i++) {
            // The mask is applied to the sign-extended value, so the sign survives and values
            // round down: 17 becomes 16, -1 becomes -16.
            pcm[i] = (short) (pcm[i] & 0xFFF0);
        }
    }

    private static short clampS(float v) {
        if (v > 32767f) return 32767;
        if (v < -32768f) return -32768;
        return (short) v;
    }

    private static short clampS(int v) {
        if (v > 32767) return 32767;
        if (v < -32768) return -32768;
        return (short) v;
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(v, 1.0);
    }
}
