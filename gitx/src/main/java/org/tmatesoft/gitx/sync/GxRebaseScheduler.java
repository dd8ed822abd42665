/*
 * Merges the command streams of several schedulers into one. Each call to nextCommand takes one
 * command from every source and checks each object mapping's tree action against this scheduler's.
 * It then combines the chosen commands into a single command. When any pulled command carries real
 * mappings, only the commands at the smallest timestamp among those are combined. Commit commands
 * among them are narrowed to a group that agrees on module update mode, message, author, committer
 * and parents before merging. When every pulled command is a null-mapping command, they become one
 * commit whose message comes from the configured delete template.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRuntimeDefaults;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.event.GxProgressMonitor;
import org.tmatesoft.util.template.GxMessagePlaceholder;
import org.tmatesoft.util.template.GxMessageTemplate;

/**
 * Mixes the {@link GxSyncCommand}'s offered by all {@link GxSyncCommandScheduler}'s added to it into a single stream.
 * <p>
 * On each step the non-null commands with the earliest timestamp are combined into one command. When only
 * null mapping commands are offered, they are joined into a single removal commit.
 */
public class GxRebaseScheduler implements GxSyncCommandScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(GxRebaseScheduler.class);

    @NotNull
    private final GxRepositoryOptions repositoryOptions;
    @NotNull
    private final GxTreeAction treeAction;
    /**
     * Schedulers whose commands are merged; each one is asked for a command on every nextCommand
     * call, and all of them must report the same operation.
     */
    @NotNull
    private final List<GxSyncCommandScheduler> sources;

    public GxRebaseScheduler(@NotNull GxRepositoryOptions repositoryOptions, @NotNull GxTreeAction treeAction, @NotNull List<GxSyncCommandScheduler> sources) {
        this.repositoryOptions = repositoryOptions;
        this.treeAction = treeAction;
        this.sources = sources;
    }

    /**
     * Asserts that all sources report one operation and returns it; with no sources the collected
     * set is empty, so the assertion is given false.
     */
    @NotNull
    @Override
    public GxOperation getOperation() {
        Set<GxOperation> operations = sources.stream().map(GxSyncCommandScheduler::getOperation).collect(Collectors.toSet());
        GxAssert.assertTrue(operations.size() == 1);
        return operations.iterator().next();
    }

    /**
     * Returns null when no source offers a command. The assertion requires each mapping's tree
     * action, reversed, to equal the tree action this scheduler was built with.
     */
    @Nullable
    @Override
    public GxSyncCommand nextCommand() {
        List<GxSyncCommand> commands = collectCommands();
        if(commands.isEmpty()) {
            return null;
        }
        for (GxSyncCommand command : commands) {
            for (GxObjectMapping mapping : command.getObjectMappings()) {
                GxAssert.assertEquals(treeAction, mapping.getTreeAction().reverse());
            }
        }
        return composeCommands(commands);
    }

    /**
     * Calls nextCommand once on each source, in list order, and drops the null results.
     */
    @NotNull
    private List<GxSyncCommand> collectCommands() {
        return sources.stream().map(GxSyncCommandScheduler::nextCommand).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Null-mapping commands do not take part in choosing the timestamp: the minimum is taken over
     * the other commands only. The filter then keeps any command with that timestamp, null-mapping
     * or not. For example, non-null commands at 100, 100 and 200 select the two at 100.
     */
    @Nullable
    private GxSyncCommand composeCommands(@NotNull List<GxSyncCommand> commands) {
        List<GxSyncCommand> nonNullCommands = commands.stream().filter(it -> !it.isNullMappingCommand()).collect(Collectors.toList());
        if(nonNullCommands.isEmpty()) {
            return composeNullCommands(commands);
        }
        Optional<Long> minimalTimestamp = nonNullCommands.stream().map(GxSyncCommand::getTimestamp).min(Long::compareTo);
        // get() cannot fail here because nonNullCommands is known to be non-empty.
        List<GxSyncCommand> interestingCommands = commands.stream().filter(it -> it.getTimestamp() == minimalTimestamp.get()).collect(Collectors.toList());
        return composeNonNullCommands(interestingCommands);
    }

    /**
     * A single command is returned unchanged. Two or more are merged into one commit with the
     * default author as both author and committer, module updates ignored, and UTF-8 encoding.
     */
    @Nullable
    private GxSyncCommand composeNullCommands(@NotNull List<GxSyncCommand> commands) {
        if(commands.isEmpty()) {
            return null;
        }
        if(commands.size() == 1) {
            return commands.get(0);
        }
        GxAssert.assertTrue(commands.stream().allMatch(GxSyncCommand::isNullMappingCommand));
        PersonIdent defaultAuthor = GxRuntimeDefaults.getDefaultAuthor();
        GxCommitCommand.Builder builder = new GxCommitCommand.Builder();
        commands.stream().flatMap(command -> command.getModuleMappings().stream()).forEach(builder::addModuleMapping);
        commands.stream().flatMap(command -> command.getResultCallbacks().stream()).forEach(builder::addResultCallback);
        builder.setOperation(getOperation());
        builder.setModuleUpdateMode(GxModuleUpdateMode.IGNORE);
        builder.setAuthor(defaultAuthor);
        builder.setCommitter(defaultAuthor);
        // Must come after the module mappings are added, since the message is built from the
        // mappings already held by the builder.
        builder.setMessage(generateMessage(builder.getModuleMappings()));
        builder.setEncoding("UTF-8");
        return builder.build();
    }

    /**
     * Expands the delete message template from the core options against the merged module
     * mappings.
     */
    @NotNull
    private String generateMessage(@NotNull List<GxModuleMapping> moduleMappings) {
        String deleteMessageTemplate = repositoryOptions.getCoreOptions().getDeleteMessageTemplate();
        return expand(deleteMessageTemplate, moduleMappings);
    }

    /**
     * Each placeholder found by the parser is mapped to its expansion. The expanded text is then
     * trimmed, so leading and trailing whitespace or blank lines are removed.
     */
    @NotNull
    private String expand(@NotNull String message, @NotNull List<GxModuleMapping> moduleMappings) {
        GxMessageTemplate messageTemplate = GxMessageTemplate.parse(message, GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);
        Map<GxMessagePlaceholder, Object> variables = messageTemplate.getPlaceholders().stream().collect(Collectors.toMap(Function.identity(), placeholder -> expandPlaceholder(placeholder, moduleMappings)));
        return messageTemplate.expand(variables).trim();
    }

    /**
     * Only the default delete message placeholder is expanded; any other placeholder is logged at
     * debug level and replaced by its own string form.
     */
    @NotNull
    private String expandPlaceholder(GxMessagePlaceholder placeholder, @NotNull List<GxModuleMapping> moduleMappings) {
        if(GxRuntimeDefaults.DEFAULT_DELETE_MESSAGE.equals(placeholder)) {
            return generateDefaultMessage(moduleMappings);
        }
        LOG.debug("unknown message placeholder: {}", placeholder);
        return placeholder.toString();
    }

    /**
     * One mapping with path a gives "Remove a". Mappings with paths a and b give "Remove 2
     * entries", a blank line, then "* remove 'a'" and "* remove 'b'" on separate lines.
     */
    @NotNull
    private String generateDefaultMessage(@NotNull List<GxModuleMapping> moduleMappings) {
        if(moduleMappings.size() == 1) {
            return "Remove " + moduleMappings.get(0).getModuleOptions().getPath();
        }
        return "Remove " + moduleMappings.size() + " entries\n\n" + generateDeleteDetails(moduleMappings);
    }

    private String generateDeleteDetails(List<GxModuleMapping> moduleMappings) {
        return moduleMappings.stream().map(this::generateDeleteDetails).collect(Collectors.joining("\n"));
    }

    @NotNull
    private String generateDeleteDetails(GxModuleMapping moduleMapping) {
        return GxUtil.format("* remove '%s'", moduleMapping.getModuleOptions().getPath());
    }

    /**
     * Returns the first command in source order only when no commit command has the chosen
     * timestamp. Among two or more commit commands, each joinBy step keeps the subgroup sharing
     * one value of the next attribute. Only commands equal in all five attributes reach compose.
     */
    @NotNull
    private GxSyncCommand composeNonNullCommands(@NotNull List<GxSyncCommand> commands) {
        GxAssert.assertTrue(!commands.isEmpty());
        List<GxCommitCommand> commitCommands = commands.stream().filter(c -> c instanceof GxCommitCommand).map(GxCommitCommand.class::cast).collect(Collectors.toList());
        if (commitCommands.isEmpty()) {
            return commands.get(0);
        }
        if (commitCommands.size() == 1) {
            return commitCommands.get(0);
        }
        List<GxCommitCommand> sameModuleUpdateCommands = joinBy(commitCommands, GxSyncCommand::getModuleUpdateMode);
        List<GxCommitCommand> sameMessageCommands = joinBy(sameModuleUpdateCommands, GxCommitCommand::getMessage);
        List<GxCommitCommand> sameAuthorCommands = joinBy(sameMessageCommands, GxCommitCommand::getAuthor);
        List<GxCommitCommand> sameCommitterCommands = joinBy(sameAuthorCommands, GxCommitCommand::getCommitter);
        List<GxCommitCommand> sameParentsCommands = joinBy(sameCommitterCommands, GxCommitCommand::getParentIds);
        return compose(sameParentsCommands);
    }
    /**
     * Takes author, committer, message, encoding, parents and update mode from the first command.
     * Module mappings and result callbacks of all commands are concatenated in list order.
     */
    @NotNull
    private GxSyncCommand compose(List<GxCommitCommand> commands) {
        GxAssert.assertTrue(!commands.isEmpty());
        if(commands.size() == 1) {
            return commands.get(0);
        }
        GxCommitCommand firstCommand = commands.get(0);
        GxCommitCommand.Builder builder = new GxCommitCommand.Builder();
        builder.setOperation(getOperation());
        builder.setAuthor(firstCommand.getAuthor());
        builder.setCommitter(firstCommand.getCommitter());
        builder.setMessage(firstCommand.getMessage());
        builder.setEncoding(firstCommand.getEncoding());
        builder.setParents(firstCommand.getParents());
        builder.setModuleUpdateMode(firstCommand.getModuleUpdateMode());
        commands.stream().flatMap(command -> command.getModuleMappings().stream()).forEach(builder::addModuleMapping);
        commands.stream().flatMap(command -> command.getResultCallbacks().stream()).forEach(builder::addResultCallback);
        // Override modules are gathered only in OVERRIDE mode; in any other mode the merged
        // command gets none.
        if(builder.getModuleUpdateMode() == GxModuleUpdateMode.OVERRIDE) {
            commands.stream().flatMap(command -> command.getOverrideModules().stream()).forEach(builder::addOverrideModule);
        }
        return builder.build();
    }

    /**
     * A single command is returned as is. Otherwise this keeps the commands whose attribute equals
     * the first value yielded by a set of the distinct values, whose iteration order is not tied
     * to list order. For example, messages x, y, x may keep either both x commands or only the y
     * command.
     */
    private <T> List<GxCommitCommand> joinBy(@NotNull List<GxCommitCommand> commands, Function<GxCommitCommand, T> function) {
        GxAssert.assertTrue(!commands.isEmpty());
        if(commands.size() == 1) {
            return Collections.singletonList(commands.get(0));
        }
        Set<T> values = commands.stream().map(function).collect(Collectors.toSet());
        Iterator<T> iterator = values.iterator();
        if (iterator.hasNext()) {
            T value = iterator.next();
            return commands.stream().filter(command -> value.equals(function.apply(command))).collect(Collectors.toList());
        }
        return Collections.singletonList(commands.get(0));
    }

    /**
     * Gathers sources for a rebase scheduler. The monitor and operation are used only to create
     * the reset-mapping sources; the scheduler itself receives the options, tree action and source
     * list.
     */
    public static class Builder {

        @NotNull
        private final GxProgressMonitor monitor;
        @NotNull
        private final GxRepositoryOptions repositoryOptions;
        @NotNull
        private final GxTreeAction treeAction;
        @NotNull
        private final GxOperation operation;
        @NotNull
        private final List<GxSyncCommandScheduler> sources;

        public Builder(@NotNull GxProgressMonitor monitor, @NotNull GxRepositoryOptions repositoryOptions, @NotNull GxTreeAction treeAction, @NotNull GxOperation operation) {
            this.monitor = monitor;
            this.repositoryOptions = repositoryOptions;
            this.treeAction = treeAction;
            this.operation = operation;
            this.sources = new ArrayList<>();
        }

        public Builder addSource(@NotNull GxSyncCommandScheduler input) {
            sources.add(input);
            return this;
        }

        /**
         * Adds a reset-mapping source for the ref pair's module with the zero id as both object
         * ids; that source gets the tree action passed here, not the builder's own.
         */
        public Builder addNullSource(@NotNull GxRefPair refPair, @NotNull GxTreeAction treeAction) {
            GxResetMappingScheduler nullMappingScheduler = GxResetMappingScheduler.newInstance(monitor, operation, treeAction, refPair, repositoryOptions, refPair.getModuleOptions(), ObjectId.zeroId(), ObjectId.zeroId());
            sources.add(nullMappingScheduler);
            return this;
        }

        /**
         * Like addNullSource, but the reset-mapping source receives the given source and canonical
         * object ids.
         */
        public Builder addRewindSource(@NotNull GxRefPair refPair, @NotNull GxTreeAction treeAction, @NotNull ObjectId sourceObjectId, @NotNull ObjectId canonicalObjectId) {
            GxResetMappingScheduler rewindScheduler = GxResetMappingScheduler.newInstance(monitor, operation, treeAction, refPair, repositoryOptions, refPair.getModuleOptions(), sourceObjectId, canonicalObjectId);
            sources.add(rewindScheduler);
            return this;
        }

        /**
         * The scheduler stores this builder's list itself, so sources added after build also reach
         * it.
         */
        public GxRebaseScheduler build() {
            return new GxRebaseScheduler(repositoryOptions, treeAction, sources);
        }
    }
}
