// Stand-in for Minecraft 1.21.1's SoundInstance (class_1113): what a playing sound is.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();
    class_3419 method_4774();
    boolean method_4786();
    double method_4784();
    double method_4779();
    double method_4778();

    enum class_1114 { field_5478, field_5476 }
}
