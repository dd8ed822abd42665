/*
 * Builds an ordered list of classpath entries and renders it in other forms. Entries come either
 * from a string of paths joined by the platform path separator, such as the running JVM's
 * java.class.path, or, when the string holds no separator, from that single path resolved against
 * a root. In that second case the path itself is used if it is a file, or the files directly
 * inside it if it is a directory, and only regular files named *.jar are kept. The resulting list
 * can be joined back into a -cp style argument or turned into '/'-separated paths relative to a
 * given directory.
 */
package org.tmatesoft.gitx.cli.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.util.GxPathUtil;

public class GxClasspath {

    private static final Logger LOG = LoggerFactory.getLogger(GxClasspath.class);

    @NotNull
    public static GxClasspath getClasspathInstance() {
        return fromNormalClasspath(System.getProperty("java.class.path"));
    }

    @NotNull
    public static GxClasspath fromNormalClasspath(@NotNull String classpath) {
        List<File> classpathFiles = computeFromNormalClasspath(classpath);
        return new GxClasspath(classpathFiles);
    }

    @NotNull
    public static GxClasspath computeEffectiveClasspath(@NotNull File root, @NotNull String classpath) {
        LOG.debug("Computing effective classpath for {}, classpath={}", root, classpath);
        List<File> classpathFiles = getEffectiveClasspath(root, classpath);
        LOG.debug("Computed effective classpath={}", classpathFiles.stream().map(File::toString).collect(Collectors.joining(":")));
        return new GxClasspath(classpathFiles);
    }

    @NotNull
    private final List<File> classpathFiles;

    private GxClasspath(@NotNull List<File> classpathFiles) {
        this.classpathFiles = classpathFiles;
    }

    @NotNull
    public List<File> getClasspathFiles() {
        return classpathFiles;
    }

    @NotNull
    public String asJvmArgument() {
        List<File> classpathFiles = getClasspathFiles();
        if (classpathFiles.size() == 0) {
            return "";
        }
        if (classpathFiles.size() == 1) {
            return classpathFiles.get(0).getPath();
        }
        StringBuilder stringBuilder = new StringBuilder(classpathFiles.get(0).getPath());
        for (int i = 1; i < classpathFiles.size(); i++) {
            stringBuilder.append(File.pathSeparatorChar).append(classpathFiles.get(i).getAbsolutePath());
        }
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return asJvmArgument();
    }

    @NotNull
    public List<String> getRelativeClasspath(@NotNull File rootDirectory, @NotNull File directory) {
        List<String> classpath = new ArrayList<>();
        String rootPath = GxPathUtil.normalizePath(rootDirectory.getAbsolutePath().replace(File.separatorChar, '/'));
        String dirPath = GxPathUtil.normalizePath(directory.getAbsolutePath().replace(File.separatorChar, '/'));
        for (File file : getClasspathFiles()) {
            String jarPath = file.getAbsolutePath().replace(File.separatorChar, '/');
            if (GxPathUtil.isAncestor(rootPath, jarPath, false) && GxPathUtil.isAncestor(rootPath, dirPath, false)) {
                jarPath = GxPathUtil.getRelativePath(jarPath, dirPath);
            }
            classpath.add(jarPath);
        }
        return classpath;
    }

    @NotNull
    private static List<File> getEffectiveClasspath(@NotNull File root, @NotNull String classpath) {
        boolean classpathHasMoreThanOneEntry = containsSeveralPaths(classpath);
        LOG.debug("classpathHasMoreThanOneEntry={}", classpathHasMoreThanOneEntry);
        if (classpathHasMoreThanOneEntry) {
            return computeFromNormalClasspath(classpath);
        }
        return computeEffectiveFromRelativeClasspath(root, classpath);
    }

    private static boolean containsSeveralPaths(String classpath) {
        return classpath.contains(File.pathSeparator);
    }

    @NotNull
    private static List<File> computeFromNormalClasspath(@NotNull String classpath) {
        List<File> paths = new ArrayList<>();
        // StringTokenizer never returns empty tokens, so adjacent separators in "a::b" produce
        // just two entries.
        StringTokenizer jarPaths = new StringTokenizer(classpath, File.pathSeparator);
        while (jarPaths.hasMoreTokens()) {
            String token = jarPaths.nextToken();
            // "." maps to the absolute current working directory; every other token is made
            // absolute against it too, so "lib/x.jar" run from /opt becomes /opt/lib/x.jar.
            if (("".equals(token)) || (".".equals(token))) {
                paths.add(new File("").getAbsoluteFile());
            } else {
                File file = new File(token).getAbsoluteFile();
                paths.add(file);
            }
        }
        return paths;
    }

    @NotNull
    private static List<File> computeEffectiveFromRelativeClasspath(@NotNull File root, @NotNull String classpath) {
        LOG.debug("Computing effective relative classpath for {}, classpath={}", root, classpath);
        List<File> paths = new ArrayList<>();
        File path = resolveEffectiveClasspathPath(root, classpath);
        LOG.debug("Effective classpath file={}", path);
        File[] effectiveClasspathFiles;
        if (path.isFile()) {
            LOG.debug("Effective classpath is file");
            effectiveClasspathFiles = new File[]{path};
        } else if (path.isDirectory()) {
            LOG.debug("Effective classpath is directory");
            // Only direct children are listed, not subdirectories, and listFiles gives no
            // guaranteed order, so the JARs' order follows the file system.
            effectiveClasspathFiles = path.listFiles();
            LOG.debug("Effective classpath files are (children of the directory): {}", (effectiveClasspathFiles == null ? "none" : Arrays.stream(effectiveClasspathFiles).map(File::toString).collect(Collectors.joining(":"))));
        } else {
            // A path that does not exist leaves the array null, so the loop below adds nothing and
            // the result is empty.
            effectiveClasspathFiles = null;
            LOG.debug("Effective classpath path is of unknown type");
        }
        for (int i = 0; effectiveClasspathFiles != null && i < effectiveClasspathFiles.length; i++) {
            // The single-file case passes through this filter too, so a lone file not named *.jar
            // yields an empty list.
            if (effectiveClasspathFiles[i].isFile() && effectiveClasspathFiles[i].getName().endsWith(".jar")) {
                paths.add(effectiveClasspathFiles[i]);
            }
        }
        LOG.debug("After leaving only JARs effective classpath={}", paths.stream().map(File::toString).collect(Collectors.joining(":")));
        return paths;
    }

    @NotNull
    public static File resolveEffectiveClasspathPath(File root, String classpath) {
        File classpathFile = new File(classpath);
        return (classpathFile.isAbsolute() ? classpathFile : new File(root, classpathFile.getPath()));
    }

    /**
     * True only for a string with no path separator whose resolved path is an existing directory,
     * the same case in which getEffectiveClasspath scans that directory for JARs.
     */
    public static boolean isClasspathDirectory(@NotNull File root, @NotNull String classpath) {
        if (containsSeveralPaths(classpath)) {
            return false;
        } else {
            File path = resolveEffectiveClasspathPath(root, classpath);
            return path.isDirectory();
        }
    }

}
