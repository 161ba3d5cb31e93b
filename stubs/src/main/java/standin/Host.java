// Stand-in host: the one place where the host prints its lines ([chat], [sound], [open], [peer ...]) and keeps them for tests.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Host {
    private static final List<String> PRINTED = new ArrayList<>();

    private Host() {}

    public static void print(String line) {
        System.out.println(line);
        synchronized (PRINTED) { PRINTED.add(line); }
    }

    /** Every line printed since the host started. */
    public static List<String> printed() {
        synchronized (PRINTED) { return new ArrayList<>(PRINTED); }
    }
}
