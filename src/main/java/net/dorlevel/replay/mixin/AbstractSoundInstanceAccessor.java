/*
 * Mixin generates both getters to read these normally private fields directly from any sound
 * instance.
 */
package net.dorlevel.replay.mixin;

import net.minecraft.class_1102;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a sound instance's volume/pitch.
 */
@Mixin(class_1102.class)
public interface AbstractSoundInstanceAccessor {

    /**
     * Returns the stored field value as is.
     */
    @Accessor("volume")
    float cognixReplay$getVolume();

    @Accessor("pitch")
    float cognixReplay$getPitch();
}
