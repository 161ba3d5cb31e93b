/*
 * Shows the saved-clip library and lets the user browse, open, star-filter and delete clips. Each
 * init scans the clips folder under the base directory for .json markers, sorts them, optionally
 * keeps only favorites, and rebuilds the entry list and the per-entry hover array. Each frame
 * turns the view mode and the whole-row scroll position into visible slots, eases each slot's
 * hover value, and draws it as a card, tile or line, using PNG thumbnails stored beside the
 * markers and cached per marker path. Click handling reuses the geometry helpers the drawing uses,
 * and reads the scrollbar rectangle that drawScrollbar stores each frame. A pending delete shows a
 * confirmation overlay that captures clicks until the user confirms or cancels.
 */
package net.dorlevel.replay.ui;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dorlevel.replay.record.ClipMarker;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * F9 clip browser with three views of the same clip library:
 *
 *   Cards : full-width rows, left-edge accent bar, thumbnail, reason pill,
 *           duration, relative age, play + delete hints
 *   Grid  : 2-column thumbnail tiles with left accent bar, title strip under
 *           the thumbnail, play hint overlay on hover
 *   List  : compact single-line rows \u2014 accent dot, title, right-aligned meta
 *
 * New clips (saved in the last 5 min) are marked; the view choice persists
 * across opens within a session. Scrolls by whole rows.
 */
public final class ReplayBrowserScreen extends class_437 {

    private static final Logger LOG = LoggerFactory.getLogger("CognixStudio/UI");

    /**
     * Top y of the scrolling list area. Every row and the scrollbar start here, and the clip
     * region reaches 2 px above it.
     */
    private static final int LIST_TOP = 58;
    /**
     * Sets both the horizontal gap between grid columns and the vertical gap between rows, because
     * slots() subtracts it from each row's height.
     */
    private static final int GAP = 8;

    /**
     * Pairs the parsed marker with its .json path. The path is the thumbnail cache key and the
     * base for the sibling .png name.
     */
    private record Entry(ClipMarker marker, Path json) {}
    /**
     * A registered texture id plus the source image's pixel size, which drawThumb needs to scale
     * the whole image into a cell.
     */
    private record Thumb(class_2960 rl, int w, int h) {}
    /**
     * One visible cell: its index into entries and its on-screen rectangle.
     */
    private record Slot(int idx, int x, int y, int w, int h) {}

    private final Path baseDir;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * A null value means the thumbnail was already looked for and is missing or unreadable, so the
     * lookup is not retried every frame.
     */
    private final Map<Path, Thumb> thumbCache = new HashMap<>();
    /**
     * Every texture id this instance registered, so that method_25432 can release them all.
     */
    private final List<class_2960> registered = new ArrayList<>();
    /**
     * Suffix counter that keeps each texture id registered by this instance distinct.
     */
    private int thumbCounter = 0;
    /**
     * Per-entry hover animation values from 0 to 1, indexed like entries. It is reallocated on
     * every reload so its length matches entries.size().
     */
    private float[] hover = new float[0];
    /**
     * Index of the first visible row, not of the first entry. In Grid, each row holds two entries.
     */
    private int scrollRow = 0;

    private boolean closeHover;
    private boolean draggingScroll;
    /**
     * Scrollbar geometry written by drawScrollbar and read by click and drag handling. A thumb
     * height of 0 means no scrollbar is shown.
     */
    private int sbX, sbTop, sbBot, sbThumbY, sbThumbH;
    private boolean toggleHover;

    // persisted across opens within a session
    private static int VIEW = 0;            // 0 Cards, 1 Grid, 2 List
    private static boolean favOnly = false; // favorites-only filter
    /**
     * Labels indexed by VIEW.
     */
    private static final String[] VIEW_NAMES = {"Cards", "Grid", "List"};

    /**
     * baseDir is the folder whose "clips" and "exports" subfolders this screen reads and writes.
     */
    public ReplayBrowserScreen(Path baseDir) {
        super(class_2561.method_43470("CognixStudio \u2014 Clips"));
        this.baseDir = baseDir;
    }

    // ----- layout geometry ----------------------------------------------

    private int cardW() { return Math.min(490, this.field_22789 - 70); }
    /**
     * Centres the card column, whose width is min(490, width - 70). A width of 854 gives cardW 490
     * and cardX 182; a width of 400 gives cardW 330 and cardX 35.
     */
    private int cardX() { return (this.field_22789 - cardW()) / 2; }
    /**
     * Leaves 48 px at the bottom for the Close button at height - 38 and the hint line at height -
     * 12.
     */
    private int listBottom() { return this.field_22790 - 48; }

