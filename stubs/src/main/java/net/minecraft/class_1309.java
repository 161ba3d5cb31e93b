// Stand-in for Minecraft 1.21.1's LivingEntity (class_1309): health, head/body rotation, swing, hurt time, item use and swim amount.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    protected static final int DATA_LIVING_ENTITY_FLAGS = 8, DATA_HEALTH_ID = 9;

    public float field_6241, field_6259;  // yHeadRot, yHeadRotO
    public float field_6283, field_6220;  // yBodyRot, yBodyRotO
    public float field_6251, field_6229;  // attackAnim, oAttackAnim
    public boolean field_6252;            // swinging
    public class_1268 field_6266 = class_1268.field_5808; // swingingArm
    public int field_6235;                // hurtTime
    public final class_8080 field_42108 = new class_8080(); // walkAnimation

    protected class_1799 useItem = class_1799.field_8037;
    protected int useItemRemaining;
    /**
     * Never assigned in this stub, so method_6024 always returns 0.
     */
    private float swimAmount, swimAmountO;

    protected class_1309(class_1937 level) { super(level); }

    @Override
    protected void defineSynchedData(class_2945 data) {
        data.define(DATA_LIVING_ENTITY_FLAGS, class_2945.BYTE, (byte) 0);
        data.define(DATA_HEALTH_ID, class_2945.FLOAT, 20F);
    }

    public float method_6032() { return entityData.get(DATA_HEALTH_ID); }
    public void method_6033(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0F, Math.min(health, method_6063()))); }
    /**
     * Fixed at 20 here; the game reads the max-health attribute.
     */
    public float method_6063() { return 20F; } // getMaxHealth
    public boolean method_29504() { return method_6032() <= 0F; }

    protected void setLivingEntityFlag(int flag, boolean value) {
        byte b = entityData.get(DATA_LIVING_ENTITY_FLAGS);
        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (value ? b | flag : b & ~flag));
    }

    public boolean isUsingItem() { return ((Byte) entityData.get(DATA_LIVING_ENTITY_FLAGS) & 1) != 0; }

    public class_1268 getUsedItemHand() {
        return ((Byte) entityData.get(DATA_LIVING_ENTITY_FLAGS) & 2) != 0 ? class_1268.field_5810 : class_1268.field_5808;
    }

    public boolean method_6115() { return isUsingItem(); }
    public class_1268 method_6058() { return getUsedItemHand(); }
    public int method_6014() { return useItemRemaining; }
    public boolean method_6128() { return getSharedFlag(7); } // isFallFlying

    public float method_6024(float partial) { return swimAmountO + (swimAmount - swimAmountO) * partial; }
}
