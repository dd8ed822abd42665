/*
 * Describes one commit that a sync operation is to create: author, committer, message, its
 * encoding, the parent commands and extra sticky parent ids, plus the shared settings held by
 * GxSyncCommand. The command does no work itself: run passes it to the object factory, which
 * carries out the commit. Equality, hashing and toString cover every commit field together with
 * the base state, so two commands with the same content compare equal. The nested Builder
 * assembles an instance, and toBuilder turns an existing command back into a builder so a copy can
 * be edited.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;

public class GxCommitCommand extends GxSyncCommand {
    @NotNull
    private final PersonIdent author;

    @NotNull
    private final PersonIdent committer;

    @NotNull
    private final String message;

    @NotNull
    private final String encoding;

    @NotNull
    private final List<GxCommandParent> parents;

    /**
     * Raw commit ids listed after the ids of the parents entries when getParentIds builds the full
     * parent list.
     */
    @NotNull
    private final List<ObjectId> stickyParents;

    public GxCommitCommand(@NotNull GxOperation operation,
                           @NotNull PersonIdent author, @NotNull PersonIdent committer,
                           @NotNull String message, @NotNull String encoding,
                           @NotNull List<GxCommandParent> parents,
                           @NotNull List<ObjectId> stickyParents,
                           @NotNull List<? extends Consumer<GxCommandResult>> resultCallbacks,
                           @NotNull List<GxModuleMapping> moduleMappings,
                           @NotNull GxModuleUpdateMode moduleUpdateMode,
                           @NotNull List<? extends GxModuleOptions> overrideModules) {
        super(operation, resultCallbacks, moduleMappings, moduleUpdateMode, overrideModules);

        this.author = author;
        this.committer = committer;
        this.message = message;
        this.encoding = encoding;
        this.parents = parents;
        this.stickyParents = stickyParents;
    }

    @NotNull
    public PersonIdent getAuthor() {
        return author;
    }

    @NotNull
    public PersonIdent getCommitter() {
        return committer;
    }

    /**
     * Uses the committer time, not the author time, as milliseconds since the epoch taken from the
     * JGit Date.
     */
    @Override
    public long getTimestamp() {
        return getCommitter().getWhen().getTime();
    }

    @NotNull
    @Override
    protected GxCommandResult run(@NotNull GxCommandObjectFactory objectFactory) {
        return objectFactory.run(this);
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @NotNull
    public String getMessageTitle() {
        return GxUtil.getFirstLine(message);
    }

    @NotNull
    public String getEncoding() {
        return encoding;
    }

    @NotNull
    public List<GxCommandParent> getParents() {
        return parents;
    }

    @NotNull
    public List<ObjectId> getStickyParents() {
        return stickyParents;
    }

    /**
     * Keeps order and duplicates: parents resolving to A and B with sticky parent C give [A, B,
     * C].
     */
    @Override
    @NotNull
    public List<ObjectId> getParentIds() {
        return Stream.concat(getParents().stream()
                        .map(GxCommandParent::getParentId), stickyParents.stream())
                .collect(Collectors.toList());
    }

    /**
     * The second line holds only the first line of the message, indented two spaces, so a long
     * multi-line message does not flood the display.
     */
    @Override
    public String getDisplayName() {
        return GxUtil.format("creating commit by %s\n  %s", getAuthor().toExternalString(), getMessageTitle());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxCommitCommand)) return false;
        // The base class must agree first, so commands that differ only in operation, callbacks or
        // module settings are not equal.
        if (!super.equals(o)) return false;
        GxCommitCommand that = (GxCommitCommand) o;
        return this.author.equals(that.author)
                && committer.equals(that.committer)
                && message.equals(that.message)
                && encoding.equals(that.encoding)
                && this.parents.equals(that.parents)
                && stickyParents.equals(that.stickyParents);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the base hash mixed in, which keeps
        // hashing consistent with equals.
        return Objects.hash(super.hashCode(), author, committer, message, encoding, parents, stickyParents);
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(getOperation().toString().toLowerCase(Locale.US))
                .append(" commit {\nauthor=").append(author.toExternalString())
                .append(";\ncommitter=").append(committer.toExternalString())
                .append(";\nmessage='").append(message).append('\'')
                .append(";\nencoding='").append(encoding).append('\'')
                .append(";\nparents=").append(parents)
                .append(";\nsticky parents=").append(stickyParents.stream().map(AnyObjectId::name).collect(Collectors.joining(", ")))
                .append(";\n").append(super.toString())
                .append("}").toString();
    }

    @Override
    @NotNull
    public GxCommitCommand.Builder toBuilder() {
        Builder builder = new Builder();
        // Lets the base class fill the inherited settings before the commit fields are copied in.
        initBuilder(builder);

        builder.setAuthor(getAuthor());
        builder.setCommitter(getCommitter());
        builder.setMessage(getMessage());
        builder.setEncoding(getEncoding());
        // setParents and setStickyParents copy into new ArrayLists, so editing the builder leaves
        // this command's lists unchanged.
        builder.setParents(getParents());
        builder.setStickyParents(getStickyParents());

        return builder;
    }

    // region builder

    public static final class Builder extends GxSyncCommandBuilder<Builder> {
        private PersonIdent author;
        private PersonIdent committer;
        private String message;
        private String encoding;
        private List<GxCommandParent> parents = new ArrayList<>();
        private List<ObjectId> stickyParents;

        /**
         * Starts both parent lists empty so addParent and addStickyParent work without a prior set
         * call.
         */
        public Builder() {
            parents = new ArrayList<>();
            stickyParents = new ArrayList<>();
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder setAuthor(PersonIdent author) {
            this.author = author;

            return this;
        }

        public Builder setCommitter(PersonIdent committer) {
            this.committer = committer;

            return this;
        }

        public String getMessage() {
            return message;
        }

        public Builder setMessage(String message) {
            this.message = message;

            return this;
        }

        public Builder setEncoding(String encoding) {
            this.encoding = encoding;

            return this;
        }

        public List<GxCommandParent> getParents() {
            return parents;
        }

        /**
         * Replaces the current parents with a copy of the given list rather than keeping the
         * caller's list.
         */
        public Builder setParents(@NotNull List<GxCommandParent> parents) {
            this.parents = new ArrayList<>(parents);

            return this;
        }

        /**
         * Appends after any parents already present; order here is the order getParentIds reports.
         */
        public Builder addParent(@NotNull GxCommandParent parent) {
            parents.add(parent);

            return this;
        }

        public Builder setStickyParents(List<ObjectId> stickyParents) {
            this.stickyParents = new ArrayList<>(stickyParents);

            return this;
        }

        /**
         * Appends to whatever list the builder holds, including one copied in by setStickyParents.
         */
        public Builder addStickyParent(@NotNull ObjectId stickyParent) {
            stickyParents.add(stickyParent);

            return this;
        }

        @Override
        @NotNull
        public GxCommitCommand build() {
            return new GxCommitCommand(getOperation(), author, committer, message, encoding,
                    parents, stickyParents, getResultCallbacks(), getModuleMappings(), getModuleUpdateMode(), getOverrideModules());
        }
    }

    // endregion
}
