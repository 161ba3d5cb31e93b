// Stand-in for Fabric API's KeyBindingHelper: the KeyMapping constructor already keys the mapping by its code, as in the game.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 key) { return key; }
}
