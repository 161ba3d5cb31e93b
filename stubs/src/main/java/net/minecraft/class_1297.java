// Stand-in for Minecraft 1.21.1's Entity (class_1297): id, UUID, position and rotation (with previous values), pose and shared flags.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final int DATA_SHARED_FLAGS = 0, DATA_POSE = 6;

    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_1937 level;
    private double x, y, z;
    private float yRot, xRot;
    private class_5529 removalReason;
    protected final class_2945 entityData = new class_2945(10);

    public double field_6014, field_6036, field_5969; // xo, yo, zo
    public double field_6038, field_5971, field_5989; // xOld, yOld, zOld
    public float field_5982, field_6004;               // yRotO, xRotO

    protected class_1297(class_1937 level) {
        this.level = level;
        entityData.define(DATA_SHARED_FLAGS, class_2945.BYTE, (byte) 0);
        entityData.define(DATA_POSE, class_2945.POSE, class_4050.field_18076);
        defineSynchedData(entityData);
    }

    protected void defineSynchedData(class_2945 data) {}

    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public class_1937 method_37908() { return level; }
    public MinecraftServer method_5682() { return level == null ? null : level.method_8503(); }
    public class_2945 method_5841() { return entityData; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public float method_36454() { return yRot; }
    public float method_36455() { return xRot; }
    public void method_36456(float yRot) { this.yRot = yRot; }
    public void method_36457(float xRot) { this.xRot = xRot; }
    /**
     * Only stores the coordinates; the game's setPos also rebuilds the bounding box.
     */
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /** moveTo: position and rotation, with the previous values set to the same. */
    public void method_5808(double x, double y, double z, float yRot, float xRot) {
        method_5814(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        method_22862();
    }

    /** setOldPosAndRot */
    public void method_22862() {
        field_6038 = field_6014 = x;
        field_5971 = field_6036 = y;
        field_5989 = field_5969 = z;
        field_5982 = yRot;
        field_6004 = xRot;
    }

    /** turn: mouse movement, 0.15 degrees per unit as in the game. */
    public void method_5872(double dYRot, double dXRot) {
        // Same clamping as the game, which also notifies any vehicle of the turn.
        float fx = (float) dXRot * 0.15F, fy = (float) dYRot * 0.15F;
        xRot = Math.max(-90F, Math.min(90F, xRot + fx));
        yRot += fy;
        field_6004 = Math.max(-90F, Math.min(90F, field_6004 + fx));
        field_5982 += fy;
    }

    /**
     * Fixed at 0 here, where the game takes eye height from the dimensions for the pose, so
     * method_23320 gives the feet height unless overridden.
     */
    public float method_5751() { return 0F; }
    public double method_23320() { return y + method_5751(); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public class_4050 method_18376() { return entityData.get(DATA_POSE); }
    public void method_18380(class_4050 pose) { entityData.set(DATA_POSE, pose); }
    public boolean method_18276() { return method_18376() == class_4050.field_18081; }

    protected boolean getSharedFlag(int bit) { return ((Byte) entityData.get(DATA_SHARED_FLAGS) & 1 << bit) != 0; }

    protected void setSharedFlag(int bit, boolean on) {
        byte b = entityData.get(DATA_SHARED_FLAGS);
        entityData.set(DATA_SHARED_FLAGS, (byte) (on ? b | 1 << bit : b & ~(1 << bit)));
    }

    public boolean method_5715() { return getSharedFlag(1); }          // isShiftKeyDown
    public void method_5660(boolean down) { setSharedFlag(1, down); }  // setShiftKeyDown
    public boolean method_5624() { return getSharedFlag(3); }          // isSprinting
    public void method_5728(boolean on) { setSharedFlag(3, on); }      // setSprinting

    /**
     * Only stores the reason; the game also informs the level callback and dismounts passengers.
     */
    public void method_31745(class_5529 reason) { removalReason = reason; } // setRemoved

    /** Host: the entity type id. */
    public String typeName() { return "minecraft:entity"; }

    /** RemovalReason */
    public enum class_5529 {
        field_26998, // KILLED
        field_26999, // DISCARDED
        field_27000, // UNLOADED_TO_CHUNK
        field_27001, // UNLOADED_WITH_PLAYER
        field_27002  // CHANGED_DIMENSION
    }
}
