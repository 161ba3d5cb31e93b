// Stand-in for Minecraft 1.21.1's ResourceManager (class_3300): assets/<ns>/<path> from the game dir, else the class path.
package net.minecraft;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

public interface class_3300 extends class_5912 {
    static class_3300 of(File gameDir) {
        return id -> {
            String name = "assets/" + id.method_12836() + "/" + id.method_12832();
            File f = new File(gameDir, name);
            try {
                URL url = f.isFile() ? f.toURI().toURL() : class_3300.class.getClassLoader().getResource(name);
                return Optional.ofNullable(url).map(class_3298::new);
            } catch (MalformedURLException e) {
                return Optional.empty();
            }
        };
    }
}
