package org.tmatesoft.git.ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.event.GxRefsUpdatedEvent;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * Several ref updates of one repository, written together.
 */
public class GxBatchRefUpdate {

    @Nullable
    private final GxUrl url;
    @NotNull
    private final String repositoryDisplayName;
    @NotNull
    private final List<GxRefUpdate> updates;
    @NotNull
    private final GxRefUpdate.Executor executor;

    public GxBatchRefUpdate(@Nullable GxUrl url, @NotNull String repositoryDisplayName, @NotNull List<GxRefUpdate> updates, @NotNull GxRefUpdate.Executor executor) {
        this.url = url;
        this.repositoryDisplayName = repositoryDisplayName;
        this.updates = updates;
        this.executor = executor;
    }

    /**
     * Writes the updates and reports one result per ref; refused updates are reported, not thrown.
     * When atomic, one refused update makes all of them fail and no ref changes; otherwise each
     * ref is written on its own. The refs actually updated are published to the monitor as a
     * {@link GxRefsUpdatedEvent}.
     */
    @NotNull
    public Result run(boolean atomic, @Nullable GxProgressMonitor monitor) {
        if (updates.isEmpty()) {
            return new Result(Collections.emptyList());
        }
        final List<GxRefUpdate.Result> results = executor.execute(updates, atomic);
        final List<GxRefDelta> updated = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).isSuccessful()) {
                final GxRefUpdate update = updates.get(i);
                final ObjectId oldObjectId = update.getExpectedOldObjectId();
                updated.add(new GxRefDelta(update.getRefName(), oldObjectId == null ? ObjectId.zeroId() : oldObjectId, update.getNewObjectId()));
            }
        }
        if (monitor != null && !updated.isEmpty()) {
            monitor.publish(new GxRefsUpdatedEvent(url, repositoryDisplayName, updated));
        }
        return new Result(results);
    }

    public static class Result {

        @NotNull
        private final List<GxRefUpdate.Result> refUpdateResults;

        public Result(@NotNull List<GxRefUpdate.Result> refUpdateResults) {
            this.refUpdateResults = Collections.unmodifiableList(refUpdateResults);
        }

        /**
         * One result per requested ref, in request order.
         */
        @NotNull
        public List<GxRefUpdate.Result> getRefUpdateResults() {
            return refUpdateResults;
        }
    }
}
