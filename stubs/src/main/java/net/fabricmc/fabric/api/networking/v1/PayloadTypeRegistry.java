// Stand-in for Fabric API's PayloadTypeRegistry: the payload codecs of each direction, by payload id.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;
import net.minecraft.class_7887;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Unlike Fabric API, this stub has only the play registries, with no configurationC2S or
 * configurationS2C.
 */
public interface PayloadTypeRegistry<B extends ByteBuf> {
    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

    static PayloadTypeRegistry<class_9129> playC2S() { return Impl.C2S; }

    static PayloadTypeRegistry<class_9129> playS2C() { return Impl.S2C; }

    /** Host: one direction's codecs, and payloads written as their id followed by their codec's bytes. */
    final class Impl implements PayloadTypeRegistry<class_9129> {
        public static final Impl C2S = new Impl(), S2C = new Impl();
        private final Map<String, class_9139<? super class_9129, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends class_8710> class_8710.class_9155<? super class_9129, T> register(class_8710.class_9154<T> id,
                                                                                          class_9139<? super class_9129, T> codec) {
            if (codecs.putIfAbsent(id.id().toString(), codec) != null) throw new IllegalArgumentException("Packet type " + id.id() + " is already registered!");
            return new class_8710.class_9155<>(id, (class_9139<class_9129, T>) codec);
        }

        @SuppressWarnings("unchecked")
        private class_9139<class_9129, class_8710> codec(String id) {
            class_9139<? super class_9129, ? extends class_8710> c = codecs.get(id);
            if (c == null) throw new IllegalArgumentException("Payload type " + id + " is not registered");
            return (class_9139<class_9129, class_8710>) c;
        }

        public void write(class_9129 buf, class_8710 payload) {
            String id = payload.method_56479().id().toString();
            buf.method_10814(id);
            codec(id).encode(buf, payload);
        }

        public class_8710 read(class_9129 buf) { return codec(buf.method_19772()).decode(buf); }

        /** The payload's bytes as its codec writes them (without the id). */
        public byte[] encode(class_8710 payload) {
            class_9129 buf = new class_9129(Unpooled.buffer(), class_7887.frozen());
            try {
                codec(payload.method_56479().id().toString()).encode(buf, payload);
                byte[] out = new byte[buf.readableBytes()];
                buf.readBytes(out);
                return out;
            } finally {
                buf.release();
            }
        }

        public class_8710 decode(class_2960 id, byte[] bytes) {
            class_9129 buf = new class_9129(Unpooled.wrappedBuffer(bytes), class_7887.frozen());
            try {
                class_8710 p = codec(id.toString()).decode(buf);
                if (buf.isReadable()) throw new IllegalStateException(buf.readableBytes() + " bytes left after payload " + id);
                return p;
            } finally {
                buf.release();
            }
        }
    }
}
