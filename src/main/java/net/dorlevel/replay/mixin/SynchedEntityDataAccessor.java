package net.dorlevel.replay.mixin;

import net.minecraft.class_2945;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the synched entity data's backing {@code itemsById} array.
 */
@Mixin(class_2945.class)
public interface SynchedEntityDataAccessor {

    /**
     * Returns the live backing array, so changing an element changes the entity's data.
     */
    @Accessor("itemsById")
    class_2945.class_2946<?>[] cognixReplay$itemsById();
}
