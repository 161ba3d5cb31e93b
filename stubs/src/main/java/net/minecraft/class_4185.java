// Stand-in for Minecraft 1.21.1's Button (class_4185): an AbstractButton that runs its OnPress.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_4264 {
    protected static final class_7841 field_40754 = Supplier::get;
    protected final class_4241 field_22767;
    /**
     * Stored but never consulted here; the real Button builds its narration message through it.
     */
    protected final class_7841 field_40755;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
        this.field_40755 = narration;
    }

    @Override
    public void method_25306() { field_22767.onPress(this); }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> defaultMessage);
    }
}
