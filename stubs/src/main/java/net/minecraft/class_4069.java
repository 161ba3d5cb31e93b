// Stand-in for Minecraft 1.21.1's ContainerEventHandler (class_4069): a listener with children and a focused one.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();

    class_364 method_25399();

    void method_25395(class_364 focused);

    boolean method_25397();

    void method_25398(boolean dragging);
}
