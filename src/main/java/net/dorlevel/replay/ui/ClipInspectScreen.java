/*
 * Lists every readable .json clip marker under baseDir/clips, sorts them favorites first and then
 * newest first, and shows one at a time. bind copies the chosen marker into the editable fields
 * (title, favorite, trim range) and resets the preview state. Each frame, method_25394 loads the
 * thumbnail and filmstrip textures the first time it needs them and then draws the panel. The
 * press, drag and release handlers change the trim and favorite fields and set dirty. persist
 * writes those fields back to the current json, and it runs before switching clips, playing,
 * closing and removal, so edits are saved before state is replaced. markers and jsons are parallel
 * lists that share one index, and doDelete removes files and both entries together before
 * rebinding or closing.
 */
package net.dorlevel.replay.ui;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dorlevel.replay.export.StripCapture;
import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.ClipMarker;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** A navigation hub rendered in the studio's visual language (green rules, dark panels): a card
 *  with the clip's thumbnail, editable title + favorite star, a range trim bar (start/end
 *  handles), prev/next clip navigation, and Play / Back / Delete actions. All edits persist to
 *  the clip's JSON. */
public final class ClipInspectScreen extends class_437 {

    // Palette.
    private static final int GREEN = 0xFF7EC24B, GOLD = 0xFFCFBB80, TEXT = 0xFFEAF2E6, FAINT = 0xFF6A7663;

    /**
     * Screen handed back to field_22787.method_1507 when method_25419 closes this one.
     */
    private final class_437 parent;
    private final Path baseDir;

    // Clips ordered favorites first, newest first.
    private final List<ClipMarker> markers = new ArrayList<>();
    /**
     * Parallel to markers: jsons.get(i) is the file markers.get(i) was read from, so both lists
     * are always added to and removed from together at the same position.
     */
    private final List<Path> jsons = new ArrayList<>();
    /**
     * Position of the shown clip in both lists; bind clamps it into range before use.
     */
    private int index;

    // The clip currently shown.
    private ClipMarker clip;
    /**
     * File that persist writes and doDelete removes; when null both skip their file work.
     */
    private Path json;

    // Editable state.
    private class_342 titleBox;
    /**
     * favorite, trimStart and trimEnd hold unsaved edits; the clip's own fields stay unchanged
     * until persist copies these over.
     */
    private boolean favorite;
    /**
     * origEnd is the full time scale of the trim bar: the clip end, but at least start + 1000 so
     * the scale is never zero. For example, start 2000 and end 2500 give origEnd 3000. Dragging
     * the end handle never goes past it.
     */
    private long origEnd, trimStart, trimEnd;
    private int dragHandle;        // 0 none, 1 start, 2 end
    /**
     * Set by title changes, star toggles and handle drags; persist writes only while it is true.
     */
    private boolean dirty;
    /**
     * While true the modal is drawn on top, and every left press is handled by the modal branch in
     * method_25402.
     */
    private boolean confirmingDelete;

    private class_2960 thumbRl;
    private int thumbW, thumbH;
    /**
     * One load attempt per bound clip, even when it fails; bind clears it so the next clip gets
     * its own attempt.
     */
    private boolean thumbTried;

    // Filmstrip (16 frames side by side), for scrub previews.
    private class_2960 stripRl;
    private int stripW, stripH;
    private boolean stripTried;
    /**
     * Time of the first filmstrip frame, taken from the clip start in bind; handle times are
     * mapped onto frames relative to it.
     */
    private long stripStart;

