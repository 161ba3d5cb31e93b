// Stand-in for Minecraft 1.21.1's ProtocolInfo (class_9127): a bound packet protocol and its packet codec.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;

public interface class_9127<T extends class_2547> {
    class_9139<ByteBuf, class_2596<? super T>> comp_2236();

    /** ProtocolInfo.Unbound: bound to a buffer decorator (the registry access). */
    interface class_9128<T extends class_2547, B extends ByteBuf> {
        class_9127<T> method_61107(Function<ByteBuf, B> decorator);
    }
}
