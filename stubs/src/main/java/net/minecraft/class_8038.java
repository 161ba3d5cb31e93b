// Stand-in for Minecraft 1.21.1's BundlePacket (class_8038): packets handled together.
package net.minecraft;

public abstract class class_8038<T extends class_2547> implements class_2596<T> {
    private final Iterable<class_2596<? super T>> packets;

    protected class_8038(Iterable<class_2596<? super T>> packets) { this.packets = packets; }

    /** subPackets */
    public Iterable<class_2596<? super T>> method_48324() { return packets; }
}
