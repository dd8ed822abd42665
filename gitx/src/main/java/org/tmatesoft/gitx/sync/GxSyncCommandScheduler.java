/*
 * Supplies the sync commands of one operation, one per nextCommand call, which may return null.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.ref.GxOperation;

public interface GxSyncCommandScheduler {

    @NotNull
    GxOperation getOperation();

    @Nullable
    GxSyncCommand nextCommand();
}
