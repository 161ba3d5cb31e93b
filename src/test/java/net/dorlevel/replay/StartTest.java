/*
 * Boots a fresh client and checks two wiring paths. First, the title screen carries the Replays
 * button, which opens the browser, and Escape returns to the title. Second, a clip requested
 * during play is written only once a HUD render has run.
 */
package net.dorlevel.replay;

import static org.junit.jupiter.api.Assertions.*;

import net.dorlevel.replay.ui.ReplayBrowserScreen;
import net.dorlevel.replay.ui.ReplaysButton;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {
    static class_310 mc;

    @BeforeAll
    static void boot() {
        mc = GameHarness.fresh();
    }

    @Test
    void titleReplaysButtonOpensBrowserAndEscReturns() {
        // The buttons are read on the client thread, and the click lands 5 pixels inside the
        // button's top-left corner.
        class_339 button = GameHarness.onClient(() -> Screens.getButtons(mc.field_1755).stream()
                .filter(b -> b instanceof ReplaysButton).findFirst().orElse(null));
        assertNotNull(button, "the title screen has the Replays button");
        GameHarness.run("click " + (button.method_46426() + 5) + " " + (button.method_46427() + 5));
        assertInstanceOf(ReplayBrowserScreen.class, mc.field_1755);
        GameHarness.run("key ESCAPE");
        assertInstanceOf(class_442.class, mc.field_1755);
    }

    @Test
    void hudRenderReachesOnHudPostThroughGuiMixin() {
        GameHarness.run("join", "wait 0.5");
        // requestClip only queues the save; its true return just means the request was accepted.
        assertTrue(GameHarness.onClient(() -> ClientBootstrap.requestClip(5, "hud", "manual")));
        GameHarness.run("wait 1");
        // The queued save is flushed only by onHudPost, which only GuiMixin calls.
        assertEquals(1, GameHarness.files("cognix-studio/clips", "-hud.json").size());
        GameHarness.run("leave");
    }
}
