// Stand-in for Fabric Loader's launcher: reads fabric.mod.json, runs the main and client entrypoints, starts the client, opens the title screen.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;
import net.minecraft.class_442;

/**
 * Boots once per process: it reads every fabric.mod.json on the classpath, runs the main then the
 * client entrypoints, starts the client and waits for its title screen. main then feeds standard
 * input lines to Console.
 */
public final class Launcher {
    private static boolean booted;

    private Launcher() {}

    /** Loads the mods and starts the client; returns once the title screen is open. Idempotent. */
    public static synchronized void boot() {
        if (booted) return;
        try {
            List<JsonObject> mods = new ArrayList<>();
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
            java.nio.file.Files.createDirectories(java.nio.file.Path.of("config")); // the loader's config dir
            class_310 mc = new class_310();
            for (Object o : entrypoints(mods, "main")) ((ModInitializer) o).onInitialize();
            for (Object o : entrypoints(mods, "client")) ((ClientModInitializer) o).onInitializeClient();
            mc.start();
            long end = System.currentTimeMillis() + 30_000;
            while (mc.ticks() < 1 && System.currentTimeMillis() < end) Thread.sleep(5);
            CountDownLatch open = new CountDownLatch(1);
            mc.execute(() -> {
                mc.method_1507(new class_442());
                open.countDown();
            });
            if (!open.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("the client did not open the title screen");
            booted = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("boot failed", e);
        }
    }

    private static List<Object> entrypoints(List<JsonObject> mods, String kind) throws Exception {
        List<Object> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject eps = mod.getAsJsonObject("entrypoints");
            if (eps == null || !eps.has(kind)) continue;
            for (JsonElement e : eps.getAsJsonArray(kind)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                // Only a class name with a no-arg constructor is instantiated here, and an object
                // entry's adapter is ignored; Fabric Loader's default adapter also accepts
                // Class::field and Class::method values.
                out.add(Class.forName(name).getDeclaredConstructor().newInstance());
            }
        }
        return out;
    }

    /** boot, then one console command a line from standard input until quit or end of input. */
    public static void main(String[] args) throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) Console.exec(line);
        System.exit(0);
    }
}
