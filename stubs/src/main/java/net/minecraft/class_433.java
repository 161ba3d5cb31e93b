// Stand-in for Minecraft 1.21.1's PauseScreen (class_433): "Game Menu" with a Back to Game button.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showPauseMenu;

    public class_433(boolean showPauseMenu) {
        super(class_2561.method_43470("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void method_25426() {
        // Only Back to Game is added; the real pause menu also offers options, statistics and
        // quitting.
        if (showPauseMenu) method_37063(new class_4185(field_22789 / 2 - 102, field_22790 / 4 + 8, 204, 20,
                class_2561.method_43470("Back to Game"), b -> field_22787.method_1507(null), class_4185.field_40754));
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        super.method_25394(gg, mouseX, mouseY, partialTick);
        gg.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
    }
}
