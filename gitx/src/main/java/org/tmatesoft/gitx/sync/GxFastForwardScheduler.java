/*
 * Picks how to wrap an object scheduler so that the commits it emits either keep their parents,
 * have the single tail commit lose its parent, or are followed by one extra merge commit. wrap
 * finds the tails reachable from the scheduler's source, gathers the parent IDs those tails would
 * get under the final tree action, and picks one of three outcomes from the tail and parent
 * counts. ComposeResetScheduler swaps the matching command for a parentless copy. MergeScheduler
 * records each command's result through a callback and, once the wrapped scheduler runs dry, emits
 * a merge commit on top of the last produced object. The merge step needs every returned command
 * to run, and its callbacks to fire, before nextCommand is called again, as GxFetch.run does.
 */
package org.tmatesoft.gitx.sync;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.options.GxCoreOptions;
import org.tmatesoft.gitx.options.GxRuntimeDefaults;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.template.GxMessagePlaceholder;
import org.tmatesoft.util.template.GxMessageTemplate;

// Wraps an object scheduler depending on whether its tails are parented on the target object.
public class GxFastForwardScheduler {
    private static final Logger LOG = LoggerFactory.getLogger(GxFastForwardScheduler.class);

    /**
     * Number of characters used when abbreviating object IDs in generated merge subjects.
     */
    private static final int OBJECT_ID_LENGTH = Constants.OBJECT_ID_ABBREV_STRING_LENGTH;

    @NotNull
    public static GxSyncCommandScheduler wrap(
        @NotNull GxObjectScheduler objectScheduler,
        @Nullable ObjectId targetObjectId
    ) {
        List<GxGraphObject> sources = Collections.singletonList(objectScheduler.getSource());
        Predicate<GxGraphObject> sourcePredicate = objectScheduler.getSourcePredicate();
        Predicate<GxGraphObject> basePredicate = objectScheduler.getBasePredicate();
        // TODO include also target?
        Predicate<Stream<GxGraphObject>> tailPredicate = (parents -> parents.anyMatch(basePredicate));

        List<GxGraphObject> tails = objectScheduler
            .getGraph()
            .findTails(sources, sourcePredicate, basePredicate, tailPredicate);

        if (tails.isEmpty()) {
            // nothing to wrap
            return objectScheduler;
        }

        // When the tails are parented on the target (or have no parents), keep the scheduler as is.
        // Otherwise a single tail with a single parent gets its parent reset,
        // everything else is followed by a merge command.
        Set<ObjectId> allParents = collectTailParents(tails, objectScheduler);
        // Worked cases: no parents, or the target among them, keeps the scheduler as is; one tail
        // with parent P ≠ target gives a reset scheduler; two tails, or one tail with two parents,
        // gives a merge scheduler.
        if (allParents.isEmpty() || allParents.contains(targetObjectId)) {
            return objectScheduler;
        }
        if (tails.size() == 1 && allParents.size() == 1) {
            return newComposeResetScheduler(objectScheduler);
        } else {
            return new MergeScheduler(objectScheduler);
        }
    }

    @NotNull
    private static ComposeResetScheduler newComposeResetScheduler(@NotNull GxObjectScheduler objectScheduler) {
        // The asserts rely on wrap having found exactly one tail with one parent; the tail's
        // command is fetched once here to capture its parent list.
        GxAssert.assertTrue(objectScheduler.getTails().size() == 1);
        // Get the first (and only) command.
        GxGraphObject tail = objectScheduler.getTails().get(0);
        GxSyncCommand expectedCommand = objectScheduler.nextCommand(tail);
        GxAssert.assertNotNull(expectedCommand);
        GxAssert.assertTrue(expectedCommand.getParentIds().size() == 1);
        // The copy keeps everything from the expected command except its parents.
        GxSyncCommand actualCommand = removeParent(expectedCommand);
        return new ComposeResetScheduler(objectScheduler, expectedCommand, actualCommand);
    }

    @NotNull
    private static GxSyncCommand removeParent(GxSyncCommand command) {
        if (command instanceof GxCommitCommand) {
            GxCommitCommand commitCommand = (GxCommitCommand) command;
            // same commit command without any parents
            GxCommitCommand parentlessCommand = commitCommand
                .toBuilder()
                .setParents(Collections.emptyList())
                .build();
            return parentlessCommand;
        } else {
            throw new GxException("Unexpected sync command: %s", command.getDisplayName());
        }
    }

    @NotNull
    private static Set<ObjectId> collectTailParents(
        @NotNull List<GxGraphObject> tails,
        @NotNull GxObjectScheduler objectScheduler
    ) {
        return tails
            .stream()
            .flatMap((tail -> collectTailParents(objectScheduler, tail).stream()))
            .collect(Collectors.toSet());
    }

