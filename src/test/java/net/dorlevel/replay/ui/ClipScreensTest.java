/*
 * Drives the replay screens through GameHarness console commands and checks the results in two
 * ways: pixels of the last rendered frame, and the marker, thumbnail and config files on disk.
 * Setup runs once, joining a world and pressing F8 three times to record three real clips, then
 * keeps their bytes in REAL. Before each test every file under clips is rewritten from REAL, the
 * client is put back on the title screen, and the browser's remembered view and favourites filter
 * are reset. Tests therefore start in Cards view, unfiltered, with exactly those three clips, and
 * may clear the folder or write hand-made markers with write().
 */
package net.dorlevel.replay.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.dorlevel.replay.CognixStudio;
import net.dorlevel.replay.GameHarness;
import net.dorlevel.replay.play.ReplaySession;
import net.dorlevel.replay.record.ClipMarker;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The clip browser, inspect and settings screens, driven by console clicks, keys and typing on a 640x360 GUI. */
class ClipScreensTest {
    /**
     * Relative to the working directory, the same folder the game saves clips into.
     */
    static final Path CLIPS = Path.of("cognix-studio", "clips");
    /**
     * Bytes of every file in the clips folder after setup, keyed by path; restore() deletes the
     * folder's contents and writes these back.
     */
    static final Map<Path, byte[]> REAL = new HashMap<>();
    /**
     * Assigned once in makeClips and shared by all tests and helpers.
     */
    static class_310 mc;

    // Geometry read from the screens' layout code at 640x360.
    static final String REPLAYS = "click 20 15", VIEW = "click 520 23", FAV = "click 457 23", GEAR = "click 430 23",
            EXPORTS = "click 403 23", CLOSE = "click 320 332", TOP_CARD = "click 300 100", CARD_DEL = "click 555 68",
            CONFIRM_DEL = "click 259 208", CONFIRM_CANCEL = "click 381 208", TITLE_BOX = "click 200 218",
            STAR = "click 541 219", BACK = "click 501 329", PLAY = "click 220 329", DELETE = "click 401 329",
            PREV = "click 100 115", NEXT = "click 540 115", SET_BACK = "click 320 330", PLUS = "click 463 163",
            MINUS = "click 415 163";
    /**
     * The trim bar's row and its left edge and width in GUI pixels; handleX maps clip times onto
     * it. For example, a quarter of the way along is x 90 + 115 = 205.
     */
    static final int TRIM_Y = 260, BAR_X = 90, BAR_W = 460;

    @BeforeAll
    static void makeClips() throws IOException {
        mc = GameHarness.fresh();
        // Each F8 press half a second apart saves one clip, so three clips exist after leave.
        GameHarness.run("join", "wait 3", "key F8", "wait 0.5", "key F8", "wait 0.5", "key F8", "wait 0.5", "leave");
        // Waits, up to the 8 s await() allows, until all three markers and their thumbnails are on
        // disk.
        await(() -> GameHarness.files(CLIPS.toString(), ".json").size() == 3
                && GameHarness.files(CLIPS.toString(), ".png").size() == 3);
        try (Stream<Path> s = Files.list(CLIPS)) {
            // Every file in the folder is kept, not only the .json and .png pairs.
            for (Path p : s.toList()) REAL.put(p, Files.readAllBytes(p));
        }
    }

    /** Back on the title screen with exactly the three recorded clips on disk. */
    @BeforeEach
    void restore() throws IOException {
        // A replay left running by a test is stopped, and its world is left, before the title
        // screen is forced.
        if (ReplaySession.isActive()) ReplaySession.stop();
        await(() -> !ReplaySession.isActive());
        if (mc.field_1687 != null) GameHarness.run("leave");
        GameHarness.onClient(() -> {
            // Only replaces the screen when mc.field_1755 is not already a class_442, the title
            // screen.
            if (!(mc.field_1755 instanceof class_442)) mc.method_1507(new class_442());
            return null;
        });
        try (Stream<Path> s = Files.list(CLIPS)) {
            // Deleting everything first also removes files a test added, such as hand-written
            // markers or a .strip.png, before the recorded ones are rewritten.
            for (Path p : s.toList()) Files.delete(p);
        }
        for (Map.Entry<Path, byte[]> e : REAL.entrySet()) Files.write(e.getKey(), e.getValue());
        // The browser keeps its view and favourites filter across opens: bring back Cards, unfiltered.
        GameHarness.run(REPLAYS);
        // Cards view with no filter is recognised by pixels. The newest clip's thumbnail sits at
        // (86, 66), while (250, 100) is not thumbnail-coloured, because Grid would put a wide
        // thumbnail there.
        int thumb = thumbRgb(newest(), 3, 3);
        // The first three clicks cycle through the three views. If none matched, the filter is on,
        // so the fourth click toggles favourites instead, and the last two cycle on with the
        // filter flipped.
        for (int i = 0; i < 6 && !(rgb(86, 66) == thumb && rgb(250, 100) != thumb); i++) GameHarness.run(i == 3 ? FAV : VIEW);
        // Leaves the browser so each test opens it itself with REPLAYS or F9.
        GameHarness.run("key ESCAPE");
    }

