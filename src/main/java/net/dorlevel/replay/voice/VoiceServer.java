/*
 * Relays voice frames between players on the server and keeps a per-player snapshot of position,
 * dimension, deafen state and capability. Joining adds a player and snapshot, disconnecting
 * removes both, and each server tick copies current positions into the snapshots. An incoming
 * frame is checked against the sender's snapshot and then sent to every other capable,
 * non-deafened listener in range. A hello state message marks a player capable and is answered
 * with the range and global permission loaded from the config at server start. The network
 * receivers and the tick listener share the two concurrent maps and the volatile snapshot fields.
 */
package net.dorlevel.replay.voice;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SERVER-SIDE voice relay. Presence + positions come from server events (joins, disconnects,
 * tick position refresh). A player is "enabled" once they send the handshake (MsgVoiceStateC2S hello)
 * or a voice frame, so only this-mod users get voice.
 */
public final class VoiceServer {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/VoiceSrv");
    /**
     * Single shared instance, which the payload receivers reach through get().
     */
    private static final VoiceServer INSTANCE = new VoiceServer();

    public static VoiceServer get() {
        return INSTANCE;
    }

    // Settings (server config file).
    private volatile double proximityRange = 48.0;
    /**
     * loadConfig overwrites both settings at server start. They are read on every frame and every
     * hello.
     */
    private volatile boolean globalAllowed = true;

    // Per-frame rate limit (anti-spam): max frames per rolling window.
    private static final int RL_WINDOW_MS = 1000, RL_MAX_FRAMES = 80;

    /**
     * Per-player state read on every frame. Position and dimension come from the tick update;
     * deafened and capable come from the player's messages. rateOk guards the rate-limit counters
     * by synchronizing on the snapshot.
     */
    private static final class Snap {
        volatile double x, y, z;
        volatile String dim = "";
        volatile boolean deafened;
        /**
         * Stays false until a hello or any frame arrives, so players who never send either are
         * never sent frames.
         */
        volatile boolean capable;
        long rlWindowStart;
        int rlCount;
    }

    /**
     * Both maps are keyed by the same UUIDs, and a frame reaches a listener only when that
     * listener is present in both.
     */
    private final Map<UUID, class_3222> players = new ConcurrentHashMap<>();
    private final Map<UUID, Snap> snaps = new ConcurrentHashMap<>();

    private VoiceServer() {}

    /** Registers lifecycle, connection and tick listeners. */
    public void registerEvents() {
        ServerLifecycleEvents.SERVER_STARTING.register(this::onServerStarting);
        // Join creates the snapshot that onFrame needs, and the position refresh works only for
        // players in these maps.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onLogin(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onLogout(handler.field_14140));
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
    }

    // ---- inbound (receivers call these) ---------------------------------------------------

    /** A voice frame from {@code sender}: distance-filter and relay to every other capable player. */
    public void onFrame(class_3222 sender, MsgVoiceFrameC2S msg) {
        // The sender must already have a snapshot, created at join or by a state message.
        // Otherwise the frame is ignored.
        Snap ss = snaps.get(sender.method_5667());
        if (ss == null) return;
        // Capability is set before rate limiting, so even a throttled frame enables the sender.
        ss.capable = true; // sending frames implies the client mod
        if (!rateOk(ss)) return;

        // Global is allowed only if the server permits it AND the sender is an operator.
        int effFlags = msg.flags;
        boolean global = (effFlags & VoiceNet.F_GLOBAL) != 0;
        // A refused global request is downgraded to proximity and its bit is cleared. For example,
        // a non-operator sending flags 1 is relayed with flags 0.
        if (global && (!globalAllowed || !isOp(sender))) { global = false; effFlags &= ~VoiceNet.F_GLOBAL; }

        double range = proximityRange;
        // Whisper wins when both bits are set. With the default 48, whisper gives 24 blocks and
        // shout gives 96.
        if ((msg.flags & VoiceNet.F_WHISPER) != 0) range *= 0.5;
        else if ((msg.flags & VoiceNet.F_SHOUT) != 0) range *= 2.0;
        // Comparing squared distances against this value avoids a square root for each listener.
        double rangeSq = range * range;

        int speakerId = sender.method_5628();
        UUID from = sender.method_5667();
        for (Map.Entry<UUID, Snap> e : snaps.entrySet()) {
            if (e.getKey().equals(from)) continue;
            Snap ls = e.getValue();
            if (!ls.capable || ls.deafened) continue; // deafened listeners receive nothing
            if (!global) {
                // Proximity requires the same dimension string, and distance uses positions from
                // the last tick. For example, range 48 gives rangeSq 2304, so a listener 40 blocks
                // away (1600) hears the frame and one 50 blocks away (2500) does not.
                if (!ls.dim.equals(ss.dim)) continue;
                double dx = ls.x - ss.x, dy = ls.y - ss.y, dz = ls.z - ss.z;
                if (dx * dx + dy * dy + dz * dz > rangeSq) continue;
            }
            // A snapshot with no matching player entry is skipped.
            class_3222 target = players.get(e.getKey());
            if (target == null) continue;
            // The relayed position comes from the sender's snapshot, and the sender's sequence
            // number passes through unchanged.
            VoiceNet.toPlayer(target,
                    new MsgVoiceFrameS2C(speakerId, ss.x, ss.y, ss.z, effFlags, msg.seq, msg.opus));
        }
    }

