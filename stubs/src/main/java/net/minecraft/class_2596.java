// Stand-in for Minecraft 1.21.1's Packet (class_2596): handled by a listener; stand-in packets also write their fields.
package net.minecraft;

public interface class_2596<T extends class_2547> {
    void method_11054(T listener);

    /** Host: writes the packet's fields (the packet protocol in class_9095 writes the type id first). */
    default void write(class_9129 buf) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not carried by the stand-in protocol");
    }
}
