/*
 * Packs the jars of a classpath into one fat jar inside a library directory, and reads such an
 * installation back. install creates the directory, builds the fat jar through copyJarsTo, records
 * the jar's name and checksum in a .files properties file, then writes version.properties.
 * readFromLibDirectory reverses this: it reads the version first, then accepts the listed files
 * only if each one exists and its SHA-1 matches the recorded value. A classpath holding any
 * directory is refused, and most read paths return null rather than throwing when an installation
 * is absent or invalid.
 */
package org.tmatesoft.gitx.cli.install;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.GxVersion;
import org.tmatesoft.gitx.cli.GxVersionProvider;
import org.tmatesoft.util.GxFileUtil;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.version.GxComponentVersion;

@SuppressWarnings("WeakerAccess")
public class GxInstallableJars {

  private static final Logger LOG = LoggerFactory.getLogger(GxInstallableJars.class);

  /**
   * Name of the properties file that maps each installed file name to its expected SHA-1 hex
   * string; saveFilesList writes it and readFilesList reads it.
   */
  private static final String FILES_LIST_FILE = ".files";
  public static final String JNI_DISPATCH_LIBRARY_NAME = "jnidispatch";

  /**
   * Built from the running JVM's classpath and product version; returns null when any classpath
   * entry is a directory.
   */
  @Nullable public static GxInstallableJars getCurrentProcessJars() {
    LOG.debug("Computing installed JAR(s) classpath...");
    final GxClasspath classpath = GxClasspath.getClasspathInstance();
    LOG.debug("...done, classpath={}", classpath);
    return createForClasspath(classpath, GxVersionProvider.getProductVersion());
  }

  /**
   * The version is only logged and stored, so installability depends on the classpath alone; the
   * returned instance keeps the classpath's file list as given, with no check that the files
   * exist.
   */
  @Nullable public static GxInstallableJars createForClasspath(@NotNull final GxClasspath classpath,
                                                               @NotNull final GxComponentVersion version) {
    LOG.debug("Current process version is: " + version.toVersionString());
    if (!isInstallable(classpath)) {
      LOG.debug("The classpath is not installable");
      return null;
    }
    LOG.debug("The classpath is installable");
    final List<File> classpathFiles = classpath.getClasspathFiles();
    return new GxInstallableJars(classpathFiles, version);
  }

  /**
   * Returns null when version.properties is missing, or when .files is absent, unreadable, names a
   * missing file or has a hash mismatch; a version file that exists but cannot be read throws
   * instead.
   */
  @Nullable public static GxInstallableJars readFromLibDirectory(@NotNull final File libDirectory) throws GxException {
    final GxComponentVersion version = getInstalledVersion(libDirectory);
    if (version == null) {
      return null;
    }
    final List<File> jars = readAndValidateJars(libDirectory);
    if (jars == null) {
      return null;
    }
    return new GxInstallableJars(jars, version);
  }

  /**
   * Keeps the caller's list itself without copying or validating it, so later changes to that list
   * show through getJars.
   */
  public GxInstallableJars(@NotNull final List<File> jars, @NotNull final GxComponentVersion version) {
    this.jars = jars;
    this.version = version;
  }

  @NotNull private final List<File> jars;
  @NotNull private final GxComponentVersion version;

  @NotNull public List<File> getJars() {
    return jars;
  }

  @NotNull public GxComponentVersion getVersion() {
    return version;
  }

  /**
   * Single-method hook through which iterateOverJarEntries hands each matching entry's stream to
   * its caller.
   */
  private interface Callback<T> {
    void call(final T callbackArgument);
  }