    /** True if the player is a server operator (the gate for the global voice channel). */
    private boolean isOp(class_3222 p) {
        try {
            MinecraftServer srv = p.method_5682();
            // Operator status is looked up by the player's profile in the server's player list. A
            // missing server or any thrown error counts as not an operator.
            return srv != null && srv.method_3760().method_14569(p.method_7334());
        } catch (Throwable t) {
            return false; // default-deny if we can't determine
        }
    }

    /** Capture-state update; also performs the hello handshake that flips a player "enabled". */
    public void onState(class_3222 sender, MsgVoiceStateC2S msg) {
        // If no snapshot exists yet, one is created here, and the player is added to players
        // without replacing an existing entry.
        Snap ss = snaps.computeIfAbsent(sender.method_5667(), k -> new Snap());
        players.putIfAbsent(sender.method_5667(), sender);
        // Deafen is updated on every state message, whether or not hello is set.
        ss.deafened = msg.deafened;
        if (msg.hello) {
            ss.capable = true;
            boolean canGlobal = globalAllowed && isOp(sender);
            VoiceNet.toPlayer(sender, new MsgVoiceHelloS2C(proximityRange, canGlobal));
            LOG.debug("Voice enabled for {} (global={})", sender.method_7334().getName(), canGlobal);
        }
    }

    /**
     * Fixed-window limiter: once 1000 ms have passed since the window start, the window restarts
     * and up to 80 frames pass. For example, with a window starting at t=0, frames 1 to 80 are
     * accepted and an 81st at t=500 is dropped, as is any later frame before t=1000.
     */
    private static boolean rateOk(Snap s) {
        long now = System.currentTimeMillis();
        synchronized (s) {
            if (now - s.rlWindowStart >= RL_WINDOW_MS) {
                s.rlWindowStart = now;
                s.rlCount = 0;
            }
            if (s.rlCount >= RL_MAX_FRAMES) return false;
            s.rlCount++;
            return true;
        }
    }

    // ---- lifecycle ------------------------------------------------------------------------

    private void onServerStarting(MinecraftServer server) {
        // Clearing both maps drops any entries held from an earlier start of this singleton before
        // the config is read.
        players.clear();
        snaps.clear();
        loadConfig(server.method_3831().resolve("config"));
        LOG.info("Cognix Studio voice relay active (range {}, global {})", proximityRange, globalAllowed);
    }

    private void onLogin(class_3222 sp) {
        if (sp == null) return;
        players.put(sp.method_5667(), sp);
        snaps.computeIfAbsent(sp.method_5667(), k -> new Snap());
        // Filling the snapshot immediately gives the new player a position and dimension before
        // the first tick runs.
        updateSnap(sp);
    }

    private void onLogout(class_3222 sp) {
        if (sp == null) return;
        players.remove(sp.method_5667());
        // Removing the snapshot also stops frames from and to this player, because onFrame looks
        // up the sender and iterates listeners through snaps.
        snaps.remove(sp.method_5667());
    }

    private void onServerTick(MinecraftServer server) {
        for (class_3222 sp : players.values()) updateSnap(sp);
    }

    private void updateSnap(class_3222 sp) {
        Snap s = snaps.get(sp.method_5667());
        if (s == null) return;
        s.x = sp.method_23317();
        s.y = sp.method_23318();
        s.z = sp.method_23321();
        try {
            // If reading the dimension throws, the previous value is kept while the position still
            // updates.
            s.dim = sp.method_37908().method_27983().method_29177().toString();
        } catch (Throwable ignored) {}
    }

    // ---- config ---------------------------------------------------------------------------

    private void loadConfig(Path configDir) {
        try {
            Path file = configDir.resolve("cognixstudio-server.properties");
            Properties p = new Properties();
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    p.load(in);
                }
                // An unparsable range keeps the previous value. parseBoolean treats any text other
                // than true, in any case, as false.
                try {
                    proximityRange = Double.parseDouble(p.getProperty("voice.proximity-range", "48").trim());
                } catch (NumberFormatException ignored) {}
                globalAllowed = Boolean.parseBoolean(p.getProperty("voice.global-allowed", "true").trim());
            } else {
                // With no file present, the defaults are written out and the fields keep their
                // current values.
                Files.createDirectories(configDir);
                p.setProperty("voice.proximity-range", "48");
                p.setProperty("voice.global-allowed", "true");
                try (OutputStream out = Files.newOutputStream(file)) {
                    p.store(out, "Cognix Studio voice relay. proximity-range = blocks you can be heard at "
                            + "(whisper halves, shout doubles). global-allowed = allow the server-wide (non-proximity) "
                            + "channel AT ALL; even when true, only server OPERATORS may use it.");
                }
            }
        } catch (Throwable t) {
            // Any I/O or other failure is logged, and the fields keep whatever values they already
            // had.
            LOG.warn("Voice server config load failed — using defaults", t);
        }
    }
}
