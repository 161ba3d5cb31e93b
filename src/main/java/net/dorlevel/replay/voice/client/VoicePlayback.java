package net.dorlevel.replay.voice.client;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.ALUtil;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.openal.EnumerateAllExt;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-speaker OpenAL playback on a dedicated context/thread, so Cognix's buffers and
 * listener never contend with the game's audio. Each speaker gets its own source,
 * Opus decoder, DSP effect state and queued PCM frames.
 *
 * Proximity sources use {@code AL_POSITION} + {@code AL_MAX_DISTANCE} (per source)
 * with a linear clamped distance model, so attenuation follows the range setting.
 * Global sources are head-relative so they stay non-spatial.
 */
public final class VoicePlayback {
    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/VoiceOut");

    /**
     * These flags are written from other threads and read by the audio thread.
     */
    private volatile boolean ready, stopping, flushRequested, reinitRequested; private Thread thread;
    /**
     * The device and context handles are only touched on the audio thread.
     */
    private long device, context;
    private volatile double proximityRange = 48.0;
    private volatile float masterVolume = 1f;
    private volatile String deviceName = "";
    private volatile boolean plcEnabled = true;

    /** Output device names ({@code ALC_ALL_DEVICES_SPECIFIER}, falling back to
     *  {@code ALC_DEVICE_SPECIFIER}); empty if enumeration fails. */
    public static List<String> listOutputDevices() {
        List<String> out = new ArrayList<>();
        try {
            List<String> devs = ALUtil.getStringList(MemoryUtil.NULL, EnumerateAllExt.ALC_ALL_DEVICES_SPECIFIER);
            // If the all-devices list comes back null, the basic device list is used instead. Any
            // throwable yields an empty list.
            if (devs == null) devs = ALUtil.getStringList(MemoryUtil.NULL, ALC10.ALC_DEVICE_SPECIFIER);
            if (devs != null) out.addAll(devs);
        } catch (Throwable ignored) {}
        return out;
    }
    // listener pose, applied on the audio thread
    private volatile double listenerX, listenerY, listenerZ;
    private volatile float forwardX, forwardY = 0f, forwardZ = 1f, upX, upY = 1f, upZ;

    /** One queued packet for a speaker: either Opus or raw PCM, plus its placement,
     *  gain, effect and sequence number. */
    public static final class Job {
        final int id; final double x, y, z; final boolean global; final byte[] opus;
        final short[] rawPcm; final float gain; final int effect; final double occlusion; final float rangeMul; final long seq;
        Job(int id, double x, double y, double z, boolean global, byte[] opus, short[] rawPcm, float gain, int effect, double occlusion, float rangeMul, long seq) {
            this.id = id; this.x = x; this.y = y; this.z = z; this.global = global;
            this.opus = opus; this.rawPcm = rawPcm; this.gain = gain; this.effect = effect; this.occlusion = occlusion; this.rangeMul = rangeMul; this.seq = seq;
        }
    }

    private static final class Speaker {
        int source; OpusCodec.Decoder decoder; final AudioDsp dsp = new AudioDsp();
        final Deque<Integer> freeBufs = new ArrayDeque<>();
        /**
         * A value of -1 means nothing has been seen yet. This forces the first job to set the
         * relative flag and pitch.
         */
        long lastJob; long lastSeq = -1; int curEffect = -1; int relative = -1;
    }

    /**
     * Capacity is 1024. offer drops new jobs when the queue is full instead of blocking the
     * caller.
     */
    private final BlockingQueue<Job> queue = new LinkedBlockingQueue<>(1024);
    private final Map<Integer, Speaker> speakers = new HashMap<>();