  /*
    notifies callback about every jar entry denoted by {@code entryPath} argument
    there may be many successive calls to this method
  */
  private void iterateOverJarEntries(final String entryPath,
                                     final Callback<InputStream> callback) {
    // Each archive is opened and closed on its own; only readable regular files whose lower-cased
    // name ends in .jar or .zip are examined, and everything else is skipped silently.
    for (final File file : this.getJars()) {
      if (!(file.isFile() && file.canRead())) {
        continue;
      }
      final String fileName = file.getName().toLowerCase();
      if (!(fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
        continue;
      }
      JarFile jarFile = null;
      try {
        jarFile = new JarFile(file);
        final JarEntry jarEntry = jarFile.getJarEntry(entryPath);
        // Only a non-directory entry at exactly entryPath is passed on; the stream is closed as
        // soon as call returns, so the callback must finish reading inside it.
        if ((jarEntry != null) && !(jarEntry.isDirectory())) {
          InputStream is = null;
          try {
            is = jarFile.getInputStream(jarEntry);
            callback.call(is);
          } finally {
            if (is != null) {
              try {
                is.close();
              } catch (final IOException xIO) {
                LOG.info(xIO.getMessage(), xIO);
              }
            }
          }
        }
      } catch (final IOException xIO) {
        // An archive that fails to open or read is logged and skipped, so the remaining jars are
        // still scanned.
        LOG.info("error opening jar file '{}'", file);
        LOG.info(xIO.getMessage(), xIO);
      } finally {
        if (jarFile != null) {
          try {
            jarFile.close();
          } catch (final IOException xIO) {
            LOG.info(xIO.getMessage(), xIO);
          }
        }
      }
    }
  }

  @Nullable
  private static List<File> readAndValidateJars(@NotNull final File libDirectory) {
    final Properties filesList = readFilesList(libDirectory);
    if (filesList == null) {
      return null;
    }
    List<File> classpathFiles = new ArrayList<>();
    for (Object key : filesList.keySet()) {
      final String name = (String) key;
      final String sha1 = filesList.getProperty(name);
      final File file = new File(libDirectory, name);
      if (!file.isFile()) {
        return null;
      }
      if (!isFileValid(file, sha1)) {
        return null;
      }
      classpathFiles.add(file);
    }
    return classpathFiles;
  }

  private static boolean isFileValid(@NotNull File file, @NotNull String sha1) {
    final String fileSha1 = GxFileUtil.computeSha1(file.toPath());
    // The comparison ignores case, so a recorded "AB12" matches a computed "ab12"; a null hash
    // from computeSha1 counts as invalid.
    return fileSha1 != null && fileSha1.equalsIgnoreCase(sha1);
  }

  /**
   * Steps run in a fixed order: create the directory, build the fat jar, write .files, then write
   * version.properties. An IOException at any step is wrapped as GxException and the later steps
   * do not run; the temporary directory under libDirectory is removed in finally, and a failure to
   * remove it is only logged.
   */
  public void install(@NotNull final File libDirectory) throws GxException {
    Path tempDirectory = null;
    try {
      Files.createDirectories(libDirectory.toPath());
      tempDirectory = Files.createTempDirectory(libDirectory.toPath(), ".tmp-");
      final Properties hashes = new Properties();
      copyJarsTo(libDirectory, hashes);
      saveFilesList(libDirectory, hashes);
      writeVersionTo(libDirectory, this.version);
    } catch (IOException e) {
      throw GxException.wrap(e);
    } finally {
      if (tempDirectory != null) {
        try {
          GxFileUtil.deleteRecursively(tempDirectory);
        } catch (IOException e) {
          LOG.error(e.getMessage(), e);
        }
      }
    }
  }

  @NotNull
  private List<File> copyJarsTo(@NotNull final File libDirectory,
                                @NotNull final Properties hashes) throws GxException {
    // Every jar is merged into a single file; close() finishes the archive and returns the
    // checksum stored under its name in .files, and test(false) runs on the closed file before
    // that entry is recorded.
    final String fatJarName = getFatJarName();
    final File fatJarFile = new File(libDirectory, fatJarName);
    final GxFatJar fatJar = new GxFatJar(fatJarFile);
    for (final File jar: getJars()) {
      fatJar.addJar(jar);
    }
    final String checksum = fatJar.close();
    fatJar.test(false);
    hashes.setProperty(fatJarName, checksum);
    return Collections.singletonList(fatJarFile);
  }

  @NotNull
  private static String getFatJarName() {
    String libraryName;
    libraryName = GxVersion.getInstance().getLibraryName();
    String productVersion = GxVersionProvider.getProductVersionString();
    StringBuilder fatJarNameBuilder = new StringBuilder();
    fatJarNameBuilder.append(libraryName);
    fatJarNameBuilder.append('-');
    fatJarNameBuilder.append(productVersion);
    fatJarNameBuilder.append("_fat.jar");
    return fatJarNameBuilder.toString();
  }

  @NotNull
  private URL[] getJarUrls(List<File> jars) {
    final List<URL> urls = new ArrayList<>(jars.size());
    for (File jar: jars) {
      try {
        urls.add(jar.toURI().toURL());
      } catch (final MalformedURLException e) {
        LOG.info(e.getMessage(), e);
      }
    }
    return urls.toArray(new URL[urls.size()]);
  }

  /**
   * Overwrites any existing .files (append is false) with an empty comment header; an IO failure
   * becomes GxException, and the stream is closed in finally.
   */
  private static void saveFilesList(@NotNull final File libDirectory, @NotNull final Properties list) throws GxException {
    final File file = getFilesListFile(libDirectory);
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(file, false));
      list.store(os, "");
    } catch (IOException e) {
      throw GxException.wrap(e);
    } finally {
      GxUtil.close(os);
    }
  }

  @Nullable
  private static Properties readFilesList(@NotNull final File libDirectory) {
    final File file = getFilesListFile(libDirectory);
    InputStream is = null;
    final Properties result = new Properties();
    try {
      is = new BufferedInputStream(new FileInputStream(file));
      result.load(is);
    } catch (IOException e) {
      LOG.info(e.getMessage(), e);
      return null;
    } finally {
      GxUtil.close(is);
    }
    return result;
  }

  @NotNull private static File getFilesListFile(@NotNull final File libDirectory) {
    return new File(libDirectory, FILES_LIST_FILE);
  }

  /**
   * True when no entry is a directory, so an empty classpath counts as installable.
   */
  public static boolean isInstallable(@NotNull final GxClasspath classpath) {
    for (final File jarOrDir: classpath.getClasspathFiles()) {
      if (jarOrDir.isDirectory()) {
        return false;
      }
    }
    return true;
  }

  @Nullable
  public static GxComponentVersion getInstalledVersion(@NotNull final File libDirectory) {
    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(getVersionFile(libDirectory)))) {
      final Properties properties = new Properties();
      properties.load(inputStream);
      return GxComponentVersion.fromProperties(properties);
    } catch (final FileNotFoundException xNoFile) {
      return null;
    } catch (final IOException xIO) {
      throw GxException.wrap(xIO);
    }
  }

  /**
   * Replaces version.properties in libDirectory with the version's own properties; a write failure
   * is thrown wrapped.
   */
  private static void writeVersionTo(@NotNull final File libDirectory, @NotNull final GxComponentVersion version) {
    final File versionFile = getVersionFile(libDirectory);
    final Properties properties = version.toProperties();
    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(versionFile, false))) {
      properties.store(outputStream, null);
    } catch (IOException xIO) {
      throw GxException.wrap(xIO);
    }
  }

  /**
   * Resolves the version file directly inside the given directory, matching
   * GxRepositoryArea.getVersionPropertiesFile when that directory is the repository's lib path.
   */
  private static File getVersionFile(@NotNull final File libDirectory) {
    return new File(libDirectory, GxRepositoryArea.VERSION_PROPERTIES);
  }

  /**
   * ResourceBundle backed by a hashtable that merges Properties sources; a later addProperties
   * call overwrites earlier values under the same key.
   */
  private static class PropertiesResourceBundle extends ResourceBundle {

    private final Hashtable<String, Object> properties = new Hashtable<>();

    public PropertiesResourceBundle() {
    }

    public void addProperties(final Properties source) {
      if (source != null) {
        for (Enumeration<Object> propertyNames = source.keys(); propertyNames.hasMoreElements();) {
          final Object propertyName = propertyNames.nextElement();
          // Only String keys with non-null values are copied; any other key is dropped.
          if (propertyName instanceof String) {
            final Object value = source.get(propertyName);
            if (value != null) {
              properties.put((String) propertyName, value);
            }
          }
        }
      }
    }

    @Override protected Object handleGetObject(String key) {
      // Hashtable rejects null keys, so a null key is answered with null before the lookup.
      if (key == null) {
        return null;
      }
      return properties.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
      return properties.keys();
    }
  }
}