    @NotNull
    private static List<ObjectId> collectTailParents(
        @NotNull GxObjectScheduler objectScheduler,
        @NotNull GxGraphObject tail
    ) {
        // Use the final tree action.

        List<GxCommandParent> commandParents =
            objectScheduler.collectCommandParents(tail, objectScheduler.getFinalTreeAction());

        return commandParents
                .stream()
                .map(GxCommandParent::getParentId)
                .collect(Collectors.toList());
    }

    // Replaces the command matching the expected one by its parentless copy.
    private static class ComposeResetScheduler
        implements GxSyncCommandScheduler
    {
        @NotNull
        private final GxObjectScheduler objectScheduler;

        /**
         * Only the parent ID list of this command is used, as the key for spotting the command to
         * replace.
         */
        @NotNull private final GxSyncCommand expectedCommand;
        @NotNull private final GxSyncCommand actualCommand;

        public ComposeResetScheduler(
            @NotNull GxObjectScheduler objectScheduler,
            @NotNull GxSyncCommand expectedCommand,
            @NotNull GxSyncCommand actualCommand
        ) {
            this.objectScheduler = objectScheduler;
            this.expectedCommand = expectedCommand;
            this.actualCommand = actualCommand;
        }

        @Override
        public @NotNull GxOperation getOperation() {
            return objectScheduler.getOperation();
        }

        @Override
        public @Nullable GxSyncCommand nextCommand() {
            // Null from the wrapped scheduler ends the stream unchanged; no extra command is
            // appended here.
            GxSyncCommand command = objectScheduler.nextCommand();
            if (command == null) {
                return null;
            }
            if (isExpectedCommand(command)) {
                // replace command
                return actualCommand;
            } else {
                return command;
            }
        }

        private boolean isExpectedCommand(@NotNull GxSyncCommand command) {
            // Matching compares parent ID lists only, so every command whose parent list equals
            // the expected one is replaced by the parentless copy.
            return command.getParentIds().equals(expectedCommand.getParentIds());
        }
    }

