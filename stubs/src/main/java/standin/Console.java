// Stand-in host's console: one command a line (keys, mouse, waits, screenshots, camera); world commands go to standin.World.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import javax.imageio.ImageIO;
import net.minecraft.class_310;

/**
 * Splits a line on whitespace, skips blank lines and lines starting with #, lowercases the command
 * name and boots the client before running it. Key, mouse, typing and look commands go through the
 * client's input queue, and each step waits for the client to take it. The shot command waits two
 * frames before saving the last frame as a PNG. Names it does not know go to World, then to
 * SoundCommands. Bad numbers or missing arguments are printed as error lines instead of being
 * thrown.
 */
public final class Console {
    private Console() {}

    /** Runs one command line on the caller's thread, waiting for the client to have handled it. */
    public static void exec(String line) {
        String[] parts = line.trim().split("\\s+");
        if (parts[0].isEmpty() || parts[0].startsWith("#")) return;
        String name = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            run(name, args, line.trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Host.print("[error] bad arguments: " + line.trim());
        } catch (IllegalArgumentException e) {
            Host.print("[error] " + e.getMessage());
        } catch (Exception e) {
            Host.print("[error] " + name + ": " + e);
        }
    }

    private static void run(String name, String[] a, String line) throws Exception {
        Launcher.boot();
        class_310 mc = class_310.method_1551();
        switch (name) {
            case "wait" -> Thread.sleep((long) (Double.parseDouble(a[0]) * 1000));
            case "key" -> {
                int k = key(a[0]);
                input(mc, () -> {
                    mc.keyPress(k);
                    mc.keyRelease(k);
                });
            }
            case "hold" -> {
                int k = key(a[0]);
                input(mc, () -> mc.keyPress(k));
                Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
                input(mc, () -> mc.keyRelease(k));
            }
            case "click" -> {
                double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]);
                input(mc, () -> {
                    mc.field_1729.onPress(x, y, 0, true);
                    mc.field_1729.onPress(x, y, 0, false);
                });
            }
            case "drag" -> {
                double x1 = Double.parseDouble(a[0]), y1 = Double.parseDouble(a[1]);
                double x2 = Double.parseDouble(a[2]), y2 = Double.parseDouble(a[3]);
                input(mc, () -> mc.field_1729.onPress(x1, y1, 0, true));
                for (int i = 1; i <= 5; i++) {
                    double f = i / 5.0;
                    input(mc, () -> mc.field_1729.moveTo(x1 + (x2 - x1) * f, y1 + (y2 - y1) * f));
                }
                if (a.length < 5 || !a[4].equalsIgnoreCase("hold")) input(mc, () -> mc.field_1729.onPress(x2, y2, 0, false));
            }
            case "release" -> input(mc, () -> mc.field_1729.onPress(mc.field_1729.field_1795, mc.field_1729.field_1794, 0, false));
            case "scroll" -> {
                double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]), amount = Double.parseDouble(a[2]);
                input(mc, () -> mc.field_1729.onScroll(x, y, amount));
            }
            case "type" -> {
                String text = line.length() > 4 ? line.substring(5) : "";
                input(mc, () -> text.chars().forEach(c -> mc.charTyped((char) c)));
            }
            case "look" -> {
                double dx = Double.parseDouble(a[0]), dy = Double.parseDouble(a[1]);
                input(mc, () -> mc.field_1729.onMove(dx, dy));
            }
            case "shot" -> {
                mc.awaitFrames(mc.frames() + 2);
                File f = new File(a[0]);
                if (!f.isAbsolute()) f = new File(mc.field_1697, a[0]);
                if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
                if (!ImageIO.write(mc.lastFrame(), "png", f)) throw new IOException("no PNG writer");
            }
            case "camera" -> {
                double[] c = mc.lastCamera;
                if (c == null) Host.print("[error] camera: no world frame drawn yet");
                else Host.print(String.format(Locale.ROOT, "%.3f %.3f %.3f %.2f %.2f %.2f %.2f", c[0], c[1], c[2], c[3], c[4], c[5], c[6]));
            }
            case "quit" -> System.exit(0);
            default -> {
                if (!World.command(name, a) && !standin.sound.SoundCommands.command(name, a)) {
                    Host.print("[error] unknown command: " + name);
                }
            }
        }
    }

    private static int key(String name) {
        Integer k = Keys.code(name);
        if (k == null) throw new IllegalArgumentException("unknown key " + name);
        return k;
    }

    private static void input(class_310 mc, Runnable r) {
        if (!mc.runInput(r)) Host.print("[error] the client did not answer in time");
    }
}
