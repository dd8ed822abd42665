/*
 * Result of upgradeBinaries that pairs the previously installed version, null when no valid
 * installation was found, with the version just installed.
 */
package org.tmatesoft.gitx.cli.install;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.version.GxComponentVersion;

public class GxVersionUpgrade {
  @Nullable private final GxComponentVersion oldVersion;
  @NotNull private final GxComponentVersion newVersion;

  public GxVersionUpgrade(@Nullable GxComponentVersion oldVersion, @NotNull GxComponentVersion newVersion) {
    this.oldVersion = oldVersion;
    this.newVersion = newVersion;
  }

  @Nullable
  public GxComponentVersion getOldVersion() {
    return oldVersion;
  }

  @NotNull
  public GxComponentVersion getNewVersion() {
    return newVersion;
  }
}
