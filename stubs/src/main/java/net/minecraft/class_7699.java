// Stand-in for Minecraft 1.21.1's FeatureFlagSet (class_7699).
package net.minecraft;

public final class class_7699 {
    final long mask;

    class_7699(long mask) { this.mask = mask; }
}
