/*
 * Holds one ref pair's sync status: the pair itself, one GxRefStatus for each side, and an overall
 * classification. Views and refs for both sides are read through the ref pair. GxRefFetch reads
 * the side statuses to choose source ids and status types.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxRefPair;

public class GxRefPairStatus {

    @NotNull
    private final GxRefPair refPair;
    @NotNull
    private final GxRefStatus parentStatus;
    @NotNull
    private final GxRefStatus moduleStatus;
    @NotNull
    private final Type type;

    public GxRefPairStatus(@NotNull GxRefPair refPair, @NotNull GxRefStatus parentStatus, @NotNull GxRefStatus moduleStatus, @NotNull Type type) {
        this.refPair = refPair;
        this.parentStatus = parentStatus;
        this.moduleStatus = moduleStatus;
        this.type = type;
    }

    @NotNull
    public GxRefPair getRefPair() {
        return refPair;
    }

    @NotNull
    public GxRefsView getParentView() {
        return getRefPair().getParentView();
    }

    /**
     * The parent side is addressed by the pair's repository ref. GxRefFetch uses it as the source
     * ref on push and as the target ref on pull.
     */
    @NotNull
    public String getParentRef() {
        return getRefPair().getRepositoryRef();
    }

    @NotNull
    public GxRefStatus getParentStatus() {
        return parentStatus;
    }

    @NotNull
    public GxRefsView getModuleView() {
        return getRefPair().getModuleView();
    }

    @NotNull
    public String getModuleRef() {
        return getRefPair().getModuleRef();
    }

    @NotNull
    public GxRefStatus getModuleStatus() {
        return moduleStatus;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    public enum Type {
        UP_TO_DATE, CLEAN_PULL, CLEAN_PUSH, CONFLICT
    }
}
