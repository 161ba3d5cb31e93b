/*
 * Draws a horizontal slider and keeps its position as a fraction 0..1 of the track, mapping it to
 * a real value in [min,max] for the label and the setter. The constructor normalises the starting
 * value. Each left-button press inside the widget, and each left-button drag, recomputes the
 * fraction from the mouse x, refreshes the label, then passes the real value to the setter.
 * Rendering reads the same fraction to size the fill and place the handle.
 */
package net.dorlevel.replay.voice.client;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A thin styled slider that maps a double range [min,max] onto its track and
 * writes back through the supplied setter on every change.
 */
public final class CogSlider extends class_339 {
    private static final int GOLD = -3163264;
    private static final int TRACK = -15131116;
    private static final int BORDER = -12690898;
    private static final int FILL = -13350625;
    private static final int TEXT = -1379610;

    private final String name;
    private final double min;
    private final double max;
    private final Consumer<Double> setter;
    private final boolean showInt;
    private double value;

    public CogSlider(int x, int y, int w, int h, String name, double val, double min, double max,
              Consumer<Double> setter, boolean showInt) {
        super(x, y, w, h, class_2561.method_43473());
        this.name = name;
        this.min = min;
        this.max = max;
        this.setter = setter;
        this.showInt = showInt;
        // Stored normalised: with min 0, max 2 and val 0.5 this is 0.25, and a starting value
        // outside the range clamps to 0 or 1.
        this.value = clamp01((val - min) / (max - min));
        updateMessage();
    }

    private double real() {
        // Inverse of the constructor's mapping: fraction 0.25 over [0,2] gives 0.5.
        return min + value * (max - min);
    }

    private void updateMessage() {
        double r = real();
        // showInt rounds only the label; the setter still receives the unrounded real value.
        String v = showInt ? String.valueOf((int) Math.round(r)) : String.format("%.3f", r);
        method_25355(class_2561.method_43470("§7" + name + ": §f" + v));
    }

    private void setFromMouse(double mouseX) {
        // Fraction of the widget width left of the cursor, so dragging past either edge pins the
        // value at min or max.
        value = clamp01((mouseX - method_46426()) / method_25368());
        updateMessage();
        setter.accept(real());
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && field_22764 && button == 0 && method_25361(mouseX, mouseY)) {
            setFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Unlike a press, a drag is not checked against the widget bounds, so it keeps updating
        // after the cursor leaves.
        if (field_22763 && field_22764 && button == 0) {
            setFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float partialTicks) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        boolean hov = method_25367();
        context.method_25294(x, y, x + w, y + h, TRACK);
        context.method_25294(x, y, x + (int) (w * value), y + h, FILL);
        int border = hov ? GOLD : BORDER;
        context.method_25294(x, y, x + w, y + 1, border);
        context.method_25294(x, y + h - 1, x + w, y + h, border);
        context.method_25294(x, y, x + 1, y + h, border);
        context.method_25294(x + w - 1, y, x + w, y + h, border);
        // The 3-pixel handle sits one pixel left of the fill edge and stays between the side
        // borders: for w 100, value 0.5 gives x+49, value 1 gives x+97, and value 0 gives x+1.
        int hx = x + Math.max(1, Math.min(w - 3, (int) (w * value) - 1));
        context.method_25294(hx, y, hx + 3, y + h, GOLD);
        context.method_27534(class_310.method_1551().field_1772, method_25369(),
                x + w / 2, y + (h - 8) / 2, TEXT);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }
}
