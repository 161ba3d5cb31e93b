// Stand-in for Minecraft 1.21.1's AbstractTexture (class_1044): a texture with a GL-style id.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;

public abstract class class_1044 implements AutoCloseable {
    private int id = -1;

    public int method_4624() {
        if (id == -1) id = RenderSystem.genTexture(this::image);
        return id;
    }

    /** Host: the texture's pixels as an image to draw (null when released). */
    public abstract BufferedImage image();

    @Override
    public void close() {
        if (id != -1) RenderSystem.deleteTexture(id);
        id = -1;
    }
}
