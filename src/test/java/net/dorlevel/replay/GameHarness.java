package net.dorlevel.replay;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

import net.minecraft.class_310;

import standin.Console;
import standin.Host;
import standin.Launcher;

/** Boots the stand-in game once per test JVM (one JVM per test class) from an empty game directory. */
public final class GameHarness {
    private GameHarness() {}

    public static class_310 fresh() {
        for (String d : new String[]{"cognix-studio", "config"}) delete(Path.of(d));
        Launcher.boot();
        return class_310.method_1551();
    }

    /** Runs console lines, one after another, as the README's start command would. */
    public static void run(String... lines) {
        for (String l : lines) Console.exec(l);
    }

    /** Reads a value on the client thread, after the next frame. */
    public static <T> T onClient(Supplier<T> read) {
        Object[] out = new Object[1];
        class_310.method_1551().runInput(() -> out[0] = read.get());
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** Waits while the game runs until ok holds, failing after the given seconds. */
    public static void waitFor(String what, double seconds, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The host lines printed from index {@code from} on. */
    public static List<String> printedSince(int from) {
        List<String> all = Host.printed();
        return all.subList(Math.min(from, all.size()), all.size());
    }

    public static List<Path> files(String dir, String suffix) {
        Path p = Path.of(dir);
        if (!Files.isDirectory(p)) return List.of();
        try (Stream<Path> s = Files.list(p)) {
            return s.filter(f -> f.toString().endsWith(suffix)).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path root) {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
