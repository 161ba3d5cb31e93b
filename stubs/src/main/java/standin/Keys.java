// Stand-in host: GLFW key names (without the GLFW_KEY_ prefix) to codes and back, read from LWJGL's GLFW class file.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public final class Keys {
    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        // Read from GLFW's class file, not by reflection: initialising GLFW would load its natives.
        try (InputStream in = Keys.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                    if (name.startsWith("GLFW_KEY_") && value instanceof Integer code) {
                        CODES.put(name.substring(9), code);
                        if (!name.equals("GLFW_KEY_LAST")) NAMES.putIfAbsent(code, name.substring(9));
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Keys() {}

    /** The code of a key name such as F8, ESCAPE or PAGE_UP, or null. */
    public static Integer code(String name) { return CODES.get(name.toUpperCase(Locale.ROOT)); }

    /** The key that the game dir's options.txt binds to a mapping ("key_key.cognixstudio.voice_whisper:key.keyboard.u"), else {@code code}. */
    public static int bound(String mapping, int code) {
        Path options = Path.of("options.txt");
        if (!Files.isRegularFile(options)) return code;
        try {
            String prefix = "key_" + mapping + ":key.keyboard.";
            for (String l : Files.readAllLines(options)) {
                Integer c = l.startsWith(prefix) ? code(l.substring(prefix.length()).replace('.', '_')) : null;
                if (c != null) return c;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return code;
    }

    /** What the game shows for a key: "V", "F8", "Page Up"; "Not Bound" for none. */
    public static String displayName(int code) {
        String n = NAMES.get(code);
        if (n == null || code == -1) return "Not Bound";
        if (n.length() == 1) return n;
        StringBuilder b = new StringBuilder();
        for (String w : n.split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(w.charAt(0)).append(w.substring(1).toLowerCase(Locale.ROOT));
        }
        return b.toString();
    }
}
