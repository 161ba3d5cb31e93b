package net.dorlevel.replay.mixin;

import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.ParticleCapture;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2394;
import net.minecraft.class_2680;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Particle spawn gate and capture.
 *
 * Live (not replaying): record each spawn into {@link ParticleCapture}.
 * Replaying:            cancel unless {@link ParticleCapture#replaying} is set.
 *
 * {@code crack}/{@code destroy} calls are always passed to {@link ParticleCapture}.
 */
@Mixin(class_702.class)
public class ParticleEngineMixin {

    /**
     * Setting a null return at HEAD stops vanilla from creating the particle.
     */
    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void cognixReplay$particle(class_2394 options, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed,
                                       CallbackInfoReturnable<class_703> cir) {
        if (ReplaySession.isActive()) {
            // During replay, every particle is dropped unless ParticleCapture.replaying is set
            // around the spawn. That includes particles spawned by the world itself.
            if (!ParticleCapture.replaying) cir.setReturnValue(null); // not replay-driven -- drop
            // Replay-driven spawns return before capture, so replayed particles are never recorded
            // again.
            return;                                                   // replay-driven -- admit
        }
        // Live session: capture this spawn.
        ParticleCapture.onParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /**
     * This is not cancellable and does not check replay state. Crack and destroy always reach
     * ParticleCapture, both live and during replay.
     */
    @Inject(method = "crack", at = @At("HEAD"))
    private void cognixReplay$captureCrack(class_2338 pos, class_2350 direction, CallbackInfo ci) {
        ParticleCapture.onCrack(pos, direction);
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void cognixReplay$captureDestroy(class_2338 pos, class_2680 state, CallbackInfo ci) {
        ParticleCapture.onDestroy(pos, state);
    }
}
