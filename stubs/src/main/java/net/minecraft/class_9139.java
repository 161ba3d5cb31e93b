// Stand-in for Minecraft 1.21.1's StreamCodec (class_9139): an encoder and decoder pair over a buffer type.
package net.minecraft;

public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {

    /** StreamCodec.of: buffer-first encoder. */
    static <B, V> class_9139<B, V> method_56437(class_9142<B, V> enc, class_9141<B, V> dec) {
        return new class_9139<>() {
            @Override public void encode(B buf, V value) { enc.encode(buf, value); }
            @Override public V decode(B buf) { return dec.decode(buf); }
        };
    }

    /** StreamCodec.ofMember: value-first encoder. */
    static <B, V> class_9139<B, V> method_56438(class_9143<B, V> enc, class_9141<B, V> dec) {
        return new class_9139<>() {
            @Override public void encode(B buf, V value) { enc.encode(value, buf); }
            @Override public V decode(B buf) { return dec.decode(buf); }
        };
    }
}
