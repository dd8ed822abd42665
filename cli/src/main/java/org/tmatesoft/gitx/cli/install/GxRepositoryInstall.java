/*
 * Installs the tool into one repository. upgradeBinaries writes the running process's jars into
 * the repository's gx/lib as a fat jar and reports the version change to a progress monitor, and
 * installHooks writes a pre-receive hook whose classpath is computed from that lib directory. run
 * does both in that order, so an exception while writing the binaries stops the hook from being
 * installed. A new hook generator is built for each hook call.
 */
package org.tmatesoft.gitx.cli.install;

import java.nio.file.Path;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.repository.GxGitRepositoryArea;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;
import org.tmatesoft.util.version.GxComponentVersion;

/**
 * A class which can install itself in a concrete repository
 */
public class GxRepositoryInstall {

  public GxRepositoryInstall(@NotNull final Path gitRepositoryRoot) {
    this(new GxRepositoryArea(gitRepositoryRoot));
  }

  public GxRepositoryInstall(@NotNull final GxRepositoryArea repositoryArea) {
    this.repositoryArea = repositoryArea;
  }

  @NotNull private final GxRepositoryArea repositoryArea;

  public void uninstallHooks() {
    createHookGenerator().uninstallHook(GxHookType.PRE_RECEIVE);
  }

  public void run(@NotNull final GxProgressMonitor monitor) {
    upgradeBinaries(monitor);
    installHooks();
  }

  /**
   * Installation is judged only by whether the pre-receive hook is present, not by what lib
   * contains.
   */
  public boolean isAlreadyInstalled() {
    return createHookGenerator().isHooksInstalled(GxHookType.PRE_RECEIVE);
  }

  @Nullable private GxInstallableJars getInstallableJars() {
    return GxInstallableJars.getCurrentProcessJars();
  }

  public void installHooks() {
    createHookGenerator().installHook(GxHookType.PRE_RECEIVE, null, Collections.emptyList());
  }

  /**
   * Returns null and changes nothing when the running classpath has a directory entry. Otherwise
   * the existing lib is read only to learn the old version, and is then overwritten even by an
   * equal or older version. An existing install that fails validation counts as none, so
   * oldVersion is null and the "installed" message is published.
   */
  public GxVersionUpgrade upgradeBinaries(@NotNull final GxProgressMonitor monitor) throws GxException {
    final Path librariesPath = repositoryArea.getLibrariesPath();
    final GxInstallableJars currentProcessJars = getInstallableJars();
    final boolean currentProcessJarsAreInstallable = (currentProcessJars != null);
    if (!currentProcessJarsAreInstallable) {
      return null;
    }
    final GxInstallableJars installedJars = GxInstallableJars.readFromLibDirectory(librariesPath.toFile());
    final boolean installedJarsAreValid = (installedJars != null);
    final GxComponentVersion currentVersion = currentProcessJars.getVersion();
    final GxComponentVersion oldVersion = installedJarsAreValid ? installedJars.getVersion() : null;
    currentProcessJars.install(librariesPath.toFile());
    if (oldVersion == null) {
      monitor.publish(new GxBinariesEvent(null, currentVersion, GxUtil.format("Binaries installed, version: %s", currentVersion.toVersionString())));
    } else {
      // The sign of compareTo picks the message: 0 means replaced at the same version, positive
      // means upgraded, negative means downgraded.
      final int compare = currentVersion.compareTo(oldVersion);
      if (compare == 0) {
        monitor.publish(new GxBinariesEvent(oldVersion, currentVersion, GxUtil.format("Installed binaries replaced in spite of having the same version: %s", currentVersion.toVersionString())));
      } else if (compare > 0) {
        monitor.publish(new GxBinariesEvent(oldVersion, currentVersion, GxUtil.format("Binaries upgraded from %s to %s",oldVersion.toVersionString(), currentVersion.toVersionString())));
      } else {
        monitor.publish(new GxBinariesEvent(oldVersion, currentVersion, GxUtil.format("Binaries downgraded from %s to %s", oldVersion.toVersionString(), currentVersion.toVersionString())));
      }
    }
    return new GxVersionUpgrade(oldVersion, currentVersion);
  }

  @NotNull private GxHookGenerator createHookGenerator() {
    final GxGitRepositoryArea gitRepositoryArea = createGitRepositoryArea();
    final GxClasspath classpath = createFatJarClasspath(repositoryArea);
    GxPlatformType platformType = GxPlatformType.detected();
    // On Windows the generator is told CYGWIN, so the hook is generated for Cygwin rather than
    // native Windows; its classpath points at the repository's lib directory, not at the running
    // process.
    return new GxHookGenerator(gitRepositoryArea, platformType == GxPlatformType.WINDOWS ? GxPlatformType.CYGWIN : platformType, "/org/tmatesoft/gitx/repository/hooks", classpath);
  }

  /**
   * Computed from the repository root and the lib path as a string, which is where upgradeBinaries
   * places the fat jar.
   */
  @NotNull private GxClasspath createFatJarClasspath(@NotNull final GxRepositoryArea repositoryArea) {
    return GxClasspath.computeEffectiveClasspath(repositoryArea.getRepositoryRoot().toFile(), repositoryArea.getLibrariesPath().toString());
  }

  @NotNull private GxGitRepositoryArea createGitRepositoryArea() {
    return new GxGitRepositoryArea(repositoryArea.getRepositoryRoot());
  }
}
