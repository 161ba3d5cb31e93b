// Stand-in for the computer's microphone: a javax.sound MixerProvider whose one mixer, "Stand-in Microphone", captures what Mic plays, in real time.
package standin.sound;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class MicMixerProvider extends MixerProvider {
    public static final String NAME = "Stand-in Microphone";
    static final Mixer.Info INFO = new Mixer.Info(NAME, "standin", "Captures the WAV set by the console's mic command", "1.0") {};
    static final MicMixer MIXER = new MicMixer();

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** Formats the capture line offers: 16-bit signed PCM, any rate, mono or stereo, either byte order. */
    static AudioFormat[] formats() {
        List<AudioFormat> out = new ArrayList<>();
        for (int ch = 1; ch <= 2; ch++) {
            for (boolean big : new boolean[] {false, true}) {
                out.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, ch, ch * 2, AudioSystem.NOT_SPECIFIED, big));
            }
        }
        return out.toArray(new AudioFormat[0]);
    }

    static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, formats(), 256, AudioSystem.NOT_SPECIFIED);

    /** Line basics every javax.sound line needs and this stand-in does not use: no controls, no listeners. */
    abstract static class BaseLine implements Line {
        volatile boolean open;
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls: " + type); }
        /**
         * Listeners are dropped here, so OPEN, CLOSE, START and STOP LineEvents never reach
         * anyone. A javax.sound line calls each registered listener's update() whenever its status
         * changes.
         */
        public void addLineListener(LineListener l) {}
        public void removeLineListener(LineListener l) {}
    }

    static final class MicMixer extends BaseLine implements Mixer {
        private final List<MicLine> lines = new ArrayList<>();

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        /**
         * In this stub, closing the mixer leaves its lines open, and opening a line does not open
         * the mixer. The JDK's own mixers close their lines when they close, and open implicitly
         * when one of their lines opens.
         */
        public void close() { open = false; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(LINE_INFO) ? getTargetLineInfo() : new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("unsupported line: " + info);
            AudioFormat want = info instanceof DataLine.Info d && d.getFormats().length == 1 ? d.getFormats()[0] : null;
            return new MicLine(this, want);
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public synchronized Line[] getTargetLines() { return lines.toArray(new Line[0]); }
        synchronized void opened(MicLine l, boolean isOpen) { if (isOpen) lines.add(l); else lines.remove(l); }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** The capture line: frame k after start() is the room's sound at start + k / rate; at most one buffer is kept. */
    static final class MicLine extends BaseLine implements TargetDataLine {
        private final MicMixer mixer;
        private AudioFormat format;
        private int bufferSize;
        private volatile boolean running;
        private long startNanos;   // when frame 0 of the current run was heard
        private long nextFrame;    // frames since start handed out (or dropped)
        private long position;     // frames read since open

        MicLine(MicMixer mixer, AudioFormat format) {
            this.mixer = mixer;
            this.format = format != null ? format : new AudioFormat(48000, 16, 1, true, false);
        }

        public Line.Info getLineInfo() { return LINE_INFO; }

        public synchronized void open(AudioFormat fmt, int bufferBytes) throws LineUnavailableException {
            // A second open on an open line is ignored here, so the first format and buffer size
            // stay. The JDK's own data lines throw IllegalStateException when reopened with a
            // different format.
            if (open) return;
            if (fmt.getSampleRate() <= 0 || !LINE_INFO.isFormatSupported(fmt)) throw new LineUnavailableException("unsupported format: " + fmt);
            format = fmt;
            int frame = fmt.getFrameSize();
            bufferSize = Math.max(frame, (bufferBytes > 0 ? bufferBytes : (int) fmt.getSampleRate() / 2 * frame) / frame * frame);
            position = 0;
            open = true;
            mixer.opened(this, true);
        }

        public void open(AudioFormat fmt) throws LineUnavailableException { open(fmt, AudioSystem.NOT_SPECIFIED); }
        public void open() throws LineUnavailableException { open(format); }

        public synchronized void close() {
            running = false;
            if (open) mixer.opened(this, false);
            open = false;
            notifyAll();
        }

        public synchronized void start() {
            if (!open || running) return;
            startNanos = System.nanoTime();
            nextFrame = 0;
            running = true;
        }

        /**
         * Unread frames are not kept across stop() here: available() gives 0 and read() returns
         * nothing, and start() restarts capture from the current time. DataLine's contract says a
         * stopped line should keep its buffered data so that I/O resumes where it left off.
         */
        public synchronized void stop() { running = false; notifyAll(); }

        /** Drops what was captured and not read yet. */
        public synchronized void flush() { if (running) nextFrame = heardFrames(); notifyAll(); }

        public void drain() { while (running && available() > 0) Thread.onSpinWait(); }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public synchronized int available() { return running ? (int) Math.min(bufferSize, (heardFrames() - nextFrame) * format.getFrameSize()) : 0; }
        public int getFramePosition() { return (int) position; }
        public long getLongFramePosition() { return position; }
        public long getMicrosecondPosition() { return (long) (position * 1e6 / format.getSampleRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        private long heardFrames() { return (long) ((System.nanoTime() - startNanos) * 1e-9 * format.getSampleRate()); }

        /** Blocks until len bytes (whole frames) have been heard; returns fewer if the line is stopped or closed meanwhile. */
        public synchronized int read(byte[] b, int off, int len) {
            if (!open) throw new IllegalStateException("line not open");
            // A len that is not a whole number of frames is rounded down here. TargetDataLine.read
            // throws IllegalArgumentException in that case.
            int frame = format.getFrameSize(), chs = format.getChannels(), want = len / frame * frame, done = 0;
            boolean big = format.isBigEndian();
            double rate = format.getSampleRate();
            while (done < want && running) {
                long heard = heardFrames();
                // Frames beyond one buffer behind are lost (overrun), as with a real device.
                nextFrame = Math.max(nextFrame, heard - bufferSize / frame);
                if (heard <= nextFrame) {
                    long waitNanos = (long) ((nextFrame + 1) * 1e9 / rate) - (System.nanoTime() - startNanos);
                    try { wait(Math.max(1, waitNanos / 1_000_000), 0); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                    continue;
                }
                for (; heard > nextFrame && done < want; nextFrame++, position++) {
                    long t = startNanos + (long) (nextFrame * 1e9 / rate);
                    for (int c = 0; c < chs; c++, done += 2) {
                        short s = Mic.sample(t, c, chs);
                        b[off + done + (big ? 1 : 0)] = (byte) s;
                        b[off + done + (big ? 0 : 1)] = (byte) (s >> 8);
                    }
                }
            }
            return done;
        }
    }
}
