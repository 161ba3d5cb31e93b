// Stand-in for Minecraft 1.21.1's BlockHitResult (class_3965): a block hit, or a miss at the end of the ray.
package net.minecraft;

public class class_3965 extends class_239 {
    private final boolean miss;
    private final class_2338 pos;

    public class_3965(class_243 location, class_2338 pos, boolean miss) {
        super(location);
        this.pos = pos;
        this.miss = miss;
    }

    public class_2338 method_17777() { return pos; }

    @Override public class_239.class_240 method_17783() { return miss ? class_240.field_1333 : class_240.field_1332; }
}
