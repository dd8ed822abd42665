/*
 * Models a sync command whose output is a blob rather than a commit: it has no parent ids and no
 * timestamp, and running it hands the command to the object factory's createBlob. The display name
 * lists the object id of every module mapping. toBuilder feeds a private Builder through
 * initBuilder, and that Builder's build creates a new GxBlobCommand from the same five constructor
 * values.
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

public class GxBlobCommand extends GxSyncCommand {
    public GxBlobCommand(
            @NotNull final GxOperation operation, @NotNull final List<? extends Consumer<GxCommandResult>> resultCallbacks,
            @NotNull final List<GxModuleMapping> moduleMappings, @NotNull final GxModuleUpdateMode moduleUpdateMode,
            @NotNull final List<? extends GxModuleOptions> overrideModules) {
        super(
                operation, resultCallbacks, moduleMappings, moduleUpdateMode, overrideModules
        );
    }

    @NotNull
    @Override
    public List<ObjectId> getParentIds() {
        // A blob command carries no parent ids, so every instance returns an empty list.
        return Collections.emptyList();
    }

    @Override
    public long getTimestamp() {
        // Negative sentinel: blob commands carry no timestamp.
        return -1L;
    }

    @NotNull
    @Override
    protected GxCommandResult run(@NotNull final GxCommandObjectFactory objectFactory) {
        return objectFactory.createBlob(this);
    }

    @Override
    public String getDisplayName() {
        // Example: mappings to objects a1… and b2… give "creating blob from a1…, b2…"; with no
        // mappings the text ends right after "from ".
        return GxUtil.format("creating blob from " +
                moduleMappings.stream()
                        .map(moduleMapping -> moduleMapping.getObjectMapping().getObjectId().name())
                        .collect(Collectors.joining(", "))
        );
    }

    @Override
    public GxSyncCommandBuilder<?> toBuilder() {
        // The fresh Builder goes through initBuilder, and whatever that returns is the result, so
        // the builder starts from this command's settings.
        return this.initBuilder(new GxBlobCommand.Builder());
    }

    @Override
    public String toString() {
        return getOperation().toString().toLowerCase(Locale.US) + " blob {" + super.toString() + '}';
    }

    private static class Builder extends GxSyncCommandBuilder<Builder> {
        @Override
        protected Builder self() {
            // Returning this lets the setters inherited from the generic builder keep returning
            // the concrete Builder type.
            return this;
        }

        @Override
        @NotNull
        public GxBlobCommand build() {
            return new GxBlobCommand(
                    this.getOperation(),
                    this.getResultCallbacks(),
                    this.getModuleMappings(),
                    this.getModuleUpdateMode(),
                    this.getOverrideModules()
            );
        }
    }
}
