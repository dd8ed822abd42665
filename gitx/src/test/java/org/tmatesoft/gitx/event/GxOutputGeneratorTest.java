/*
 * Tests GxOutputGenerator while it listens on a module-sync sub-monitor. Activities run on that
 * sub-monitor turn into GxOutputMessage events published on the root monitor, where a test
 * listener collects them. The first test checks which activities yield lines, in what order, and
 * how a failure is marked. It also checks that runs outside the sub-monitor yield nothing. The
 * second test shows that a listener which throws on every message does not stop the sync, although
 * a direct publish on the root does see the throw.
 */
package org.tmatesoft.gitx.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.EventListener;
import org.tmatesoft.util.event.GxActivity;
import org.tmatesoft.util.event.GxOutputMessage;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * GxOutputGenerator as GxModuleSync uses it: the listener of a module sync sub-monitor, publishing
 * its lines on the root monitor.
 */
class GxOutputGeneratorTest {

    /** "[duration] text"; the duration is "850 ms", "1.2 s" or "2 min 5 s". */
    private static final Pattern LINE = Pattern.compile("\\[(\\d+ ms|\\d+\\.\\d s|\\d+ min \\d+ s)] (.*)", Pattern.DOTALL);

    /** Not one of the user-visible activities. */
    private static class GxInternalActivity extends GxActivity {
    }

    @Test
    void activityEventsOfTheModuleSyncBecomeOutputLinesOnTheRootMonitor() {
        final GxProgressMonitor root = GxProgressMonitor.newMonitor();
        final List<GxOutputMessage> messages = new ArrayList<>();
        // The anonymous listener records every published message in arrival order, and the
        // assertions below rely on that order.
        root.addListener(new Object() {
            @EventListener
            public void onMessage(GxOutputMessage message) {
                messages.add(message);
            }
        });

        // The exception is created up front so that assertSame can prove the very same instance
        // comes out of sync.run.
        final GxException failure = new GxException("cannot walk '%s'", "main");
        // The expected list ends with "Module sync took", after the walk's error, so that line
        // comes from closing this sub-monitor at the end of the try block.
        try (GxProgressMonitor sync = root.newSubMonitor(new GxModuleSyncActivity(), new GxOutputGenerator(root))) {
            // run hands back the supplier's value unchanged, here 42.
            assertEquals(42, sync.run(new GxModuleDiscoveryActivity(), () -> 42));
            // The expected list has no entry for this activity, so internal activities produce no
            // output lines.
            sync.run(new GxInternalActivity(), () -> null);
            // A failed walk yields "Walk started" and an error line carrying the exception's
            // formatted text, but no "Walk took" line.
            assertSame(failure, assertThrows(GxException.class,
                    () -> sync.run(new GxWalkActivity(), () -> {
                        throw failure;
                    })));
        }
        // Outside a module sync the generator is not reached.
        root.run(new GxWalkActivity(), () -> null);

        final List<String> lines = new ArrayList<>();
        for (GxOutputMessage message : messages) {
            // Each message must match LINE as a whole; group 2 is the text after the bracketed
            // duration.
            final Matcher matcher = LINE.matcher(message.toString());
            assertTrue(matcher.matches(), message.toString());
            // Durations vary from run to run, so everything after " took " is cut: for example,
            // "Module discovery took 3 ms" becomes "Module discovery took". The "ERROR " prefix
            // lets the same list also check isError.
            lines.add((message.isError() ? "ERROR " : "") + matcher.group(2).replaceAll(" took .*", " took"));
        }
        assertEquals(List.of(
                "Module sync started",
                "Module discovery started",
                "Module discovery took",
                "Walk started",
                "ERROR cannot walk 'main'",
                "Module sync took"), lines);
    }

    @Test
    void failingOutputListenerDoesNotStopTheSync() {
        final GxProgressMonitor root = GxProgressMonitor.newMonitor();
        final List<String> seen = new ArrayList<>();
        // This listener records each message and then throws on it.
        root.addListener(new Object() {
            @EventListener
            public void onMessage(GxOutputMessage message) {
                seen.add(message.toString());
                throw new IllegalStateException("output closed");
            }
        });

        try (GxProgressMonitor sync = root.newSubMonitor(new GxModuleSyncActivity(), new GxOutputGenerator(root))) {
            // The sync still returns its value although every publish from the generator hit a
            // throwing listener.
            assertEquals("log", sync.run(new GxModuleDiscoveryActivity(), () -> "log"));
        }
        // Four lines reach the listener: sync started, discovery started, discovery took and sync
        // took. Each earlier throw did not prevent the later ones.
        assertEquals(4, seen.size());
        // Without the generator in between, the listener's failure reaches the publisher.
        assertThrows(IllegalStateException.class, () -> root.publish(new GxOutputMessage("direct", false)));
    }
}
