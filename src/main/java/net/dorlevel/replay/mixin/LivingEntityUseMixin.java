package net.dorlevel.replay.mixin;

import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the local player's item-use state with the replayed one
 * ({@link ReplaySession#selfUsing} / {@link ReplaySession#selfUseHand}).
 *
 * Active only while a replay is running and the receiver is the local player.
 */
@Mixin(class_1309.class)
public abstract class LivingEntityUseMixin {

    private boolean cognixReplay$isReplayPlayer() {
        // Identity check, so only the local player is affected and every other living entity is
        // left alone. Outside a replay nothing is overridden.
        return ReplaySession.isActive() && (Object) this == class_310.method_1551().field_1724;
    }

    @Inject(method = "isUsingItem", at = @At("HEAD"), cancellable = true)
    private void cognixReplay$isUsingItem(CallbackInfoReturnable<Boolean> cir) {
        if (cognixReplay$isReplayPlayer()) {
            // This overrides even when selfUsing is false, so the live use state never shows
            // during replay.
            cir.setReturnValue(ReplaySession.selfUsing);
        }
    }

    @Inject(method = "getUsedItemHand", at = @At("HEAD"), cancellable = true)
    private void cognixReplay$getUsedItemHand(CallbackInfoReturnable<class_1268> cir) {
        // A null hand falls through to vanilla's result.
        if (cognixReplay$isReplayPlayer() && ReplaySession.selfUseHand != null) {
            cir.setReturnValue(ReplaySession.selfUseHand);
        }
    }
}
