// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending a payload to the integrated server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    /** Encodes the payload with its registered codec; the integrated server decodes the bytes and hands it to its receiver. */
    public static void send(class_8710 payload) {
        // Fabric API sends over the client's current connection. This stub sends only to the
        // integrated server and throws when there is none. It also runs the server receiver at
        // once on the calling thread, not on the server thread.
        class_1132 server = class_310.method_1551().singleplayerServer;
        class_3222 sender = server == null ? null : server.host();
        if (sender == null) throw new IllegalStateException("Cannot send packets when not in game!");
        byte[] bytes = PayloadTypeRegistry.Impl.C2S.encode(payload);
        ServerPlayNetworking.receive(sender, PayloadTypeRegistry.Impl.C2S.decode(payload.method_56479().id(), bytes));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
        class_746 player();
        PacketSender responseSender();
    }

    public static final class Impl {
        private Impl() {}

        /** Host: a payload the client received (on the client thread). */
        @SuppressWarnings("unchecked")
        public static void receive(class_8710 payload) {
            PlayPayloadHandler<class_8710> h = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id().toString());
            if (h == null) return;
            class_310 mc = class_310.method_1551();
            h.receive(payload, new Context() {
                @Override public class_310 client() { return mc; }
                @Override public class_746 player() { return mc.field_1724; }
                @Override public PacketSender responseSender() { return ClientPlayNetworking::send; }
            });
        }
    }
}
