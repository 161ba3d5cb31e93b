// Stand-in for Minecraft 1.21.1's RegistryFriendlyByteBuf (class_9129): a FriendlyByteBuf that carries the registry access.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;

public class class_9129 extends class_2540 {
    private final class_5455 registryAccess;

    public class_9129(ByteBuf buf, class_5455 registryAccess) {
        super(buf);
        this.registryAccess = registryAccess;
    }

    public class_5455 method_56349() { return registryAccess; }

    public static Function<ByteBuf, class_9129> method_56350(class_5455 reg) {
        return buf -> new class_9129(buf, reg);
    }
}
