// Stand-in for Minecraft 1.21.1's DeltaTracker (class_9779): the frame's partial tick.
package net.minecraft;

public interface class_9779 {
    float method_60637(boolean runsNormally);
}