    // ---- the browser ----

    @Test
    void f9AndReplaysButtonOpenBrowserShowingThumbnails() throws IOException {
        // F9 inside a world and the REPLAYS button on the title screen must both open the same
        // browser.
        GameHarness.run("join", "wait 0.3", "key F9");
        assertInstanceOf(ReplayBrowserScreen.class, mc.field_1755);
        assertEquals(thumbRgb(newest(), 3, 3), rgb(86, 66), "the newest clip's thumbnail fills the top card");
        GameHarness.run("key ESCAPE", "leave", REPLAYS);
        assertInstanceOf(ReplayBrowserScreen.class, mc.field_1755);
        assertEquals(thumbRgb(newest(), 3, 3), rgb(86, 66));
    }

    @Test
    void viewToggleCyclesCardsGridList() throws IOException {
        GameHarness.run(REPLAYS);
        int thumb = thumbRgb(newest(), 3, 3);
        assertEquals(thumb, rgb(86, 66), "Cards: thumbnail at the card's left");
        assertNotEquals(thumb, rgb(250, 100), "Cards: text column beside it");
        GameHarness.run(VIEW);
        assertEquals(thumb, rgb(250, 100), "Grid: the tile's thumbnail is wide");
        GameHarness.run(VIEW);
        assertNotEquals(thumb, rgb(86, 66), "List: no thumbnails");
        assertNotEquals(thumb, rgb(250, 100));
        GameHarness.run(VIEW);
        assertEquals(thumb, rgb(86, 66), "back to Cards");
    }

    @Test
    void sortsFavouritesFirstThenNewestAndFilterKeepsOnlyFavourites() throws IOException {
        clear();
        // Expected order: favourites first, each group newest saved first. That gives fav-new
        // (3000), fav-old (1000), plain-new (4000), plain-old (2000), so plain-new ranks third
        // despite being saved last.
        write("fav-old", true, 1000, 0, 4000);
        write("plain-new", false, 4000, 0, 4000);
        write("fav-new", true, 3000, 0, 4000);
        write("plain-old", false, 2000, 0, 4000);
        GameHarness.run(REPLAYS, VIEW, VIEW);   // List view: 24 px rows from y 58
        // Five rows are probed for four clips; the empty fifth row opens nothing and is dropped by
        // rowTitles.
        assertEquals(List.of("fav-new", "fav-old", "plain-new", "plain-old"), rowTitles(5));
        GameHarness.run(FAV);
        assertEquals(List.of("fav-new", "fav-old"), rowTitles(3));
        GameHarness.run(FAV);
        assertEquals(4, rowTitles(5).size());
        // The inspect screen follows the same order: next from fav-new is fav-old.
        GameHarness.run("click 300 66", NEXT, STAR, BACK, VIEW);
        assertFalse(read("fav-old").favorite);
        assertTrue(read("fav-new").favorite);
    }

    @Test
    void scrollsByWheelAndByBar() throws IOException {
        clear();
        // Save times 5000 down to 4996 make m0 the newest, so the cards run m0 to m4 from the top.
        for (int i = 0; i < 5; i++) write("m" + i, false, 5000 - i, 0, 4000);
        GameHarness.run(REPLAYS);
        assertEquals("m0", topCard());
        GameHarness.run("scroll 320 180 -1");
        assertEquals("m1", topCard());
        GameHarness.run("scroll 320 180 -1", "scroll 320 180 -1", "scroll 320 180 -1");
        // With five clips the top card goes no lower than m2, so three cards make a full page.
        assertEquals("m2", topCard(), "stops at the last full page");
        GameHarness.run("scroll 320 180 1");
        assertEquals("m1", topCard());
        // Dragging the scrollbar at x 573 to the bottom and then to the top must match the wheel's
        // end positions.
        GameHarness.run("drag 573 80 573 310");
        assertEquals("m2", topCard());
        GameHarness.run("drag 573 300 573 58");
        assertEquals("m0", topCard());
    }

