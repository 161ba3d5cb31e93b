package net.dorlevel.replay.mixin;

import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Free-cam mouse look: while {@code ReplaySession.isFreeCam()}, route the accumulated
 * mouse deltas into {@link ReplaySession#applyMouse} and cancel vanilla's player turn.
 */
@Mixin(class_312.class)
public abstract class MouseHandlerMixin {

    @Shadow @Final private class_310 field_1779;
    @Shadow private double field_1789;
    @Shadow private double field_1787;

    @Shadow public abstract boolean method_1613();

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void cognixReplay$freeCamMouse(CallbackInfo ci) {
        // Outside free cam, vanilla handling runs unchanged.
        if (!ReplaySession.isFreeCam()) return;
        // Only turn while the mouse is grabbed and the window is active; the accumulators
        // are always cleared so stale movement can't slew the view later.
        if (method_1613() && field_1779.method_1569()) {
            // Maps the sensitivity option 0..1 onto 0.2..0.8. At 0.5 this gives 0.5, and the
            // factor is 0.5^3 * 8 = 1.0.
            double sens = field_1779.field_1690.method_42495().method_41753() * 0.6 + 0.2;
            double factor = sens * sens * sens * 8.0;
            double dYaw = this.field_1789 * factor;
            // The invert option flips only the pitch.
            double dPitch = this.field_1787 * factor * (field_1779.field_1690.method_42438().method_41753() ? -1 : 1);
            ReplaySession.applyMouse(dYaw, dPitch);
        }
        // The deltas are cleared even when not grabbed, so moves made without focus are never
        // applied later.
        field_1789 = 0;
        field_1787 = 0;
        // Cancelling means vanilla never turns the player while free cam is on.
        ci.cancel();
    }
}
