// Stand-in for Blaze3D's RenderSystem: texture ids and the bound texture, each id backed by an image.
package com.mojang.blaze3d.systems;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class RenderSystem {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Supplier<BufferedImage>> TEXTURES = new ConcurrentHashMap<>();
    private static volatile int bound;

    private RenderSystem() {}

    public static void bindTexture(int id) { bound = id; }

    /** Host: a new texture id whose pixels are the given image. */
    public static int genTexture(Supplier<BufferedImage> pixels) {
        int id = NEXT_ID.getAndIncrement();
        TEXTURES.put(id, pixels);
        return id;
    }

    public static void deleteTexture(int id) { TEXTURES.remove(id); }

    /** Host: the pixels of the bound texture, or null when none is bound. */
    public static BufferedImage boundImage() {
        Supplier<BufferedImage> s = TEXTURES.get(bound);
        return s == null ? null : s.get();
    }
}
