// Part of the stand-in host: prints everything the mod says, with who got it, and keeps the lines for tests.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Log {
    private static final List<String> LINES = new ArrayList<>();

    private Log() {
    }

    /** Prints "[kind → who] text" with the colour codes (§x) left out. */
    public static synchronized void say(String kind, String who, String text) {
        String line = "[" + kind + " → " + who + "] " + text.replaceAll("§.", "");
        LINES.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
