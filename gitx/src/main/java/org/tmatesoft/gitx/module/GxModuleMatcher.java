/*
 * Computes the module log entry for a resolved ref or for an object id; GxModuleLog caches both
 * kinds of result.
 */
package org.tmatesoft.gitx.module;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxResolvedRef;

public interface GxModuleMatcher {
    @NotNull
    GxModuleLogEntry matchRef(@NotNull GxResolvedRef resolvedRef);

    @NotNull
    GxModuleLogEntry matchObject(@NotNull ObjectId objectId);
}
