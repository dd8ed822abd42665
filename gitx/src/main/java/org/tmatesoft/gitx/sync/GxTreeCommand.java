/*
 * Describes a sync command that builds a tree from its module mappings, with no parent ids and no
 * timestamp of its own. Running it asks the factory's createTree for the result. Its builder is
 * private, so one can only be obtained through toBuilder, typed as the shared builder.
 */
package org.tmatesoft.gitx.sync;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;

public class GxTreeCommand extends GxSyncCommand {

    public GxTreeCommand(@NotNull GxOperation operation,
                         @NotNull List<? extends Consumer<GxCommandResult>> resultCallbacks,
                         @NotNull List<GxModuleMapping> moduleMappings,
                         @NotNull GxModuleUpdateMode moduleUpdateMode,
                         @NotNull List<? extends GxModuleOptions> overrideModules) {

        super(operation, resultCallbacks, moduleMappings, moduleUpdateMode, overrideModules);
    }

    @NotNull
    @Override
    public List<ObjectId> getParentIds() {
        // Returns an immutable empty list, so callers cannot add parents to it.
        return Collections.emptyList();
    }

    // A tree has no time of its own.
    @Override
    public long getTimestamp() {
        return -1L;
    }

    @Override
    @NotNull
    protected GxCommandResult run(@NotNull GxCommandObjectFactory objectFactory) {
        return objectFactory.createTree(this);
    }

    @Override
    public String getDisplayName() {
        // Lists each mapping's object id in mapping order; for example, two mappings give
        // "creating tree from <id1>, <id2>".
        return GxUtil.format("creating tree from " + moduleMappings.stream()
                .map(mapping -> mapping.getObjectMapping().getObjectId().name())
                .collect(Collectors.joining(", ")));
    }

    @Override
    public GxSyncCommandBuilder<?> toBuilder() {
        // Trees have no fields of their own, so nothing is set beyond what initBuilder applies.
        return initBuilder(new Builder());
    }

    @Override
    public String toString() {
        return getOperation().toString().toLowerCase(Locale.US) + " tree " + "{" + super.toString() + '}';
    }

    private static class Builder extends GxSyncCommandBuilder<Builder> {

        public Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @NotNull
        public GxTreeCommand build() {
            // Passes the builder's own lists straight through, whereas the tag builder copies them
            // first.
            return new GxTreeCommand(getOperation(),
                    getResultCallbacks(),
                    getModuleMappings(),
                    getModuleUpdateMode(),
                    getOverrideModules());
        }
    }
}
