package net.dorlevel.replay.record;

import io.netty.buffer.Unpooled;

import net.dorlevel.replay.CognixStudio;
import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_9129;

/**
 * Captures client-side particle effects during recording and replays them through
 * the local particle manager at playback.
 *
 * <ul>
 *   <li>{@link #onParticle} — a single particle with position and velocity.</li>
 *   <li>{@link #onCrack} — block-breaking particles at a position on one side.</li>
 *   <li>{@link #onDestroy} — the break particles of a destroyed block; the block
 *       state is stored as its raw id.</li>
 *   <li>{@link #play} — replays a captured effect.</li>
 * </ul>
 *
 * <p>Nothing is recorded while a {@link ReplaySession} is active. {@link #replaying}
 * is set while {@link #play} fires a particle locally.</p>
 */
public final class ParticleCapture {

    /**
     * play() dispatches on these ids. They must differ from each other and from
     * NetCodec.MC_PACKET_ID, and changing one makes existing recordings unplayable for that
     * effect.
     */
    public static final int PARTICLE_ID = 0x5052_5401;  // single particle
    public static final int DESTROY_ID  = 0x5044_5301;  // block destroyed: break particles for a block state
    public static final int CRACK_ID    = 0x5043_4B01;  // block breaking: particles on one side of a block

    private ParticleCapture() {}

    /** True while {@link #play} is firing a particle locally. */
    public static volatile boolean replaying = false;

    /** Particle: [x,y,z,vx,vy,vz doubles][particle options]. Skipped while replaying. */
    public static void onParticle(class_2394 opts, double x, double y, double z,
                                  double dx, double dy, double dz) {
        // The ReplaySession check keeps these hooks from recording anything during playback.
        if (opts == null || ReplaySession.isActive()) return;
        RecordingEngine eng = CognixStudio.engine();
        if (eng == null || !eng.isRecording()) return;
        try {
            // 56 bytes fit the six doubles (6 × 8 = 48) with room to spare; the buffer grows if
            // the particle options need more.
            class_9129 buf = NetCodec.buffer(Unpooled.buffer(56));
            if (buf == null) return;
            // The write order must match the read order in play(): position, then velocity, then
            // options.
            buf.method_52940(x).method_52940(y).method_52940(z);
            buf.method_52940(dx).method_52940(dy).method_52940(dz);
            class_2398.field_48456.encode(buf, opts);
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            buf.release();
            eng.offer(PARTICLE_ID, data);
        } catch (Throwable ignored) {
            // unencodable particle — skip, never crash the client
        }
    }

    /** Block-breaking particles: [pos long][side ordinal byte]. Skipped while replaying. */
    public static void onCrack(class_2338 pos, class_2350 side) {
        if (pos == null || side == null || ReplaySession.isActive()) return;
        RecordingEngine eng = CognixStudio.engine();
        if (eng == null || !eng.isRecording()) return;
        try {
            // 9 bytes = one 8-byte packed position plus one byte for the side.
            class_2540 buf = new class_2540(Unpooled.buffer(9));
            buf.method_52974(pos.method_10063());
            // The ordinal is written as a byte. play() maps it back through class_2350.values(),
            // so the enum order must stay the same between recording and playback.
            buf.method_52997(side.ordinal());
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            buf.release();
            eng.offer(CRACK_ID, data);
        } catch (Throwable ignored) {
            // unencodable — skip, never crash the client
        }
    }

    /** Block destroyed: [pos long][state id int]. Skipped while replaying. */
    public static void onDestroy(class_2338 pos, class_2680 state) {
        if (pos == null || state == null || ReplaySession.isActive()) return;
        RecordingEngine eng = CognixStudio.engine();
        if (eng == null || !eng.isRecording()) return;
        try {
            // 12 bytes = one 8-byte packed position plus a 4-byte state id.
            class_2540 buf = new class_2540(Unpooled.buffer(12));
            buf.method_52974(pos.method_10063());
            // A raw numeric id decodes to the same state only while the running game's id table
            // matches the one used during recording.
            buf.method_53002(class_2248.method_9507(state));
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            buf.release();
            eng.offer(DESTROY_ID, data);
        } catch (Throwable ignored) {
            // unencodable — skip, never crash the client
        }
    }

    /**
     * Replay a captured effect. Decodes against a registry-backed buffer and fires
     * the matching local particle-manager call.
     */
    public static void play(int id, byte[] data) {
        class_310 mc = class_310.method_1551();
        // Nothing is played when either client field is null.
        if (mc.field_1713 == null || mc.field_1687 == null) return;
        try {
            // The particle-options codec needs a registry-bearing buffer, and that is null if no
            // registry has been captured.
            class_9129 buf = NetCodec.buffer(Unpooled.wrappedBuffer(data));
            if (buf == null) return;
            if (id == PARTICLE_ID) {
                double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                double dx = buf.readDouble(),  dy = buf.readDouble(), dz = buf.readDouble();
                class_2394 opts = class_2398.field_48456.decode(buf);
                // replaying is true only around this one call, and the finally block resets it
                // even if the call throws.
                replaying = true;
                try {
                    mc.field_1713.method_3056(opts, x, y, z, dx, dy, dz);
                } finally {
                    replaying = false;
                }
            } else {
                // Every non-particle id starts with the packed position. An unknown id reads it
                // and then does nothing.
                class_2338 pos = class_2338.method_10092(buf.readLong());
                if (id == CRACK_ID) {
                    // readByte is signed, so out-of-range or negative bytes from bad data are
                    // ignored instead of indexing past the enum.
                    int p = buf.readByte();
                    if (p >= 0 && p < 6) mc.field_1713.method_3054(pos, class_2350.values()[p]);
                } else if (id == DESTROY_ID) {
                    class_2680 state = class_2248.method_9531(buf.readInt());
                    mc.field_1713.method_3046(pos, state);
                }
            }
        } catch (Throwable ignored) {
            // bad effect — skip, never crash the client
        }
    }
}
