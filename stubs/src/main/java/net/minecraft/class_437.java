// Stand-in for Minecraft 1.21.1's Screen (class_437): widgets, input forwarding, Esc to close, init/rebuild with Fabric's AFTER_INIT.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/**
 * Rebuilding clears children, renderables and focus before init refills them and Fabric's
 * AFTER_INIT fires; widgets go only into those two lists, because, unlike the game's Screen, no
 * narratables list is kept.
 */
public abstract class class_437 extends class_362 implements class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> renderables = new ArrayList<>();
    /** Fabric's Screens.getButtons view: the widgets among the children; adding one adds it to children and renderables. */
    private final List<class_339> buttons = new AbstractList<>() {
        private List<class_339> list() {
            return children.stream().filter(c -> c instanceof class_339).map(c -> (class_339) c).toList();
        }

        @Override
        public class_339 get(int i) { return list().get(i); }

        @Override
        public int size() { return list().size(); }

        @Override
        public void add(int i, class_339 w) { method_37063(w); }

        @Override
        public class_339 remove(int i) {
            class_339 w = list().get(i);
            children.remove(w);
            renderables.remove(w);
            return w;
        }
    };

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }

    /** init(Minecraft, width, height): called by setScreen. */
    public final void method_25423(class_310 mc, int width, int height) {
        field_22787 = mc;
        field_22793 = mc.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_41843() {
        children.clear();
        renderables.clear();
        method_25395(null);
        method_25426();
        ScreenEvents.AFTER_INIT.fire(l -> l.afterInit(field_22787, this, field_22789, field_22790));
    }

    protected void method_25426() {}

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    @Override
    public List<? extends class_364> method_25396() { return children; }

    public List<class_339> fabricButtons() { return buttons; }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        method_25420(gg, mouseX, mouseY, partialTick);
        for (class_4068 r : List.copyOf(renderables)) r.method_25394(gg, mouseX, mouseY, partialTick);
    }

    /** Menu backdrop with no level, a translucent dimming over the world otherwise. */
    public void method_25420(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Flat gradients only: the game instead draws the panorama when there is no level and
        // blurs the menu backdrop, which this stub never does.
        if (field_22787 != null && field_22787.field_1687 == null) gg.method_25296(0, 0, field_22789, field_22790, 0xFF2B2B33, 0xFF141418);
        else gg.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    @Override
    public boolean method_25404(int key, int scancode, int mods) {
        if (key == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return super.method_25404(key, scancode, mods);
    }

    public boolean method_25422() { return true; }

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25421() { return true; }

    public void method_25432() {}

    public void method_25393() {}
}