    @Test
    void deleteAsksFirstThenRemovesMarkerAndThumbnail() throws IOException {
        Path json = newest(), png = png(json);
        GameHarness.run(REPLAYS, CARD_DEL);
        // The red edge is only drawn while the confirm dialog is up. Cancel must remove it and
        // leave both files in place.
        assertEquals(0xF2635E, rgb(189, 180), "the confirm dialog's red edge");
        GameHarness.run(CONFIRM_CANCEL);
        assertNotEquals(0xF2635E, rgb(189, 180));
        assertTrue(Files.exists(json) && Files.exists(png));
        // Confirming removes the marker and its thumbnail, leaves two markers, and keeps the
        // browser open.
        GameHarness.run(CARD_DEL, CONFIRM_DEL);
        assertFalse(Files.exists(json));
        assertFalse(Files.exists(png));
        assertEquals(2, GameHarness.files(CLIPS.toString(), ".json").size());
        assertInstanceOf(ReplayBrowserScreen.class, mc.field_1755);
    }

    @Test
    void exportsButtonOpensExportsFolder() {
        // Console lines printed before this point are skipped, so only the EXPORTS click's output
        // is searched.
        int from = standin.Host.printed().size();
        GameHarness.run(REPLAYS, EXPORTS);
        Path dir = Path.of("cognix-studio", "exports").toAbsolutePath();
        assertTrue(Files.isDirectory(dir));
        // The "[open] " prefix is 7 characters, and the rest is a path. Both sides are normalized
        // before comparing, so differing . or .. segments do not fail the match.
        assertTrue(GameHarness.printedSince(from).stream().anyMatch(l -> l.startsWith("[open] ") && Path.of(l.substring(7)).normalize().equals(dir.normalize())),
                () -> GameHarness.printedSince(from).toString());
    }

    @Test
    void gearOpensSettingsAndBackReturns() {
        GameHarness.run(REPLAYS, GEAR);
        assertInstanceOf(ReplaySettingsScreen.class, mc.field_1755);
        GameHarness.run(SET_BACK);
        assertInstanceOf(ReplayBrowserScreen.class, mc.field_1755);
    }

    @Test
    void closeLeavesTheBrowser() {
        // CLOSE goes back to the title screen without a world, and to no screen at all inside one.
        GameHarness.run(REPLAYS, CLOSE);
        assertInstanceOf(class_442.class, mc.field_1755, "no world: the title screen");
        GameHarness.run("join", "wait 0.3", "key F9", CLOSE);
        assertNull(mc.field_1755, "in a world: back to the game");
    }

    // ---- the inspect screen ----

    @Test
    void renameSavesTrimmedTitle() throws IOException {
        Path json = newest();
        // END puts the cursor after the recorded title, and the four backspaces must clear it
        // completely, or leftover characters would stay before the new text.
        GameHarness.run(REPLAYS, TOP_CARD, TITLE_BOX, "key END");
        backspace(4);
        // The typed text carries leading spaces that the saved title must not keep.
        GameHarness.run("type   Boss fight", BACK);
        assertEquals("Boss fight", ClipMarker.read(json).title);
        assertInstanceOf(ReplayBrowserScreen.class, mc.field_1755);
    }

    @Test
    void blankRenameSavesClip() throws IOException {
        clear();
        Path json = write("Old name", false, 1000, 0, 4000);
        GameHarness.run(REPLAYS, TOP_CARD, TITLE_BOX, "key END");
        backspace(8);
        // One space is typed straight into the client, so the box holds only whitespace; the saved
        // title is then expected to fall back to Clip.
        GameHarness.onClient(() -> { mc.charTyped(' '); return null; });
        GameHarness.run(BACK);
        assertEquals("Clip", ClipMarker.read(json).title);
    }

    @Test
    void starTogglesFavourite() throws IOException {
        Path json = newest();
        GameHarness.run(REPLAYS, TOP_CARD, STAR, BACK);
        assertTrue(ClipMarker.read(json).favorite);
        GameHarness.run(TOP_CARD, STAR, BACK);
        assertFalse(ClipMarker.read(json).favorite);
    }

