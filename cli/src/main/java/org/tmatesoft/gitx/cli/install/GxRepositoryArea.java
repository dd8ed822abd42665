/*
 * Resolves the fixed layout of the tool's files under a Git repository root: an admin area named
 * gx that holds lib, logs and the GitLab descriptor, with version.properties inside lib. For root
 * /r, getVersionPropertiesFile gives /r/gx/lib/version.properties.
 */
package org.tmatesoft.gitx.cli.install;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.repository.GxGitRepositoryArea;

public class GxRepositoryArea {

  private static final String ADMIN_AREA_NAME = "gx";

  public static final String LIB = "lib";
  public static final String LOGS = "logs";
  public static final String VERSION_PROPERTIES = "version.properties";

  /**
   * Name of the GitLab descriptor file in the admin area.
   */
  public static final String GITLAB_DESCRIPTOR_FILE_NAME = "gitlab";

  /**
   * Every path is computed on each call by resolving against this root; nothing is created or
   * checked on disk.
   */
  public GxRepositoryArea(@NotNull final Path repositoryRoot) {
    this.repositoryRoot = repositoryRoot;
  }

  @NotNull private final Path repositoryRoot;

  @NotNull public Path getRepositoryRoot() {
    return repositoryRoot;
  }

  @NotNull
  public GxGitRepositoryArea createGitRepositoryArea() {
    return new GxGitRepositoryArea(repositoryRoot);
  }

  public Path getAdminAreaPath() {
    return repositoryRoot.resolve(ADMIN_AREA_NAME);
  }

  public Path getLibrariesPath() {
    return getAdminAreaPath().resolve(LIB);
  }

  public Path getLogsPath() {
    return getAdminAreaPath().resolve(LOGS);
  }

  public Path getVersionPropertiesFile() {
    return getLibrariesPath().resolve(VERSION_PROPERTIES);
  }

  public Path getGitLabDescriptorFilePath() {
    return getAdminAreaPath().resolve(GITLAB_DESCRIPTOR_FILE_NAME);
  }
}
