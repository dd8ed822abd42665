/*
 * Copies objects that a repository view lacks out of the module repositories that hold them. A
 * missing-objects detector reports each absent object. The graph's composite reader finds which
 * module repository owns it. For each such repository, a git pipeline of pack-objects into
 * unpack-objects at the target is started the first time it is needed. Each missing object's name
 * is written to that pipeline's stdin, and closing all pipes at the end makes the objects reach
 * the target.
 */
package org.tmatesoft.gitx.sync;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.cmdline.GxGitCommandFactory;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.graph.GxCompositeObjectReader;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxMissingObjectsDetector;
import org.tmatesoft.gitx.graph.GxModuleObjectReader;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

public class GxMissingObjectsFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(GxMissingObjectsFetcher.class);

    @NotNull
    private final GxGraph graph;

    @NotNull
    private final GxGitCommandFactory gitRunnerFactory;

    public GxMissingObjectsFetcher(@NotNull GxGraph graph, @NotNull GxGitCommandFactory gitRunnerFactory) {
        this.graph = graph;
        this.gitRunnerFactory = gitRunnerFactory;
    }

    public void run(@NotNull GxRefsView view) {
        run(view, new GxMissingObjectsDetector(graph, view));
    }

    public void run(@NotNull GxRefsView view, @NotNull GxMissingObjectsDetector missingObjectsDetector)
            throws GxException {
        // Only a composite reader can map an object to a module repository to fetch it from.
        if (!graph.getObjectReader().isComposite()) {
            return; // nothing to fetch
        }
        // Keyed by module descriptor so that each source repository gets a single pipe, reused for
        // all of its objects.
        final Map<GxModuleDescriptor, OutputStream> pipes = new HashMap<>();
        final GxCompositeObjectReader compositeObjectReader = GxAssert.assertNotNull(
                graph.getObjectReader().getCompositeObjectReader());
        // The target is the view's local URL, chosen among those the command factory supports.
        final GxUrl target = view.getDescriptor().getLocalUrl(gitRunnerFactory::supports);
        try {
            missingObjectsDetector.detect(object -> {
                final GxModuleObjectReader moduleReader = compositeObjectReader
                        .getModuleObjectReader(object, object.getType());
                // An object that no module can supply aborts detection with an exception. The
                // finally block still closes any pipes already opened.
                if (moduleReader == null) {
                    throw new GxException("Cannot fetch object " + object.name() + ": no repository to fetch it from");
                }
                final GxUrl source = moduleReader.getDescriptor().getLocalUrl(gitRunnerFactory::supports);
                LOG.debug("about to copy missing '" + object + "' from '" + source + "' to '" + target + "'");
                final GxModuleDescriptor descriptor = moduleReader.getDescriptor();
                // one pack-objects | unpack-objects pipe per source repository
                final OutputStream pipe = pipes.computeIfAbsent(descriptor, d ->
                        gitRunnerFactory.createGitCommand(d.getLocalUrl(gitRunnerFactory::supports))
                            .command("pack-objects", "--delta-base-offset", "-q", "--stdout")
                            .pipe(target)
                            .command("unpack-objects", "-q")
                            .start(true, false, false).getInput());
                // Writes the object's hex name followed by a newline, because pack-objects reads
                // one object name per line from stdin.
                try {
                    object.copyTo(pipe);
                    pipe.write('\n');
                } catch (IOException e) {
                    // Wrapped unchecked because the detector callback cannot throw the checked
                    // IOException.
                    throw new UncheckedIOException(e);
                }
            });
        } finally {
            // Closing each stdin ends the list of names. pack-objects packs only after its input
            // ends, so objects reach the target only at this point. Pipes are closed on failure too.
            pipes.values().forEach(GxUtil::close);
        }
    }

}