    @Test
    void dragHandlesTrimStartAndEnd() throws IOException {
        Path json = newest();
        ClipMarker m = ClipMarker.read(json);
        // The trim timeline is at least a second longer than the start. For a 0 to 4000 marker,
        // full is 4000, the start handle is at x 90 and the end handle at x 550.
        long full = Math.max(m.endMillis, m.startMillis + 1000);
        // Moves the start handle to a quarter of the bar (x 205) and the end handle to three
        // quarters (x 435). Each drag must store that fraction of full, truncated to whole
        // milliseconds.
        GameHarness.run(REPLAYS, TOP_CARD,
                "drag " + handleX(m.startMillis, full) + " " + TRIM_Y + " " + (BAR_X + BAR_W / 4) + " " + TRIM_Y,
                "drag " + handleX(m.endMillis, full) + " " + TRIM_Y + " " + (BAR_X + BAR_W * 3 / 4) + " " + TRIM_Y,
                BACK);
        ClipMarker t = ClipMarker.read(json);
        assertEquals((long) (full * 0.25), t.startMillis);
        assertEquals((long) (full * 0.75), t.endMillis);
    }

    @Test
    void trimKeepsStartASecondBeforeEnd() throws IOException {
        Path json = newest();
        ClipMarker m = ClipMarker.read(json);
        long full = Math.max(m.endMillis, m.startMillis + 1000);
        // x 600 is past the bar's right end at 550, so the start is pushed as far as it can go.
        GameHarness.run(REPLAYS, TOP_CARD,
                "drag " + handleX(m.startMillis, full) + " " + TRIM_Y + " 600 " + TRIM_Y, BACK);
        ClipMarker t = ClipMarker.read(json);
        assertEquals(m.endMillis - 1000, t.startMillis, "start stops a second before the end");
        assertEquals(m.endMillis, t.endMillis);
        // x 60 lies left of the bar's start at 90, so the end is dragged as low as it can go.
        GameHarness.run(TOP_CARD, "drag " + handleX(t.startMillis, full) + " " + TRIM_Y + " " + (BAR_X + BAR_W / 4) + " " + TRIM_Y,
                "drag " + handleX(t.endMillis, full) + " " + TRIM_Y + " 60 " + TRIM_Y, BACK);
        ClipMarker u = ClipMarker.read(json);
        assertEquals((long) (full * 0.25), u.startMillis);
        assertEquals(u.startMillis + 1000, u.endMillis, "end stops a second after the start");
    }

    @Test
    void deleteFromInspectRemovesFilesAndShowsNextClip() throws IOException {
        Path json = newest(), png = png(json);
        // The inspect screen's Delete asks first, like the browser's. After confirming, the test
        // expects the inspect screen to stay open on another clip.
        GameHarness.run(REPLAYS, TOP_CARD, DELETE);
        assertEquals(0xF2635E, rgb(191, 180), "the confirm dialog's red edge");
        GameHarness.run("click 260 206");
        assertFalse(Files.exists(json));
        assertFalse(Files.exists(png));
        assertInstanceOf(ClipInspectScreen.class, mc.field_1755);
    }

    @Test
    void prevAndNextStepThroughClipsKeepingEdits() throws IOException {
        List<Path> byAge = GameHarness.files(CLIPS.toString(), ".json");   // oldest first (epoch names)
        // The inspect screen steps newest to oldest. TOP_CARD opens byAge index 2 and stars it,
        // three NEXTs reach index 0 and stop there, and PREV returns to index 1, which gets the
        // second star.
        GameHarness.run(REPLAYS, TOP_CARD, STAR, NEXT, NEXT, NEXT, PREV, STAR, BACK);
        assertTrue(ClipMarker.read(byAge.get(2)).favorite, "an edit is saved when stepping to the next clip");
        assertTrue(ClipMarker.read(byAge.get(1)).favorite, "next, next (last), next (no-op), prev: the middle clip");
        assertFalse(ClipMarker.read(byAge.get(0)).favorite);
    }

