// Stand-in for Minecraft 1.21.1's ClipContext (class_3959): a ray from one point to another.
package net.minecraft;

public class class_3959 {
    private final class_243 from, to;
    private final class_3960 block;
    private final class_242 fluid;
    private final class_1297 entity;

    public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public class_243 method_17750() { return from; }
    public class_243 method_17747() { return to; }

    public enum class_3960 {
        field_17558 // COLLIDER
    }

    public enum class_242 {
        field_1348 // NONE
    }
}
