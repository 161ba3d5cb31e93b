// Stand-in for Minecraft 1.21.1's ParticleEngine (class_702): keeps the live particles it made; block crack and destroy effects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_702 {
    private final List<class_703> particles = new ArrayList<>();

    public class_703 createParticle(class_2394 options, double x, double y, double z, double xd, double yd, double zd) {
        return add(new class_703(options, x, y, z, xd, yd, zd) {});
    }

    public class_703 method_3056(class_2394 options, double x, double y, double z, double xd, double yd, double zd) {
        return createParticle(options, x, y, z, xd, yd, zd);
    }

    /** crack: one block particle on the given face of the block being broken. */
    public void crack(class_2338 pos, class_2350 side) {
        class_638 level = class_310.method_1551().field_1687;
        class_2680 state = level == null ? class_2248.air() : level.method_8320(pos);
        if (state.method_26215()) return;
        double x = pos.method_10263() + 0.5 + side.dx * 0.6;
        double y = pos.method_10264() + 0.5 + side.dy * 0.6;
        double z = pos.method_10260() + 0.5 + side.dz * 0.6;
        add(new class_703(class_2398.block(state), x, y, z, 0, 0, 0) {});
    }

    public void method_3054(class_2338 pos, class_2350 side) { crack(pos, side); }

    /** destroy: 4x4x4 block particles spread over the block, moving out from its centre, as in the game. */
    public void destroy(class_2338 pos, class_2680 state) {
        if (state.method_26215()) return;
        class_2394 opts = class_2398.block(state);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    double fx = (i + 0.5) / 4, fy = (j + 0.5) / 4, fz = (k + 0.5) / 4;
                    add(new class_703(opts, pos.method_10263() + fx, pos.method_10264() + fy, pos.method_10260() + fz,
                            (fx - 0.5) * 0.1, (fy - 0.5) * 0.1, (fz - 0.5) * 0.1) {});
                }
            }
        }
    }

    public void method_3046(class_2338 pos, class_2680 state) { destroy(pos, state); }

    /** tick: ages the particles and drops the dead ones. */
    public synchronized void method_3057() { particles.removeIf(p -> !p.method_3070()); }

    private synchronized class_703 add(class_703 p) {
        particles.add(p);
        return p;
    }

    /** Host: the live particles. */
    public synchronized List<class_703> particles() { return new ArrayList<>(particles); }

    /** clearParticles */
    public synchronized void method_3055() { particles.clear(); }
}
