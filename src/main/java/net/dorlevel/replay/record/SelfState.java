/*
 * Snapshots a player's position, rotations, action flags, pose, 41 inventory slots, item-use
 * countdown, swim amount and block-break progress, and turns that snapshot into bytes and back.
 * capture reads a player into a new instance. encode and decode must keep the same field order.
 * lerp blends two decoded frames for playback between samples. apply writes the result onto a
 * living entity, the player inventory, ReplaySession's use-item fields and the level's break
 * overlay.
 */
package net.dorlevel.replay.record;

import io.netty.buffer.Unpooled;

import net.dorlevel.replay.mixin.LivingEntityInvoker;
import net.dorlevel.replay.mixin.MultiPlayerGameModeAccessor;
import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_746;
import net.minecraft.class_9129;

import org.slf4j.LoggerFactory;

public final class SelfState {

   public static final int SELF_ID = 0x534C4601;

   /**
    * Set on the first use-item failure in apply, so that warning is logged once per run and not on
    * every frame.
    */
   private static boolean useItemWarned;

   /**
    * encode, decode and capture all use this slot layout, and apply skips inventory sync for any
    * array of another length.
    */
   private static final int INV_SIZE = 41;

   public double x, y, z;
   public float yRot, xRot;
   public float yHeadRot, yBodyRot;
   public float attackAnim;

   public boolean sprinting, crouching, swinging, usingItem, fallFlying, useOffHand, swingOffHand;
   /**
    * Ordinal of the pose enum, stored as one byte; apply clamps it into range before indexing
    * values().
    */
   public int     pose;

   public int        selectedSlot;
   public class_1799[] inv;

   /**
    * Written as a var-int, unlike the byte and float fields around it.
    */
   public int useItemRemaining;

   /**
    * Negative means no block is being broken; capture only ever stores 0-9, and apply sends stage
    * 10 for any negative value.
    */
   public int  breakStage = -1;
   /**
    * Packed position from method_10063, unpacked with method_10092 in apply; it is left at 0 when
    * no break is in progress.
    */
   public long breakPos;

   public float swimAmount;

   public static SelfState capture(class_1657 player) {
      SelfState s = new SelfState();
      s.x = player.method_23317();
      s.y = player.method_23318();
      s.z = player.method_23321();
      s.yRot     = player.method_36454();
      s.xRot     = player.method_36455();
      s.yHeadRot = player.field_6241;
      s.yBodyRot = player.field_6283;
      s.attackAnim = player.field_6251;
      s.sprinting   = player.method_5624();
      s.crouching   = player.method_18276();
      s.swinging    = player.field_6252;
      s.swingOffHand = player.field_6266 == class_1268.field_5810;
      s.usingItem   = player.method_6115();
      s.useOffHand  = player.method_6058() == class_1268.field_5810;
      s.fallFlying  = player.method_6128();
      s.pose        = player.method_18376().ordinal();

      // Slots 0-35 main inventory, 36 offhand, 37-40 armor
      class_1661 inventory = player.method_31548();
      s.selectedSlot = inventory.field_7545;
      s.inv = new class_1799[INV_SIZE];
      for (int i = 0; i < 36; i++) s.inv[i] = inventory.field_7547.get(i).method_7972();
      s.inv[36] = inventory.field_7544.get(0).method_7972();
      for (int i = 0; i < 4; i++) s.inv[37 + i] = inventory.field_7548.get(i).method_7972();

      s.useItemRemaining = player.method_6014();
      s.swimAmount = player.method_6024(1.0F);

      class_310 mc = class_310.method_1551();
      // Break data is taken only when the game-mode object implements the accessor and reports
      // destroying; otherwise breakStage stays -1 and breakPos stays 0.
      if (mc.field_1761 instanceof MultiPlayerGameModeAccessor gm && gm.cognixReplay$isDestroying()) {
         // The cast truncates and the result is clamped: progress 0.47 gives (int) 4.7 = 4, and
         // progress 1.0 gives 10, which clamps to 9.
         s.breakStage = class_3532.method_15340((int) (gm.cognixReplay$destroyProgress() * 10F), 0, 9);
         s.breakPos   = gm.cognixReplay$destroyBlockPos().method_10063();
      }
      return s;
   }

