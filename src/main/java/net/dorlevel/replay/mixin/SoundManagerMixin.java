package net.dorlevel.replay.mixin;

import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.SoundCapture;
import net.minecraft.class_1113;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sound gate and capture, as {@link ParticleEngineMixin} is for particles.
 *
 * Live (not replaying): record each played sound through {@link SoundCapture}.
 * Replaying:            cancel unless {@link SoundCapture#replaying} is set.
 */
@Mixin(class_1144.class)
public class SoundManagerMixin {

    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void cognixReplay$sound(class_1113 sound, CallbackInfo ci) {
        if (ReplaySession.isActive()) {
            if (!SoundCapture.replaying) ci.cancel(); // not replay-driven -- drop
            return;
        }
        SoundCapture.onSound(sound);
    }
}
