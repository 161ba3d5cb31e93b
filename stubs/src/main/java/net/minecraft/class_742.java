// Stand-in for Minecraft 1.21.1's AbstractClientPlayer (class_742): a player in the client level (local or remote).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 level, GameProfile profile) { super(level, profile); }
}
