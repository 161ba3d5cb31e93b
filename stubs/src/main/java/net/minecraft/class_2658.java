// Stand-in for Minecraft 1.21.1's ClientboundCustomPayloadPacket (class_2658): a Fabric payload, written with its registered codec.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public record class_2658(class_8710 payload) implements class_2596<class_2602> {
    public class_2658(class_9129 b) { this(PayloadTypeRegistry.Impl.S2C.read(b)); }

    @Override public void write(class_9129 b) { PayloadTypeRegistry.Impl.S2C.write(b, payload); }

    @Override public void method_11054(class_2602 l) { l.handleCustomPayload(this); }
}