    /**
     * Only Grid uses two columns; Cards and List use one.
     */
    private int cols() { return VIEW == 1 ? 2 : 1; }
    /**
     * Cards shows 3 rows and Grid shows 2. List fits as many 24 px rows as the area allows, at
     * least 1; for example, height 480 gives (432 - 58) / 24 = 15 rows.
     */
    private int rowsVisible() {
        return switch (VIEW) {
            case 0 -> 3;
            case 1 -> 2;
            default -> Math.max(1, (listBottom() - LIST_TOP) / 24);
        };
    }
    /**
     * Cards and Grid split the list height evenly among their visible rows. With height 480 the
     * area is 374 px, so Cards rows are 124 px and Grid rows are 187 px.
     */
    private int rowH() {
        int avail = listBottom() - LIST_TOP;
        return switch (VIEW) {
            case 0 -> avail / 3;
            case 1 -> avail / 2;
            default -> 24;
        };
    }
    /**
     * Ceiling division. For example, 5 entries in Grid give (5 + 1) / 2 = 3 rows, and the last row
     * is half full.
     */
    private int totalRows() { return (entries.size() + cols() - 1) / cols(); }
    /**
     * The highest allowed scrollRow, chosen so the last page is filled. 3 rows with 2 visible
     * gives 1; it is 0 when everything fits.
     */
    private int maxRow() { return Math.max(0, totalRows() - rowsVisible()); }

    /**
     * Header controls are laid out right to left from the column's right edge: the 92 px view
     * toggle, then 22 px square buttons placed every 27 px, which leaves 5 px gaps.
     */
    private int toggleX() { return cardX() + cardW() - 92; }
    private int favToggleX() { return toggleX() - 27; }
    private int gearX() { return favToggleX() - 27; }
    private int exportsX() { return gearX() - 27; }

