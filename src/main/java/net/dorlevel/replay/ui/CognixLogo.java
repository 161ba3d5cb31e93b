package net.dorlevel.replay.ui;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;

/**
 * The Cognix brand mark, drawn on the Cognix Studio screens.
 *
 * <p>The logo ships as part of the mod assets
 * ({@code assets/cognixstudio/textures/gui/icon.png}). It is downsampled once
 * at load into a small texture that is then drawn at UI size. If the asset is
 * missing or fails to load, a green heart shape stands in.</p>
 */
public final class CognixLogo {

    private static final class_2960 SRC = class_2960.method_60655("cognixstudio", "textures/gui/icon.png");

    private static final int GREEN = 0xFF7EC24B;

    private static boolean present;
    private static class_2960 baked;
    private static int bw;
    private static int bh;

    private CognixLogo() {}

    /** Load the icon and downsample it into a small texture, once. */
    private static void ensure() {
        // Once a load succeeds the texture is kept for the life of the class. Until then every
        // draw repeats the resource lookup.
        if (present) return;
        class_310 mc = class_310.method_1551();
        Optional<class_3298> res = mc.method_1478().method_14486(SRC);
        // A missing asset is not remembered, so each draw asks for it again and shows the heart
        // meanwhile.
        if (res.isEmpty()) return;               // leave present=false; retry later
        try (InputStream in = res.get().method_14482()) {
            class_1011 full = class_1011.method_4309(in);
            int sw = full.method_4307(), sh = full.method_4323();
            int tw = 44;
            // The baked width is fixed at 44 and the height keeps the aspect ratio, e.g. a 512×256
            // source gives 44×22. The floor of 1 keeps a very wide source from giving zero rows.
            int th = Math.max(1, tw * sh / sw);
            class_1011 small = new class_1011(tw, th, false);
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    // Nearest-neighbour sampling: integer division keeps every source coordinate
                    // below sw/sh, e.g. x=43 of 44 over 512 reads column 500.
                    small.method_4305(x, y, full.method_4315(x * sw / tw, y * sh / th));
                }
            }
            full.close();
            baked = class_2960.method_60655("cognixstudio", "logo_baked");
            mc.method_1531().method_4616(baked, new class_1043(small));
            bw = tw; bh = th; present = true;
        } catch (Throwable ignored) {
            // Any load or decode failure leaves the flag false, so the next draw tries again.
            present = false;
        }
    }

    /** Draw the logo with its top-left corner at (x, y), fitting a size x size box. */
    public static void draw(class_332 gg, int x, int y, int size) {
        ensure();
        if (present && baked != null) {
            gg.method_25294(x - 2, y - 2, x + size + 2, y + size + 2, 0xFF0A0F0A);
            // The baked region is stretched into the size×size square whatever its aspect ratio.
            gg.method_25293(baked, x, y, size, size,
                    0f, 0f, bw, bh, bw, bh);
            border(gg, x - 1, y - 1, size + 2, size + 2, 0xC07EC24B);
        } else {
            // Brand block: a leaf-green heart, the Cognix mark in miniature.
            for (int r = 0; r < size / 2; r++) {
                // Row r is 2r wide, centred, counted up from the bottom, so the shape narrows
                // downward. For size 16 the rows run from y+14 (empty) to y+7 (14 px wide).
                int ly = y + size - r - 2;
                gg.method_25294(x + size / 2 - r, ly, x + size / 2 + r, ly + 1, GREEN);
            }
            // Drawn after the rows so the stem sits on top of them.
            gg.method_25294(x + size / 2 - 2, y + size - 8, x + size / 2 + 2, y + size - 4, 0xFFCFBB80); // stem
        }
    }

    /**
     * The four 1-px edges lie inside the w×h box, and the corners are painted twice.
     */
    private static void border(class_332 gg, int x, int y, int w, int h, int c) {
        gg.method_25294(x, y, x + w, y + 1, c);
        gg.method_25294(x, y + h - 1, x + w, y + h, c);
        gg.method_25294(x, y, x + 1, y + h, c);
        gg.method_25294(x + w - 1, y, x + w, y + h, c);
    }
}
