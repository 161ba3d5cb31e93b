// Stand-in for Minecraft 1.21.1's LocalPlayer (class_746): the client's own player; its messages print as [chat] lines.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import standin.Host;

public class class_746 extends class_742 {
    public float field_3914, field_3916; // xBobO, xBob
    public float field_3931, field_3932; // yBobO, yBob

    public class_746(class_638 level, GameProfile profile) { super(level, profile); }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        Host.print("[chat] " + message.getString().replaceAll("§.", ""));
    }
}
