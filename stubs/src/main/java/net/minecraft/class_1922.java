// Stand-in for Minecraft 1.21.1's BlockGetter (class_1922): block lookup and the block ray cast.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    /** clip: steps along the segment and stops at the first non-air block. */
    default class_3965 method_17742(class_3959 ctx) {
        class_243 a = ctx.method_17750(), b = ctx.method_17747();
        double dx = b.field_1352 - a.field_1352, dy = b.field_1351 - a.field_1351, dz = b.field_1350 - a.field_1350;
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.05));
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = a.field_1352 + dx * t, y = a.field_1351 + dy * t, z = a.field_1350 + dz * t;
            class_2338 pos = class_2338.method_49637(x, y, z);
            if (pos.equals(last)) continue;
            last = pos;
            if (!method_8320(pos).method_26215()) return new class_3965(new class_243(x, y, z), pos, false);
        }
        return new class_3965(b, class_2338.method_49637(b.field_1352, b.field_1351, b.field_1350), true);
    }
}
