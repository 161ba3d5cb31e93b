/*
 * Records sounds heard during a recording and plays them back from those records. onSound returns
 * early while a replay is active, when no engine is recording, for two excluded categories, or
 * when method_4786 is true. Otherwise it packs the sound id, category ordinal, position, volume
 * and pitch and offers them to the engine under SOUND_ID. play reads the same order back and
 * starts a new sound instance.
 */
package net.dorlevel.replay.record;

import io.netty.buffer.Unpooled;

import net.dorlevel.replay.CognixStudio;
import net.dorlevel.replay.mixin.AbstractSoundInstanceAccessor;
import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SoundCapture {

   public static final int SOUND_ID = 0x534E4401;

   private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/Snd");

   /**
    * Volatile, so other threads see the current value; it is true only while play is starting a
    * sound.
    */
   public static volatile boolean replaying = false;

   private SoundCapture() { }

   public static void onSound(class_1113 sound) {
      if (sound == null || ReplaySession.isActive()) return;
      RecordingEngine eng = CognixStudio.engine();
      if (eng == null || !eng.isRecording()) return;
      class_3419 src = sound.method_4774();
      if (src == class_3419.field_15253 || src == class_3419.field_15247) return;
      if (sound.method_4786()) return;

      // The defaults of 1 are kept when the sound does not implement the accessor.
      float vol = 1.0F, pitch = 1.0F;
      if (sound instanceof AbstractSoundInstanceAccessor acc) {
         vol   = acc.cognixReplay$getVolume();
         pitch = acc.cognixReplay$getPitch();
      }

      // Encoding failures drop the sound silently, with no log entry.
      try {
         class_2540 buf = new class_2540(Unpooled.buffer(48));
         buf.method_10812(sound.method_4775());
         buf.method_10804(src.ordinal());
         buf.method_52940(sound.method_4784()).method_52940(sound.method_4779()).method_52940(sound.method_4778());
         buf.method_52941(vol).method_52941(pitch);

         byte[] data = new byte[buf.readableBytes()];
         buf.method_52979(data);
         buf.release();
         eng.offer(SOUND_ID, data);
      } catch (Throwable ignored) {
      }
   }

   public static void play(byte[] data) {
      try {
         class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
         class_2960 loc = buf.method_10810();
         // The category is read by ordinal, so an out-of-range value throws and is logged by the
         // outer catch.
         class_3419 src = class_3419.values()[buf.method_10816()];
         double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
         float vol = buf.readFloat(), pitch = buf.readFloat();

         replaying = true;
         try {
            class_310.method_1551().method_1483().method_4873(new class_1109(
                  loc, src, vol, pitch, class_5819.method_43047(), false, 0,
                  class_1113.class_1114.field_5476, x, y, z, false));
         } finally {
            // Reset in finally, so the flag cannot stay true if starting the sound throws.
            replaying = false;
         }
      } catch (Throwable t) {
         LOG.warn("sound play failed", t);
      }
   }
}
