/*
 * Draws a scrubber bar along the bottom of the screen. Its fill, playhead and keyframe ticks are
 * mapped from ReplaySession's clip start, clip end and playhead onto the bar width. Pressing on
 * the bar starts a drag that only records a pending fraction, and the session seeks once, when the
 * left button is released. layout() runs at the start of every render, so the mouse handlers use
 * the bar geometry from the last frame drawn.
 */
package net.dorlevel.replay.ui;

import net.dorlevel.replay.play.ReplaySession;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The editor scrubber. Drawn over a free-roam world: a draggable bar across
 * the bottom with keyframe ticks and a time readout. A drag seeks once the
 * mouse is released; G closes the screen.
 *
 * <p>A dark backdrop behind a translucent track, with a white played portion,
 * an aqua playhead and pink keyframe ticks.</p>
 */
public final class ReplayTimelineScreen extends class_437 {

    private int barX, barY, barW;
    private boolean grabbed;
    /**
     * The fraction (0 to 1) picked by the current drag, or -1 when nothing is pending.
     */
    private double pendingFrac = -1;

    public ReplayTimelineScreen() {
        super(class_2561.method_43470("Replay Timeline"));
    }

    private void layout() {
        barW = Math.min(this.field_22789 - 60, 480);
        barX = (this.field_22789 - barW) / 2;
        barY = this.field_22790 - 36;
    }

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float delta) {
        // no-op
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float delta) {
        layout();
        long cs = ReplaySession.clipStartMs(), ce = ReplaySession.clipEndMs();
        // The duration is at least 1 ms so the divisions below never divide by zero. Example:
        // start 10000, end 70000 and playhead 40000 give frac 0.5, which puts the playhead 240 px
        // in on a 480 px bar.
        double dur = Math.max(1, ce - cs);
        // While dragging, the fill and playhead follow pendingFrac, but the time readout keeps
        // using the session playhead until release.
        double frac = grabbed && pendingFrac >= 0 ? pendingFrac
                : Math.max(0, Math.min(1, (ReplaySession.playheadMs() - cs) / dur));

        gg.method_25294(barX - 6, barY - 10, barX + barW + 6, barY + 14, 0xB0000000);  // backdrop
        // Track: translucent, with the played portion filled white.
        gg.method_25294(barX, barY, barX + barW, barY + 4, 0x80FFFFFF);
        gg.method_25294(barX, barY, barX + (int) (barW * frac), barY + 4, 0xFFFFFFFF);
        // Playhead, slightly taller than the track.
        int px = barX + (int) (barW * frac);
        gg.method_25294(px - 1, barY - 4, px + 2, barY + 8, 0xFF55FFFF);
        // Keyframe ticks.
        for (long kt : ReplaySession.keyframeTimes()) {
            double kf = Math.max(0, Math.min(1, (kt - cs) / dur));
            int kx = barX + (int) (barW * kf);
            gg.method_25294(kx - 1, barY - 4, kx + 1, barY + 8, 0xFFFF55FF);
        }

        // Time readout and drag hint.
        gg.method_51439(this.field_22793,
                class_2561.method_43470(fmt((long) (ReplaySession.playheadMs() - cs)) + " / " + fmt((long) dur)),
                barX, barY - 22, 0xFFFFFF, true);
        gg.method_51439(this.field_22793,
                class_2561.method_43470("§7drag to scrub · §fEsc§7/§fG§7 to fly the camera"),
                barX, barY + 18, 0xFFFFFF, true);

        super.method_25394(gg, mouseX, mouseY, delta);
    }

    private double fracAt(double mouseX) {
        return Math.max(0, Math.min(1, (mouseX - barX) / barW));
    }

    private void applyPending() {
        if (pendingFrac < 0) return;
        long cs = ReplaySession.clipStartMs(), ce = ReplaySession.clipEndMs();
        // Maps the fraction back to absolute time, so 0.25 on a 10000 to 70000 clip seeks to
        // 25000. Clearing the fraction afterwards stops a later release from seeking again.
        ReplaySession.seekAbsolute(cs + pendingFrac * (ce - cs));
        pendingFrac = -1;
    }

    private boolean onBar(double mx, double my) {
        // The hit area matches the dark backdrop rectangle, which is larger than the 4 px track so
        // it is easier to grab.
        return mx >= barX - 6 && mx <= barX + barW + 6 && my >= barY - 10 && my <= barY + 14;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0 && onBar(mx, my)) {
            grabbed = true;
            // A press does not seek yet; it only records where the drag starts.
            pendingFrac = fracAt(mx);
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && grabbed) {
            pendingFrac = fracAt(mx);
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 0 && grabbed) {
            applyPending();
            grabbed = false;
            return true;
        }
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        if (key == 71) { // GLFW key G
            method_25419();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private static String fmt(long ms) {
        // Negative times show as 0:00. For example, 75000 ms becomes 1:15.
        long s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }
}
