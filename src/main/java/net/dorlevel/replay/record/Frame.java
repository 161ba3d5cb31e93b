package net.dorlevel.replay.record;

/** One recorded frame: time + id + the encoded payload bytes. */
public final class Frame {
    /**
     * Milliseconds since the session start, taken when the frame was offered rather than when it
     * was written.
     */
    public final long tMillis;   // ms since session start
    public final int packetId;
    public final byte[] data;

    /**
     * The array is stored as given, not copied.
     */
    public Frame(long tMillis, int packetId, byte[] data) {
        this.tMillis = tMillis;
        this.packetId = packetId;
        this.data = data;
    }
}
