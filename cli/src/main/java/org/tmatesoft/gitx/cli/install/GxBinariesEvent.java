/*
 * Carries an immutable record of a binaries change: the version before it, the version after it,
 * and a message describing it.
 */
package org.tmatesoft.gitx.cli.install;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.version.GxComponentVersion;

public class GxBinariesEvent {
    /**
     * May be null, unlike the new version and the message, which the constructor expects to be
     * non-null.
     */
    @Nullable
    private final GxComponentVersion oldVersion;
    @NotNull
    private final GxComponentVersion newVersion;
    @NotNull
    private final String message;

    public GxBinariesEvent(@Nullable GxComponentVersion oldVersion, @NotNull GxComponentVersion newVersion, @NotNull String message) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.message = message;
    }

    @Nullable
    public GxComponentVersion getOldVersion() {
        return oldVersion;
    }

    @NotNull
    public GxComponentVersion getNewVersion() {
        return newVersion;
    }

    @NotNull
    public String getMessage() {
        return message;
    }
}
