// Stand-in for Minecraft 1.21.1's ClientboundLevelParticlesPacket (class_2675).
package net.minecraft;

public record class_2675(class_2394 options, double x, double y, double z, float xDist, float yDist, float zDist,
                         float maxSpeed, int count) implements class_2596<class_2602> {
    public class_2675(class_9129 b) {
        this(class_2398.field_48456.decode(b), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(),
                b.readFloat(), b.readFloat(), b.readInt());
    }

    /**
     * The game writes a limiter flag first and particle options last; this writes the options
     * first and has no flag.
     */
    @Override public void write(class_9129 b) {
        class_2398.field_48456.encode(b, options);
        b.method_52940(x).method_52940(y).method_52940(z).method_52941(xDist).method_52941(yDist).method_52941(zDist);
        b.method_52941(maxSpeed).method_53002(count);
    }

    @Override public void method_11054(class_2602 l) { l.handleParticleEvent(this); }
}
