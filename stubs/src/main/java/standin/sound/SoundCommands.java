// Stand-in host: the console's sound-device commands (`mic FILE.wav`).
package standin.sound;

import java.io.IOException;
import java.nio.file.Path;
import standin.Host;

public final class SoundCommands {
    private SoundCommands() {}

    /** Runs a sound console command; false if the name is not one. */
    public static boolean command(String name, String[] args) {
        if (!name.equals("mic")) return false;
        if (args.length != 1) { Host.print("[error] usage: mic FILE.wav"); return true; }
        try {
            Mic.setFile(Path.of(args[0]));
        } catch (IOException e) {
            Host.print("[error] mic: " + e.getMessage());
        }
        return true;
    }
}
