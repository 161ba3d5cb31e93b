// Stand-in for Minecraft 1.21.1's NativeImage (class_1011): ABGR pixels, PNG in/out, download of the bound texture.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored, and the int array always starts zeroed. In the game, false leaves the
     * memory uninitialised.
     */
    public class_1011(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** ARGB <-> ABGR (swaps red and blue). */
    private static int swap(int c) { return c & 0xFF00FF00 | (c >> 16) & 0xFF | (c & 0xFF) << 16; }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a PNG");
        class_1011 n = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < n.height; y++)
            for (int x = 0; x < n.width; x++) n.pixels[x + y * n.width] = swap(img.getRGB(x, y));
        return n;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return x + y * width;
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    public int method_4315(int x, int y) { return pixels[index(x, y)]; }

    public void method_4305(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    public void method_4319() {
        index(0, 0);
        for (int y = 0; y < height / 2; y++) {
            int[] row = new int[width];
            System.arraycopy(pixels, y * width, row, 0, width);
            System.arraycopy(pixels, (height - 1 - y) * width, pixels, y * width, width);
            System.arraycopy(row, 0, pixels, (height - 1 - y) * width, width);
        }
    }

    /** downloadTexture: the bound texture's pixels, bottom row first as GL gives them, scaled to this image's size. */
    public void method_4327(int level, boolean clearAlpha) {
        // Unlike the game, which copies the given mip level's pixels unscaled, this stub ignores
        // level and scales the bound image to this image's size.
        BufferedImage src = RenderSystem.boundImage();
        if (src == null) throw new IllegalStateException("No texture bound");
        index(0, 0);
        int sw = src.getWidth(), sh = src.getHeight();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int c = swap(src.getRGB(x * sw / width, (height - 1 - y) * sh / height));
                pixels[x + y * width] = clearAlpha ? c | 0xFF000000 : c;
            }
    }

    public byte[] method_24036() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(toImage(), "png", out);
        return out.toByteArray();
    }

    /** Host: these pixels as an ARGB image. */
    public BufferedImage toImage() {
        index(0, 0);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) img.setRGB(i % width, i / width, swap(pixels[i]));
        return img;
    }

    @Override
    public void close() { pixels = null; }
}
