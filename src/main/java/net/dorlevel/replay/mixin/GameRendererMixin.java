package net.dorlevel.replay.mixin;

import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the replay's FOV ({@link ReplaySession#fovAt}) and view roll ({@link ReplaySession#renderRoll}).
 */
@Mixin(class_757.class)
public class GameRendererMixin {

    /**
     * A value above 0 replaces the FOV the game computed; -1 leaves it alone.
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void cognixReplay$fov(class_4184 camera, float partialTick, boolean useFovSetting,
                                  CallbackInfoReturnable<Double> cir) {
        float fov = ReplaySession.fovAt(partialTick);
        if (fov > 0f) cir.setReturnValue((double) fov);
    }

    /**
     * Rolls the view about its axis before the hurt tilt and bobbing are applied.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"))
    private void cognixReplay$roll(class_4587 poseStack, float partialTick, CallbackInfo ci) {
        float roll = ReplaySession.renderRoll();
        if (roll != 0f) poseStack.method_22907(new Quaternionf().rotationZ((float) Math.toRadians(roll)));
    }
}
