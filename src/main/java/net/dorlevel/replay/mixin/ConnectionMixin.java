package net.dorlevel.replay.mixin;

import io.netty.channel.ChannelHandlerContext;

import net.dorlevel.replay.record.PacketCapture;
import net.minecraft.class_2535;
import net.minecraft.class_2596;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every clientbound packet the live connection receives to {@link PacketCapture#onClientbound}.
 * Replayed packets go straight to the listener, so they never pass through here.
 */
@Mixin(class_2535.class)
public class ConnectionMixin {

    /**
     * HEAD, so the packet is seen before it is handled.
     */
    @Inject(method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/class_2596;)V",
            at = @At("HEAD"))
    private void cognixReplay$capture(ChannelHandlerContext ctx, class_2596<?> packet, CallbackInfo ci) {
        PacketCapture.onClientbound((class_2535) (Object) this, packet);
    }
}
