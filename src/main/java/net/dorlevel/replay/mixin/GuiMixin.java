/*
 * Injects at the start and end of the vanilla HUD render method, so the bootstrap code runs its
 * own work around each HUD pass without replacing vanilla drawing.
 */
package net.dorlevel.replay.mixin;

import net.dorlevel.replay.ClientBootstrap;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets HUD rendering: calls {@link ClientBootstrap#onHudPre()} before it and
 * {@link ClientBootstrap#onHudPost} after it.
 */
@Mixin(class_329.class)
public class GuiMixin {

    /**
     * The HEAD injection is not cancellable, so the pre hook can only prepare state and can never
     * skip vanilla HUD rendering.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void cognixReplay$hudPre(class_332 guiGraphics, class_9779 delta, CallbackInfo ci) {
        ClientBootstrap.onHudPre();
    }

    /**
     * TAIL runs just before the final return, so the post hook gets the same graphics context
     * vanilla has just drawn into.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void cognixReplay$hudPost(class_332 guiGraphics, class_9779 delta, CallbackInfo ci) {
        ClientBootstrap.onHudPost(guiGraphics);
    }
}
