// Stand-in for Minecraft 1.21.1's ServerPlayer (class_3222): a player on the integrated server, with its connection handler.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 extends class_1657 {
    public class_3244 field_13987; // connection

    public class_3222(class_1937 level, GameProfile profile) { super(level, profile); }
}
