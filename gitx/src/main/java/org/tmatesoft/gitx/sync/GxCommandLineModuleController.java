/*
 * Talks to a remote module repository by running git command-line processes from inside the local
 * repository: ls-remote lists refs, fetch copies them locally under a namespace, and push sends
 * objects and ref updates back. Every command targets the URL that toUrl picks from the module
 * descriptor. readRefs parses each ls-remote line into a resolved ref. fetch mirrors all remote
 * refs under a prefix and reads them back with the prefix removed. transferObjectsTo pushes refs
 * under a random temporary namespace and then deletes them, so the objects are sent without
 * leaving those refs in place.
 */
package org.tmatesoft.gitx.sync;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.cmdline.GxGitCommand;
import org.tmatesoft.git.cmdline.GxGitCommandFactory;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;

public class GxCommandLineModuleController implements GxRemoteModuleController {

    /**
     * Matches a 40-hex-digit object id, one or more non-word separator characters (ls-remote uses
     * a tab), and a ref name starting with refs/. Example: "<40 hex>\trefs/heads/main" gives the
     * id in group 1 and "refs/heads/main" in group 2.
     */
    private static final Pattern LS_REMOTE_PATTERN = Pattern.compile("^([0-9a-fA-F]{40})\\W+(refs/.+)$");

    @NotNull
    private final GxGitCommandFactory gitRunnerFactory;

    public GxCommandLineModuleController(@NotNull final GxGitCommandFactory gitRunnerFactory) {
        this.gitRunnerFactory = gitRunnerFactory;
    }

    @NotNull
    @Override
    public GxRefMap readRefs(@NotNull final GxRepository repository, @NotNull final GxModuleDescriptor descriptor) {
        final byte[] output = gitRunnerFactory
                .createGitCommand(
                        repository.getUrl()
                )
                .command("ls-remote", "--refs", toUrl(descriptor))
                .call();
        // The whole command output is already in memory and is read back line by line using the
        // project's default encoding.
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new ByteArrayInputStream(output),
                        GxUtil.DEFAULT_ENCODING
                )
        );
        final GxRefMap.Builder builder = new GxRefMap.Builder();

        while (true) {
            final String line;
            try {
                // readLine declares IOException even for an in-memory stream, so it is wrapped
                // into the project's unchecked exception.
                line = reader.readLine();
            } catch (final IOException e) {
                throw GxException.wrap(e);
            }

            if (line == null) {
                break;
            }

            // A single line that does not match aborts the whole read with an exception.
            final GxResolvedRef ref = parseRef(line);
            builder.addRef(ref);
        }

        return builder.build();
    }

    @NotNull
    private GxResolvedRef parseRef(final String line0) {
        // Trimming removes surrounding whitespace, such as a trailing carriage return, before the
        // anchored match is applied.
        final String line = line0.trim();

        final Matcher matcher = LS_REMOTE_PATTERN.matcher(line);
        if (!matcher.matches()) {
            throw new GxException("Invalid ls-remote output: %s", line);
        }

        final String id = matcher.group(1);
        final String ref = matcher.group(2);

        return new GxResolvedRef(
                ref, ObjectId.fromString(id)
        );
    }

    @NotNull
    @Override
    public GxRefMap fetch(@NotNull final GxRepository repository, @NotNull final GxModuleDescriptor descriptor, @NotNull final String namespace) {
        // Example: "tmp" becomes "tmp/" and "tmp/" stays as is, so the refspec maps
        // refs/heads/main to tmp/refs/heads/main.
        final String ns = namespace.endsWith("/") ? namespace : namespace + "/";

        final int exitCode = gitRunnerFactory
                .createGitCommand(
                        repository.getUrl()
                )
                .command("fetch", "--no-tags", toUrl(descriptor), "+refs/*:" + ns + "refs/*")
                .call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);

        if (exitCode != 0) {
            throw new GxExitCodeException(exitCode, GxUtil.format("Failed to fetch refs of repository '%s'", descriptor.getDisplayName()));
        }

        // Reading the local refs under ns and stripping the prefix gives names as they appear on
        // the remote, e.g. tmp/refs/heads/main becomes refs/heads/main.
        final GxRefMap refs = repository.resolveRefs(ns);
        return refs.stripPrefix(ns);
    }

    @Override
    public void transferObjectsTo(@NotNull final GxRepository repository, @NotNull final GxModule target) {
        // A random UUID namespace keeps the temporary refs apart from existing remote refs and
        // from other transfers.
        final String ns = "refs/" + UUID.randomUUID().toString() + "/";

        // Each ref update of the module view is renamed into the temporary namespace, keeping its
        // old and new object ids.
        final List<GxRefDelta> updates = target.getModuleView().getRefUpdates().stream()
                .map(shadowRefDelta -> new GxRefDelta(
                                ns + shadowRefDelta.getRefName(),
                                shadowRefDelta.getOldObjectId(),
                                shadowRefDelta.getNewObjectId()
                        )
                )
                .collect(Collectors.toList());

        // Each temporary ref gets a matching deletion with the zero id as its new value.
        final List<GxRefDelta> deletes = updates.stream()
                .map(refDelta -> new GxRefDelta(
                                refDelta.getRefName(),
                                refDelta.getOldObjectId(),
                                ObjectId.zeroId()
                        )
                )
                .collect(Collectors.toList());

        // Order matters: the first push uploads the objects by creating the temporary refs, and
        // the second push removes those refs once the objects are on the target.
        push(repository, target, updates);
        push(repository, target, deletes);
    }

    @NotNull
    @Override
    public List<GxRefDelta> updateRefs(@NotNull final GxRepository repository, @NotNull final GxModule module, @NotNull final List<GxRefDelta> refUpdates) {
        push(repository, module, refUpdates);
        // Returns the same list it was given, not a list read back from the remote.
        return refUpdates;
    }

    private void push(@NotNull final GxRepository repository, @NotNull final GxModule module, @NotNull final List<GxRefDelta> refDeltas) {
        // An empty list starts no git process at all.
        if (refDeltas.isEmpty()) {
            return;
        }

        final GxGitCommand command = gitRunnerFactory
                .createGitCommand(
                        repository.getUrl()
                )
                .command("push", toUrl(module.getDescriptor()));

        for (final GxRefDelta refDelta : refDeltas) {
            // Refspec examples: a deletion gives ":refs/x", and any other delta gives "<new
            // id>:refs/x"; the old id is not used here.
            final String refUpdateSpec = refDelta.isDeletion()
                    ? ":" + refDelta.getRefName()
                    : refDelta.getNewObjectId().name() + ":" + refDelta.getRefName();

            // Each refspec is appended as a further argument after "push" and the URL.
            command.command(refUpdateSpec);
        }

        command.call();
    }

    @NotNull
    protected String toUrl(@NotNull final GxModuleDescriptor descriptor) {
        // Self URLs are skipped and the first remaining URL in list order is used; if none
        // remains, an exception names the repository.
        final GxUrl url = descriptor.getModuleUrls().stream()
                .filter(moduleUrl -> !moduleUrl.isSelfUrl())
                .findFirst()
                .orElse(null);

        if (url == null) {
            throw new GxException("Failed to find URL for repository %s", descriptor.getDisplayName());
        }

        return url.toString();
    }
}