    @Test
    void showsThumbnailAndFilmstripFrameWhileDraggingAHandle() throws IOException {
        Path json = newest();
        ClipMarker m = ClipMarker.read(json);
        long full = Math.max(m.endMillis, m.startMillis + 1000);
        // A filmstrip of 16 frames, each 16 px wide and filled with its own stripColor, so a
        // probed pixel shows which frame is drawn.
        BufferedImage strip = new BufferedImage(16 * 16, 9, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < strip.getWidth(); x++)
            for (int y = 0; y < 9; y++) strip.setRGB(x, y, stripColor(x / 16));
        // The filmstrip is looked for by the clip's save time followed by .strip.png.
        ImageIO.write(strip, "png", CLIPS.resolve(m.savedEpochMs + ".strip.png").toFile());
        GameHarness.run(REPLAYS, TOP_CARD);
        // A 320x180 thumbnail letterboxed into the 460x170 preview: 302x170 at x 169.
        assertEquals(thumbRgb(json, 5, 5), rgb(174, 35), "the thumbnail");
        // "hold" keeps the button down so the frame under the handle stays on screen. At 2/5 of
        // the bar (x 274), 0.4 × 16 = 6.4 picks frame 6.
        GameHarness.run("drag " + handleX(m.startMillis, full) + " " + TRIM_Y + " " + (BAR_X + BAR_W * 2 / 5) + " " + TRIM_Y + " hold");
        assertEquals(stripColor(6), rgb(320, 115), "40% through the clip: filmstrip frame 6 of 0..15");
        GameHarness.run("release");
        assertEquals(thumbRgb(json, 5, 5), rgb(174, 35), "the thumbnail again");
    }

    @Test
    void playStartsReplayOnlyFromTitleScreen() throws IOException {
        ClipMarker m = ClipMarker.read(newest());
        // Inside a world, Play must neither switch screens nor start a replay.
        GameHarness.run("join", "wait 0.3", "key F9", TOP_CARD, PLAY);
        assertInstanceOf(ClipInspectScreen.class, mc.field_1755, "in a world Play does nothing");
        assertFalse(ReplaySession.isActive());
        // From the title screen, Play must start a replay of this clip and load a world, which
        // Escape ends again.
        GameHarness.run("key ESCAPE", CLOSE, "leave", REPLAYS, TOP_CARD, PLAY);
        await(() -> ReplaySession.isActive() && mc.field_1687 != null);
        assertEquals(m.savedEpochMs, ReplaySession.currentClip().savedEpochMs);
        GameHarness.run("key ESCAPE");
        await(() -> !ReplaySession.isActive() && mc.field_1687 == null);
    }

    // ---- the settings screen ----

    @Test
    void settingsTogglesAndStepperSaveToConfig() throws IOException {
        Properties before = config();
        // The clicks at x 475 flip three switches at y 73, 103 and 133, and PLUS raises the clip
        // length by one step of 5, capped at 300.
        GameHarness.run(REPLAYS, GEAR, "click 475 73", "click 475 103", "click 475 133", PLUS);
        Properties after = config();
        for (String k : new String[]{"highlight.on-death", "highlight.on-damage", "record.auto"})
            assertEquals(!Boolean.parseBoolean(before.getProperty(k)), Boolean.parseBoolean(after.getProperty(k)), k);
        boolean deathOn = Boolean.parseBoolean(after.getProperty("highlight.on-death"));
        // Ties the switch at y 73 to highlight.on-death: its knob is expected to differ from
        // 0x8A97A6 exactly when the setting is on.
        assertEquals(deathOn, rgb(464, 73) != 0x8A97A6, "the death toggle's knob shows its state");
        int secs = Integer.parseInt(before.getProperty("clip.default-seconds"));
        assertEquals(String.valueOf(Math.min(secs + 5, 300)), after.getProperty("clip.default-seconds"));
        // Flips the three switches back and steps the length down once.
        GameHarness.run("click 475 73", "click 475 103", "click 475 133", MINUS, SET_BACK);
    }

    @Test
    void clipLengthStepsStayWithinFiveAndMax() throws IOException {
        // A default above the maximum shows the cap at work. PLUS lands on 12, MINUS gives 12 − 5
        // = 7, and two more MINUS clicks would go to 2 and then −3 but are expected to stop at 5.
        CognixStudio.config().set("clip.max-seconds", "12");
        CognixStudio.config().set("clip.default-seconds", "30");
        try {
            GameHarness.run(REPLAYS, GEAR, PLUS);
            assertEquals("12", config().getProperty("clip.default-seconds"), "capped at clip.max-seconds");
            GameHarness.run(MINUS);
            assertEquals("7", config().getProperty("clip.default-seconds"));
            GameHarness.run(MINUS, MINUS);
            assertEquals("5", config().getProperty("clip.default-seconds"), "never below 5");
        } finally {
            // Puts the limits back whether or not the asserts passed, since later tests read the
            // same config.
            CognixStudio.config().set("clip.max-seconds", "300");
            CognixStudio.config().set("clip.default-seconds", "30");
        }
    }

