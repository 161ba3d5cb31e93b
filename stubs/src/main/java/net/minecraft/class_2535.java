// Stand-in for Minecraft 1.21.1's Connection (class_2535): a netty handler that hands each received packet to its listener.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import standin.World;

public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    private final class_2598 receiving;
    private volatile Channel channel;
    private volatile class_2547 packetListener;
    private volatile class_9127<?> inboundProtocol;

    public class_2535(class_2598 receiving) { this.receiving = receiving; }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) { channel = ctx.channel(); }

    public class_2547 method_10744() { return packetListener; }

    /** setupInboundProtocol */
    public <T extends class_2547> void method_56330(class_9127<T> protocol, T listener) {
        inboundProtocol = protocol;
        packetListener = listener;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, class_2596<?> packet) {
        if (packetListener != null) genericsFtw(packet, packetListener);
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_2547> void genericsFtw(class_2596<T> packet, class_2547 listener) {
        packet.method_11054((T) listener);
    }

    /**
     * Host: a packet the server sends. On the client thread it is encoded with the bound protocol, decoded again, and
     * written into the channel, so channelRead0 receives the decoded copy.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(class_2596<?> packet) {
        if (!World.onClientThread()) {
            class_310.method_1551().execute(() -> receive(packet));
            return;
        }
        if (channel == null || inboundProtocol == null) throw new IllegalStateException("Connection not set up");
        class_9139<ByteBuf, class_2596<?>> codec = (class_9139) inboundProtocol.comp_2236();
        ByteBuf raw = Unpooled.buffer();
        try {
            codec.encode(raw, packet);
            class_2596<?> copy = codec.decode(raw);
            if (raw.isReadable()) throw new IllegalStateException(raw.readableBytes() + " bytes left after " + copy.getClass().getSimpleName());
            if (channel instanceof EmbeddedChannel ec) ec.writeInbound(copy);
            else channel.pipeline().fireChannelRead(copy);
        } finally {
            raw.release();
        }
    }
}
