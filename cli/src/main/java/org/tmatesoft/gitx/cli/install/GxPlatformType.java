/*
 * Maps the os.name system property to one of four platform tags, detecting it once and then
 * reusing the result.
 */
package org.tmatesoft.gitx.cli.install;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxAssert;

public enum GxPlatformType {
  WINDOWS("win32"),
  LINUX("linux"),
  OSX("osx"),
  CYGWIN("cygwin");

  /**
   * Filled lazily by detected() on its first call and returned unchanged afterwards.
   */
  private static GxPlatformType DETECTED;

  @NotNull public static GxPlatformType detected() {
    if (DETECTED == null) {
      DETECTED = detect();
    }
    return DETECTED;
  }

  GxPlatformType(String name) {
    this.name = name;
  }

  private String name;

  @NotNull public String getName() {
    return name;
  }

  /**
   * Checks lower-cased substrings in order: Windows first, then Mac or Darwin; Linux, HP-UX, BSD,
   * Solaris, SunOS and any unmatched name all map to LINUX, and CYGWIN is never returned here.
   */
  private static GxPlatformType detect() {
    final String osName = System.getProperty("os.name");
    GxAssert.assertNotNull(osName);
    final String osNameLC = osName.toLowerCase(Locale.ENGLISH);
    if (osNameLC.contains("windows")) {
      return WINDOWS;
    }
    if (osNameLC.contains("mac") || osNameLC.contains("darwin")) {
      return OSX;
    }
    if (osNameLC.contains("linux") || osNameLC.contains("hp-ux")) {
      return LINUX;
    }
    if (osNameLC.contains("bsd")) {
      return LINUX;
    }
    if (osNameLC.contains("solaris") || osNameLC.contains("sunos")) {
      return LINUX;
    }
    return LINUX;
  }
}