   /**
    * Order: three doubles, five floats, a flag byte, pose and selected-slot bytes, 41 encoded
    * stacks, a var-int countdown, a break-stage byte, the break-position long and the swim float.
    */
   public byte[] encode() {
      class_9129 buf = NetCodec.buffer(Unpooled.buffer(96));
      // If the codec buffer cannot be built, an empty array is returned, and decode maps it back
      // to a default instance.
      if (buf == null) return new byte[0];
      buf.method_52940(x).method_52940(y).method_52940(z);
      buf.method_52941(yRot).method_52941(xRot).method_52941(yHeadRot).method_52941(yBodyRot);
      buf.method_52941(attackAnim);
      // Seven booleans are packed into one byte; for example, sprinting plus using an item gives 1
      // | 8 = 9.
      int flags = 0;
      if (sprinting)   flags |= 1;
      if (crouching)   flags |= 2;
      if (swinging)    flags |= 4;
      if (usingItem)   flags |= 8;
      if (fallFlying)  flags |= 16;
      if (useOffHand)  flags |= 32;
      if (swingOffHand)flags |= 64;
      buf.method_52997(flags);
      buf.method_52997(pose);
      buf.method_52997(selectedSlot);
      for (int i = 0; i < INV_SIZE; i++) {
         // Null slots are written as the empty stack, so decode always finds 41 entries.
         class_1799.field_49268.encode(buf, inv[i] == null ? class_1799.field_8037 : inv[i]);
      }
      buf.method_10804(useItemRemaining);
      buf.method_52997(breakStage);
      buf.method_52974(breakPos);
      buf.method_52941(swimAmount);

      // The readable bytes are copied out before release, because the buffer must not be read
      // after it is freed.
      byte[] out = new byte[buf.readableBytes()];
      buf.method_52979(out);
      buf.release();
      return out;
   }

   /**
    * Empty or unbufferable input yields a default instance whose inv is null, so apply leaves the
    * inventory alone for it.
    */
   public static SelfState decode(byte[] data) {
      if (data.length == 0) return new SelfState();
      class_9129 buf = NetCodec.buffer(Unpooled.wrappedBuffer(data));
      if (buf == null) return new SelfState();
      SelfState s = new SelfState();
      s.x = buf.readDouble();
      s.y = buf.readDouble();
      s.z = buf.readDouble();
      s.yRot     = buf.readFloat();
      s.xRot     = buf.readFloat();
      s.yHeadRot = buf.readFloat();
      s.yBodyRot = buf.readFloat();
      s.attackAnim = buf.readFloat();
      // readByte is signed, but bit 64 is the highest flag used, so every mask still tests
      // correctly.
      int flags = buf.readByte();
      s.sprinting    = (flags & 1) != 0;
      s.crouching    = (flags & 2) != 0;
      s.swinging     = (flags & 4) != 0;
      s.usingItem    = (flags & 8) != 0;
      s.fallFlying   = (flags & 16) != 0;
      s.useOffHand   = (flags & 32) != 0;
      s.swingOffHand = (flags & 64) != 0;
      s.pose = buf.readByte();
      s.selectedSlot = buf.readByte();
      s.inv = new class_1799[INV_SIZE];
      for (int i = 0; i < INV_SIZE; i++) {
         s.inv[i] = class_1799.field_49268.decode(buf);
      }
      s.useItemRemaining = buf.method_10816();
      // A stored -1 round-trips because the signed byte read sign-extends back to -1.
      s.breakStage = buf.readByte();
      s.breakPos   = buf.readLong();
      // swimAmount may be missing at the end of the data
      s.swimAmount = buf.readableBytes() >= 4 ? buf.readFloat() : 0F;
      return s;
   }

   /**
    * Position is linear: a.x = 10, b.x = 14 and t = 0.25 give 11. Yaw, head yaw and body yaw use
    * method_17821, while pitch, attack animation and swim use method_16439.
    */
   public static SelfState lerp(SelfState a, SelfState b, float t) {
      SelfState s = new SelfState();
      s.x = a.x + (b.x - a.x) * t;
      s.y = a.y + (b.y - a.y) * t;
      s.z = a.z + (b.z - a.z) * t;
      s.yRot     = class_3532.method_17821(t, a.yRot, b.yRot);
      s.xRot     = class_3532.method_16439(t, a.xRot, b.xRot);
      s.yHeadRot = class_3532.method_17821(t, a.yHeadRot, b.yHeadRot);
      s.yBodyRot = class_3532.method_17821(t, a.yBodyRot, b.yBodyRot);
      s.attackAnim = class_3532.method_16439(t, a.attackAnim, b.attackAnim);
      // Discrete state is taken from the nearer of the two frames
      SelfState near = t < 0.5F ? a : b;
      s.sprinting    = near.sprinting;
      s.crouching    = near.crouching;
      s.swinging     = near.swinging;
      s.swingOffHand = near.swingOffHand;
      s.usingItem    = near.usingItem;
      s.fallFlying   = near.fallFlying;
      s.useOffHand   = near.useOffHand;
      s.pose         = near.pose;
      s.selectedSlot = near.selectedSlot;
      s.inv          = near.inv;
      s.useItemRemaining = near.useItemRemaining;
      s.breakStage   = near.breakStage;
      s.breakPos     = near.breakPos;
      s.swimAmount   = class_3532.method_16439(t, a.swimAmount, b.swimAmount);
      return s;
   }

