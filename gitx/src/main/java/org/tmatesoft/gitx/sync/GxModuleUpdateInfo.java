/*
 * Read-only record of one module update: the ref pair involved, plus an optional module object and
 * an optional new interim object. Either object may be null.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxRefPair;

public class GxModuleUpdateInfo {

    @NotNull
    private final GxRefPair refPair;

    @Nullable
    private final GxGraphObject moduleObject;

    @Nullable
    private final GxGraphObject newInterimObject;

    /**
     * The upToDate argument is accepted but not stored, so no getter exposes it.
     */
    public GxModuleUpdateInfo(
        @NotNull GxRefPair refPair,
        @Nullable GxGraphObject moduleObject,
        @Nullable GxGraphObject newInterimObject,
        boolean upToDate) {
        this.refPair = refPair;
        this.moduleObject = moduleObject;
        this.newInterimObject = newInterimObject;
    }

    @NotNull
    public GxRefPair getRefPair() {
        return refPair;
    }

    @Nullable
    public GxGraphObject getModuleObject() {
        return moduleObject;
    }

    @Nullable
    public GxGraphObject getNewInterimObject() {
        return newInterimObject;
    }
}
