// Stand-in for Minecraft 1.21.1's Gui (class_329): the in-game HUD, here just the first-person crosshair.
package net.minecraft;

public class class_329 {
    /** One exit only: mixins inject at its TAIL. */
    public void render(class_332 gg, class_9779 deltaTracker) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.method_31044().method_31034()) {
            int cx = mc.method_22683().method_4486() / 2, cy = mc.method_22683().method_4502() / 2;
            gg.method_25294(cx - 4, cy, cx + 5, cy + 1, 0xFFFFFFFF);
            gg.method_25294(cx, cy - 4, cx + 1, cy + 5, 0xFFFFFFFF);
        }
    }
}
