// Stand-in for Minecraft 1.21.1's Component (class_2561): literal text (legacy § codes are kept in the string).
package net.minecraft;

public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String text) { return new class_5250(text); }

    static class_5250 method_43473() { return new class_5250(""); }
}
