// Stand-in for Minecraft 1.21.1's AbstractContainerEventHandler (class_362): hands input to its children as the game does.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public abstract class class_362 implements class_4069 {
    private class_364 focused;
    private boolean dragging;

    @Override
    public class_364 method_25399() { return focused; }

    @Override
    public void method_25395(class_364 l) {
        if (focused != null) focused.method_25365(false);
        if (l != null) l.method_25365(true);
        focused = l;
    }

    @Override
    public boolean method_25397() { return dragging; }

    @Override
    public void method_25398(boolean d) { dragging = d; }

    private Optional<class_364> childAt(double x, double y) {
        return List.copyOf(method_25396()).stream().filter(l -> l.method_25405(x, y)).findFirst().map(l -> (class_364) l);
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        for (class_364 l : List.copyOf(method_25396())) {
            if (l.method_25402(x, y, button)) {
                method_25395(l);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(x, y, button);
        }
        return childAt(x, y).filter(l -> l.method_25406(x, y, button)).isPresent();
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.method_25403(x, y, button, dx, dy);
    }

    @Override
    public boolean method_25401(double x, double y, double sx, double sy) {
        return childAt(x, y).filter(l -> l.method_25401(x, y, sx, sy)).isPresent();
    }

    @Override
    public boolean method_25404(int key, int scancode, int mods) {
        return focused != null && focused.method_25404(key, scancode, mods);
    }

    @Override
    public boolean method_16803(int key, int scancode, int mods) {
        return focused != null && focused.method_16803(key, scancode, mods);
    }

    @Override
    public boolean method_25400(char c, int mods) { return focused != null && focused.method_25400(c, mods); }
}
