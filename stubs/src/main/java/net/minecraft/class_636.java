// Stand-in for Minecraft 1.21.1's MultiPlayerGameMode (class_636): the local player breaking a block, with crack progress.
package net.minecraft;

import standin.World;

/**
 * Nothing is sent to a server and no game mode is checked: the host's per-tick progress alone
 * decides when the block is removed locally and reported through World.playerBrokeBlock.
 */
public class class_636 {
    private final class_310 minecraft;
    private final class_634 connection;
    private boolean isDestroying;
    private class_2338 destroyBlockPos = new class_2338(-1, -1, -1);
    private float destroyProgress;
    private int destroyTicks;

    public class_636(class_310 minecraft, class_634 connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** startDestroyBlock */
    public boolean method_2910(class_2338 pos, class_2350 side) {
        if (minecraft.field_1687.method_8320(pos).method_26215()) return false;
        isDestroying = true;
        destroyBlockPos = pos;
        destroyProgress = 0F;
        destroyTicks = 0;
        minecraft.field_1769.method_8569(minecraft.field_1724.method_5628(), pos, -1);
        return true;
    }

    /** continueDestroyBlock, one tick of attack held on the block; the progress per tick is given by the host. */
    public boolean method_2902(class_2338 pos, class_2350 side, float progressPerTick) {
        if (!isDestroying || !pos.equals(destroyBlockPos)) return method_2910(pos, side);
        class_746 player = minecraft.field_1724;
        destroyProgress += progressPerTick;
        destroyTicks++;
        minecraft.field_1713.crack(pos, side);
        player.field_6252 = true;
        player.field_6229 = player.field_6251;
        player.field_6251 = destroyTicks % 6 / 6F;
        if (destroyProgress >= 1F) {
            isDestroying = false;
            destroyProgress = 0F;
            destroyTicks = 0;
            player.field_6252 = false;
            player.field_6251 = 0F;
            minecraft.field_1769.method_8569(player.method_5628(), pos, -1);
            method_2899(pos);
            return true;
        }
        minecraft.field_1769.method_8569(player.method_5628(), pos, (int) (destroyProgress * 10F));
        return true;
    }

    /** stopDestroyBlock */
    public void method_2925() {
        if (isDestroying && minecraft.field_1724 != null) minecraft.field_1769.method_8569(minecraft.field_1724.method_5628(), destroyBlockPos, -1);
        isDestroying = false;
        destroyProgress = 0F;
        if (minecraft.field_1724 != null) minecraft.field_1724.field_6252 = false;
    }

    /** destroyBlock: the break effects and the block removal on the client, then the server is told. */
    public boolean method_2899(class_2338 pos) {
        class_2680 state = minecraft.field_1687.method_8320(pos);
        if (state.method_26215()) return false;
        minecraft.field_1713.destroy(pos, state);
        World.playSound(state.method_26204().breakSound(), class_3419.field_15245, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5, 1F, 0.8F);
        minecraft.field_1687.method_8652(pos, class_2248.air(), 11);
        World.playerBrokeBlock(pos);
        return true;
    }
}
