package net.dorlevel.replay.record;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.dorlevel.replay.ClientBootstrap;
import net.dorlevel.replay.CognixStudio;
import net.dorlevel.replay.mixin.SynchedEntityDataAccessor;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2658;
import net.minecraft.class_2678;
import net.minecraft.class_2739;
import net.minecraft.class_2945;
import net.minecraft.class_634;
import net.minecraft.class_8038;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records clientbound packets: each packet is encoded with the registry-backed
 * codec from {@link NetCodec} and the bytes are offered to the
 * {@link RecordingEngine}.
 */
public final class PacketCapture {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Rec");
    /**
     * Static for the whole process, so after the first warning every later unserializable value is
     * skipped silently.
     */
    private static boolean dataWarned; // warn only once about unserializable entity data

    private PacketCapture() {}

    /**
     * Handles every clientbound packet. Binds the registry from the play listener
     * while none is captured yet and again on every login packet, notifies
     * {@link ClientBootstrap#onWorldLogin} on login, and records the packet if a
     * session is recording.
     */
    public static void onClientbound(class_2535 connection, class_2596<?> packet) {
        // A login packet always rebinds, replacing any earlier or fallback registry access.
        boolean isLogin = packet instanceof class_2678;
        // Binding happens before recording, so the login packet itself is encoded with the freshly
        // bound registry.
        if ((NetCodec.registry() == null || isLogin) && connection != null) {
            if (connection.method_10744() instanceof class_634 cl) {
                NetCodec.set(cl.method_29091());
            }
        }
        if (isLogin) {
            // Runs whether or not a session is recording.
            ClientBootstrap.onWorldLogin();
        }
        RecordingEngine eng = CognixStudio.engine();
        if (eng == null || !eng.isRecording()) return;
        // class_2658 packets are never recorded, neither alone nor inside a bundle.
        if (packet instanceof class_2658) return;
        // Bundle: unwrap and record each inner packet as its own frame.
        if (packet instanceof class_8038<?> bundle) {
            // Only the inner packets are recorded; the bundle wrapper itself never becomes a
            // frame. Each inner packet gets its own timestamp at offer time.
            for (class_2596<?> sub : bundle.method_48324()) {
                if (sub instanceof class_2658) continue;
                captureOne(sub, eng);
            }
            return;
        }
        captureOne(packet, eng);
    }

    /**
     * Capture a packet built locally rather than received. Goes through the same
     * encode+offer path as a live clientbound packet.
     */
    public static void captureSynthetic(class_2596<?> packet) {
        RecordingEngine eng = CognixStudio.engine();
        // Null packets are dropped here; onClientbound has no such check.
        if (eng == null || !eng.isRecording() || packet == null) return;
        captureOne(packet, eng);
    }

    /**
     * Capture the tracked data of an entity as one {@link class_2739} packet.
     *
     * <p><b>Tolerant by design:</b> each value is first encoded alone against a
     * throwaway buffer and only values that encode cleanly are kept, so one bad
     * value is skipped (logged once) instead of dropping the whole update.</p>
     */
    public static void captureEntityData(int entityId, class_2945 data) {
        RecordingEngine eng = CognixStudio.engine();
        if (eng == null || !eng.isRecording() || data == null) return;
        class_9129 probe = null;
        try {
            List<class_2945.class_7834<?>> good = new ArrayList<>();
            // The probe buffer is reused for every value and released in the finally block.
            probe = NetCodec.buffer(Unpooled.buffer());
            // No registry captured means nothing is recorded for this update.
            if (probe == null) return;
            // Cast through Object because class_2945 does not declare the mixin accessor interface
            // at compile time.
            for (class_2945.class_2946<?> it : ((SynchedEntityDataAccessor) (Object) data).cognixReplay$itemsById()) {
                // Null entries are skipped.
                if (it == null) continue;
                class_2945.class_7834<?> v = it.method_46359();
                // Probe-encode; drop the value if it can't be serialized.
                probe.method_52931();
                try {
                    v.method_46361(probe);
                    good.add(v);
                } catch (Throwable t) {
                    if (!dataWarned) {
                        dataWarned = true;
                        LOG.warn("Skipping an unserializable entity-data value (further warnings suppressed)", t);
                    }
                }
            }
            // When no value encodes, no frame is recorded at all, rather than an empty update.
            if (good.isEmpty()) return;
            // captureOne encodes the packet again; the probe only decided which values to include.
            captureOne(new class_2739(entityId, good), eng);
        } catch (Throwable ignored) {
        } finally {
            if (probe != null) {
                probe.release();
            }
        }
    }

    /** Encode one packet and offer it to the recorder; skipped if no codec is available. */
    private static void captureOne(class_2596<?> packet, RecordingEngine eng) {
        class_9139<ByteBuf, class_2596<? super class_2602>> codec = NetCodec.codec();
        if (codec == null) return; // registry not captured yet
        ByteBuf buf = Unpooled.buffer();
        try {
            // These bytes are exactly what CxrReader.reconstruct feeds back into the same codec,
            // so both sides must use the same protocol.
            codec.encode(buf, (class_2596<? super class_2602>) packet);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            eng.offer(NetCodec.MC_PACKET_ID, data);
        } catch (Throwable ignored) {
            // codec rejected this packet — skip, never crash
        } finally {
            // Released on every path, including when the codec rejects the packet.
            buf.release();
        }
    }
}
