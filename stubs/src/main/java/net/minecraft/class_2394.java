// Stand-in for Minecraft 1.21.1's ParticleOptions (class_2394): what kind of particle to make (see class_2398).
package net.minecraft;

public interface class_2394 {
    /** The particle type id, e.g. "minecraft:flame". */
    String typeName();
}