    /**
     * Runs the wrapped scheduler to the end, then adds one merge commit whose sticky parent is the
     * object made by the last command.
     */
    private static class MergeScheduler
        implements GxSyncCommandScheduler
    {
        @NotNull private final GxObjectScheduler objectScheduler;
        /**
         * Written by the callback attached to each wrapped command; holds the most recent command
         * and its result, null until one has run.
         */
        @NotNull private final AtomicReference<CommandResult> lastResult;
        /**
         * Set by the merge command's own result callback, after which nextCommand returns null.
         */
        @NotNull private final AtomicBoolean applied;

        public MergeScheduler(@NotNull GxObjectScheduler objectScheduler) {
            this.objectScheduler = objectScheduler;
            this.lastResult = new AtomicReference<>(null);
            this.applied = new AtomicBoolean(false);
        }

        @Override
        public @NotNull GxOperation getOperation() {
            return objectScheduler.getOperation();
        }

        private GxCoreOptions getCoreOptions() {
            return objectScheduler.getGraph().getRepositoryOptions().getCoreOptions();
        }

        @Override
        public @Nullable GxSyncCommand nextCommand() {
            // Each wrapped command is returned with a recording callback; only after the wrapped
            // scheduler yields null is the merge built.
            GxSyncCommand command = objectScheduler.nextCommand();
            if (command == null) {
                return createMergeCommand();
            } else {
                return addCallbackTo(command);
            }
        }

        // Builds the merge commit after all wrapped commands have run.
        // Its message comes from the merge templates and its parent is the object
        // reported by the last command. Returns null once the merge has been applied
        // and fails when no command result has been recorded.
        @Nullable
        private GxSyncCommand createMergeCommand() {
            if (applied.get()) {
                // already applied
                return null;
            }

            // Null here means no wrapped command produced a result before the scheduler ran dry.
            CommandResult result = lastResult.get();
            if (result == null) {
                throw new GxException("Internal error: no previous command result");
            }

            GxSyncCommand command = result.getCommand();

            // build the merge command
            GxCommitCommand.Builder builder = new GxCommitCommand.Builder();
            builder.setOperation(command.getOperation());
            builder.setEncoding("UTF-8");
            builder.setMessage(generateMergeMessage(command));
            builder.setAuthor(GxRuntimeDefaults.getDefaultAuthor());
            builder.setCommitter(GxRuntimeDefaults.getDefaultAuthor());
            // No regular parents are set; the merge's only link is the sticky parent added below.
            builder.setParents(Collections.emptyList());
            builder.setModuleUpdateMode(command.getModuleUpdateMode());
            builder.setOverrideModules(command.getOverrideModules());
            // Result callbacks and module mappings of the last command are copied, so the merge
            // reports through the same callbacks and keeps the single mapping generateMergeSubject
            // needs.
            command.getResultCallbacks().forEach(builder::addResultCallback);
            command.getModuleMappings().forEach(builder::addModuleMapping);
            // Flipping applied makes the following nextCommand call return null and ends the
            // stream.
            builder.addResultCallback(r -> applied.set(true));
            // the object produced by the last command becomes the sticky parent
            builder.addStickyParent(result.getResult().getObjectId());
            return builder.build();
        }

        @NotNull
        private String generateMergeMessage(@NotNull GxSyncCommand command) {
            return expand(getCoreOptions().getMergeMessageTemplate(), command);
        }

        @NotNull
        private String expandPlaceholder(
            GxMessagePlaceholder placeholder,
            @NotNull GxSyncCommand command
        ) {
            if (GxRuntimeDefaults.MERGE_SUBJECT.equals(placeholder)) {
                return expand(getCoreOptions().getMergeSubjectTemplate(), command);
            } else if (GxRuntimeDefaults.MERGE_DETAILS.equals(placeholder)) {
                return expand(getCoreOptions().getMergeDetailsTemplate(), command);
            } else if (GxRuntimeDefaults.DEFAULT_MERGE_MESSAGE.equals(placeholder)) {
                String template = GxRuntimeDefaults.MERGE_SUBJECT.toString() + "\n\n"
                    + GxRuntimeDefaults.DEFAULT_MERGE_DETAILS.toString();
                return expand(template, command);
            } else if (GxRuntimeDefaults.DEFAULT_MERGE_SUBJECT.equals(placeholder)) {
                return generateMergeSubject(command);
            } else if (GxRuntimeDefaults.DEFAULT_MERGE_DETAILS.equals(placeholder)) {
                return "";
            } else {
                // Unknown placeholders are written back as their own text rather than dropped.
                LOG.debug("unknown message placeholder: {}", placeholder);
                // keep it
                return placeholder.toString();
            }
        }

        private @NotNull String expand(
            @NotNull String template,
            @NotNull GxSyncCommand command
        ) {
            // Each placeholder found is expanded through expandPlaceholder, which can call expand
            // again for nested templates; the joined text is trimmed.
            GxMessageTemplate messageTemplate = GxMessageTemplate.parse(template, GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);
            Map<GxMessagePlaceholder, Object> expansions =
                messageTemplate
                    .getPlaceholders()
                    .stream()
                    .collect(Collectors.toMap(
                        Function.identity(),
                        placeholder -> expandPlaceholder(placeholder, command))
                    );
            return messageTemplate.expand(expansions).trim();
        }

        @NotNull
        private String generateMergeSubject(@NotNull GxSyncCommand command) {
            GxAssert.assertTrue(command.getModuleMappings().size() == 1);
            GxModuleMapping moduleMapping = command.getModuleMappings().get(0);
            StringBuilder buffer = new StringBuilder();

            if (moduleMapping.getObjectMapping().isNull()) {
                buffer.append("Remove '");
                buffer.append(moduleMapping.getModuleOptions().getPath());
                buffer.append("': ");
                buffer.append(GxGitUtil.formatRef(moduleMapping.getRefPair().getModuleRef()));
                buffer.append(" is removed from ");
            } else {
                ObjectId sourceObjectId = objectScheduler.getSource().getObjectId();
                buffer.append("Update '");
                buffer.append(moduleMapping.getModuleOptions().getPath());
                buffer.append("': ");

                // A ref that parses as a full object ID is a pinned revision, so that ID is shown
                // instead of the source object.
                if (ObjectId.isId(moduleMapping.getRefPair().getModuleRef())) {
                    // The module ref is a pinned object ID.
                    buffer.append(" pinned to ");
                    ObjectId moduleObjectId = ObjectId.fromString(moduleMapping.getRefPair().getModuleRef());
                    buffer.append(moduleObjectId.abbreviate(OBJECT_ID_LENGTH).name());
                } else {
                    buffer.append(GxGitUtil.formatRef(moduleMapping.getRefPair().getModuleRef()));
                    buffer.append(" is updated to ");
                    buffer.append(sourceObjectId.abbreviate(OBJECT_ID_LENGTH).name());
                }

                buffer.append(" at ");
            }

            buffer.append("'");
            buffer.append(moduleMapping.getRefPair().getModule().getDescriptor().getDisplayName());
            buffer.append("'");
            return buffer.toString();
        }

        @NotNull
        private GxSyncCommand addCallbackTo(@NotNull GxSyncCommand command) {
            // The recording callback keeps the command passed in, not the rebuilt one, and pairs
            // it with the result it receives.
            return command
                    .toBuilder()
                        .addResultCallback(result -> lastResult.set(new CommandResult(command, result)))
                    .build();
        }
    }

    /**
     * Pairs a wrapped command with the result it produced, for use when building the merge.
     */
    private static class CommandResult {
        @NotNull private final GxSyncCommand command;
        @NotNull private final GxCommandResult result;

        public CommandResult(@NotNull GxSyncCommand command, @NotNull GxCommandResult result) {
            this.command = command;
            this.result = result;
        }

        public @NotNull GxSyncCommand getCommand() {
            return command;
        }

        public @NotNull GxCommandResult getResult() {
            return result;
        }
    }
}
