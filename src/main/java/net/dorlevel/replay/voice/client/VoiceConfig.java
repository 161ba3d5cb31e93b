package net.dorlevel.replay.voice.client;

import java.util.UUID;

import net.dorlevel.replay.Cfg;

/** Typed voice settings, persisted through the shared {@link Cfg}. */
public final class VoiceConfig {
    private final Cfg cfg;

    public VoiceConfig(Cfg cfg) {
        this.cfg = cfg;
    }

    /**
     * Getters read Cfg on every call and clamp, so an out-of-range stored value still comes back
     * in bounds.
     */
    public boolean enabled() { return cfg.bool("voice.enabled", true); }
    public void setEnabled(boolean v) { cfg.setBool("voice.enabled", v); }

    /** true = push-to-talk, false = open mic. */
    public boolean pushToTalk() { return cfg.bool("voice.ptt", true); }
    public void setPushToTalk(boolean v) { cfg.setBool("voice.ptt", v); }

    /** When push-to-talk is on: true = tap to toggle talking on/off, false = hold. */
    public boolean pttToggle() { return cfg.bool("voice.ptt-toggle", false); }
    public void setPttToggle(boolean v) { cfg.setBool("voice.ptt-toggle", v); }

    /** Open-mic voice-activation threshold on RMS 0..1. */
    public double activationThreshold() { return clamp(cfg.dbl("voice.activation-threshold", 0.055), 0.005, 0.5); }
    /**
     * Setters clamp and round with fmt before storing, so the stored text matches what the getter
     * returns.
     */
    public void setActivationThreshold(double v) { cfg.set("voice.activation-threshold", fmt(clamp(v, 0.005, 0.5))); }

    /** Mic input gain multiplier. */
    public double micGain() { return clamp(cfg.dbl("voice.input-gain", 1.0), 0, 4); }
    public void setMicGain(double v) { cfg.set("voice.input-gain", fmt(clamp(v, 0, 4))); }

    /** Target Opus bitrate, bits/sec. */
    public int bitrate() { return Math.max(6000, Math.min(64000, cfg.intv("voice.bitrate", 24000))); }
    /**
     * Same 6000..64000 range that OpusCodec.Encoder clamps to.
     */
    public void setBitrate(int v) { cfg.set("voice.bitrate", String.valueOf(Math.max(6000, Math.min(64000, v)))); }

    /** Master output volume (0..2). */
    public double masterVolume() { return clamp(cfg.dbl("voice.master-volume", 1.0), 0, 2); }
    public void setMasterVolume(double v) { cfg.set("voice.master-volume", fmt(clamp(v, 0, 2))); }

    /** Distance-based attenuation around each in-world speaker. */
    public boolean proximity() { return cfg.bool("voice.proximity", true); }
    public void setProximity(boolean v) { cfg.setBool("voice.proximity", v); }

    /** Local mute of the outgoing mic. */
    public boolean muted() { return cfg.bool("voice.muted", false); }
    public void setMuted(boolean v) { cfg.setBool("voice.muted", v); }

    /** Local deafen of incoming voice. */
    public boolean deafened() { return cfg.bool("voice.deafened", false); }
    public void setDeafened(boolean v) { cfg.setBool("voice.deafened", v); }

    /** Occlusion of remote voices. */
    public boolean occlusion() { return cfg.bool("voice.occlusion", true); }
    public void setOcclusion(boolean v) { cfg.setBool("voice.occlusion", v); }

    /** Voice effect index, 0..5. */
    public int effect() { return Math.max(0, Math.min(5, cfg.intv("voice.effect", 0))); }
    /**
     * An out-of-range index is pinned to 0 or 5, not rejected.
     */
    public void setEffect(int v) { cfg.set("voice.effect", String.valueOf(Math.max(0, Math.min(5, v)))); }

    // ── Device selection / audio processing ──
    /** Preferred input (microphone) device name; "" = system default. */
    public String inputDevice() { return cfg.str("voice.input-device", ""); }
    /**
     * null is stored as "", meaning the system default device.
     */
    public void setInputDevice(String v) { cfg.set("voice.input-device", v == null ? "" : v); }

    /** Preferred output (speaker) device name; "" = system default. */
    public String outputDevice() { return cfg.str("voice.output-device", ""); }
    public void setOutputDevice(String v) { cfg.set("voice.output-device", v == null ? "" : v); }

    /** High-pass + adaptive noise gate on the captured mic. */
    public boolean noiseSuppression() { return cfg.bool("voice.noise-suppression", true); }
    public void setNoiseSuppression(boolean v) { cfg.setBool("voice.noise-suppression", v); }

    /** Echo reduction toggle. */
    public boolean echoReduction() { return cfg.bool("voice.echo-reduction", true); }
    public void setEchoReduction(boolean v) { cfg.setBool("voice.echo-reduction", v); }

    /** Packet-loss concealment: on a lost packet, synthesize a smooth frame to
     *  cover the gap instead of a dropout/click. */
    public boolean plc() { return cfg.bool("voice.plc", true); }
    public void setPlc(boolean v) { cfg.setBool("voice.plc", v); }

    /** Test-listener position index, 0..2. */
    public int testProximity() { return Math.max(0, Math.min(2, cfg.intv("voice.test-proximity", 0))); }
    public void setTestProximity(int v) { cfg.set("voice.test-proximity", String.valueOf(Math.max(0, Math.min(2, v)))); }

    /** Simulated packet loss for testing concealment. */
    public boolean testLoss() { return cfg.bool("voice.test-loss", false); }
    public void setTestLoss(boolean v) { cfg.setBool("voice.test-loss", v); }

    /** Per-player volume (0..2, 1 = normal) — local only, saved by player UUID. */
    public double playerVolume(UUID id) {
        // A null id always gets normal volume, so it never counts as muted.
        if (id == null) return 1.0;
        // Stored per player under "voice.player." followed by the UUID.
        return clamp(cfg.dbl("voice.player." + id, 1.0), 0, 2);
    }
    public void setPlayerVolume(UUID id, double vol) {
        if (id == null) return;
        cfg.set("voice.player." + id, fmt(clamp(vol, 0, 2)));
    }
    /**
     * fmt keeps three decimals, so any volume set below 0.0005 is stored as 0 and reads as muted.
     */
    public boolean playerMuted(UUID id) { return playerVolume(id) <= 0.0001; }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
    /**
     * Rounds to three decimals: 1.23456 is stored as "1.235".
     */
    private static String fmt(double v) { return String.valueOf(Math.round(v * 1000) / 1000.0); }
}
