// Stand-in for Minecraft 1.21.1's Inventory (class_1661): 36 main slots, 4 armor, 1 offhand and the selected hotbar slot.
package net.minecraft;

public class class_1661 {
    public final class_1657 field_7546; // player
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037); // items
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037); // armor
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037); // offhand
    public int field_7545; // selected

    public class_1661(class_1657 player) { this.field_7546 = player; }
}