    /**
     * Every readable marker becomes part of the prev/next order, not just the clip passed in; the
     * passed clip only decides where the list opens.
     */
    public ClipInspectScreen(class_437 parent, Path baseDir, ClipMarker clip, Path json) {
        super(class_2561.method_43470(clip.title == null ? "Clip" : clip.title));
        this.parent = parent;
        this.baseDir = baseDir;

        // Build the ordered list so prev/next follow it.
        Path dir = baseDir.resolve("clips");
        // A missing clips folder leaves both lists empty, which is handled by the fallback below.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                List<Path> js = s.filter(p -> p.toString().endsWith(".json")).collect(Collectors.toList());
                List<ClipMarker> ms = new ArrayList<>();
                List<Path> ps = new ArrayList<>();
                // Each file is read on its own so one unreadable or null marker is skipped without
                // dropping the rest.
                for (Path p : js) try {
                    ClipMarker m = ClipMarker.read(p);
                    if (m != null) { ms.add(m); ps.add(p); }
                } catch (Exception ignored) {}
                Integer[] order = new Integer[ms.size()];
                for (int i = 0; i < order.length; i++) order[i] = i;
                // Sorting index boxes rather than markers lets both lists be reordered
                // identically. false sorts before true, so favorites lead, and the negated save
                // time puts newer first. For example, favorites saved at 100 and 300 and a plain
                // clip saved at 500 come out as 300, 100, 500.
                Arrays.sort(order, Comparator.comparing((Integer i) -> !ms.get(i).favorite)
                        .thenComparing(i -> -ms.get(i).savedEpochMs));
                for (int i : order) { markers.add(ms.get(i)); jsons.add(ps.get(i)); }
            } catch (Exception ignored) {}
        }
        // indexOf gives -1 when the given json was not listed, and max turns that into 0, the
        // first sorted clip.
        index = Math.max(0, jsons.indexOf(json));
        // The passed clip is shown on its own only when nothing at all was listed.
        if (markers.isEmpty()) { markers.add(clip); jsons.add(json); index = 0; }

        // titleBox is still null here, so its text is filled in later by method_25426 from
        // clip.title.
        bind(index);
    }

    /** Bind the screen to the clip at {@code i}. */
    private void bind(int i) {
        // Out-of-range requests land on the nearest valid clip. An empty list would make this
        // fail, so doDelete closes instead of calling bind when the last clip goes.
        index = Math.max(0, Math.min(markers.size() - 1, i));
        clip = markers.get(index);
        json = jsons.get(index);
        favorite = clip.favorite;
        trimStart = clip.startMillis;
        trimEnd = clip.endMillis;
        // Trimming starts from the full saved range, and origEnd fixes the bar's scale for this
        // clip.
        origEnd = Math.max(clip.endMillis, clip.startMillis + 1000L);
        stripStart = clip.startMillis;
        stripTried = false;
        dirty = false;
        confirmingDelete = false;
        // The previous clip's textures are freed before the tried flags are reset, so the next
        // frame loads the new clip's images.
        releaseThumb();
        releaseStrip();
        thumbTried = false; // reloaded lazily for the new clip
        // Only an existing box is updated; before method_25426 has run, the text comes from
        // clip.title there.
        if (titleBox != null) titleBox.method_1852(safe(clip.title));
    }

    // ---- Layout ---- //

    private int panelW() { return Math.min(460, field_22789 - 80); }
    private int panelX() { return (field_22789 - panelW()) / 2; }
    /**
     * Play and its click are both gated on this: true when field_22787 or its field_1687 is null.
     */
    private boolean canPlay() { return field_22787 == null || field_22787.field_1687 == null; }

    private int thumbTop() { return 30; }
    /**
     * A 16:9 area of the panel width, shrunk so 190 px stay free below for the title, trim bar and
     * buttons. Panel 460 gives 258, but a screen height of 400 caps it at 210.
     */
    private int thumbH() { return Math.min(panelW() * 9 / 16, field_22790 - 190); }
    private int titleY() { return thumbTop() + thumbH() + 12; }
    private int trimY() { return titleY() + 44; }
    private int btnY() { return field_22790 - 42; }
    private int playX() { return panelX(); }
    /**
     * Play takes the panel width minus 200 px, which leaves room for Delete at −194 and Back at
     * −94, each 90 wide. With a 460 panel, Play spans 0–260, Delete 266–356 and Back 366–456.
     */
    private int playW() { return panelW() - 200; }
    private int deleteX() { return panelX() + panelW() - 194; }
    private int backX() { return panelX() + panelW() - 94; }
    /**
     * The star sits 16 px from the right edge, beside the title box, which is panelW − 30 wide.
     */
    private int starX() { return panelX() + panelW() - 16; }

    @Override
    protected void method_25426() {
        // A new box is built each time this runs; text typed into an earlier box is carried over
        // instead of being reset to the saved title.
        String val = titleBox != null ? titleBox.method_1882() : safe(clip.title);
        titleBox = new class_342(field_22793, panelX(), titleY(), panelW() - 30, 14, class_2561.method_43470("title"));
        titleBox.method_1858(false);
        titleBox.method_1880(48);
        titleBox.method_1868(-1);
        titleBox.method_1852(val);
        // The lambda passed here marks the screen dirty, so text changes reported through it are
        // saved by persist.
        titleBox.method_1863(s -> dirty = true);
        method_37063(titleBox);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float dt) { /* backdrop is drawn in method_25394 */ }

    @Override
    public void method_25394(class_332 g, int mx, int my, float dt) {
        // Backdrop.
        g.method_25294(0, 0, field_22789, field_22790, 0xFF05080A);
        g.method_25296(0, 0, field_22789, field_22790, 0xE6090F0A, 0xF2050806);

        int px = panelX(), pw = panelW();

        // Compact header: back link, position, logo, title.
        g.method_51433(field_22793, "§8‹ back", px, 16, FAINT, false);
        // 1-based position within the sorted list.
        g.method_51433(field_22793, "§7" + (index + 1) + " / " + markers.size(), px + 48, 16, FAINT, false);
        CognixLogo.draw(g, px + pw - 18, 11, 16);
        g.method_51433(field_22793, "§aCOGNIX §fMOMENT",
                px + pw - 24 - field_22793.method_1727("COGNIX MOMENT"), 16, TEXT, true);

        // Hero thumbnail with prev/next arrows.
        int tw = pw, th = thumbH(), tx = px, ty = thumbTop();
        // Both loaders return at once after their first attempt, so calling them every frame costs
        // nothing more.
        loadThumb();
        loadStrip();
        g.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, 0xFF000000);
        boolean showedStrip = false;
        // The filmstrip frame replaces the thumbnail only while a handle is held and a strip was
        // loaded.
        if (dragHandle != 0 && stripRl != null && stripW > 0 && stripH > 0) {
            // Scrubbing a trim handle: show the filmstrip keyframe at that point in time so the
            // user can see which moment they're cutting at.
            int frameW = stripW / StripCapture.N;
            long v = dragHandle == 1 ? trimStart : trimEnd;
            double span = Math.max(1L, origEnd - stripStart);
            // Maps the handle time linearly from [stripStart, origEnd] onto frames 0..N−1. With N
            // = 16, stripStart 0, origEnd 15000 and the handle at 7000, 7000/15000 × 15 = 7, so
            // frame 7 is shown.
            int idx = (int) Math.round(((v - stripStart) / span) * (StripCapture.N - 1));
            // Clamping covers handle times before stripStart or rounding past the last frame.
            idx = Math.max(0, Math.min(StripCapture.N - 1, idx));
            double ar = (double) frameW / stripH;
            int iw = tw, ih = (int) (iw / ar);
            // Letterboxing: fit the width first, and if that is too tall fit the height instead.
            // In a 460×200 area a 16:9 image would be 258 tall, so it becomes 200 tall and 355
            // wide, centred.
            if (ih > th) { ih = th; iw = (int) (ih * ar); }
            int ix = tx + (tw - iw) / 2, iy = ty + (th - ih) / 2;
            // The source x offset idx × frameW selects that single frame from the strip.
            g.method_25293(stripRl, ix, iy, iw, ih, idx * frameW, 0, frameW, stripH, stripW, stripH);
            g.method_51433(field_22793, dragHandle == 1 ? "§estart" : "§eend", tx + 4, ty + 4, GOLD, true);
            showedStrip = true;
        }
        // The thumbnail is used only when no strip frame was drawn; otherwise a placeholder fills
        // the area.
        if (!showedStrip && thumbRl != null && thumbW > 0 && thumbH > 0) {
            // Fit the capture whole, letterboxed, never cropped.
            double ar = (double) thumbW / thumbH;
            int iw = tw, ih = (int) (iw / ar);
            if (ih > th) { ih = th; iw = (int) (ih * ar); }
            int ix = tx + (tw - iw) / 2, iy = ty + (th - ih) / 2;
            g.method_25293(thumbRl, ix, iy, iw, ih, 0, 0, thumbW, thumbH, thumbW, thumbH);
        } else if (!showedStrip) {
            g.method_25296(tx, ty, tx + tw, ty + th, 0xFF1B241C, 0xFF0E140F);
            g.method_25300(field_22793, "§8no preview", tx + tw / 2, ty + th / 2 - 4, FAINT);
        }
        g.method_25294(tx, ty, tx + tw, ty + 1, 0x22FFFFFF);
        // Arrows appear only where a neighbour exists, and method_25402 uses the same index tests
        // and matching hit boxes.
        if (index > 0) navArrow(g, tx + 4, ty + th / 2, "‹", mx, my);
        if (index < markers.size() - 1) navArrow(g, tx + tw - 18, ty + th / 2, "›", mx, my);

        // Editable title (labelled-section style) + favorite star.
        g.method_25294(px, titleY() + 12, px + pw - 30, titleY() + 13, 0x30FFFFFF);
        // class_342 paints itself in super.method_25394; draw a pencil hint to its right.
        g.method_51433(field_22793, "§8✎", px + pw - 28, titleY() + 2, FAINT, false);
        // The hover box matches the click box used for toggling in method_25402.
        boolean starOver = inRect(mx, my, starX() - 2, titleY() - 2, 18, 18);
        g.method_51433(field_22793, favorite ? "★" : "☆", starX(), titleY(),
                favorite ? GOLD : (starOver ? TEXT : FAINT), true);

        // Reason tag + trimmed duration.
        int metaY = titleY() + 20;
        int metaX = px;
        // pill returns its width, so metaX moves past the tag plus an 8 px gap.
        metaX += pill(g, metaX, metaY - 1, reasonTag(clip.reason), reasonColor(clip.reason)) + 8;
        // Whole seconds of the trimmed range, rounded down; a negative span shows as 0:00.
        String dur = fmt(Math.max(0, (trimEnd - trimStart) / 1000));
        g.method_51433(field_22793, dur, metaX, metaY, 0xFFC9D3C0, false);
        metaX += field_22793.method_1727(dur) + 8;
        g.method_51433(field_22793, "§8·  saved " + ago(clip.savedEpochMs), metaX, metaY, FAINT, false);

        // Range trim bar with start/end handles.
        drawTrim(g, mx, my);

        // Primary actions: Play is grayed out (disabled) while in a world.
        boolean play = canPlay();
        drawButton(g, playX(), btnY(), playW(), 22, "▶  Play", mx, my, play ? GREEN : 0xFF3A4636, play);
        drawButton(g, backX(), btnY(), 90, 22, "Back", mx, my, 0xFF2A3626, true);
        drawButton(g, deleteX(), btnY(), 90, 22, "✕ Delete", mx, my, 0xFF4A2A2A, true);
        if (!play) g.method_25300(field_22793, "§8exit to the title screen to watch a replay", field_22789 / 2, btnY() - 12, FAINT);

        // Called after the panel so the title box paints over it, and before the modal so the
        // modal covers everything.
        super.method_25394(g, mx, my, dt); // renders the title field

        if (confirmingDelete) drawDeleteConfirm(g, mx, my);
    }

    /** A ‹ / › nav square: green glyph at rest, brighter panel and white glyph on hover. */
    private void navArrow(class_332 g, int x, int y, String ch, int mx, int my) {
        // The hover box matches the arrow's drawn 16×20 backing square plus inRect's inclusive
        // edge.
        boolean over = inRect(mx, my, x - 2, y - 10, 18, 20);
        g.method_25296(x - 2, y - 10, x + 14, y + 10,
                over ? 0xE0223018 : 0xB0141C12, over ? 0xE0141C12 : 0xB00E140F);
        g.method_51433(field_22793, (over ? "§f" : "§a") + ch, x + 3, y - 4, GREEN, true);
    }

    private void drawTrim(class_332 g, int mx, int my) {
        int x = panelX(), w = panelW(), y = trimY();
        g.method_51433(field_22793, "§7Trim", x, y - 12, FAINT, false);
        g.method_51433(field_22793, "§8drag the handles to set start / end", x + 34, y - 11, FAINT, false);

        g.method_25294(x, y, x + w, y + 8, 0xFF10160F);                       // bar
        // Kept region between the handles in GREEN.
        int hs = handleX(trimStart), he = handleX(trimEnd);
        g.method_25296(hs, y, he, y + 8, withAlpha(GREEN, 96), withAlpha(GREEN, 64));
        // Start / end handles.
        handle(g, hs, y, 8, 1, mx, my);
        handle(g, he, y, 8, 2, mx, my);

        // End labels.
        g.method_51433(field_22793, "§7" + fmt(trimStart / 1000), x, y + 12, FAINT, false);
        String endT = fmt(trimEnd / 1000);
        g.method_51433(field_22793, "§7" + endT, x + w - field_22793.method_1727(endT), y + 12, FAINT, false);

        // Tooltip while dragging.
        if (dragHandle != 0) {
            long v = dragHandle == 1 ? trimStart : trimEnd;
            String lab = fmt(v / 1000);
            // The tooltip is centred over the dragged handle but clamped so it stays inside the
            // panel edges.
            int lx = Math.max(x, Math.min(x + w - field_22793.method_1727(lab), handleX(v) - field_22793.method_1727(lab) / 2));
            g.method_25294(lx - 2, y - 14, lx + field_22793.method_1727(lab) + 2, y - 3, 0xE0141C12);
            g.method_51433(field_22793, "§f" + lab, lx, y - 12, TEXT, false);
        }
    }

    private void handle(class_332 g, int hx, int by, int bh, int which, int mx, int my) {
        // Stays highlighted while its handle is being dragged, even if the pointer has left the
        // hit box.
        boolean over = dragHandle == which || inRect(mx, my, hx - 4, by - 3, 8, bh + 6);
        g.method_25294(hx - 2, by - 3, hx + 2, by + bh + 3, over ? GOLD : GREEN);
    }

    private int handleX(long ms) {
        // Clamps ms to [0, origEnd] and then takes that fraction of the panel width. With panelX
        // 100, width 400, origEnd 20000 and ms 5000, the result is 100 + 100 = 200.
        return panelX() + (int) (panelW() * (Math.max(0, Math.min(origEnd, ms)) / (double) origEnd));
    }

    private long msAt(double mx) {
        // The inverse of handleX, clamped to 0..1, so dragging past either end of the bar pins the
        // time to 0 or origEnd.
        double f = Math.max(0, Math.min(1, (mx - panelX()) / panelW()));
        return (long) (f * origEnd);
    }

    // ---- Delete confirmation modal ---- //

    private void drawDeleteConfirm(class_332 g, int mx, int my) {
        // Draw on a high z so the preview/title widgets can't paint over the panel.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, 400);
        g.method_25294(0, 0, field_22789, field_22790, 0xC8000000);
        // The modal's size and button boxes are repeated in method_25402, so the two must change
        // together.
        int w = 260, h = 92, x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        g.method_25296(x, y, x + w, y + h, 0xFF1A241B, 0xFF10160F);
        g.method_25294(x, y, x + w, y + 1, 0x22FFFFFF);
        g.method_25294(x, y, x + 3, y + h, 0xFFF2635E);          // red edge stripe
        g.method_25300(field_22793, "§fDelete this clip?", field_22789 / 2, y + 16, TEXT);
        g.method_25300(field_22793, "§8This can't be undone.", field_22789 / 2, y + 30, FAINT);
        drawButton(g, x + 16, y + h - 30, 108, 20, "✕ Delete", mx, my, 0xFF6A2A2A, true);
        drawButton(g, x + w - 124, y + h - 30, 108, 20, "Cancel", mx, my, 0xFF2A3626, true);
        g.method_51448().method_22909();
    }

    // ---- Interaction ---- //

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Presses other than button 0 bypass every custom hit test.
        if (button != 0) return super.method_25402(mx, my, button);

        if (confirmingDelete) {
            // Recomputes the modal's geometry to hit-test its two buttons.
            int w = 260, h = 92, x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
            if (inRect(mx, my, x + 16, y + h - 30, 108, 20)) { doDelete(); return true; }
            if (inRect(mx, my, x + w - 124, y + h - 30, 108, 20)) { confirmingDelete = false; return true; }
            return true; // swallow clicks on the dimmed backdrop
        }

        // persist runs before bind so the current clip's edits are written before bind overwrites
        // the edit fields.
        int th = thumbH(), ty = thumbTop(), tx = panelX(), tw = panelW();
        // Prev / next (defocus the title so typing stops cleanly)
        if (index > 0 && inRect(mx, my, tx + 2, ty + th / 2 - 10, 18, 20)) { method_25395(null); persist(); bind(index - 1); return true; }
        if (index < markers.size() - 1 && inRect(mx, my, tx + tw - 20, ty + th / 2 - 10, 18, 20)) { method_25395(null); persist(); bind(index + 1); return true; }

        // Trim handles — the end handle wins when near both.
        int hs = handleX(trimStart), he = handleX(trimEnd), by = trimY();
        // Each hit box is 10×14 around a handle, so close handles overlap and the earlier end test
        // takes the press.
        if (inRect(mx, my, he - 5, by - 3, 10, 14)) { dragHandle = 2; return true; }
        if (inRect(mx, my, hs - 5, by - 3, 10, 14)) { dragHandle = 1; return true; }

        // Favorite star
        if (inRect(mx, my, starX() - 2, titleY() - 2, 18, 18)) { favorite = !favorite; dirty = true; return true; }

        // Actions
        if (canPlay() && inRect(mx, my, playX(), btnY(), playW(), 22)) { method_25395(null); persist(); ReplaySession.play(clip); return true; }
        // Back leaves through method_25419, which saves first.
        if (inRect(mx, my, backX(), btnY(), 90, 22)) { method_25395(null); method_25419(); return true; }
        if (inRect(mx, my, deleteX(), btnY(), 90, 22)) { method_25395(null); confirmingDelete = true; return true; }
        // Hit box for the "‹ back" text in the header.
        if (inRect(mx, my, panelX(), 12, 60, 12)) { method_25395(null); method_25419(); return true; } // ‹ back

        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dxAmt, double dyAmt) {
        // Only left drags with a held handle move the trim range; others go to super.
        if (button == 0 && dragHandle != 0) {
            long v = msAt(mx);
            // The start stays at least 0 and 1000 ms before the end; the end stays at most origEnd
            // and 1000 ms after the start. With trimEnd 8000, dragging the start to 7600 gives
            // min(7600, 7000) = 7000.
            if (dragHandle == 1) trimStart = Math.max(0, Math.min(v, trimEnd - 1000));
            else trimEnd = Math.min(origEnd, Math.max(v, trimStart + 1000));
            dirty = true;
            return true;
        }
        return super.method_25403(mx, my, button, dxAmt, dyAmt);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Releasing only ends the drag; the new range is written later by persist.
        if (button == 0 && dragHandle != 0) { dragHandle = 0; return true; }
        return super.method_25406(mx, my, button);
    }

    /** Write edits back to the clip's JSON. */
    private void persist() {
        if (!dirty || json == null) return;
        try {
            String t = titleBox != null ? titleBox.method_1882() : clip.title;
            // A blank or missing title is stored as "Clip"; other titles are trimmed.
            clip.title = (t == null || t.isBlank()) ? "Clip" : t.trim();
            clip.favorite = favorite;
            clip.startMillis = trimStart;
            clip.endMillis = trimEnd;
            clip.writeTo(json);
            // Set only after a successful write, so a failed write leaves dirty true and a later
            // persist tries again.
            dirty = false;
        } catch (Exception ignored) {}
    }

    /** Delete the clip's JSON + thumbnail and drop it from the list, then move on. */
    private void doDelete() {
        try {
            if (json != null) {
                Files.deleteIfExists(json);
                String fn = json.getFileName().toString();
                // The thumbnail name is the json name minus its five-character ".json" ending,
                // plus ".png".
                Files.deleteIfExists(json.resolveSibling(fn.substring(0, fn.length() - 5) + ".png"));
            }
        } catch (Exception ignored) {}
        // The list entries are removed even when deleting the files threw.
        markers.remove(index);
        jsons.remove(index);
        confirmingDelete = false;
        // Prevents the persist inside method_25419 from rewriting the file that was just deleted.
        dirty = false;
        if (markers.isEmpty()) { method_25419(); return; }
        // The same index now points at the clip that followed; removing the last clip clamps to
        // the new last one.
        bind(Math.min(index, markers.size() - 1));
    }

    // ---- Thumbnail ---- //

    private void loadThumb() {
        if (thumbTried) return;
        thumbTried = true;
        try {
            if (json == null) return;
            String fn = json.getFileName().toString();
            // The same naming rule as doDelete: strip ".json" and add ".png".
            Path png = json.resolveSibling(fn.substring(0, fn.length() - 5) + ".png");
            if (!Files.exists(png)) return;
            class_1011 img;
            try (InputStream in = Files.newInputStream(png)) { img = class_1011.method_4309(in); }
            // One fixed texture id serves every clip, so bind releases the previous registration
            // before the next load reuses it.
            thumbRl = class_2960.method_60655("cognixstudio", "inspect_thumb");
            class_310.method_1551().method_1531().method_4616(thumbRl, new class_1043(img));
            thumbW = img.method_4307();
            thumbH = img.method_4323();
        } catch (Throwable t) {
            // Any failure leaves the placeholder, and thumbTried stays true, so there is no retry
            // until the next bind.
            thumbRl = null;
        }
    }

    private void releaseThumb() {
        if (thumbRl != null) {
            try { class_310.method_1551().method_1531().method_4615(thumbRl); } catch (Throwable ignored) {}
            thumbRl = null;
        }
    }

    /** Load the clip's pre-extracted filmstrip so dragging a trim handle previews its frame. */
    private void loadStrip() {
        if (stripTried) return;
        stripTried = true;
        try {
            if (json == null) return;
            // The strip is found by folder and saved time rather than by the json name.
            Path strip = StripCapture.stripFileFor(json.getParent(), clip.savedEpochMs);
            if (!Files.exists(strip)) return;
            class_1011 img;
            try (InputStream in = Files.newInputStream(strip)) { img = class_1011.method_4309(in); }
            stripRl = class_2960.method_60655("cognixstudio", "inspect_strip");
            class_310.method_1551().method_1531().method_4616(stripRl, new class_1043(img));
            stripW = img.method_4307();
            stripH = img.method_4323();
        } catch (Throwable t) {
            stripRl = null;
        }
    }

    private void releaseStrip() {
        if (stripRl != null) {
            try { class_310.method_1551().method_1531().method_4615(stripRl); } catch (Throwable ignored) {}
            stripRl = null;
        }
    }

    @Override
    public void method_25432() { // removed: save edits and free the textures
        // Saves pending edits and frees both textures when method_25432 runs.
        persist();
        releaseThumb();
        releaseStrip();
    }

    @Override
    public void method_25419() { // close: save edits and return to the parent screen
        persist();
        // Edits are saved before the parent screen is set.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    // ---- Widgets / formatting ---- //

    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        // Edges are inclusive, so a w×h box matches (w + 1) × (h + 1) pixel positions.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private int pill(class_332 g, int x, int y, String text, int accent) {
        // Text width plus 4 px padding on each side; the caller uses the returned width for
        // layout.
        int w = field_22793.method_1727(text) + 8;
        g.method_25294(x, y, x + w, y + 11, withAlpha(accent, 46));
        g.method_25294(x, y, x + 2, y + 11, accent);
        g.method_51433(field_22793, text, x + 4, y + 2, accent, false);
        return w;
    }

    private void drawButton(class_332 g, int x, int y, int w, int h, String label, int mx, int my, int accent, boolean enabled) {
        boolean over = enabled && inRect(mx, my, x, y, w, h);
        g.method_25294(x + 1, y + 2, x + w + 1, y + h + 2, 0x30000000);
        // A vertical gradient from dark bases toward the accent, blended more strongly on hover
        // (0.55/0.30 versus 0.22/0.10).
        g.method_25296(x, y, x + w, y + h, lerpColor(0xFF16201A, accent, over ? 0.55f : 0.22f), lerpColor(0xFF0F150F, accent, over ? 0.30f : 0.10f));
        g.method_25294(x, y, x + w, y + 1, 0x22FFFFFF);
        if (over) g.method_25294(x, y, x + w, y + h, withAlpha(accent, 24));
        g.method_25300(field_22793, (enabled && over ? "§f" : "") + label, x + w / 2, y + h / 2 - 4,
                enabled ? TEXT : 0xFF5A6652);
    }

    private static int reasonColor(String r) {
        // Null and unknown reasons get the same blue-grey.
        if (r == null) return 0xFF8AA0B4;
        return switch (r) {
            case "death" -> 0xFFF2635E;
            case "jumpscare", "scare" -> 0xFFB98BFF;
            case "damage_spike", "damage" -> 0xFFE0A44A;
            case "manual" -> GREEN;
            default -> 0xFF8AA0B4;
        };
    }

    private static String reasonTag(String r) {
        // null shows as "CLIP"; unknown reasons are shown upper-cased as they are.
        if (r == null) return "CLIP";
        return switch (r) {
            case "death" -> "DEATH";
            case "jumpscare", "scare" -> "SCARE";
            case "damage_spike", "damage" -> "BIG HIT";
            case "manual" -> "CLIP";
            default -> r.toUpperCase(Locale.ROOT);
        };
    }

    private static String ago(long epochMs) {
        // Future times clamp to 0 and read "just now". 7200 s becomes 120 minutes, then 2 hours,
        // so "2h ago".
        long d = Math.max(0, System.currentTimeMillis() - epochMs) / 1000;
        if (d < 60) return "just now";
        long m = d / 60;
        if (m < 60) return m + "m ago";
        long h = m / 60;
        if (h < 24) return h + "h ago";
        return h / 24 + "d ago";
    }

    private static String fmt(long secs) {
        // 125 seconds gives "2:05"; the minutes are not capped, so 3725 gives "62:05".
        return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }

    private static int lerpColor(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        // The unsigned shift plus the mask keeps alpha within 0–255 even when the top bit is set.
        int aa = a >>> 24 & 255, ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
        int ba = b >>> 24 & 255, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        // Each channel is interpolated separately and truncated. Halfway between 0x00 and 0xFF
        // gives 127.
        return (int) (aa + (ba - aa) * t) << 24 | (int) (ar + (br - ar) * t) << 16
                | (int) (ag + (bg - ag) * t) << 8 | (int) (ab + (bb - ab) * t);
    }

    /**
     * The given alpha is clamped to 0–255 and replaces any alpha already in rgb.
     */
    private static int withAlpha(int rgb, int a) { return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0x00FFFFFF); }

    private static String safe(String s) { return s == null ? "Clip" : s; }
}
