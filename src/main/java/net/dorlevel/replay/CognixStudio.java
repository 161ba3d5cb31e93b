package net.dorlevel.replay;

import java.nio.file.Path;

import net.dorlevel.replay.record.RecordingEngine;
import net.dorlevel.replay.voice.VoiceNet;
import net.dorlevel.replay.voice.VoiceServer;
import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CognixStudio mod entry point. Registers the voice transport and holds the
 * client-side recording state.
 */
public final class CognixStudio implements ModInitializer {
    public static final String MODID = "cognixstudio";
    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio");

    /**
     * These stay null until setClientState runs, and the getters below return them unchecked.
     */
    private static RecordingEngine ENGINE;
    private static Cfg CFG;
    private static Path BASE;

    @Override
    public void onInitialize() {
        // Voice transport: shared payload registration, then server-side event hooks.
        VoiceNet.registerCommon();
        VoiceServer.get().registerEvents();
        LOG.info("CognixStudio loaded (voice transport registered)");
    }

    /** The recording engine set by the client. */
    public static RecordingEngine engine() { return ENGINE; }
    public static Cfg config() { return CFG; }
    public static Path base() { return BASE; }

    /** Set by the client once it starts. */
    public static void setClientState(RecordingEngine engine, Cfg cfg, Path base) {
        // Replaces all three together. A later call overwrites the earlier state.
        ENGINE = engine; CFG = cfg; BASE = base;
    }
}
