/*
 * Pairs a ref-pair status with the sync action chosen for it and an optional failure kind. The
 * status is the only stored source for the ref pair, its module and the parent and module ref
 * statuses. The getters reach these values through the status rather than keeping copies.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.graph.GxRefPair;

public class GxSyncIntent {

    @NotNull
    private final GxRefPairStatus status;
    @NotNull
    private final GxSyncAction action;
    @Nullable
    private final GxSyncFailure failure;

    public GxSyncIntent(@NotNull GxRefPairStatus status,
                        @NotNull GxSyncAction action,
                        @Nullable GxSyncFailure failure) {
        this.status = status;
        this.action = action;
        this.failure = failure;
    }

    @NotNull
    public GxRefPairStatus getRefPairStatus() {
        return status;
    }

    @NotNull
    public GxRefPair getRefPair() {
        return status.getRefPair();
    }

    @NotNull
    public GxModule getModule() {
        return getRefPair().getModule();
    }

    @NotNull
    public GxRefStatus getParentStatus() {
        return status.getParentStatus();
    }

    @NotNull
    public GxRefStatus getModuleStatus() {
        return status.getModuleStatus();
    }

    @NotNull
    public GxSyncAction getAction() {
        return action;
    }

    /**
     * May be null, so callers must check it before use.
     */
    @Nullable
    public GxSyncFailure getFailure() {
        return failure;
    }
}
