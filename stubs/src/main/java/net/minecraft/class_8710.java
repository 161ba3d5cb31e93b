// Stand-in for Minecraft 1.21.1's CustomPacketPayload (class_8710): a mod payload with its type id.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** CustomPacketPayload.Type */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
        public class_2960 id() { return comp_2242; }
    }

    /** CustomPacketPayload.TypeAndCodec */
    record class_9155<B, T extends class_8710>(class_9154<T> type, class_9139<B, T> codec) {
    }
}