    @Test
    void unreadableMarkersAreSkipped() throws IOException {
        clear();
        write("good", false, 1000, 0, 4000);
        // Neither marker parses; the browser is expected to skip both rather than fail, so only
        // good is listed.
        Files.writeString(CLIPS.resolve("broken.json"), "{not json");
        Files.writeString(CLIPS.resolve("empty.json"), "");
        GameHarness.run(REPLAYS);
        assertEquals("good", topCard());
        // The second card's position must open nothing, proving no card was made for the bad
        // markers.
        GameHarness.run("click 300 180");
        assertInstanceOf(ReplayBrowserScreen.class, mc.field_1755, "no second card");
    }

    // ---- helpers ----

    static int stripColor(int frame) { return (frame * 16) << 16 | (255 - frame * 16) << 8 | 128; }

    /**
     * Clamps ms to full and maps its fraction onto the bar; ms 2000 with full 4000 gives 90 + 230
     * = 320.
     */
    static int handleX(long ms, long full) { return BAR_X + (int) (BAR_W * (Math.min(full, ms) / (double) full)); }

    /**
     * Reads a pixel from the last rendered frame with the alpha bits masked off, so it compares
     * with plain 0xRRGGBB values.
     */
    static int rgb(int x, int y) { return mc.lastFrame().getRGB(x, y) & 0xFFFFFF; }

    static int thumbRgb(Path json, int x, int y) throws IOException {
        return ImageIO.read(png(json).toFile()).getRGB(x, y) & 0xFFFFFF;
    }

    static Path png(Path json) {
        String n = json.getFileName().toString();
        // Drops the 5-character ".json" and adds ".png": 1000-x.json becomes 1000-x.png in the
        // same folder.
        return json.resolveSibling(n.substring(0, n.length() - 5) + ".png");
    }

    static Path newest() {
        // Marker names begin with the save time in milliseconds, so while those numbers have the
        // same number of digits, the greatest name is the newest clip.
        return GameHarness.files(CLIPS.toString(), ".json").stream().max(Comparator.naturalOrder()).orElseThrow();
    }

    static void clear() throws IOException {
        try (Stream<Path> s = Files.list(CLIPS)) {
            for (Path p : s.toList()) Files.delete(p);
        }
    }

    /**
     * Writes a hand-made marker named after its save time and title, so newest() and the browser's
     * order follow saved.
     */
    static Path write(String title, boolean fav, long saved, long start, long end) throws IOException {
        ClipMarker m = new ClipMarker();
        m.sessionFile = CLIPS.resolve("none.cxr").toAbsolutePath().toString();
        m.title = title;
        m.favorite = fav;
        m.savedEpochMs = saved;
        m.startMillis = start;
        m.endMillis = end;
        m.reason = "manual";
        Path p = CLIPS.resolve(saved + "-" + title + ".json");
        m.writeTo(p);
        return p;
    }

    static ClipMarker read(String title) throws IOException {
        for (Path p : GameHarness.files(CLIPS.toString(), ".json")) {
            ClipMarker m = ClipMarker.read(p);
            // A null from ClipMarker.read, as for an unreadable file, is passed over rather than
            // matched.
            if (m != null && title.equals(m.title)) return m;
        }
        throw new AssertionError("no marker " + title);
    }

    static void backspace(int n) {
        for (int i = 0; i < n; i++) GameHarness.run("key BACKSPACE");
    }

    /** Clicks a card or row: the inspect screen it opens is titled after the clip; Esc comes back. */
    static String open(int x, int y) {
        // If the click opened an inspect screen, its title is the clip's title. Escape then
        // returns to the browser so the next probe starts from the same place.
        GameHarness.run("click " + x + " " + y);
        class_437 s = mc.field_1755;
        if (!(s instanceof ClipInspectScreen)) return null;
        String t = s.method_25440().getString();
        GameHarness.run("key ESCAPE");
        return t;
    }

    static String topCard() { return open(300, 100); }

    static List<String> rowTitles(int rows) {
        // Row r is probed at y 66 + 24r, 8 px into each 24 px list row that starts at y 58. Clicks
        // that open nothing return null and are filtered out.
        return java.util.stream.IntStream.range(0, rows).mapToObj(r -> open(300, 66 + 24 * r))
                .filter(t -> t != null).toList();
    }

    static Properties config() throws IOException {
        Properties p = new Properties();
        // Read from disk so the asserts see what the settings screen actually saved.
        try (InputStream in = Files.newInputStream(Path.of("config", "cognixstudio.properties"))) { p.load(in); }
        return p;
    }

    static void await(BooleanSupplier c) {
        // Fails after 8 seconds if the condition has not come true.
        GameHarness.waitFor("the game", 8, c);
    }
}
