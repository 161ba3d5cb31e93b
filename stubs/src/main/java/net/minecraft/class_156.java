// Stand-in for Minecraft 1.21.1's Util (class_156): the platform, whose openFile prints "[open] <path>".
package net.minecraft;

import java.io.File;
import standin.Host;

public class class_156 {
    public static class_158 method_668() { return class_158.LINUX; }

    /** Util.OS: opening a file only reports it, there is no desktop here. */
    public enum class_158 {
        LINUX;

        public void method_672(File file) { Host.print("[open] " + file.getPath()); }
    }
}
