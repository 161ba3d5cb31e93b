// Stand-in for Minecraft 1.21.1's ReceivingLevelScreen (class_434): "Loading terrain..." while a level arrives.
package net.minecraft;

public class class_434 extends class_437 {
    /**
     * Takes no arrival check, so unlike the real screen it never closes itself.
     */
    public class_434() { super(class_2561.method_43470("Loading terrain...")); }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        super.method_25394(gg, mouseX, mouseY, partialTick);
        gg.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25422() { return false; }

    @Override
    public boolean method_25421() { return false; }
}
