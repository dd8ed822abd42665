/*
 * Builds one commit command that merges pending module updates into a repository, and builds it
 * again until every update is recorded as done. A Builder collects MergeSource entries, each
 * holding a module mapping to a canonical object, the source commit shown in the message and an
 * optional extra parent. build() passes that list to the scheduler. nextCommand() turns the
 * sources not yet applied into a GxCommitCommand, or returns null when none are left. Command
 * results that arrive through onCommandResult mark sources as applied, so later calls skip them.
 * The commit message comes from templates in the core options, and their placeholders are expanded
 * recursively.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.options.GxCoreOptions;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxPlainObjectMapping;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRuntimeDefaults;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.EventListener;
import org.tmatesoft.util.template.GxMessagePlaceholder;
import org.tmatesoft.util.template.GxMessageTemplate;

public class GxMergeScheduler implements GxSyncCommandScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(GxMergeScheduler.class);

    /**
     * Abbreviation length used for every object id printed in merge messages.
     */
    private static final int OBJECT_ID_LENGTH = Constants.OBJECT_ID_ABBREV_STRING_LENGTH;

    /**
     * One module update to merge. The applied flag starts false and can only change from false to
     * true.
     */
    public static class MergeSource {

        @NotNull
        private final GxRefPair refPair;

        @NotNull
        private final GxModuleMapping moduleMapping;

        @NotNull
        private final ObjectId sourceObjectId;

        @Nullable
        private final ObjectId mergeParent;

        private boolean applied;

        public MergeSource(@NotNull GxRefPair refPair, @NotNull GxModuleOptions moduleOptions,
                           @NotNull GxObjectMapping objectMapping, @NotNull ObjectId sourceObjectId,
                           @Nullable ObjectId mergeParent) {
            this.refPair = refPair;
            this.moduleMapping = new GxModuleMapping(refPair, moduleOptions, objectMapping);
            this.sourceObjectId = sourceObjectId;
            this.mergeParent = mergeParent;
            this.applied = false;
        }

        @NotNull
        public GxRefPair getRefPair() {
            return refPair;
        }

        @NotNull
        public GxModuleMapping getModuleMapping() {
            return moduleMapping;
        }

        @NotNull
        public ObjectId getSourceObjectId() {
            return sourceObjectId;
        }

        @Nullable
        public ObjectId getMergeParent() {
            return mergeParent;
        }

        public boolean isApplied() {
            return applied;
        }

        /**
         * A source counts as applied once any result's command carries an object mapping equal to
         * its own. After that, later results are not examined.
         */
        public void onCommandResult(@NotNull GxCommandResult result) {
            if (!applied) {
                applied = result.getCommand().getObjectMappings().stream()
                        .anyMatch(objectMapping -> moduleMapping.getObjectMapping().equals(objectMapping));
            }
        }

    }

    /**
     * Collects sources in insertion order. The scheduler takes over this same list instance, not a
     * copy.
     */
    public static class Builder {

        @NotNull
        private final GxOperation operation;

        @NotNull
        private final GxTreeAction treeAction;

        @NotNull
        private final GxRepositoryOptions repositoryOptions;

        @NotNull
        private final List<MergeSource> sources;

        public Builder(@NotNull GxOperation operation, @NotNull GxTreeAction treeAction,
                       @NotNull GxRepositoryOptions repositoryOptions) {
            this.operation = operation;
            this.treeAction = treeAction;
            this.repositoryOptions = repositoryOptions;
            this.sources = new ArrayList<>();
        }

        @NotNull
        public GxTreeAction getTreeAction() {
            return treeAction;
        }

        /**
         * Uses the zero id as both the source and the canonical object, with no merge parent.
         */
        public Builder addNullSource(@NotNull GxRefPair refPair, @NotNull GxModuleOptions moduleOptions) {
            return addSource(refPair, moduleOptions, ObjectId.zeroId(), ObjectId.zeroId(), null);
        }

        public Builder addSource(@NotNull GxRefPair refPair, @NotNull GxModuleOptions moduleOptions,
                                 @NotNull ObjectId sourceObjectId, @NotNull ObjectId canonicalObjectId,
                                 @Nullable ObjectId mergeParent) {
            // The mapping points at the canonical id, while sourceObjectId is only used when the
            // message text is built.
            final GxObjectMapping mapping = createObjectMapping(moduleOptions, canonicalObjectId);
            sources.add(new MergeSource(refPair, moduleOptions, mapping, sourceObjectId, mergeParent));
            return this;
        }

        @NotNull
        private GxObjectMapping createObjectMapping(@NotNull GxModuleOptions moduleOptions,
                                                    @NotNull ObjectId objectId) {
            final GxPlainObjectMapping objectMapping = new GxPlainObjectMapping();
            objectMapping.setObjectId(objectId);
            // The mapping records the reverse of the builder's tree action and copies only the
            // module options that this action marks as relevant.
            objectMapping.setTreeAction(treeAction.reverse());
            objectMapping.copyFrom(moduleOptions, treeAction.getRelevantOptions());
            return objectMapping;
        }

        public GxMergeScheduler build() {
            return new GxMergeScheduler(this);
        }

    }

    @NotNull
    private final GxOperation operation;

    @NotNull
    private final GxRepositoryOptions repositoryOptions;

    @NotNull
    private final List<MergeSource> sources;

    private GxMergeScheduler(@NotNull Builder builder) {
        this.operation = builder.operation;
        this.repositoryOptions = builder.repositoryOptions;
        this.sources = builder.sources;
    }

    /**
     * Every result is offered to every source, and each source decides on its own whether the
     * result matches it.
     */
    @EventListener
    public void onCommandResult(@NotNull GxCommandResult result) {
        for (MergeSource source : sources) {
            source.onCommandResult(result);
        }
    }

    @Override
    @NotNull
    public GxOperation getOperation() {
        return operation;
    }

    @NotNull
    public GxCoreOptions getCoreOptions() throws GxException {
        return repositoryOptions.getCoreOptions();
    }

    @Override
    @Nullable
    public GxSyncCommand nextCommand() {
        // Only unapplied sources go into the next commit. For example, with three sources, one of
        // which an earlier result already applied, the commit covers two modules and the default
        // subject reads "Pull updates from 2 modules". An empty list returns null, which ends
        // scheduling.
        final List<MergeSource> sources = this.sources.stream().filter(source -> !source.isApplied())
                .collect(Collectors.toList());
        if (sources.isEmpty()) {
            return null;
        }
        // The default runtime identity serves as both author and committer.
        final PersonIdent author = GxRuntimeDefaults.getDefaultAuthor();
        final GxCommitCommand.Builder builder = new GxCommitCommand.Builder();
        builder.setOperation(operation);
        builder.setModuleUpdateMode(GxModuleUpdateMode.IGNORE);
        builder.setEncoding("UTF-8");
        builder.setMessage(generateMergeMessage(sources));
        builder.setAuthor(author);
        builder.setCommitter(author);
        sources.forEach(source -> {
            builder.addModuleMapping(source.getModuleMapping());
            // Sources without a merge parent add only their module mapping. Those with one add it
            // as a sticky parent.
            if (source.getMergeParent() != null) {
                builder.addStickyParent(source.getMergeParent());
            }
        });
        return builder.build();
    }

    @NotNull
    private String generateMergeMessage(@NotNull List<MergeSource> sources) {
        // The top-level template comes from the core options and may itself refer to the subject
        // and details placeholders.
        final String message = getCoreOptions().getMergeMessageTemplate();
        return expand(message, sources);
    }

    @NotNull
    private String expandPlaceholder(GxMessagePlaceholder placeholder, @NotNull List<MergeSource> sources) {
        // Subject and details placeholders expand their configured templates through expand()
        // again. The default placeholders produce generated text. An unknown placeholder is
        // returned as its own text, so it stays in the message as written.
        if (GxRuntimeDefaults.MERGE_SUBJECT.equals(placeholder)) {
            return expand(getCoreOptions().getMergeSubjectTemplate(), sources);
        } else if (GxRuntimeDefaults.MERGE_DETAILS.equals(placeholder)) {
            return expand(getCoreOptions().getMergeDetailsTemplate(), sources);
        } else if (GxRuntimeDefaults.DEFAULT_MERGE_MESSAGE.equals(placeholder)) {
            // The default message is assembled as template text, so its subject still goes through
            // the configured subject template.
            final String message = GxRuntimeDefaults.MERGE_SUBJECT.toString() + "\n\n"
                    + GxRuntimeDefaults.DEFAULT_MERGE_DETAILS.toString();
            return expand(message, sources);
        } else if (GxRuntimeDefaults.DEFAULT_MERGE_SUBJECT.equals(placeholder)) {
            return generateMergeSubject(sources);
        } else if (GxRuntimeDefaults.DEFAULT_MERGE_DETAILS.equals(placeholder)) {
            return generateMergeDetails(sources);
        } else {
            LOG.debug("unknown message placeholder: {}", placeholder);
            return placeholder.toString();
        }
    }

    @NotNull
    private String expand(@NotNull String message, List<MergeSource> sources) {
        // Parses with the default placeholder set and computes a value for each placeholder found.
        // Trimming the result matters: with one source the default details are empty, so
        // "subject\n\n" collapses to just the subject line.
        final GxMessageTemplate messageTemplate = GxMessageTemplate.parse(message,
                GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);
        final Map<GxMessagePlaceholder, Object> variables = messageTemplate.getPlaceholders()
                .stream().collect(Collectors.toMap(Function.identity(), placeholder ->
                        expandPlaceholder(placeholder, sources)));
        return messageTemplate.expand(variables).trim();
    }

    @NotNull
    private String generateMergeSubject(List<MergeSource> sources) {
        // A single source makes its own detail line the subject. Two or more sources produce a
        // count instead.
        if (sources.size() == 1) {
            return generateMergeDetails(sources.get(0));
        }
        return GxUtil.format("Pull updates from %s modules", sources.size());
    }

    @NotNull
    private String generateMergeDetails(List<MergeSource> sources) {
        // Returns empty for a single source because the subject already holds its line. Otherwise
        // it produces one "* " bullet per source, joined by newlines.
        if (sources.size() == 1) {
            return "";
        }
        return sources.stream().map(source -> "* " + generateMergeDetails(source))
                .collect(Collectors.joining("\n"));
    }

    @NotNull
    private String generateMergeDetails(@NotNull MergeSource source) {
        final StringBuilder buffer = new StringBuilder();
        // Mappings that report isNull() produce a removal sentence. All other mappings produce an
        // update sentence.
        if (source.getModuleMapping().getObjectMapping().isNull()) {
            buffer.append("Remove '");
            buffer.append(source.getModuleMapping().getModuleOptions().getPath());
            buffer.append("': ");
            buffer.append(GxGitUtil.formatRef(source.getRefPair().getModuleRef()));
            buffer.append(" is removed from ");
        } else {
            final ObjectId sourceObjectId = source.getSourceObjectId();
            buffer.append("Update '");
            buffer.append(source.getModuleMapping().getModuleOptions().getPath());
            buffer.append("': ");
            // A module ref that parses as a full object id means the module is pinned. The text
            // then shows the abbreviated pinned id instead of the source commit, for example
            // "Update 'lib':  pinned to <abbrev> at 'Name'".
            if (ObjectId.isId(source.getRefPair().getModuleRef())) {
                buffer.append(" pinned to ");
                final ObjectId moduleObjectId = ObjectId.fromString(source.getRefPair().getModuleRef());
                buffer.append(moduleObjectId.abbreviate(OBJECT_ID_LENGTH).name());
            } else {
                // For a named ref the text becomes "Update 'lib': <formatted ref> is updated to
                // <abbreviated source id> at 'Name'".
                buffer.append(GxGitUtil.formatRef(source.getRefPair().getModuleRef()));
                buffer.append(" is updated to ");
                buffer.append(sourceObjectId.abbreviate(OBJECT_ID_LENGTH).name());
            }
            buffer.append(" at ");
        }
        // Both branches end with the module's display name in single quotes.
        buffer.append("'");
        buffer.append(source.getRefPair().getModule().getDescriptor().getDisplayName());
        buffer.append("'");
        return buffer.toString();
    }

}
