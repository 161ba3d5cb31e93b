// Stand-in for Minecraft 1.21.1's TitleScreen (class_442): a plain backdrop with the game's name and version.
package net.minecraft;

/**
 * Draws only a gradient and text, without the game's panorama, logo image, splash text or menu
 * buttons.
 */
public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Title Screen")); }

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float partialTick) {
        gg.method_25296(0, 0, field_22789, field_22790, 0xFF6A8FC8, 0xFF1F2A3A);
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        super.method_25394(gg, mouseX, mouseY, partialTick);
        gg.method_25300(field_22793, "\u00a7lMINECRAFT", field_22789 / 2, 60, 0xFFFFFFFF);
        gg.method_51433(field_22793, "Minecraft " + field_22787.method_1515(), 2, field_22790 - 10, 0xFFFFFFFF, true);
        String c = "Copyright Mojang AB. Do not distribute!";
        gg.method_51433(field_22793, c, field_22789 - field_22793.method_1727(c) - 2, field_22790 - 10, 0xFFFFFFFF, true);
    }

    @Override
    public boolean method_25422() { return false; }

    @Override
    public boolean method_25421() { return false; }
}
