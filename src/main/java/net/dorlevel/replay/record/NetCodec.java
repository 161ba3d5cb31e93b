package net.dorlevel.replay.record;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.class_2378;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_7225;
import net.minecraft.class_7887;
import net.minecraft.class_9095;
import net.minecraft.class_9127;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Holds the registry access and the registry-backed clientbound play protocol
 * used to encode recorded packets and decode them again for replay.
 */
public final class NetCodec {

    /**
     * Tags frames whose payload was encoded with codec(). It must stay distinct from the
     * ParticleCapture ids.
     */
    public static final int MC_PACKET_ID = 0x4D435001; // internal id, never on the wire

    private NetCodec() {}

    /**
     * REG and INFO are written one after the other in set(), so a reader on another thread can
     * briefly see a new REG alongside the old INFO.
     */
    private static volatile class_5455.class_6890 REG;
    private static volatile class_9127<class_2602> INFO;

    /** Capture registry access + registry-backed protocol info from the client now. */
    public static void capture() {
        try {
            // With no play connection nothing is set, and the callers below then try the fallback.
            class_634 conn = class_310.method_1551().method_1562();
            if (conn != null) set(conn.method_29091());
        } catch (Throwable t) {
            // Client not ready; ignored.
        }
    }

    /**
     * Last-resort registry access when no connection is available: a hand-written
     * {@link class_5455.class_6890} whose lookups delegate to the built-in lookup
     * from {@link class_7887#method_46817()}.
     *
     * <p>Never overrides an already-set {@link #REG}; sets {@link #INFO} from the
     * result. Safe to call repeatedly.</p>
     */
    private static void captureFallback() {
        // Only the two lookup methods delegate to the built-in lookup. The other two report
        // nothing, so anything that asks for a registry through method_33310 gets an empty result.
        if (REG != null) return;
        try {
            class_7225.class_7874 lookup = class_7887.method_46817();
            set(new class_5455.class_6890() {
                @Override public <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
                    return Optional.empty();
                }
                @Override public Stream<class_5455.class_6892<?>> method_40311() {
                    return Stream.empty();
                }
                @Override public <T> Optional<class_7225.class_7226<T>> method_46759(class_5321<? extends class_2378<? extends T>> key) {
                    return lookup.method_46759(key);
                }
                @Override public Stream<class_5321<? extends class_2378<?>>> method_55282() {
                    return lookup.method_55282();
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /** Store the registry access and rebuild the clientbound play protocol from it. Null is ignored. */
    public static void set(class_5455.class_6890 reg) {
        // A null leaves both fields at their previous values.
        if (reg == null) return;
        REG = reg;
        INFO = class_9095.field_48173.method_61107(class_9129.method_56350(reg));
    }

    /** The captured registry access, or null if not yet available. */
    public static class_5455.class_6890 registry() {
        // Every call retries while REG is null. Once the fallback has set REG, the live connection
        // is no longer tried here; PacketCapture rebinds it on the next login packet.
        if (REG == null) capture();
        if (REG == null) captureFallback();
        return REG;
    }

    /** Registry-backed clientbound protocol info, built from the registry access. */
    public static class_9127<class_2602> clientboundProtocol() {
        if (INFO == null) capture();
        if (INFO == null) captureFallback();
        return INFO;
    }

    /** The full registry-backed clientbound packet codec, or null. */
    public static class_9139<ByteBuf, class_2596<? super class_2602>> codec() {
        class_9127<class_2602> p = clientboundProtocol();
        return p == null ? null : p.comp_2236();
    }

    /** A registry-bearing buffer over {@code raw}, or null if not captured. */
    public static class_9129 buffer(ByteBuf raw) {
        // The returned buffer wraps raw, and the caller must release it.
        class_5455.class_6890 reg = registry();
        return reg == null ? null : new class_9129(raw, reg);
    }
}
