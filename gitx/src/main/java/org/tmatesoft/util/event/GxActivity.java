package org.tmatesoft.util.event;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A unit of work tracked by {@link GxProgressMonitor}. The monitor starts the clock when the
 * activity starts and stops it when the activity ends. Subclasses are usually empty marker types;
 * their class name gives the display name.
 */
public class GxActivity {

    private long startNanos;
    private long endNanos;
    private boolean finished;

    public GxActivity() {
        startNanos = System.nanoTime();
    }

    void start() {
        startNanos = System.nanoTime();
        finished = false;
    }

    void finish() {
        if (!finished) {
            endNanos = System.nanoTime();
            finished = true;
        }
    }

    /**
     * The time elapsed since the start, or the whole duration once the activity has ended: "850 ms",
     * "12.3 s" or "2 min 5 s".
     */
    @NotNull
    public String getDurationString() {
        final long millis = ((finished ? endNanos : System.nanoTime()) - startNanos) / 1_000_000L;
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60_000) {
            return String.format(Locale.ENGLISH, "%.1f s", millis / 1000.0);
        }
        return (millis / 60_000) + " min " + (millis % 60_000) / 1000 + " s";
    }

    /**
     * The display name, made from the class name: GxModuleSyncActivity gives "Module sync".
     */
    @Override
    public String toString() {
        String name = getClass().getSimpleName();
        if (name.isEmpty()) {
            name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
        }
        if (name.startsWith("Gx") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
            name = name.substring(2);
        }
        if (name.endsWith("Activity") && name.length() > "Activity".length()) {
            name = name.substring(0, name.length() - "Activity".length());
        }
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                text.append(' ').append(Character.toLowerCase(c));
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
