// Stand-in for Minecraft 1.21.1's GameRenderer (class_757): the main camera, the FOV and the view's hurt tilt.
package net.minecraft;

public class class_757 {
    private final class_4184 mainCamera = new class_4184();

    public class_4184 method_19418() { return mainCamera; }

    /** The FOV option when useFovSetting, else 70 (no FOV effects here). */
    public double getFov(class_4184 camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? class_310.method_1551().field_1690.method_41808().method_41753() : 70.0;
    }

    /** No hurt tilt here: the view pose is left as it is (mixins may roll it). */
    public void bobHurt(class_4587 poseStack, float partialTick) {}
}
