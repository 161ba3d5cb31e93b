// Stand-in for Minecraft 1.21.1's Window (class_1041): a fixed 640x360 GUI at scale 1.
package net.minecraft;

public final class class_1041 {
    public static final int WIDTH = 640, HEIGHT = 360;

    public int method_4486() { return WIDTH; }

    public int method_4502() { return HEIGHT; }

    public double method_4495() { return 1.0; }
}
