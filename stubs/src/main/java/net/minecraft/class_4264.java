// Stand-in for Minecraft 1.21.1's AbstractButton (class_4264): pressed by a click or Enter/Space, drawn as a plain button.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }

    public abstract void method_25306();

    @Override
    public void method_25348(double mx, double my) { method_25306(); }

    @Override
    public boolean method_25404(int key, int scancode, int mods) {
        if (!field_22763 || !field_22764 || (key != 257 && key != 32 && key != 335)) return false;
        // The real AbstractButton plays its click sound before pressing; this stub plays none.
        method_25306();
        return true;
    }

    @Override
    protected void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick) {
        int x = method_46426(), y = method_46427(), w = field_22758, h = field_22759;
        // Plain filled rectangles stand in for the real button sprites.
        gg.method_25294(x, y, x + w, y + h, field_22763 && method_25367() ? 0xFFFFFFFF : 0xFF000000);
        gg.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, field_22763 ? 0xFF6F6F6F : 0xFF2C2C2C);
        class_327 font = class_310.method_1551().field_1772;
        gg.method_27534(font, method_25369(), x + w / 2, y + (h - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    protected void method_47399(class_6382 output) { method_37021(output); }
}
