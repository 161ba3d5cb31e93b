package net.dorlevel.replay.voice.client;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures microphone audio via {@code javax.sound} and hands 20 ms PCM frames
 * (48 kHz mono) to a consumer. Degrades gracefully: if no microphone / the API
 * is unavailable, {@link #isAvailable()} stays false and nothing runs.
 */
public final class MicCapture {
    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Mic");

    /** Fixed 20 ms @ 48 kHz — everything is resampled to this before Opus. */
    private static final int OUT_SAMPLE_RATE = 48000;
    private static final int OUT_FRAME_SAMPLES = OUT_SAMPLE_RATE / 50; // 960

    /** Receives one 20 ms mono PCM frame and its RMS level (0..1). */
    public interface Sink { void onFrame(short[] pcm, double rms); }

    /**
     * Written by start/stop under the lock and read by the capture thread, hence volatile.
     */
    private volatile TargetDataLine line;
    private volatile Thread thread;
    private volatile boolean running;
    private volatile Sink sink;
    private volatile double gain = 1.0;
    private volatile boolean available;
    private volatile double lastRms;
    private volatile String deviceName = "";
    private volatile boolean noiseSuppress = true;
    // Noise-suppression state.
    private float hpPrevIn, hpPrevOut;   // 1st-order high-pass (kills rumble/DC)
    /**
     * The filter and gate fields are touched only on the capture thread. stop() does not reset
     * them, so they carry over into the next capture.
     */
    private double noiseFloor;          // adaptive background RMS estimate
    private float gateGain = 1.0f;      // smoothed gate so we don't chop words

    public void setSink(Sink s) { this.sink = s; }
    public void setGain(double g) { this.gain = g; }
    /**
     * null becomes "", which start() and lineFor treat as the system default input.
     */
    public void setDevice(String name) { this.deviceName = name == null ? "" : name; }
    public void setNoiseSuppression(boolean v) { this.noiseSuppress = v; }
    public boolean isAvailable() { return available; }
    public boolean isRunning() { return running; }

    /** Live input level (0..1) of the last captured frame. */
    public double lastRms() { return lastRms; }

    /**
     * The format actually opened. loop() reads these once when it starts.
     */
    private volatile int nativeRate = 48000;
    private volatile int nativeChannels = 1;

    /**
     * Sample rates tried in order, each first as mono and then as stereo.
     * Capturing at 48 kHz needs no resampling before Opus.
     */
    private static final int[] TRY_RATES = {48000, 44100, 32000, 16000, 8000};

    /** Input device names that expose at least one capture line. */
    public static List<String> listInputDevices() {
        List<String> out = new ArrayList<>();
        try {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                try {
                    Mixer m = AudioSystem.getMixer(mi);
                    for (Line.Info li : m.getTargetLineInfo()) {
                        if (li instanceof DataLine.Info dli
                                && TargetDataLine.class.isAssignableFrom(dli.getLineClass())) {
                            // A mixer can list several capture lines; its name is added once and
                            // the rest of its lines are skipped.
                            if (!out.contains(mi.getName())) out.add(mi.getName());
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // Any failure yields a partial or empty list rather than an exception.
        return out;
    }

    /** Whether any audio capture device is present at all (does not open one). */
    public static boolean anyInputDevice() {
        return !listInputDevices().isEmpty();
    }

    /** Log every mixer + its advertised input formats — call when debugging "no mic". */
    public static void dumpDevices() {
        try {
            LOG.info("── Audio capture diagnostics ──");
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                try {
                    Mixer m = AudioSystem.getMixer(mi);
                    Line.Info[] tl = m.getTargetLineInfo();
                    if (tl.length == 0) continue;
                    StringBuilder sb = new StringBuilder();
                    for (Line.Info li : tl) {
                        if (li instanceof DataLine.Info dli
                                && TargetDataLine.class.isAssignableFrom(dli.getLineClass())) {
                            AudioFormat[] fs = dli.getFormats();
                            sb.append(fs.length).append(" fmts ");
                            for (int i = 0; i < Math.min(3, fs.length); i++) sb.append("[").append(fs[i]).append("] ");
                        }
                    }
                    LOG.info("  mixer '{}' :: {}", mi.getName(),
                            sb.length() == 0 ? "(no data lines)" : sb.toString());
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ask the device for a 16-bit little-endian signed format, any rate or
     * channel count. An empty name searches every mixer for the first usable
     * format. This is the fallback that recovers exotic devices whose supported
     * formats the guessed {@link #TRY_RATES} list missed.
     */
    private AudioFormat mixerFormat(String dev) {
        try {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (dev == null || dev.isEmpty() || mi.getName().equals(dev)) {
                    Mixer m = AudioSystem.getMixer(mi);
                    for (Line.Info li : m.getTargetLineInfo()) {
                        if (li instanceof DataLine.Info dli
                                && TargetDataLine.class.isAssignableFrom(dli.getLineClass())) {
                            for (AudioFormat f : dli.getFormats()) {
                                int sr = (int) f.getSampleRate();
                                // An open rate becomes 48 kHz so no resampling is needed, and open
                                // channels become mono. Signed little-endian is requested whatever
                                // f itself advertises.
                                if (f.getSampleSizeInBits() == 16 && (sr == AudioSystem.NOT_SPECIFIED || sr >= 8000)) {
                                    int rate = sr == AudioSystem.NOT_SPECIFIED ? OUT_SAMPLE_RATE : sr;
                                    int ch = f.getChannels() == AudioSystem.NOT_SPECIFIED ? 1 : f.getChannels();
                                    return new AudioFormat(rate, 16, ch, true, false);
                                }
                            }
                        }
                    }
                    // A named device offered nothing usable → stop here.
                    if (dev != null && !dev.isEmpty()) return null;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private TargetDataLine lineFor(String dev, AudioFormat fmt) {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
        try {
            if (dev == null || dev.isEmpty()) {
                // An empty name goes through AudioSystem's default line rather than a named mixer.
                if (!AudioSystem.isLineSupported(info)) return null;
                return (TargetDataLine) AudioSystem.getLine(info); // <-- system DEFAULT
            }
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                // Matching is by exact name, and the first mixer with that name decides.
                if (mi.getName().equals(dev)) {
                    Mixer m = AudioSystem.getMixer(mi);
                    if (m.isLineSupported(info)) return (TargetDataLine) m.getLine(info);
                    return null;
                }
            }
            return null; // configured device is gone (unplugged / renamed)
        } catch (Throwable e) {
            return null;
        }
    }

    /** False on failure — caller can check and message the user. */
    public synchronized boolean start() {
        // A second start while running succeeds without opening anything, so there is never a
        // second capture thread.
        if (running) return true;

        // 1) The chosen device, at the best format it offers.
        if (tryOpen(deviceName)) return true;

        // 2) The chosen device is missing or refused to open → fall back to the
        //    system DEFAULT input rather than giving up on voice entirely.
        if (deviceName != null && !deviceName.isEmpty()) {
            LOG.info("Chosen mic '{}' wouldn't open — falling back to the system default input", deviceName);
            if (tryOpen("")) return true;
        }

        // available becomes true only through a successful openWith.
        available = false;
        LOG.warn("Microphone open failed — no capture device accepted a usable format");
        return false;
    }

    /**
     * Try to open a capture line on the named device (""/null = system default),
     * walking the guessed rate/channel combos first and then the device's own
     * advertised capabilities. Returns true and starts the loop on success.
     */
    private boolean tryOpen(String dev) {
        for (int rate : TRY_RATES) {
            // Mono is tried before stereo at each rate.
            for (int ch : new int[] {1, 2}) {
                if (openWith(dev, new AudioFormat(rate, 16, ch, true, false))) return true;
            }
        }
        AudioFormat adv = mixerFormat(dev);
        // Reached only when every rate/channel combination failed.
        if (adv != null && openWith(dev, adv)) return true;
        return false;
    }

    private boolean openWith(String dev, AudioFormat fmt) {
        TargetDataLine l = lineFor(dev, fmt);
        if (l == null) return false;
        try {
            int rate = (int) fmt.getSampleRate();
            int ch = fmt.getChannels();
            // Buffer bytes = rate/5 * channels * 2. 48 kHz mono gives 19200 (200 ms); 8 kHz mono
            // gives 3200, raised to the 4096 floor.
            l.open(fmt, Math.max(4096, rate / 5 * ch * 2)); // ~200 ms buffer
            l.start();
            // These are set before the thread starts so loop() sees the opened format.
            line = l;
            nativeRate = rate;
            nativeChannels = ch;
            available = true;
            running = true;
            Thread t = new Thread(this::loop, "CognixStudio-mic");
            t.setDaemon(true);
            t.start();
            thread = t;
            LOG.info("Microphone capture started ({} Hz, {} ch, device='{}')",
                    rate, ch, (dev == null || dev.isEmpty()) ? "default" : dev);
            return true;
        } catch (Throwable t) {
            try { l.close(); } catch (Throwable ignored) {}
            return false;
        }
    }

    public synchronized void stop() {
        // Cleared first so the loop exits instead of retrying reads once the line is closed.
        running = false;
        Thread t = thread;
        thread = null;
        TargetDataLine l = line;
        line = null;
        try {
            if (l != null) {
                l.stop();
                l.flush();
                l.close();
            }
        } catch (Throwable ignored) {
        }
        // The thread is not joined, so a frame already in progress may still reach the sink after
        // stop() returns.
        if (t != null) t.interrupt();
        // Resets the level meter so it reads silence while stopped.
        lastRms = 0;
    }

    private void loop() {
        final int rate = nativeRate;
        final int ch = nativeChannels;
        // One OUTPUT (20 ms) frame is consumed at a time, but we may need more or
        // fewer NATIVE samples to make it when the device isn't 48 kHz.
        final int natSamples = Math.round(rate * 0.02f);
        // 16-bit samples interleaved by channel; 44.1 kHz stereo is 882*2*2 = 3528 bytes.
        final int frameBytes = natSamples * ch * 2;
        final boolean resample = rate != OUT_SAMPLE_RATE;
        byte[] buf = new byte[frameBytes];
        short[] nat = new short[natSamples];
        short[] pcm = new short[OUT_FRAME_SAMPLES];
        // The line this thread was started for; after a stop and a new start it leaves the new
        // line to the new thread.
        final TargetDataLine own = line;
        while (running) {
            TargetDataLine l = line;
            if (l == null || l != own) break;
            int off = 0, r;
            // read may return fewer bytes than asked, so keep reading until a whole frame is
            // filled.
            while (off < frameBytes) {
                try {
                    r = l.read(buf, off, frameBytes - off);
                } catch (Throwable t) {
                    r = -1;
                }
                if (r <= 0) break;
                off += r;
            }
            // A short or failed read discards the partial frame and retries while running.
            if (off < frameBytes) {
                if (!running) break;
                continue;
            }
            // Read once per frame so a concurrent setGain applies only to whole frames.
            final double g = gain;

            // ── downmix native interleaved frames → nat[] (gain pre-applied) ──
            for (int i = 0; i < natSamples; i++) {
                int acc = 0;
                for (int c = 0; c < ch; c++) {
                    int idx = (i * ch + c) * 2;
                    // Little-endian: the low byte is masked to unsigned and the high byte keeps
                    // its sign, so the combined value has the right sign.
                    int lo = buf[idx] & 0xFF;
                    int hi = buf[idx + 1];
                    acc += (short) ((hi << 8) | lo);
                }
                // Channels are averaged, not summed. The gained result is then clamped to the
                // 16-bit range.
                int s = acc / ch;
                if (g != 1.0) s = (int) (s * g);
                if (s > 32767) s = 32767; else if (s < -32768) s = -32768;
                nat[i] = (short) s;
            }

            // ── resample (only if non-48 kHz) to a fixed 20 ms @ 48 kHz frame ──
            if (resample) {
                // Linear interpolation maps the first and last native samples onto the first and
                // last output samples; at 44.1 kHz step = 881/959, about 0.919.
                double step = (natSamples - 1) / (double) (OUT_FRAME_SAMPLES - 1);
                for (int i = 0; i < OUT_FRAME_SAMPLES; i++) {
                    double sp = i * step;
                    int i0 = (int) sp;
                    // For the last output sample, sp equals natSamples-1 exactly, and i0+1 would
                    // run past the array.
                    int i1 = Math.min(i0 + 1, natSamples - 1);
                    double f = sp - i0;
                    pcm[i] = (short) (nat[i0] * (1.0 - f) + nat[i1] * f);
                }
            } else {
                // At 48 kHz natSamples is exactly 960, so a straight copy suffices.
                System.arraycopy(nat, 0, pcm, 0, OUT_FRAME_SAMPLES);
            }

            // ── noise suppression: high-pass + adaptive gate ──
            if (noiseSuppress) suppressNoise(pcm);

            double sumSq = 0;
            for (int i = 0; i < OUT_FRAME_SAMPLES; i++) sumSq += (double) pcm[i] * pcm[i];
            // Measured after suppression, so a closed gate reads low; dividing by 32768 scales it
            // to 0..1.
            lastRms = Math.sqrt(sumSq / OUT_FRAME_SAMPLES) / 32768.0;
            // The same pcm array is reused for every frame, so a sink that keeps it must copy it
            // before returning.
            Sink sk = sink;
            if (sk != null) {
                try {
                    // A throwing sink must not end the capture thread.
                    sk.onFrame(pcm, lastRms);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Clean the frame in place: a high-pass that strips rumble/DC, then an
     * adaptive soft gate that closes (attenuates) during the silence/background
     * between words so mic noise isn't broadcast. The gate uses a fast attack and
     * a slow release so trailing consonants aren't clipped.
     */
    private void suppressNoise(short[] pcm) {
        // 1) First-order high-pass: y[n] = a*(y[n-1] + x[n] - x[n-1]).
        final float a = 0.985f;
        for (int i = 0; i < pcm.length; i++) {
            float x = pcm[i];
            // With a = 0.985 at 48 kHz the cutoff lands near 116 Hz (RC = a/((1-a)*fs)).
            float y = a * (hpPrevOut + x - hpPrevIn);
            // Previous samples persist across frames so the filter has no seam at frame
            // boundaries.
            hpPrevIn = x;
            hpPrevOut = y;
            pcm[i] = clampS(y);
        }

        // 2) Adaptive gate on the filtered frame's energy.
        double sq = 0;
        for (short v : pcm) sq += (double) v * v;
        double rms = Math.sqrt(sq / pcm.length) / 32768.0;

        // Track the ambient floor quickly on quiet frames, slowly on loud ones.
        if (noiseFloor <= 0) noiseFloor = rms;
        else if (rms < noiseFloor) noiseFloor = noiseFloor * 0.9 + rms * 0.1;
        else noiseFloor = noiseFloor * 0.999 + rms * 0.001;

        // Open the gate when clearly above the floor; otherwise close it.
        boolean voiced = rms > noiseFloor * 2.5 + 0.004;
        // With a floor of 0.01, the gate opens above 0.029 RMS. A closed gain of 0.06 leaves
        // background about 24 dB down.
        float target = voiced ? 1.0f : 0.06f; // closed → mostly silent, not a hard 0
        // Smooth: fast when opening (don't lose word onsets), slow when closing.
        float rate = target > gateGain ? 0.6f : 0.05f;
        // Opening from closed goes 0.06, 0.62, 0.85 over two frames (40 ms). Closing moves 5% of
        // the gap per frame, roughly a 20-frame (400 ms) time constant.
        gateGain += (target - gateGain) * rate;

        // Nearly open frames pass through unscaled.
        if (gateGain < 0.999f) {
            for (int i = 0; i < pcm.length; i++) pcm[i] = clampS(pcm[i] * gateGain);
        }
    }

    private static short clampS(float v) {
        if (v > 32767) return 32767;
        if (v < -32768) return -32768;
        return (short) v;
    }
}
