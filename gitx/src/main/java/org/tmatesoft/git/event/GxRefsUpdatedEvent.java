package org.tmatesoft.git.event;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.util.GxUrl;

/**
 * Published after refs of a repository were updated, with the updates that were made.
 */
public class GxRefsUpdatedEvent {

    @Nullable
    private final GxUrl url;
    @NotNull
    private final String repositoryDisplayName;
    @NotNull
    private final List<GxRefDelta> refUpdates;

    /**
     * @param url the updated repository, or null when it has no URL to show (e.g. a self URL)
     */
    public GxRefsUpdatedEvent(@Nullable GxUrl url, @NotNull String repositoryDisplayName, @NotNull List<GxRefDelta> refUpdates) {
        this.url = url;
        this.repositoryDisplayName = repositoryDisplayName;
        this.refUpdates = refUpdates;
    }

    @Nullable
    public GxUrl getUrl() {
        return url;
    }

    @NotNull
    public String getRepositoryDisplayName() {
        return repositoryDisplayName;
    }

    @NotNull
    public List<GxRefDelta> getRefUpdates() {
        return refUpdates;
    }

    @Override
    public String toString() {
        return "RefsUpdated: " + repositoryDisplayName + " " + refUpdates;
    }
}
