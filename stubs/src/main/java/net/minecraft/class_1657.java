// Stand-in for Minecraft 1.21.1's Player (class_1657): profile, inventory and eye height per pose.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);

    protected class_1657(class_1937 level, GameProfile profile) {
        super(level);
        this.profile = profile;
        method_5826(profile.getId());
    }

    public GameProfile method_7334() { return profile; }
    public class_1661 method_31548() { return inventory; }

    /** displayClientMessage: a server player has no screen of its own here. */
    public void method_7353(class_2561 message, boolean overlay) {}

    @Override
    public float method_5751() {
        return switch (method_18376()) {
            case field_18081 -> 1.27F;
            case field_18077, field_18079, field_18080 -> 0.4F;
            case field_18078 -> 0.2F;
            default -> 1.62F;
        };
    }

    @Override public String typeName() { return "minecraft:player"; }
}
