/*
 * Schedules one commit that resets or removes a single module's object mapping, and stops
 * scheduling once any command result shows a command carrying that mapping. newInstance builds the
 * mapping with createMapping, constructs the scheduler and adds it to the progress monitor as a
 * listener. The shared applied flag is set by onCommandResult, which is marked @EventListener, and
 * it is read by nextCommand, which keeps returning a freshly built commit command until the flag
 * is set. The commit message comes from the delete template when the mapping is null and from the
 * reset template otherwise, with placeholders filled from the module path and the source object
 * id.
 */
package org.tmatesoft.gitx.sync;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxPlainObjectMapping;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRuntimeDefaults;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.event.EventListener;
import org.tmatesoft.util.event.GxProgressMonitor;
import org.tmatesoft.util.template.GxMessagePlaceholder;
import org.tmatesoft.util.template.GxMessageTemplate;

public class GxResetMappingScheduler implements GxSyncCommandScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(GxResetMappingScheduler.class);

    @NotNull
    private final GxRepositoryOptions repositoryOptions;
    @NotNull
    private final GxOperation operation;
    @NotNull
    private final GxModuleMapping mapping;
    @NotNull
    private final ObjectId sourceObjectId;

    /**
     * Set once a result's command contains an object mapping equal to ours, and never set back to
     * false, so from then on every later result is ignored and nextCommand returns null.
     */
    private boolean applied;

    /**
     * Builds a mapping whose object id is the canonical id and whose tree action is the reverse of
     * the given action, copying from the module options only those options the given action
     * reports as relevant.
     */
    @NotNull
    public static GxModuleMapping createMapping(@NotNull GxRefPair refPair, @NotNull GxTreeAction treeAction, @NotNull GxModuleOptions moduleOptions, @NotNull ObjectId canonicalObjectId) {
        GxPlainObjectMapping objectMapping = new GxPlainObjectMapping();

        objectMapping.setObjectId(canonicalObjectId);
        objectMapping.setTreeAction(treeAction.reverse());
        objectMapping.copyFrom(moduleOptions, treeAction.getRelevantOptions());

        return new GxModuleMapping(
                refPair,
                moduleOptions,
                objectMapping
        );
    }

    /**
     * The monitor registration happens only here, so a scheduler made through the public
     * constructor gets no results from this monitor and stays unapplied unless it is registered
     * elsewhere.
     */
    public static GxResetMappingScheduler newInstance(@NotNull GxProgressMonitor monitor,
                                                      @NotNull GxOperation operation,
                                                      @NotNull GxTreeAction treeAction,
                                                      @NotNull GxRefPair refPair,
                                                      @NotNull GxRepositoryOptions repositoryOptions,
                                                      @NotNull GxModuleOptions moduleOptions,
                                                      @NotNull ObjectId sourceObjectId,
                                                      @NotNull ObjectId canonicalObjectId) {
        GxModuleMapping mapping = createMapping(refPair, treeAction, moduleOptions, canonicalObjectId);

        GxResetMappingScheduler scheduler = new GxResetMappingScheduler(
                repositoryOptions,
                operation,
                mapping,
                sourceObjectId
        );

        monitor.addListener(scheduler);

        return scheduler;
    }

    public GxResetMappingScheduler(@NotNull GxRepositoryOptions repositoryOptions, @NotNull GxOperation operation, @NotNull GxModuleMapping mapping, @NotNull ObjectId sourceObjectId) {
        this.repositoryOptions = repositoryOptions;
        this.operation = operation;
        this.mapping = mapping;
        this.sourceObjectId = sourceObjectId;

        applied = false;
    }

    @NotNull
    @Override
    public GxOperation getOperation() {
        return operation;
    }

    @EventListener
    public void onCommandResult(@NotNull GxCommandResult result) {
        if (applied) {
            return;
        }

        // once a command carrying our object mapping has run, nothing more needs to be scheduled
        boolean found = result.getCommand().getObjectMappings().stream()
                .anyMatch(objectMapping -> mapping.getObjectMapping().equals(objectMapping));
        if (found) {
            applied = true;
        }
    }

    @Nullable
    @Override
    public GxSyncCommand nextCommand() {
        // Until a matching result arrives, each call builds a new commit with the same mapping,
        // author and message, so a caller that polls without running the command gets the same
        // commit again.
        if (applied) {
            return null;
        }

        PersonIdent defaultAuthor = GxRuntimeDefaults.getDefaultAuthor();

        GxCommitCommand.Builder builder = new GxCommitCommand.Builder();

        builder.setOperation(getOperation());
        builder.setModuleUpdateMode(GxModuleUpdateMode.IGNORE);
        builder.addModuleMapping(mapping);
        // The runtime default identity serves as both author and committer.
        builder.setAuthor(defaultAuthor);
        builder.setCommitter(defaultAuthor);
        builder.setMessage(generateMessage());
        builder.setEncoding("UTF-8");

        return builder.build();
    }

    @NotNull
    private String generateMessage() {
        // A null object mapping selects the delete template and any other mapping selects the
        // reset template.
        if (mapping.getObjectMapping().isNull()) {
            return expand(repositoryOptions.getCoreOptions().getDeleteMessageTemplate());
        } else {
            return expand(repositoryOptions.getCoreOptions().getResetMessageTemplate());
        }
    }

    @NotNull
    private String expand(@NotNull String message) {
        // Every placeholder the template reports is mapped through expandPlaceholder before
        // expansion; if the same placeholder were reported twice, Collectors.toMap would throw
        // IllegalStateException.
        GxMessageTemplate messageTemplate = GxMessageTemplate.parse(message, GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);

        Map<GxMessagePlaceholder, Object> variables = messageTemplate.getPlaceholders().stream()
                .collect(Collectors.toMap(Function.identity(), this::expandPlaceholder));

        return messageTemplate.expand(variables).trim();
    }

    @NotNull
    private String expandPlaceholder(GxMessagePlaceholder placeholder) {
        // Example: for module path lib/foo the delete placeholder becomes "Remove lib/foo", and
        // the reset placeholder becomes "Reset lib/foo to " followed by the 40 hex digits of the
        // source id. Any other placeholder is logged at debug level and expands to its own
        // toString.
        if (GxRuntimeDefaults.DEFAULT_DELETE_MESSAGE.equals(placeholder)) {
            return "Remove " + mapping.getModuleOptions().getPath();
        } else if (GxRuntimeDefaults.DEFAULT_RESET_MESSAGE.equals(placeholder)) {
            return "Reset " + mapping.getModuleOptions().getPath() + " to " + sourceObjectId.name();
        } else {
            LOG.debug("unknown message placeholder: {}", placeholder);
            return placeholder.toString();
        }
    }
}
