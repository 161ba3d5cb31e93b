/*
 * Draws the button by hand instead of using the inherited look. It fills the body, draws four
 * one-pixel strips for the top, bottom, left and right edges, then centres the label on top. The
 * border is gold only when the active flag and the method_25367 check both hold. The label uses
 * the dimmed colour whenever the button is inactive.
 */
package net.dorlevel.replay.voice.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * A button in the same hand-drawn style as {@link CogSlider}: dark body, 1-px border that turns
 * gold on hover, centred label; dimmed while inactive.
 */
public class CogButton extends class_4185 {
    private static final int GOLD = -3163264;
    private static final int BODY = -15131116;
    private static final int BORDER = -12690898;
    private static final int TEXT = -1379610;
    private static final int TEXT_DIM = -8355712;

    public CogButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
        super(x, y, w, h, label, onPress, field_40754);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float partialTicks) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        int border = field_22763 && method_25367() ? GOLD : BORDER;
        context.method_25294(x, y, x + w, y + h, BODY);
        // The four edge strips are drawn after the body fill, so they overwrite its outer ring of
        // pixels.
        context.method_25294(x, y, x + w, y + 1, border);
        context.method_25294(x, y + h - 1, x + w, y + h, border);
        context.method_25294(x, y, x + 1, y + h, border);
        context.method_25294(x + w - 1, y, x + w, y + h, border);
        // The text is centred on x + w / 2. Its top sits (h - 8) / 2 below y, so a 20-pixel-high
        // button puts it 6 pixels down.
        context.method_27534(class_310.method_1551().field_1772, method_25369(),
                x + w / 2, y + (h - 8) / 2, field_22763 ? TEXT : TEXT_DIM);
    }
}