    public void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "CognixStudio-voice-al"); thread.setDaemon(true); thread.start();
    }
    public boolean isReady() { return ready; }
    public void setProximityRange(double range) { this.proximityRange = Math.max(1, range); }
    public void setMasterVolume(double volume) { this.masterVolume = (float) Math.max(0, Math.min(2, volume)); }
    public void setPlc(boolean enabled) { this.plcEnabled = enabled; }
    /** {@code ""} = system default; otherwise a device specifier. Re-inits the context. */
    public void setOutputDevice(String name) {
        String n = name == null ? "" : name;
        // A re-init is only flagged once the thread exists. Before that, initAl simply reads
        // deviceName when it starts.
        if (!n.equals(this.deviceName)) { this.deviceName = n; if (thread != null) reinitRequested = true; }
    }

    /** Stash the local listener pose; the audio thread applies it. */
    public void setListener(double x, double y, double z, float fx, float fy, float fz, float ux, float uy, float uz) {
        listenerX = x; listenerY = y; listenerZ = z;
        forwardX = fx; forwardY = fy; forwardZ = fz; upX = ux; upY = uy; upZ = uz;
    }

    /** Enqueue an encoded Opus packet. The queue is bounded; offer drops when full. */
    public void submit(int speakerId, double x, double y, double z, boolean global, byte[] opus, float gain, int effect, double occlusion, float rangeMul, long seq) {
        // Packets are dropped while not ready, which includes the window during a device switch.
        if (!ready || opus == null || opus.length == 0) return;
        queue.offer(new Job(speakerId, x, y, z, global, opus, null, gain, effect, occlusion, rangeMul, seq));
    }

    /** Enqueue already-decoded PCM for the audio thread. */
    public void submitRaw(int speakerId, boolean global, short[] pcm, float gain, long seq) {
        if (!ready || pcm == null || pcm.length == 0) return;
        queue.offer(new Job(speakerId, 0, 0, 0, global, null, pcm, gain, 0, 0, 1f, seq));
    }
    public void flush() { flushRequested = true; }
    public void shutdown() { stopping = true; if (thread != null) thread.interrupt(); }

    private void run() {
        if (!initAl()) { LOG.warn("Voice playback disabled (OpenAL init failed)"); return; }
        ready = true; LOG.info("Voice playback engine ready");
        try {
            List<Job> batch = new ArrayList<>(32);
            while (!stopping) {
                batch.clear();
                try {
                    // The 5 ms poll keeps the loop ticking for listener updates and cleanup even
                    // when no audio arrives. Each batch holds up to 32 jobs.
                    Job first = queue.poll(5, TimeUnit.MILLISECONDS);
                    if (first != null) { batch.add(first); queue.drainTo(batch, 31); }
                } catch (InterruptedException e) { if (stopping) return; }

                if (reinitRequested) {
                    reinitRequested = false;
                    // Speakers are destroyed before the context, because their sources and buffers
                    // belong to it.
                    destroyAllSpeakers(); destroyAl(); ready = false;
                    if (initAl()) { ready = true; LOG.info("Voice output device switched"); }
                    else LOG.warn("Voice output re-init failed; playback paused");
                }
                // The drained batch is discarded here.
                if (!ready) continue;                  // re-init failed; keep dropping audio

                // Flush runs after any re-init. It removes every speaker and its queued audio, and
                // speakers are recreated on their next job.
                if (flushRequested) { flushRequested = false; destroyAllSpeakers(); }
                updateListener();
                for (Job job : batch) {
                    // A failing packet is swallowed so the remaining jobs and cleanup still run.
                    try { playJob(job); } catch (Throwable ignored) { /* keep audio alive */ }
                }
                maintain();
            }
        } finally {
            destroyAllSpeakers();
            destroyAl(); ready = false;
        }
    }

    /** (Re)open the device and context and bind THIS thread to it. Safe to call again. */
    private boolean initAl() {
        try {
            String dev = deviceName;
            // Null or "" opens the default device. A named device that fails to open falls back to
            // the default.
            device = (dev == null || dev.isEmpty()) ? ALC10.alcOpenDevice((ByteBuffer) null) : ALC10.alcOpenDevice(dev);
            if (device == 0 && dev != null && !dev.isEmpty()) device = ALC10.alcOpenDevice((ByteBuffer) null); // fallback
            if (device == 0) return false;
            ALCCapabilities alcCaps = ALC.createCapabilities(device);
            // A thread-local context is required so that binding ours does not replace the game's
            // process-wide current context.
            if (!alcCaps.ALC_EXT_thread_local_context) {
                LOG.warn("ALC_EXT_thread_local_context missing — cannot isolate voice audio; disabling");
                ALC10.alcCloseDevice(device); device = 0; return false;
            }
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0) { ALC10.alcCloseDevice(device); device = 0; return false; }
            // The binding is per thread, so every later AL call must run on this thread.
            if (!EXTThreadLocalContext.alcSetThreadContext(context)) {
                ALC10.alcDestroyContext(context); ALC10.alcCloseDevice(device); context = 0; device = 0; return false;
            }
            AL.createCapabilities(alcCaps);
            AL10.alDistanceModel(AL11.AL_LINEAR_DISTANCE_CLAMPED);
            AL10.alGetError();                               // clear sticky errors
            return true;
        } catch (Throwable t) { LOG.warn("OpenAL init threw", t); return false; }
    }

    /** Unbind and destroy the context and close the device. Audio thread only. */
    private void destroyAl() {
        try {
            EXTThreadLocalContext.alcSetThreadContext(MemoryUtil.NULL);
            if (context != 0) ALC10.alcDestroyContext(context);
            if (device != 0) ALC10.alcCloseDevice(device);
        } catch (Throwable ignored) {}
        context = 0; device = 0;
    }

    private void updateListener() {
        try {
            AL10.alListener3f(AL10.AL_POSITION, (float) listenerX, (float) listenerY, (float) listenerZ);
            AL10.alListenerfv(AL10.AL_ORIENTATION, new float[]{ forwardX, forwardY, forwardZ, upX, upY, upZ });
        } catch (Throwable ignored) {}
    }

    private void playJob(Job job) {
        Speaker sp = speakers.get(job.id);
        if (sp == null) {
            sp = new Speaker();
            try { sp.source = AL10.alGenSources(); sp.decoder = new OpusCodec.Decoder(); }
            catch (Throwable t) { return; }                      // source or decoder unavailable; drop
            // Initial distance setup; spatial vs head-relative is switched per job below.
            AL10.alSourcef(sp.source, AL10.AL_REFERENCE_DISTANCE, 4.0f);
            // This starts at the current range. Proximity packets overwrite it with their scaled
            // range.
            AL10.alSourcef(sp.source, AL10.AL_MAX_DISTANCE, (float) proximityRange);
            AL10.alSourcef(sp.source, AL10.AL_ROLLOFF_FACTOR, 1.0f);
            AL10.alSourcef(sp.source, AL10.AL_MAX_GAIN, 4.0f);     // master and player volume each go up to 2
            speakers.put(job.id, sp);
        }
        sp.lastJob = System.currentTimeMillis();

        // Per-packet mode: global talk is head-relative so it stays non-spatial, while
        // proximity talk is spatialized at the speaker's position. The relative flag is
        // only touched when the mode actually changes.
        int wantRel = job.global ? 1 : 0;
        if (sp.relative != wantRel) {
            sp.relative = wantRel;
            AL10.alSourcei(sp.source, AL10.AL_SOURCE_RELATIVE, job.global ? AL10.AL_TRUE : AL10.AL_FALSE);
            // no distance attenuation for head-relative sources
            AL10.alSourcef(sp.source, AL10.AL_ROLLOFF_FACTOR, job.global ? 0.0f : 1.0f);
        }
        if (job.global) {
            AL10.alSource3f(sp.source, AL10.AL_POSITION, 0f, 0f, 0f);          // head-relative: at the listener
        } else {
            AL10.alSource3f(sp.source, AL10.AL_POSITION, (float) job.x, (float) job.y, (float) job.z);
            // rangeMul is floored at 0.1. With a range of 48, a multiplier of 0.5 gives 24, and 0
            // gives 4.8.
            AL10.alSourcef(sp.source, AL10.AL_MAX_DISTANCE, (float) (proximityRange * Math.max(0.1f, job.rangeMul))); // per-packet range scaling
        }

        // Master volume (0 to 2) is multiplied by the job gain, with negative gain clamped to 0.
        AL10.alSourcef(sp.source, AL10.AL_GAIN, masterVolume * Math.max(0f, job.gain));
        if (sp.curEffect != job.effect) {
            sp.curEffect = job.effect;
            // Pitch is only sent when the effect changes.
            AL10.alSourcef(sp.source, AL10.AL_PITCH, AudioDsp.pitchFor(job.effect));
        }
        // Raw PCM skips the decoder, concealment, DSP and sequence tracking.
        if (job.rawPcm != null) {
            queuePcm(sp, job.rawPcm);
            return;
        }

        // —— packet-loss concealment: fill up to 3 missing packets ——
        if (plcEnabled && job.seq >= 0 && sp.lastSeq >= 0 && job.seq > sp.lastSeq + 1) {
            long gaps = Math.min(3, job.seq - sp.lastSeq - 1);
            for (long gi = 0; gi < gaps; gi++) {
                short[] concealed = sp.decoder.decodePlc(); if (concealed == null) break;
                sp.dsp.process(concealed, job.effect, job.occlusion);
                queuePcm(sp, concealed);
            }
        }
        // A late frame (a lower number) leaves lastSeq alone; 0 starts a new stream (the sender
        // joined again, or the mic test plays once more).
        if (job.seq > sp.lastSeq || job.seq == 0) sp.lastSeq = job.seq;

        short[] pcm = sp.decoder.decode(job.opus); if (pcm == null) return;
        sp.dsp.process(pcm, job.effect, job.occlusion);
        queuePcm(sp, pcm);
    }

    private void queuePcm(Speaker sp, short[] pcm) {
        reclaim(sp);
        // Processed buffers are reclaimed first. If more than 12 buffers are still queued, the
        // frame is dropped so latency stays bounded.
        if (AL10.alGetSourcei(sp.source, AL10.AL_BUFFERS_QUEUED) > 12) return; // drop if behind
        int buf = 0;
        // Freed buffers are reused before any new ones are generated.
        Integer reuse = sp.freeBufs.pollFirst(); if (reuse != null) buf = reuse;
        if (buf == 0) buf = AL10.alGenBuffers();
        if (buf == 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ShortBuffer sb = stack.mallocShort(pcm.length); sb.put(pcm).flip();
            // The data is mono, 16-bit, 48 kHz. For example, 960 samples would last 20 ms.
            AL10.alBufferData(buf, AL10.AL_FORMAT_MONO16, sb, OpusCodec.SAMPLE_RATE);
        }
        AL10.alSourceQueueBuffers(sp.source, buf);
        int state = AL10.alGetSourcei(sp.source, AL10.AL_SOURCE_STATE);
        // The source is restarted if it stopped after running out of queued audio.
        if (state != AL10.AL_PLAYING) AL10.alSourcePlay(sp.source);
    }

    /** Reclaim fully-played buffers so we never over-queue. */
    private void reclaim(Speaker sp) {
        try {
            int processed = AL10.alGetSourcei(sp.source, AL10.AL_BUFFERS_PROCESSED);
            while (processed-- > 0) {
                int buffer = AL10.alSourceUnqueueBuffers(sp.source);
                if (buffer != 0) sp.freeBufs.addLast(buffer);
            }
        } catch (Throwable ignored) {}
    }

    /** Reclaim buffers and remove speakers idle for over 1.5 s that are no longer playing. */
    private void maintain() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Speaker>> it = speakers.entrySet().iterator();
        while (it.hasNext()) {
            Speaker sp = it.next().getValue();
            reclaim(sp);
            // A speaker is removed only after more than 1.5 s without jobs and once its source has
            // stopped playing.
            if (now - sp.lastJob > 1500) {
                int state = AL10.alGetSourcei(sp.source, AL10.AL_SOURCE_STATE);
                if (state != AL10.AL_PLAYING) { destroySpeaker(sp); it.remove(); }
            }
        }
    }

    private void destroyAllSpeakers() {
        for (Speaker sp : speakers.values()) destroySpeaker(sp);
        speakers.clear();
    }

    private void destroySpeaker(Speaker sp) {
        try {
            // Stopping first lets reclaim unqueue the played buffers, so they are deleted along
            // with the source.
            AL10.alSourceStop(sp.source); reclaim(sp);
            AL10.alDeleteSources(sp.source);
            for (int b : sp.freeBufs) AL10.alDeleteBuffers(b);
            sp.freeBufs.clear();
        } catch (Throwable ignored) {}
    }
}
