// Stand-in of the game's screen and chat output: the console's printed lines ([chat], [command], [sound] ...).
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    /** Prints one line "[kind] text" in order with the log, and keeps it for readers in the same JVM. */
    public static synchronized void print(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        System.out.println(line);
        System.out.flush();
    }

    /** Every line printed so far. */
    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
