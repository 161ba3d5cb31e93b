package net.dorlevel.replay.mixin;

import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After vanilla camera setup, overrides the resolved yaw/pitch and position with the
 * replay camera transform from {@link ReplaySession#cameraTransform}, when one is present.
 */
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow
    protected abstract void method_19327(double x, double y, double z);

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    /**
     * Runs at TAIL so the replay transform replaces the values vanilla just computed.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void cognixReplay$smoothCamera(class_1922 level, class_1297 entity, boolean detached,
                                           boolean thirdPersonReverse, float partialTick,
                                           CallbackInfo ci) {
        // Gets this frame's partial tick, so the transform can fall between ticks.
        double[] t = ReplaySession.cameraTransform(partialTick);
        // A null result means there is no replay camera, and the vanilla camera is kept.
        if (t == null) return;
        // t = {x, y, z, yaw, pitch}
        method_19325((float) t[3], (float) t[4]);
        method_19327(t[0], t[1], t[2]);
    }
}
