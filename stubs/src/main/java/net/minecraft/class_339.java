// Stand-in for Minecraft 1.21.1's AbstractWidget (class_339): a positioned, hoverable, clickable widget.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    private int x, y;
    protected int field_22758, field_22759;
    private class_2561 message;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public final void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        if (!field_22764) return;
        field_22762 = gg.containsPointInScissor(mouseX, mouseY) && inBounds(mouseX, mouseY);
        // Unlike the real AbstractWidget, render does no tooltip handling after drawing.
        method_48579(gg, mouseX, mouseY, partialTick);
    }

    protected abstract void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick);

    protected abstract void method_47399(class_6382 output);

    /**
     * Adds nothing here, while the real default narration adds the widget's title.
     */
    protected void method_37021(class_6382 output) {}

    @Override
    public int method_46426() { return x; }

    @Override
    public int method_46427() { return y; }

    @Override
    public int method_25368() { return field_22758; }

    @Override
    public int method_25364() { return field_22759; }

    public class_2561 method_25369() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }

    public boolean method_25367() { return field_22762 || focused; }

    private boolean inBounds(double mx, double my) {
        return mx >= x && my >= y && mx < x + field_22758 && my < y + field_22759;
    }

    protected boolean method_25361(double mx, double my) { return field_22763 && field_22764 && inBounds(mx, my); }

    @Override
    public boolean method_25405(double mx, double my) { return method_25361(mx, my); }

    protected boolean method_25351(int button) { return button == 0; }

    public void method_25348(double mx, double my) {}

    public void method_25357(double mx, double my) {}

    protected void method_25349(double mx, double my, double dx, double dy) {}

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (field_22763 && field_22764 && method_25351(button) && method_25361(mx, my)) {
            // The real widget plays its click sound before onClick; this stub plays none.
            method_25348(mx, my);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (!method_25351(button)) return false;
        method_25357(mx, my);
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (!method_25351(button)) return false;
        method_25349(mx, my, dx, dy);
        return true;
    }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }
}
