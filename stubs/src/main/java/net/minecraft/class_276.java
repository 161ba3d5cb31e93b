// Stand-in for Minecraft 1.21.1's RenderTarget (class_276): the frame image, whose colour texture id downloads as the frame.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;

public class class_276 {
    public int field_1482;
    public int field_1481;
    private final BufferedImage image;
    private final int colorTexture;

    public class_276(int width, int height) {
        field_1482 = width;
        field_1481 = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        colorTexture = RenderSystem.genTexture(() -> image);
    }

    public int method_30277() { return colorTexture; }

    /** Host: the colour attachment that frames are drawn into. */
    public BufferedImage image() { return image; }
}
