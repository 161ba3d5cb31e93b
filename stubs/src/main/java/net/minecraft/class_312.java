// Stand-in for Minecraft 1.21.1's MouseHandler (class_312): cursor and buttons for screens, accumulated look turning the player.
package net.minecraft;

public class class_312 {
    private final class_310 field_1779;
    private double field_1789;
    private double field_1787;
    /** Cursor position in GUI pixels (xpos, ypos). */
    public double field_1795;
    public double field_1794;
    private int activeButton = -1;
    private boolean mouseGrabbed;

    public class_312(class_310 mc) { this.field_1779 = mc; }

    public boolean method_1613() { return mouseGrabbed; }

    /** grabMouse / releaseMouse: grabbed while no screen is open; releasing puts the cursor mid-window. */
    public void setGrabbed(boolean grab) {
        if (mouseGrabbed && !grab) {
            field_1795 = class_1041.WIDTH / 2.0;
            field_1794 = class_1041.HEIGHT / 2.0;
        }
        mouseGrabbed = grab;
    }

    /** A relative mouse move: turns the view when grabbed, else moves the cursor. */
    public void onMove(double dx, double dy) {
        if (mouseGrabbed) {
            field_1789 += dx;
            field_1787 += dy;
        } else {
            moveTo(field_1795 + dx, field_1794 + dy);
        }
    }

    public void moveTo(double x, double y) {
        double dx = x - field_1795, dy = y - field_1794;
        field_1795 = x;
        field_1794 = y;
        class_437 s = field_1779.field_1755;
        if (s == null || mouseGrabbed) return;
        s.method_16014(x, y);
        if (activeButton != -1) s.method_25403(x, y, activeButton, dx, dy);
    }

    public void onPress(double x, double y, int button, boolean press) {
        moveTo(x, y);
        activeButton = press ? button : -1;
        class_437 s = field_1779.field_1755;
        if (s == null || mouseGrabbed) return;
        if (press) s.method_25402(x, y, button);
        else s.method_25406(x, y, button);
    }

    public void onScroll(double x, double y, double amount) {
        moveTo(x, y);
        class_437 s = field_1779.field_1755;
        if (s != null && !mouseGrabbed) s.method_25401(x, y, 0, amount);
    }

    /** Once a frame: apply the look accumulated since the last one. */
    public void handleAccumulatedMovement(double movementTime) {
        if (method_1613() && field_1779.method_1569()) turnPlayer(movementTime);
        field_1789 = 0;
        field_1787 = 0;
    }

    private void turnPlayer(double movementTime) {
        double s = field_1779.field_1690.method_42495().method_41753() * 0.6 + 0.2;
        double f = s * s * s * 8.0;
        double dx = field_1789 * f, dy = field_1787 * f;
        field_1789 = 0;
        field_1787 = 0;
        int invert = field_1779.field_1690.method_42438().method_41753() ? -1 : 1;
        class_746 p = field_1779.field_1724;
        if (p != null) p.method_5872(dx, dy * invert);
    }
}
