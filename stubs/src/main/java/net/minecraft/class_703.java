// Stand-in for Minecraft 1.21.1's Particle (class_703): position, velocity and age; it dies when its lifetime is over.
package net.minecraft;

public abstract class class_703 {
    public final class_2394 options;
    public double x, y, z, xd, yd, zd;
    public int age, lifetime = 20;

    protected class_703(class_2394 options, double x, double y, double z, double xd, double yd, double zd) {
        this.options = options;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** tick: moves by its velocity; false once it has aged out. */
    public boolean method_3070() {
        x += xd;
        y += yd;
        z += zd;
        return ++age < lifetime;
    }
}
