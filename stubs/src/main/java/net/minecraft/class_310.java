// Stand-in for Minecraft 1.21.1's Minecraft (class_310): the client, its screen and its real-time loop (20 ticks/s, a frame after each).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static class_310 instance;

    {
        instance = this; // first, so the parts built below can already reach the client
    }

    public class_746 field_1724;
    public class_638 field_1687;
    public class_636 field_1761;
    public class_437 field_1755;
    public final File field_1697 = new File(System.getProperty("user.dir")).getAbsoluteFile();
    public class_315 field_1690 = new class_315();
    public class_327 field_1772 = new class_327();
    public class_702 field_1713 = new class_702();
    public class_761 field_1769 = new class_761();
    public class_757 field_1773 = new class_757();
    public final class_312 field_1729 = new class_312(this);
    public final class_329 field_1705 = new class_329();
    public final class_1041 field_1704 = new class_1041();
    public final class_1060 field_1765 = new class_1060();
    public final class_3300 field_1710 = class_3300.of(field_1697);
    public final class_276 field_1689 = new class_276(class_1041.WIDTH, class_1041.HEIGHT);
    public class_634 connection;
    public class_1132 singleplayerServer;
    public class_642 currentServer;
    public final class_1144 soundManager = new class_1144();
    public GameProfile profile = new GameProfile(
            UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> input = new ConcurrentLinkedQueue<>();
    private final BufferedImage lastFrame = new BufferedImage(class_1041.WIDTH, class_1041.HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private final Object frameLock = new Object();
    private volatile long ticks;
    private long frames;
    private volatile boolean pause;
    private String lastError;
    /** The last world frame's camera: x y z yaw pitch roll fov (null before any). */
    public volatile double[] lastCamera;

    public static class_310 method_1551() { return instance; }

    public void execute(Runnable task) { tasks.add(task); }

    // ---- getters the mod uses ----
    public String method_1515() { return "1.21.1"; }

    public class_1144 method_1483() { return soundManager; }

    public class_1041 method_22683() { return field_1704; }

    public class_642 method_1558() { return currentServer; }

    public boolean method_1496() { return singleplayerServer != null; }

    public class_1132 method_1576() { return singleplayerServer; }

    public class_276 method_1522() { return field_1689; }

    public class_3300 method_1478() { return field_1710; }

    public class_1060 method_1531() { return field_1765; }

    /**
     * Always true in this stub, unlike the game, which reports whether its window has focus, so
     * grabbed look movement always turns the player.
     */
    public boolean method_1569() { return true; }

    public class_634 method_1562() { return connection; }

    public GameProfile method_53462() { return profile; }

    public boolean method_1493() { return pause; }

    // ---- screens ----
    public void method_1507(class_437 screen) {
        // Only a missing level replaces a null screen here; the game also swaps in the death
        // screen when the player is dead.
        if (screen == null && field_1687 == null) screen = new class_442();
        class_437 old = field_1755;
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        if (screen != null) {
            field_1729.setGrabbed(false);
            class_304.releaseAll();
            screen.method_25423(this, field_1704.method_4486(), field_1704.method_4502());
        } else {
            field_1729.setGrabbed(true);
        }
    }

    /** clearClientLevel: drops the level, player, game mode, connection and server (no events), then opens screen. */
    public void method_52703(class_437 screen) {
        connection = null;
        singleplayerServer = null;
        field_1761 = null;
        field_1724 = null;
        field_1687 = null;
        method_1507(screen);
    }

    // ---- the loop ----
    public void start() {
        Thread thread = new Thread(this::run, "Render thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long next = System.nanoTime();
        while (true) {
            guard("tick", this::tick);
            // One frame follows each tick, always with partial tick 0, unlike the game, which
            // draws as often as it can and interpolates between ticks.
            guard("frame", () -> frame(0f));
            next += 50_000_000L;
            if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
            long wait;
            while ((wait = next - System.nanoTime()) > 0) LockSupport.parkNanos(wait);
        }
    }

    /**
     * Logs the failure and keeps the loop running, where the game would stop with a crash report;
     * a failure with the same message as the previous one prints no stack trace.
     */
    private void guard(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            String msg = what + ": " + t;
            if (!msg.equals(lastError)) {
                System.err.println("[client] exception in " + msg);
                t.printStackTrace();
            }
            lastError = msg;
        }
    }

    private void tick() {
        Runnable r;
        while ((r = tasks.poll()) != null) guard("task", r);
        while ((r = input.poll()) != null) guard("input", r);
        // Unlike the game, this still pauses while the integrated server is open to LAN.
        pause = method_1496() && field_1755 != null && field_1755.method_25421();
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(this));
        if (!pause) standin.World.tick(this);
        ticks++;
    }

    private void frame(float partial) {
        BufferedImage img = field_1689.image();
        class_332 gg = new class_332(img);
        gg.method_25294(0, 0, img.getWidth(), img.getHeight(), field_1687 != null ? 0xFF78A7FF : 0xFF000000);
        field_1729.handleAccumulatedMovement(0.05);
        try {
            if (field_1687 != null && field_1724 != null) {
                class_4184 cam = field_1773.method_19418();
                class_5498 type = field_1690.method_31044();
                cam.setup(field_1687, field_1724, !type.method_31034(), type.method_31035(), partial);
                double fov = field_1773.getFov(cam, partial, true);
                class_4587 view = new class_4587();
                field_1773.bobHurt(view, partial);
                class_243 p = cam.method_19326();
                lastCamera = new double[]{p.field_1352, p.field_1351, p.field_1350, cam.method_19330(), cam.method_19329(),
                        view.rollDegrees(), fov};
            }
            if (field_1687 != null) field_1705.render(gg, t -> partial);
            if (field_1755 != null)
                field_1755.method_25394(gg, (int) field_1729.field_1795, (int) field_1729.field_1794, partial);
        } finally {
            gg.end();
            synchronized (frameLock) {
                lastFrame.setData(img.getRaster());
                frames++;
                frameLock.notifyAll();
            }
        }
    }

    // ---- host: input and waiting, for the console ----
    public long ticks() { return ticks; }

    public long frames() {
        synchronized (frameLock) { return frames; }
    }

    /** Waits until at least n frames have been drawn. */
    public boolean awaitFrames(long n) {
        long end = System.currentTimeMillis() + 30_000;
        synchronized (frameLock) {
            while (frames < n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    /** Runs task on the client thread at the next tick (input step) and returns once a frame after it is drawn. */
    public boolean runInput(Runnable task) {
        long[] after = {0};
        CountDownLatch done = new CountDownLatch(1);
        input.add(() -> {
            try {
                task.run();
            } finally {
                after[0] = frames() + 1;
                done.countDown();
            }
        });
        try {
            return done.await(30, TimeUnit.SECONDS) && awaitFrames(after[0]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** A copy of the last complete frame. */
    public BufferedImage lastFrame() {
        synchronized (frameLock) {
            BufferedImage copy = new BufferedImage(lastFrame.getWidth(), lastFrame.getHeight(), BufferedImage.TYPE_INT_ARGB);
            copy.setData(lastFrame.getRaster());
            return copy;
        }
    }

    /** Key press and release (GLFW codes): to the open screen, else Esc pauses in a world, else the key mappings. */
    public void keyPress(int key) {
        if (field_1755 != null) {
            field_1755.method_25404(key, 0, 0);
        } else if (key == 256) {
            if (field_1687 != null) method_1507(new class_433(true));
        } else {
            class_304.set(key, true);
            class_304.click(key);
        }
    }

    public void keyRelease(int key) {
        class_304.set(key, false);
        if (field_1755 != null) field_1755.method_16803(key, 0, 0);
    }

    public void charTyped(char c) {
        if (field_1755 != null) field_1755.method_25400(c, 0);
    }
}
