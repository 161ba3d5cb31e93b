// Stand-in for Minecraft 1.21.1's ServerLinks (class_9782).
package net.minecraft;

import java.util.List;

public record class_9782(List<String> entries) {
    public static final class_9782 field_51977 = new class_9782(List.of()); // EMPTY
}
