/*
 * Mixin generates these getters so other code can read whether a block is being broken, which one,
 * and how far along it is.
 */
package net.dorlevel.replay.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the client game mode's private block-breaking state.
 */
@Mixin(class_636.class)
public interface MultiPlayerGameModeAccessor {

    @Accessor("isDestroying")
    boolean cognixReplay$isDestroying();

    @Accessor("destroyBlockPos")
    class_2338 cognixReplay$destroyBlockPos();

    /**
     * Each call reads the live field, so the value reflects the current tick's state.
     */
    @Accessor("destroyProgress")
    float cognixReplay$destroyProgress();
}
