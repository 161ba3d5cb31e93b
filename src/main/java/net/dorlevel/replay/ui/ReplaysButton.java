package net.dorlevel.replay.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * The main-menu entry: a branded button with the Cognix logo, styled to sit
 * beside the vanilla menu buttons but color-coded (leaf-green accent bar)
 * so it reads as ours. The body, logo and label are all drawn by hand.
 */
public final class ReplaysButton extends class_4185 {

    public ReplaysButton(int x, int y, int w, int h, class_4185.class_4241 onPress) {
        super(x, y, w, h, class_2561.method_43470("Replays"), onPress, field_40754);
    }

    @Override
    protected void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = field_22758, h = field_22759;
        boolean over = method_25367();
        // Gradient body.
        gg.method_25294(x + 1, y + 2, x + w + 1, y + h + 2, 0x40000000); // soft shadow
        gg.method_25296(x, y, x + w, y + h,
                over ? 0xFF20301C : 0xFF16211A,
                over ? 0xFF17271A : 0xFF0E150F);
        gg.method_25294(x, y, x + w, y + 1, 0x22FFFFFF); // top edge catch-light
        gg.method_25294(x, y, x + 3, y + h, 0xFF7EC24B); // accent bar
        // Wash is drawn after the accent bar, so it tints that too.
        if (over) {
            gg.method_25294(x, y, x + w, y + h, 0x1A7EC24B); // hover wash
        }

        class_310 mc = class_310.method_1551();
        // Logo size follows button height: a 20-px button gets a 12-px logo with 4 px above and
        // below.
        int logoSize = h - 8;
        CognixLogo.draw(gg, x + 10, y + 4, logoSize);
        // Label starts 8 px after the logo, and (h - 8) / 2 centres an 8-px text line.
        gg.method_51433(mc.field_1772, over ? "§fReplays" : "§aReplays",
                x + 12 + logoSize + 6, y + (h - 8) / 2, 0xFFEAF2E6, true);
    }
}
