// Stand-in for Minecraft 1.21.1's RandomSource (class_5819): a random number source.
package net.minecraft;

import java.util.Random;

public interface class_5819 {
    static class_5819 method_43047() {
        Random r = new Random();
        return r::nextInt;
    }

    /** nextInt(bound) */
    int method_43048(int bound);
}
