// Stand-in for Minecraft 1.21.1's DynamicTexture (class_1043): a texture holding a NativeImage.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1043 extends class_1044 {
    private class_1011 pixels;
    private BufferedImage uploaded;

    public class_1043(class_1011 pixels) { this.pixels = pixels; }

    public class_1011 method_4525() { return pixels; }

    /** upload: the image's current pixels become the texture. */
    public void method_4524() { uploaded = pixels == null ? null : pixels.toImage(); }

    @Override
    public BufferedImage image() {
        if (uploaded == null && pixels != null) method_4524();
        return uploaded;
    }

    @Override
    public void close() {
        super.close();
        if (pixels != null) pixels.close();
        pixels = null;
        uploaded = null;
    }
}
