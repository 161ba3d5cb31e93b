package net.dorlevel.replay.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Write access to private living-entity state: the living-entity flags, item-use state
 * and swim amounts.
 */
@Mixin(class_1309.class)
public interface LivingEntityInvoker {

    /**
     * Calls the private method itself, so it keeps whatever logic that method has.
     */
    @Invoker("setLivingEntityFlag")
    void cognixReplay$setLivingEntityFlag(int flag, boolean value);

    // Item-use state.
    @Accessor("useItemRemaining")
    void cognixReplay$setUseItemRemaining(int value);

    /**
     * Accessor setters write the private field directly, with no vanilla setter logic.
     */
    @Accessor("useItem")
    void cognixReplay$setUseItem(class_1799 stack);

    // Swim animation amounts (current and previous tick).
    @Accessor("swimAmount")
    void cognixReplay$setSwimAmount(float value);

    /**
     * This is the previous tick's value, used for interpolation between ticks.
     */
    @Accessor("swimAmountO")
    void cognixReplay$setSwimAmountO(float value);
}
