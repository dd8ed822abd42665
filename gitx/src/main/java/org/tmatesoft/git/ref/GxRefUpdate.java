package org.tmatesoft.git.ref;

import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A compare-and-set update of one ref. A zero new id deletes the ref. The expected old id is
 * checked before the ref is written: null means no check, the zero id means the ref must not
 * exist.
 */
public class GxRefUpdate {

    /**
     * Writes ref updates to one repository and reports one result per update, in order. Refused
     * updates are reported as failures, not thrown.
     */
    public interface Executor {
        @NotNull
        List<Result> execute(@NotNull List<GxRefUpdate> updates, boolean atomic);
    }

    @NotNull
    private final String refName;
    @NotNull
    private final ObjectId newObjectId;
    @Nullable
    private final ObjectId expectedOldObjectId;
    @NotNull
    private final Executor executor;

    public GxRefUpdate(@NotNull String refName, @NotNull ObjectId newObjectId, @Nullable ObjectId expectedOldObjectId, @NotNull Executor executor) {
        this.refName = refName;
        this.newObjectId = newObjectId.copy();
        this.expectedOldObjectId = expectedOldObjectId == null ? null : expectedOldObjectId.copy();
        this.executor = executor;
    }

    @NotNull
    public String getRefName() {
        return refName;
    }

    @NotNull
    public ObjectId getNewObjectId() {
        return newObjectId;
    }

    @Nullable
    public ObjectId getExpectedOldObjectId() {
        return expectedOldObjectId;
    }

    @NotNull
    public Result run() {
        return executor.execute(Collections.singletonList(this), true).get(0);
    }

    /**
     * The outcome of one ref update.
     */
    public static class Result {

        @NotNull
        private final String ref;
        @Nullable
        private final String errorMessage;

        private Result(@NotNull String ref, @Nullable String errorMessage) {
            this.ref = ref;
            this.errorMessage = errorMessage;
        }

        @NotNull
        public static Result success(@NotNull String ref) {
            return new Result(ref, null);
        }

        @NotNull
        public static Result failure(@NotNull String ref, @NotNull String errorMessage) {
            return new Result(ref, errorMessage);
        }

        @NotNull
        public String getRef() {
            return ref;
        }

        public boolean isSuccessful() {
            return errorMessage == null;
        }

        public boolean isFailure() {
            return errorMessage != null;
        }

        /**
         * Why the update was refused; null for a successful update.
         */
        @Nullable
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            return errorMessage == null ? ref + ": ok" : ref + ": " + errorMessage;
        }
    }
}