    /** Visible cells for the current view + scroll position. */
    private List<Slot> slots() {
        // Walks the visible rows and columns, mapping each cell back to an entry index. It stops
        // at the first index past the end, so the last row may be partial.
        List<Slot> out = new ArrayList<>();
        int cols = cols();
        int rh = rowH();
        // Column width after the gaps. A 490 px column gives (490 - 8) / 2 = 241 in Grid and the
        // full 490 in other views.
        int colW = (cardW() - GAP * (cols - 1)) / cols;
        int rows = rowsVisible();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // For example, in Grid with scrollRow 1, row 0 and column 1 map to entry (1 + 0) *
                // 2 + 1 = 3.
                int idx = (scrollRow + r) * cols + c;
                if (idx >= entries.size()) return out;
                // The drawn height is rh - GAP, which leaves the GAP strip between consecutive
                // rows.
                out.add(new Slot(idx, cardX() + c * (colW + GAP), LIST_TOP + r * rh, colW, rh - GAP));
            }
        }
        return out;
    }

    // ----- lifecycle ------------------------------------------------------

    @Override
    protected void method_25426() {
        // Runs when the screen opens, and again after the favorites toggle or a delete, so it
        // always rebuilds the list from scratch.
        entries.clear();
        Path clipsDir = baseDir.resolve("clips");
        // A missing clips folder leaves the list empty without logging anything.
        if (Files.isDirectory(clipsDir)) {
            try (Stream<Path> s = Files.list(clipsDir)) {
                // Only .json markers become entries. The .png thumbnails are found later from each
                // marker's name.
                List<Path> jsons = s.filter(p -> p.toString().endsWith(".json"))
                        .collect(Collectors.toList());
                for (Path p : jsons) {
                    try {
                        ClipMarker m = ClipMarker.read(p);
                        // A null result is skipped silently. Exceptions are logged per file, so
                        // one bad marker does not hide the others.
                        if (m != null) entries.add(new Entry(m, p));
                    } catch (Exception e) {
                        LOG.warn("Skipping unreadable clip {}", p, e);
                    }
                }
            } catch (Exception e) {
                LOG.warn("Failed to list clips", e);
            }
        }
        // false sorts before true, so negating favorite puts favorites first. Within each group,
        // savedEpochMs runs descending, so the newest clip comes first.
        entries.sort(Comparator
                .comparing((Entry en) -> !en.marker.favorite)
                .thenComparing(Comparator.comparingLong(
                (Entry en) -> en.marker.savedEpochMs).reversed()));
        // Filtering after sorting keeps the sorted order of the remaining favorites.
        if (favOnly) entries.removeIf(en -> !en.marker.favorite);
        // A fresh zeroed array keeps hover indices aligned with the rebuilt list and restarts
        // every animation.
        hover = new float[entries.size()];
        // The list may have shrunk, for example after a delete or filter, so the old scroll
        // position is clamped to the new maxRow.
        scrollRow = Math.max(0, Math.min(scrollRow, maxRow()));
    }

    // ----- rendering ------------------------------------------------------

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float partialTick) {
        // background is painted in method_25394 instead
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // An opaque base fill comes first, so the translucent gradient drawn over it never shows
        // the world behind.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF05080A);
        graphics.method_25296(0, 0, this.field_22789, this.field_22790,
                0xE6090F0A, 0xF2050806);

        drawHeader(graphics, mouseX, mouseY);

        // clipped list region
        graphics.method_44379(0, LIST_TOP - 2, this.field_22789, listBottom() + 2);
        for (Slot s : slots()) {
            // A slot counts as hovered only while the scrollbar is not being dragged and the
            // pointer is inside the clipped list band.
            boolean over = !draggingScroll && inRect(mouseX, mouseY, s.x, s.y, s.w, s.h)
                    && mouseY >= LIST_TOP - 2 && mouseY <= listBottom() + 2;
            // Eases toward 1 or 0 by 28% of the remaining distance each frame. Starting from 0
            // while hovered, the values run 0.28, 0.48, 0.63 and so on.
            hover[s.idx] += ((over ? 1f : 0f) - hover[s.idx]) * 0.28f;
            switch (VIEW) {
                case 1 -> drawTile(graphics, s, over, mouseX, mouseY);
                case 2 -> drawLine(graphics, s, over, mouseX, mouseY);
                default -> drawCard(graphics, s, over, mouseX, mouseY);
            }
        }
        // Ends the list clip before the scrollbar, empty state and footer, which lie outside the
        // list band.
        graphics.method_44380();

        drawScrollbar(graphics);
        if (entries.isEmpty()) drawEmptyState(graphics);
        drawFooter(graphics, mouseX, mouseY);
        // super's drawing runs after the custom layers. The delete dialog is drawn last so it
        // covers everything.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        if (pendingDelete != null) drawDeleteConfirm(graphics, mouseX, mouseY);
    }

    private void drawHeader(class_332 graphics, int mouseX, int mouseY) {
        int x = cardX();
        int w = cardW();
        CognixLogo.draw(graphics, x, 12, 26);
        int tx = x + 36;
        graphics.method_51433(this.field_22793, "\u00a7fCOGNIX \u00a7aSTUDIO", tx, 15, 0xFFEAF2E6, true);
        // Builds the header count. One clip reads "1 moment saved", three favorites read "3
        // favorites", and an empty list reads "no clips yet" or "no favorites yet".
        String count = entries.isEmpty() ? (favOnly ? "no favorites yet" : "no clips yet")
                : entries.size() + (favOnly ? " favorite" : " moment") + (entries.size() == 1 ? "" : "s")
                + (favOnly ? "" : " saved");
        graphics.method_51433(this.field_22793, "\u00a78" + count, tx, 28, 0xFF6A7663, false);

        // favorites filter toggle
        int fx = favToggleX();
        // Each 22x18 header button rectangle at y 14 must match the hit test in method_25402.
        boolean favHover = inRect(mouseX, mouseY, fx, 14, 22, 18);
        // While the filter is on, the button keeps its gold-tinted top colour regardless of hover.
        graphics.method_25296(fx, 14, fx + 22, 32,
                favOnly ? 0xFF2C2A12 : favHover ? 0xFF20301C : 0xFF16211A, 0xFF0F150F);
        graphics.method_25294(fx, 14, fx + 22, 15, 0x22FFFFFF);
        graphics.method_25300(this.field_22793, favOnly ? "\u2605" : "\u2606", fx + 11, 19,
                favOnly ? 0xFFCFBB80 : favHover ? 0xFFEAF2E6 : 0xFF6A7663);

        // exports folder button with a drawn folder icon
        int ex = exportsX();
        boolean exHover = inRect(mouseX, mouseY, ex, 14, 22, 18);
        graphics.method_25296(ex, 14, ex + 22, 32, exHover ? 0xFF20301C : 0xFF16211A, 0xFF0F150F);
        graphics.method_25294(ex, 14, ex + 22, 15, 0x22FFFFFF);
        int folderColor = exHover ? 0xFFCFBB80 : 0xFF6A7663;
        // Draws the folder icon as a tab and a body, then a dark inset that hollows the body into
        // an outline.
        graphics.method_25294(ex + 5, 21, ex + 10, 23, folderColor);
        graphics.method_25294(ex + 5, 22, ex + 17, 28, folderColor);
        graphics.method_25294(ex + 6, 24, ex + 16, 27, 0xFF0F150F);

        // settings button
        int gx = gearX();
        boolean gearHover = inRect(mouseX, mouseY, gx, 14, 22, 18);
        graphics.method_25296(gx, 14, gx + 22, 32, gearHover ? 0xFF20301C : 0xFF16211A, 0xFF0F150F);
        graphics.method_25294(gx, 14, gx + 22, 15, 0x22FFFFFF);
        graphics.method_25300(this.field_22793, "\u2699", gx + 11, 19, gearHover ? 0xFFEAF2E6 : 0xFF6A7663);

        // view toggle
        toggleHover = inRect(mouseX, mouseY, toggleX(), 14, 92, 18);
        int bx = toggleX();
        graphics.method_25296(bx, 14, bx + 92, 32, toggleHover ? 0xFF20301C : 0xFF16211A, 0xFF0F150F);
        graphics.method_25294(bx, 14, bx + 92, 15, 0x22FFFFFF);
        graphics.method_25294(bx, 14, bx + 2, 32, 0xFF7EC24B);
        graphics.method_51433(this.field_22793, "\u00a77View: \u00a7f" + VIEW_NAMES[VIEW], bx + 8, 19, 0xFFEAF2E6, false);

        // gradient divider under the header
        int seg = Math.max(1, w / 48);
        for (int i = 0; i < w; i += seg) {
            graphics.method_25294(x + i, 47, x + Math.min(w, i + seg), 48,
                    lerpColor(0x997EC24B, 0x11CFBB80, (float) i / w));
        }
    }

    // ----- view renderers -------------------------------------------------

    /** Full-width row: accent bar, thumbnail, title + pill + duration + age. */
    private void drawCard(class_332 graphics, Slot s, boolean over, int mouseX, int mouseY) {
        ClipMarker m = entries.get(s.idx).marker;
        int x = s.x, y = s.y, w = s.w, h = s.h;
        float hv = hover[s.idx];
        int rc = reasonColor(m.reason);
        panel(graphics, x, y, w, h, hv, rc);

        // The thumbnail is 10 px shorter than the card and 16:9 wide. A 116 px card gives a
        // 106x188 thumbnail.
        int thH = h - 10;
        int thW = thH * 16 / 9;
        int thx = x + 8, thy = y + 5;
        drawThumb(graphics, s.idx, thx, thy, thW, thH, rc, hv);

        int textX = thx + thW + 12;
        graphics.method_51433(this.field_22793, "\u00a7l" + trim(safe(m.title), 30), textX, y + 9, 0xFFEAF2E6, true);
        int ly = y + 25;
        int px = textX;
        // pill returns its own width, so the duration starts 7 px after the pill's right edge.
        px += pill(graphics, px, ly - 1, reasonTag(m.reason), rc) + 7;
        String dur = fmt(dur(m));
        graphics.method_51433(this.field_22793, dur, px, ly, 0xFFC9D3C0, false);
        // Advances past the measured duration text plus 8 px before drawing the age.
        px += this.field_22793.method_1727(dur) + 8;
        graphics.method_51433(this.field_22793, "\u00a78\u00b7  " + ago(m.savedEpochMs), px, ly, 0xFF6A7663, false);

        rightHints(graphics, m, x, y, w, h, over, mouseX, mouseY, true);
    }

    /** Thumbnail tile: image, accent bar on the left, title strip with duration. */
    private void drawTile(class_332 graphics, Slot s, boolean over, int mouseX, int mouseY) {
        ClipMarker m = entries.get(s.idx).marker;
        int x = s.x, y = s.y, w = s.w, h = s.h;
        float hv = hover[s.idx];
        int rc = reasonColor(m.reason);

        // Drop shadow offset by 2 px right and 3 px down.
        graphics.method_25294(x + 2, y + 3, x + w + 2, y + h + 3, 0x33000000);
        // The bottom 16 px hold the title strip, and the thumbnail fills the rest of the tile.
        final int band = 16;
        drawThumb(graphics, s.idx, x, y, w, h - band, rc, hv);
        graphics.method_25296(x, y + h - band, x + w, y + h, 0xF00E140F, 0xF0121A12);
        graphics.method_25294(x, y, x + 3, y + h, rc);

        // The title length limit scales with tile width: a 241 px tile allows (241 - 60) / 6 = 30
        // characters.
        graphics.method_51433(this.field_22793, "\u00a7l" + trim(safe(m.title), (w - 60) / 6),
                x + 7, y + h - band + 4, 0xFFEAF2E6, true);
        String dm = fmt(dur(m));
        graphics.method_51433(this.field_22793, "\u00a78" + dm,
                x + w - this.field_22793.method_1727(dm) - 7, y + h - band + 4, 0xFF6A7663, false);

        graphics.method_25294(x + 6, y + 6, x + 12, y + 12, rc);
        if (over) {
            // The white wash grows with the hover value, up to alpha 26.
            graphics.method_25294(x, y, x + w, y + h - band, withAlpha(0xFFFFFFFF, (int) (26 * hv)));
            String p = "\u25b6";
            graphics.method_51433(this.field_22793, "\u00a7a" + p,
                    x + w / 2 - this.field_22793.method_1727(p) / 2, y + (h - band) / 2 - 4, 0xFF7EC24B, true);
            boolean delOver = inRect(mouseX, mouseY, x + w - 15, y + 4, 12, 12);
            graphics.method_51433(this.field_22793, "\u2715",
                    x + w - 13, y + 5, delOver ? 0xFFF2635E : 0xFFB9C2AE, true);
        } else {
            // When the tile is not hovered, a favorite star takes precedence over the NEW badge.
            if (m.favorite)
                graphics.method_51433(this.field_22793, "\u2605", x + w - 12, y + 6, 0xFFCFBB80, true);
            else if (isNew(m))
                graphics.method_51433(this.field_22793, "\u00a7aNEW",
                        x + w - this.field_22793.method_1727("NEW") - 6, y + 6, 0xFF7EC24B, true);
        }
    }

    /** Compact row: accent dot, title, right-aligned meta. */
    private void drawLine(class_332 graphics, Slot s, boolean over, int mouseX, int mouseY) {
        ClipMarker m = entries.get(s.idx).marker;
        int x = s.x, y = s.y, w = s.w, h = s.h;
        int rc = reasonColor(m.reason);
        if (over) graphics.method_25296(x, y, x + w, y + h, 0xFF1A2618, 0xFF141D12);
        graphics.method_25294(x, y, x + 3, y + h, rc);
        graphics.method_25294(x + 9, y + h / 2 - 2, x + 13, y + h / 2 + 2, rc);

        int titleX = x + 20;
        // A favorite star pushes the title 9 px to the right.
        if (m.favorite) {
            graphics.method_51433(this.field_22793, "\u2605", titleX, y + h / 2 - 4, 0xFFCFBB80, false);
            titleX += 9;
        }
        graphics.method_51433(this.field_22793, (over ? "\u00a7f" : "") + "\u00a7l" + trim(safe(m.title), 28),
                titleX, y + h / 2 - 4, 0xFFEAF2E6, false);
        String meta = fmt(dur(m)) + "  \u00a78" + ago(m.savedEpochMs);
        // Width is measured on the same text without its colour codes and used to right-align the
        // meta. On hover the meta shifts further left (18 px instead of 6) to make room for the ✕.
        int mw = this.field_22793.method_1727(fmt(dur(m)) + "  " + ago(m.savedEpochMs));
        graphics.method_51433(this.field_22793, "\u00a77" + meta,
                x + w - mw - (over ? 18 : 6), y + h / 2 - 4, 0xFF6A7663, false);
        if (over) {
            // The delete hit area spans the full row height and is 14 px wide, matching the List
            // branch of the click test.
            boolean delOver = inRect(mouseX, mouseY, x + w - 15, y, 14, h);
            graphics.method_51433(this.field_22793, "\u2715",
                    x + w - 12, y + h / 2 - 4, delOver ? 0xFFF2635E : 0xFF5A6652, false);
        }
    }

    /** Play + delete hints on hover, otherwise a favorite star or NEW badge, at a card's right edge. */
    private void rightHints(class_332 graphics, ClipMarker m, int x, int y, int w, int h,
                            boolean over, int mouseX, int mouseY, boolean big) {
        // Draws the play label right-aligned 16 px inside the card edge and vertically centred,
        // with the ✕ in the top-right corner.
        if (over) {
            String play = "\u25b6 PLAY";
            int pw = this.field_22793.method_1727(play);
            graphics.method_51433(this.field_22793, "\u00a7a" + play, x + w - 16 - pw, y + h / 2 - 4, 0xFF7EC24B, true);
            boolean delOver = inRect(mouseX, mouseY, x + w - 16, y + 4, 13, 13);
            graphics.method_51433(this.field_22793, "\u2715",
                    x + w - 13, y + 5, delOver ? 0xFFF2635E : 0xFF5A6652, false);
        } else {
            if (m.favorite) {
                graphics.method_51433(this.field_22793, "\u2605", x + w - 14, y + h / 2 - 4, 0xFFCFBB80, true);
            } else if (isNew(m)) {
                // The NEW badge background is the text width plus 8 px and ends 10 px from the
                // card edge; the text is inset 4 px into it.
                int nw = this.field_22793.method_1727("NEW") + 8;
                graphics.method_25294(x + w - 10 - nw, y + 6, x + w - 10, y + 16, withAlpha(0xFF7EC24B, 62));
                graphics.method_51433(this.field_22793, "\u00a7aNEW", x + w - 6 - nw, y + 7, 0xFF7EC24B, false);
            }
        }
    }

    /**
     * Draws a shadow, a gradient that brightens with hover, a top highlight line, an accent tint
     * whose alpha reaches 24 (skipped below hover 0.01), and a 3 px accent bar on the left.
     */
    private void panel(class_332 graphics, int x, int y, int w, int h, float hv, int rc) {
        graphics.method_25294(x + 2, y + 3, x + w + 2, y + h + 3, 0x33000000);
        graphics.method_25296(x, y, x + w, y + h, lerpColor(0xFF141C15, 0xFF1E2C1F, hv), lerpColor(0xFF0E140F, 0xFF16211A, hv));
        graphics.method_25294(x, y, x + w, y + 1, 0x14FFFFFF);
        if (hv > 0.01f) graphics.method_25294(x, y, x + w, y + h, withAlpha(rc, (int) (24 * hv)));
        graphics.method_25294(x, y, x + 3, y + h, rc);
    }

    /**
     * Draws a 1 px black frame, then either the whole thumbnail image scaled into w×h or a
     * gradient placeholder with a play glyph in the accent colour at alpha 192.
     */
    private void drawThumb(class_332 graphics, int idx, int x, int y, int w, int h, int rc, float hv) {
        graphics.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        Thumb th = thumbFor(entries.get(idx));
        if (th != null) {
            graphics.method_25293(th.rl, x, y, w, h, 0, 0, th.w, th.h, th.w, th.h);
        } else {
            graphics.method_25296(x, y, x + w, y + h, 0xFF1B241C, 0xFF11170F);
            String g = "\u25b6";
            graphics.method_51433(this.field_22793, g,
                    x + w / 2 - this.field_22793.method_1727(g) / 2, y + h / 2 - 4, withAlpha(rc, 192), false);
        }
    }

    private void drawScrollbar(class_332 graphics) {
        // A thumb height of 0 tells the click handler there is no scrollbar to grab.
        if (totalRows() <= rowsVisible()) { sbThumbH = 0; return; }
        sbX = cardX() + cardW() + 6;
        sbTop = LIST_TOP;
        sbBot = listBottom();
        graphics.method_25294(sbX, sbTop, sbX + 4, sbBot, 0x2AFFFFFF);
        float frac = (float) rowsVisible() / totalRows();
        // The thumb height is proportional to the visible share of rows, with a minimum of 24 px.
        // A 374 px track with 2 of 3 rows visible gives 249.
        sbThumbH = Math.max(24, (int) ((sbBot - sbTop) * frac));
        // The thumb's position is scrollRow as a fraction of maxRow, spread over the track length
        // left after the thumb.
        float p = maxRow() == 0 ? 0f : (float) scrollRow / maxRow();
        sbThumbY = sbTop + (int) ((sbBot - sbTop - sbThumbH) * p);
        graphics.method_25294(sbX, sbThumbY, sbX + 4, sbThumbY + sbThumbH,
                withAlpha(draggingScroll ? 0xFFCFBB80 : 0xFF7EC24B, 208));
    }

    private void drawEmptyState(class_332 graphics) {
        int cy = this.field_22790 / 2 - 6;
        CognixLogo.draw(graphics, this.field_22789 / 2 - 13, cy - 30, 26);
        if (favOnly) {
            graphics.method_25300(this.field_22793, "\u00a7fNo favorites yet", this.field_22789 / 2, cy + 4, 0xFFEAF2E6);
            graphics.method_25300(this.field_22793, "\u00a78Star a clip (\u2606) to keep it here", this.field_22789 / 2, cy + 18, 0xFF6A7663);
        } else {
            graphics.method_25300(this.field_22793, "\u00a7fNo clips yet", this.field_22789 / 2, cy + 4, 0xFFEAF2E6);
            graphics.method_25300(this.field_22793, "\u00a78Press \u00a77F8\u00a78 in a world to capture the last moments", this.field_22789 / 2, cy + 18, 0xFF6A7663);
        }
    }

    private void drawFooter(class_332 graphics, int mouseX, int mouseY) {
        // The Close button is 100x20, centred horizontally, and its rectangle is shared with the
        // click test through closeX and closeY.
        closeHover = inRect(mouseX, mouseY, closeX(), closeY(), 100, 20);
        int x = closeX(), y = closeY();
        graphics.method_25296(x, y, x + 100, y + 20,
                closeHover ? 0xFF22331E : 0xFF16201A, closeHover ? 0xFF19271A : 0xFF10160F);
        graphics.method_25294(x, y, x + 100, y + 1, 0x18FFFFFF);
        graphics.method_25300(this.field_22793, closeHover ? "\u00a7fClose" : "\u00a77Close", x + 50, y + 6, 0xFFEAF2E6);
        graphics.method_25300(this.field_22793, "\u00a78F8 saves a moment  \u00b7  F9 opens this  \u00b7  Esc closes",
                this.field_22789 / 2, this.field_22790 - 12, 0xFF6A7663);
    }

    private int closeX() { return this.field_22789 / 2 - 50; }
    private int closeY() { return this.field_22790 - 38; }

    // ----- thumbnails -----------------------------------------------------

    private Thumb thumbFor(Entry en) {
        // containsKey tells a cached null apart from a thumbnail that has not been loaded yet.
        if (thumbCache.containsKey(en.json)) return thumbCache.get(en.json);
        Thumb result = null;
        try {
            String fn = en.json.getFileName().toString();
            // Cuts the 5-character ".json" suffix, which every entry's name has. For example,
            // "a.json" becomes "a.png".
            Path png = en.json.resolveSibling(fn.substring(0, fn.length() - 5) + ".png");
            if (Files.exists(png)) {
                class_1011 img;
                try (InputStream in = Files.newInputStream(png)) {
                    img = class_1011.method_4309(in);
                }
                class_1043 tex = new class_1043(img);
                // Each texture gets a fresh id before it is registered and recorded for release.
                class_2960 rl = class_2960.method_60655("cognixstudio", "thumb_" + (thumbCounter++));
                class_310.method_1551().method_1531().method_4616(rl, tex);
                registered.add(rl);
                result = new Thumb(rl, img.method_4307(), img.method_4323());
            }
        } catch (Throwable t) {
            // Any failure, including a decode error, caches null, so the placeholder is drawn and
            // the load is not attempted again.
            result = null;
        }
        thumbCache.put(en.json, result);
        return result;
    }

    @Override
    public void method_25432() {
        // Releases every texture this instance registered, ignoring failures per id. Clearing the
        // cache makes a later init load thumbnails again under new ids.
        class_1060 tm = class_310.method_1551().method_1531();
        for (class_2960 rl : registered) {
            try { tm.method_4615(rl); } catch (Throwable ignored) {}
        }
        registered.clear();
        thumbCache.clear();
    }

    // ----- input ----------------------------------------------------------

    /** Open the clip-export folder in the OS file manager. */
    private void openExportsFolder() {
        try {
            Path dir = baseDir.resolve("exports");
            // Creates the folder first, so there is always something to open.
            Files.createDirectories(dir);
            class_156.method_668().method_672(dir.toFile());
        } catch (Throwable t) {
            LOG.warn("Could not open exports folder", t);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go straight to super.
        if (button == 0) {
            // While the dialog is open it consumes every left click. Only its two button
            // rectangles, which match drawDeleteConfirm, act; clicks elsewhere leave the dialog
            // open.
            if (pendingDelete != null) {
                int w = 264, h = 96;
                int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
                if (inRect(mx, my, x + 16, y + h - 30, 110, 20)) {
                    deleteClip(pendingDelete);
                    pendingDelete = null;
                } else if (inRect(mx, my, x + w - 126, y + h - 30, 110, 20)) {
                    pendingDelete = null;
                }
                return true;
            }
            if (inRect(mx, my, exportsX(), 14, 22, 18)) {
                openExportsFolder();
                return true;
            }
            if (inRect(mx, my, gearX(), 14, 22, 18)) {
                if (this.field_22787 != null)
                    this.field_22787.method_1507(new ReplaySettingsScreen(this));
                return true;
            }
            if (inRect(mx, my, favToggleX(), 14, 22, 18)) {
                // Turning the filter off needs a fresh disk scan, because the previous init
                // removed the non-favorites.
                favOnly = !favOnly;
                scrollRow = 0;
                method_25426();
                return true;
            }
            if (inRect(mx, my, toggleX(), 14, 92, 18)) {
                // Cycles the views 0, 1, 2, 0. Entries stay the same, but scrollRow resets because
                // a row holds a different number of entries in each view.
                VIEW = (VIEW + 1) % 3;
                scrollRow = 0;
                return true;
            }
            // The scrollbar hit zone starts 2 px left of the 4 px track and is 8 px wide, so it is
            // easier to grab.
            if (sbThumbH > 0 && inRect(mx, my, sbX - 2, sbTop, 8, sbBot - sbTop)) {
                draggingScroll = true;
                scrollToMouse(my);
                return true;
            }
            if (inRect(mx, my, closeX(), closeY(), 100, 20)) { method_25419(); return true; }
            // A click on a slot either arms a delete, if it lands in that view's ✕ area, or opens
            // the clip.
            for (Slot s : slots()) {
                if (!inRect(mx, my, s.x, s.y, s.w, s.h)) continue;
                // delete hit area differs by view
                int delX = VIEW == 2 ? s.x + s.w - 15 : s.x + s.w - 16;
                int delY = VIEW == 2 ? s.y : s.y + 4;
                int delH = VIEW == 2 ? s.h : 13;
                if (inRect(mx, my, delX, delY, 14, delH)) {
                    pendingDelete = entries.get(s.idx);
                    return true;
                }
                openInspect(entries.get(s.idx));
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Dragging only matters once a press on the scrollbar has set draggingScroll.
        if (button == 0 && draggingScroll) { scrollToMouse(my); return true; }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 0 && draggingScroll) { draggingScroll = false; return true; }
        return super.method_25406(mx, my, button);
    }

    private void scrollToMouse(double my) {
        // Skips the update when the track has no room for the thumb to move, which also avoids
        // dividing by zero.
        if (sbBot - sbTop - sbThumbH <= 0) return;
        // Maps the pointer so the thumb's centre follows it. With sbTop 58, a 374 px track and a
        // 249 px thumb, my = 245 gives p = 0.5, which rounds to row 1 when maxRow is 1.
        float p = (float) ((my - sbTop - sbThumbH / 2.0) / (sbBot - sbTop - sbThumbH));
        scrollRow = Math.max(0, Math.min(maxRow(), Math.round(p * maxRow())));
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        int prev = scrollRow;
        // Moves one row per wheel event whatever the magnitude, and clamps to the valid range.
        // Positive scrollY moves up a row.
        scrollRow = Math.max(0, Math.min(scrollRow - (int) Math.signum(scrollY), maxRow()));
        // Consumes the wheel event only when the position actually changed; otherwise it defers to
        // super.
        return scrollRow != prev || super.method_25401(mx, my, scrollX, scrollY);
    }

    private void openInspect(Entry en) {
        // Passes this screen along with the marker and its path to the inspect screen.
        if (this.field_22787 != null)
            this.field_22787.method_1507(new ClipInspectScreen(this, baseDir, en.marker, en.json));
    }

    @Override
    public void method_25419() {
        // Setting the screen to null closes the browser.
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    /**
     * The edges are inclusive, so the hit area is w + 1 by h + 1 px.
     */
    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * The pill is the text width plus 8 px wide and 11 px tall, with a tinted background at alpha
     * 46 and a 2 px accent edge. It returns its width so callers can lay out what follows.
     */
    private int pill(class_332 graphics, int x, int y, String text, int accent) {
        int w = this.field_22793.method_1727(text) + 8;
        graphics.method_25294(x, y, x + w, y + 11, withAlpha(accent, 46));
        graphics.method_25294(x, y, x + 2, y + 11, accent);
        graphics.method_51433(this.field_22793, text, x + 4, y + 2, accent, false);
        return w;
    }

    /**
     * Whole seconds, with negative spans clamped to 0. For example, start 0 and end 12500 give 12.
     */
    private static long dur(ClipMarker m) { return Math.max(0, (m.endMillis - m.startMillis) / 1000L); }

    private static boolean isNew(ClipMarker m) {
        // A clip counts as new for 300000 ms, which is 5 minutes, after saving.
        return System.currentTimeMillis() - m.savedEpochMs < 300_000L;
    }

    /**
     * A null or unrecognised reason falls back to the same blue-grey.
     */
    private static int reasonColor(String r) {
        if (r == null) return 0xFF8AA0B4;
        return switch (r) {
            case "manual" -> 0xFF7EC24B;
            case "damage" -> 0xFFE0A44A;
            case "damage_spike" -> 0xFFE0A44A;
            case "death" -> 0xFFF2635E;
            case "jumpscare", "scare" -> 0xFFB98BFF;
            default -> 0xFF8AA0B4;
        };
    }

    private static String reasonTag(String r) {
        if (r == null) return "CLIP";
        return switch (r) {
            case "death" -> "DEATH";
            case "damage", "damage_spike" -> "BIG HIT";
            case "jumpscare", "scare" -> "SCARE";
            case "manual" -> "CLIP";
            // Unknown reasons are shown in upper case using Locale.ROOT, so the casing does not
            // depend on the user's locale.
            default -> r.toUpperCase(Locale.ROOT);
        };
    }

    private static String ago(long epochMs) {
        // Times in the future clamp to 0 and read "just now". For example, 7,500,000 ms is 7500 s,
        // then 125 min, then 2 h, which reads "2h ago".
        long d = Math.max(0, System.currentTimeMillis() - epochMs) / 1000L;
        if (d < 60) return "just now";
        long m = d / 60;
        if (m < 60) return m + "m ago";
        long h = m / 60;
        if (h < 24) return h + "h ago";
        return (h / 24) + "d ago";
    }

    /**
     * Minutes are not padded and are never split into hours. For example, 125 s gives "2:05" and
     * 3725 s gives "62:05".
     */
    private static String fmt(long secs) { return (secs / 60) + ":" + String.format("%02d", secs % 60); }

    private static int lerpColor(int a, int b, float t) {
        // Interpolates each ARGB channel separately, including alpha, truncating toward zero after
        // clamping t. For example, 0xFF000000 to 0xFF000064 at 0.5 gives 0xFF000032.
        t = Math.max(0f, Math.min(1f, t));
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return ((int) (aa + (ba - aa) * t)) << 24 | ((int) (ar + (br - ar) * t)) << 16
                | ((int) (ag + (bg - ag) * t)) << 8 | (int) (ab + (bb - ab) * t);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte, with alpha clamped to 0 to 255.
        return Math.max(0, Math.min(255, alpha)) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Null titles are shown as "Clip".
     */
    private static String safe(String s) { return s == null ? "Clip" : s; }

    // ----- delete confirmation -------------------------------------------

    private Entry pendingDelete;

    /**
     * A non-null pendingDelete shows this dialog and makes method_25402 capture every left click.
     */
    private void drawDeleteConfirm(class_332 graphics, int mouseX, int mouseY) {
        // Pushes the transform and moves 400 units forward in depth so the overlay draws above
        // earlier layers. The matching pop is at the end.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0, 0, 400);
        // Dims the whole screen behind the dialog.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xC8000000);
        int w = 264, h = 96;
        int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
        graphics.method_25296(x, y, x + w, y + h, 0xFF1A241B, 0xFF10160F);
        graphics.method_25294(x, y, x + w, y + 1, 0x22FFFFFF);
        graphics.method_25294(x, y, x + 3, y + h, 0xFFF2635E);
        graphics.method_25300(this.field_22793, "\u00a7fDelete this clip?", this.field_22789 / 2, y + 16, 0xFFEAF2E6);
        graphics.method_25300(this.field_22793,
                "\u00a78\"" + trim(safe(pendingDelete.marker.title), 30) + "\" \u2014 can't be undone", this.field_22789 / 2, y + 30, 0xFF6A7663);
        // These button rectangles must match the ones tested in method_25402.
        confirmBtn(graphics, x + 16, y + h - 30, 110, 20, "\u2715 Delete", mouseX, mouseY, 0xFF6A2A2A);
        confirmBtn(graphics, x + w - 126, y + h - 30, 110, 20, "Cancel", mouseX, mouseY, 0xFF2A3626);
        graphics.method_51448().method_22909();
    }

    private void confirmBtn(class_332 graphics, int x, int y, int w, int h, String label,
                            int mouseX, int mouseY, int accent) {
        boolean over = inRect(mouseX, mouseY, x, y, w, h);
        // Both gradient stops blend further toward the accent while the pointer is over the
        // button.
        graphics.method_25296(x, y, x + w, y + h, lerpColor(0xFF16201A, accent, over ? 0.55f : 0.22f),
                lerpColor(0xFF0F150F, accent, over ? 0.3f : 0.10f));
        graphics.method_25294(x, y, x + w, y + 1, 0x22FFFFFF);
        graphics.method_25300(this.field_22793, (over ? "\u00a7f" : "") + label, x + w / 2, y + h / 2 - 4, 0xFFEAF2E6);
    }

    private void deleteClip(Entry en) {
        try {
            // Deletes the marker first, then its sibling .png. Any failure is logged, and the
            // reload below still runs.
            Files.deleteIfExists(en.json);
            String fn = en.json.getFileName().toString();
            Files.deleteIfExists(en.json.resolveSibling(fn.substring(0, fn.length() - 5) + ".png"));
        } catch (Exception e) {
            LOG.warn("Failed to delete clip {}", en.json, e);
        }
        // Reloading rebuilds the list from disk and clamps the scroll position to the shorter
        // list.
        method_25426();
    }

    private static String trim(String s, int n) {
        // n is raised to at least 4. Longer strings keep n - 1 characters plus an ellipsis, so a
        // 35-character title with n 30 becomes 29 characters and "…".
        if (n < 4) n = 4;
        return s.length() <= n ? s : s.substring(0, n - 1) + "\u2026";
    }
}
