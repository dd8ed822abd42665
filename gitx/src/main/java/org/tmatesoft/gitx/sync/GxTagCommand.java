/*
 * Describes a sync command that creates the tag named tag on one object, with an author identity
 * and a message, on top of the shared sync settings held by the superclass. Running it hands the
 * command to the factory, and its single parent id is the tagged object. The nested Builder
 * gathers the same values fluently and copies its lists when it builds. toBuilder goes the other
 * way, so a command can be rebuilt with one value changed.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;

public class GxTagCommand extends GxSyncCommand {

    @NotNull
    private final PersonIdent author;
    @NotNull
    private final String message;
    @NotNull
    private final String tag;
    @NotNull
    private final ObjectId object;

    public GxTagCommand(@NotNull GxOperation operation,
                        @NotNull PersonIdent author,
                        @NotNull String message,
                        @NotNull String tag,
                        @NotNull ObjectId object,
                        @NotNull List<? extends Consumer<GxCommandResult>> resultCallbacks,
                        @NotNull List<GxModuleMapping> moduleMappings,
                        @NotNull GxModuleUpdateMode moduleUpdateMode,
                        @NotNull List<? extends GxModuleOptions> overrideModules) {

        super(operation, resultCallbacks, moduleMappings, moduleUpdateMode, overrideModules);

        this.author = author;
        this.message = message;
        this.tag = tag;
        this.object = object;
    }

    @NotNull
    public PersonIdent getAuthor() {
        return author;
    }

    @Override
    public long getTimestamp() {
        // Uses the author's date, in milliseconds since the epoch, as the command's time.
        return getAuthor().getWhen().getTime();
    }

    @Override
    @NotNull
    protected GxCommandResult run(@NotNull GxCommandObjectFactory objectFactory) {
        // Hands itself to the factory's run, which produces the result; a tree command goes to
        // createTree instead.
        return objectFactory.run(this);
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @NotNull
    public String getMessageTitle() {
        // Keeps only the message's first line, which getDisplayName shows.
        return GxUtil.getFirstLine(message);
    }

    @NotNull
    public String getTag() {
        return tag;
    }

    @NotNull
    public ObjectId getObject() {
        return object;
    }

    @NotNull
    @Override
    public List<ObjectId> getParentIds() {
        // A tag has exactly one parent, the tagged object.
        return Collections.singletonList(object);
    }

    @Override
    public Builder toBuilder() {
        Builder builder = new Builder();
        // initBuilder is applied first, then the four tag fields are copied onto the builder, so
        // the builder carries this tag's data.
        initBuilder(builder);
        builder.setAuthor(getAuthor());
        builder.setMessage(getMessage());
        builder.setTag(getTag());
        builder.setObject(getObject());
        return builder;
    }

    @Override
    public String getDisplayName() {
        // Gives the author's external form on the first line and the message title on an indented
        // second line.
        return GxUtil.format("creating tag by %s\n  %s",
                getAuthor().toExternalString(), getMessageTitle());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GxTagCommand)) {
            return false;
        }
        // The superclass check must pass before the tag fields are compared, and hashCode mixes in
        // super.hashCode() the same way, so equal commands hash alike.
        if (!super.equals(o)) {
            return false;
        }

        GxTagCommand that = (GxTagCommand) o;

        return author.equals(that.author)
                && message.equals(that.message)
                && tag.equals(that.tag)
                && object.equals(that.object);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), author, message, tag, object);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Locale.US keeps the lower-casing independent of the default locale, which could
        // otherwise change letters such as I.
        str.append(getOperation().toString().toLowerCase(Locale.US)).append(" tag ");
        str.append("{");
        str.append("author=").append(author).append("; ");
        str.append("message='").append(message).append('\'').append("; ");
        str.append("tag='").append(tag).append('\'').append("; ");
        str.append("object=").append(object);
        // The superclass text is appended inside the braces right after object, with no separator
        // added here.
        str.append(super.toString());
        str.append("}");
        return str.toString();
    }

    /**
     * Holds the tag fields as plain fields that stay null until their setters run; build() passes
     * them on as they are.
     */
    public static final class Builder extends GxSyncCommandBuilder<Builder> {

        private PersonIdent author;
        private String message;
        private String tag;
        private ObjectId object;

        @Override
        protected Builder self() {
            return this;
        }

        public Builder setAuthor(@NotNull PersonIdent author) {
            this.author = author;
            return this;
        }

        public Builder setMessage(@NotNull String message) {
            this.message = message;
            return this;
        }

        public Builder setTag(@NotNull String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setObject(@NotNull ObjectId object) {
            this.object = object;
            return this;
        }

        @Override
        @NotNull
        public GxTagCommand build() {
            // Each list is copied into a new ArrayList, so later edits to this builder do not
            // change the built command.
            return new GxTagCommand(getOperation(),
                    author,
                    message,
                    tag,
                    object,
                    new ArrayList<>(getResultCallbacks()),
                    new ArrayList<>(getModuleMappings()),
                    getModuleUpdateMode(),
                    new ArrayList<>(getOverrideModules()));
        }
    }
}