   /**
    * The paired fields are first loaded with the entity's current position, rotations and attack
    * animation, so they hold the previous frame's values before the new ones are set.
    */
   public void apply(class_1309 target) {
      // Measured before the move, for the walk-animation speed at the end.
      double dx = x - target.method_23317();
      double dz = z - target.method_23321();

      target.field_6038 = target.field_6014 = target.method_23317();
      target.field_5971 = target.field_6036 = target.method_23318();
      target.field_5989 = target.field_5969 = target.method_23321();
      target.field_5982 = target.method_36454();
      target.field_6004 = target.method_36455();
      target.field_6259 = target.field_6241;
      target.field_6220 = target.field_6283;
      target.field_6229 = target.field_6251;

      target.method_5814(x, y, z);
      target.method_36456(yRot);
      target.method_36457(xRot);
      target.field_6241 = yHeadRot;
      target.field_6283 = yBodyRot;

      target.method_5728(sprinting);
      // An out-of-range ordinal such as 99 clamps to the last pose, and any throw from setting the
      // pose is ignored.
      try { target.method_18380(class_4050.values()[class_3532.method_15340(pose, 0, class_4050.values().length - 1)]); } catch (Throwable ignored) {}

      target.method_5660(crouching);
      target.field_6252 = swinging;
      target.field_6266 = swingOffHand ? class_1268.field_5810 : class_1268.field_5808;
      target.field_6251 = attackAnim;

      LivingEntityInvoker swimInvoker = (LivingEntityInvoker) target;
      swimInvoker.cognixReplay$setSwimAmountO(target.method_6024(1.0F));
      swimInvoker.cognixReplay$setSwimAmount(swimAmount);

      // Counts down by one on each apply call while positive, and never goes below zero here.
      if (target.field_6235 > 0) target.field_6235--;

      if (target instanceof class_1657 player) {
         if (inv != null && inv.length == INV_SIZE) {
            class_1661 inventory = player.method_31548();
            for (int i = 0; i < 36; i++) setIfChanged(inventory.field_7547, i, inv[i]);
                                         setIfChanged(inventory.field_7544, 0, inv[36]);
            for (int i = 0; i < 4; i++)  setIfChanged(inventory.field_7548, i, inv[37 + i]);
            // The selected slot is clamped to the hotbar range, so 12 becomes 8.
            inventory.field_7545 = class_3532.method_15340(selectedSlot, 0, 8);
         }
      }

      class_1268 hand = useOffHand ? class_1268.field_5810 : class_1268.field_5808;
      LivingEntityInvoker use = (LivingEntityInvoker) target;
      try {
         if (usingItem) {
            // The offhand uses slot 36; otherwise the selected main slot is used, and an
            // out-of-range slot gives null, which becomes the empty stack.
            class_1799 useStack = useOffHand ? inv[36]
                  : (selectedSlot >= 0 && selectedSlot < 36 ? inv[selectedSlot] : null);
            if (useStack == null || useStack.method_7960()) useStack = class_1799.field_8037;
            use.cognixReplay$setUseItem(useStack);
            // A recorded 0 while usingItem is true becomes 1.
            use.cognixReplay$setUseItemRemaining(useItemRemaining > 0 ? useItemRemaining : 1);
            ReplaySession.selfUsing = !useStack.method_7960();
            ReplaySession.selfUseHand = hand;
         } else {
            use.cognixReplay$setUseItem(class_1799.field_8037);
            use.cognixReplay$setUseItemRemaining(0);
            ReplaySession.selfUsing  = false;
            ReplaySession.selfUseHand = null;
         }
      } catch (Throwable t) {
         if (!useItemWarned) {
            useItemWarned = true;
            LoggerFactory.getLogger("CognixStudio/Play")
                  .warn("use-item pose failed", t);
         }
      }

      // Stage 10 clears the break overlay
      class_310 mc = class_310.method_1551();
      if (mc.field_1769 != null && mc.field_1724 != null) {
         // The break overlay is keyed by the client player's entity id, whatever the target is.
         int breakerId = mc.field_1724.method_5628();
         mc.field_1769.method_8569(breakerId, class_2338.method_10092(breakPos),
               breakStage >= 0 ? breakStage : 10);
      }

      // Horizontal distance moved this frame: dx 0.15 and dz 0.2 give 0.25, and 0.25 * 4 = 1.0,
      // which is the cap.
      float speed = (float) Math.sqrt(dx * dx + dz * dz);
      target.field_42108.method_48568(Math.min(speed * 4F, 1F), 0.4F);

      // Each pair is shifted, then eased halfway toward the current pitch or yaw; for example, 10
      // with a pitch of 30 becomes 20.
      if (target instanceof class_746 lp) {
         lp.field_3914 = lp.field_3916;
         lp.field_3931 = lp.field_3932;
         lp.field_3916 += (lp.method_36455() - lp.field_3916) * 0.5F;
         lp.field_3932 += (lp.method_36454() - lp.field_3932) * 0.5F;
      }
   }

   private static class_1799 safe(class_1799 stack) {
      return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_7972();
   }

   /**
    * The slot is replaced only when method_7973 reports a difference, and null or empty wanted
    * stacks are stored as the empty constant.
    */
   private static void setIfChanged(class_2371<class_1799> list, int i, class_1799 want) {
      class_1799 wanted = safe(want);
      if (!class_1799.method_7973(list.get(i), wanted)) list.set(i, wanted);
   }
}
