/*
 * Merges the contents of several JAR files into one output JAR and checks the result. The output
 * stream is opened lazily when the first entry is copied, writing a manifest read from the JAR
 * that holds this class. Each addJar then appends that JAR's files, skipping directories, names
 * already written, manifests and signature files, so the first JAR to supply a name wins. close
 * finishes the file, forgets the recorded names and returns the file's SHA-1, after which test can
 * load a few known classes from it in an isolated class loader and log the outcome.
 */
package org.tmatesoft.gitx.cli.install;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.util.GxFileUtil;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxFatJar {
    private static final Logger LOG = LoggerFactory.getLogger(GxFatJar.class);
    /**
     * Loaded by test with initialization, so their static initializers and the classes these need
     * must all resolve inside the fat jar.
     */
    private static final List<Class<?>> CLASSES_TO_TEST =
            Arrays.asList(GxPreReceiveHook.class, GxRepository.class, Repository.class);
    /**
     * Holds the full manifest path; hasEntry matches it as a prefix so source manifests never
     * replace the one the output stream writes first.
     */
    private static final String META_INF_PATH_PREFIX = "META-INF/MANIFEST.MF";


    private File fatJar;
    private JarOutputStream out;

    @Nullable
    private Set<String> entries;

    public GxFatJar(@NotNull File fatJar) {
        this.fatJar = fatJar;
    }

    /**
     * A missing or non-file argument is only logged and skipped. Copied entries are written
     * uncompressed (STORED), which requires size, compressed size and CRC to be set before
     * putNextEntry; they are taken from the source entry, and the stream checks them against the
     * bytes written.
     */
    public void addJar(@NotNull File anotherJar) throws GxException {
        LOG.info("Adding '{}' into fat jar", anotherJar);
        if (!anotherJar.isFile()) {
            LOG.info("Jar file '{}' does not exist", anotherJar);
            return;
        }

        JarFile jarFile = null;
        byte[] buffer = new byte[16384];

        try {
            jarFile = new JarFile(anotherJar);
            for(Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // hasEntry records the name as a side effect, so a name seen once is skipped in
                // this and every later JAR until close.
                if (!entry.isDirectory() && !hasEntry(entry) && !shouldExclude(entry)) {
                    JarEntry newEntry = new JarEntry(entry.getName());
                    newEntry.setMethod(ZipEntry.STORED);
                    newEntry.setSize(entry.getSize());
                    newEntry.setCrc(entry.getCrc());
                    newEntry.setCompressedSize(entry.getSize());
                    getJarOutputStream().putNextEntry(newEntry);
                    InputStream is = jarFile.getInputStream(entry);
                    while(true) {
                        int r = is.read(buffer, 0, buffer.length);
                        if (r < 0) {
                            getJarOutputStream().closeEntry();
                            break;
                        }
                        getJarOutputStream().write(buffer, 0, r);
                    }
                }
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    LOG.info(e.getMessage(), e);
                }
            }
        }
    }

    @NotNull
    public String close() {
        if (null != out) {
            GxUtil.close(out);
            out = null;
        }
        this.entries = null;

        return GxFileUtil.computeSha1(getFatJar().toPath());
    }

    /**
     * Runs after close, since output still buffered in the open stream may not be on disk. Never
     * throws: a missing file or any Throwable while loading, such as NoClassDefFoundError, is only
     * logged, and the method returns before the pass message.
     */
    public void test(boolean testClasses) {
        if (null == fatJar) {
            LOG.info("Fat jar file is not initialized yet.");
            return;
        }
        if (!fatJar.isFile()) {
            LOG.info("Fat jar file does not exist.");
            return;
        }

        if (testClasses) {
            URLClassLoader fatJarClassLoader = null;
            try {
                URL url = fatJar.toURI().toURL();
                // The platform class loader as parent keeps the running program's classes out, so
                // they are loaded from the fat jar alone.
                fatJarClassLoader = new URLClassLoader(new URL[] {url}, ClassLoader.getPlatformClassLoader());
                for (Class<?> cls : CLASSES_TO_TEST) {
                    Class.forName(cls.getName(), true, fatJarClassLoader);
                    LOG.info("Fat jar test passed for class {}", cls.getName());
                }
            } catch (Throwable th) {
                LOG.info("Fat jar test failed.", th);
                return;
            } finally {
                GxUtil.close(fatJarClassLoader);
            }
        }

        LOG.info("Fat jar test passed.");
    }

    @NotNull
    private JarOutputStream getJarOutputStream() throws GxException {
        // The JarOutputStream constructor writes the manifest as the first entry, before any
        // copied file.
        if (null == out) {
            Manifest manifest = loadTsManifest();
            try {
                out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(getFatJar())), manifest);
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        }
        return out;
    }


    private File getFatJar() {
        return fatJar;
    }

    private boolean hasEntry(@NotNull JarEntry entry) {
        String entryName = entry.getName();
        if (entryName.startsWith(META_INF_PATH_PREFIX)) {
            return true;
        }
        if (null == entries) {
            entries = new HashSet<>();
        }
        return !entries.add(entry.getName());
    }

    // signature files of the source jars are left out
    private boolean shouldExclude(@NotNull JarEntry entry) {
        final String entryName = entry.getName();
        return entryName == null ||
          (
                  entryName.startsWith("META-INF/") &&
                          (
                                  entryName.endsWith(".SF") || entryName.endsWith(".sf") ||
                                          entryName.endsWith(".DSA") || entryName.endsWith(".dsa")
                          )
          );
    }


    @NotNull
    public static Manifest loadTsManifest() {
        // For a class inside a JAR the resource URL looks like
        // jar:file:/app/gx.jar!/pkg/GxFatJar.class; keeping everything up to the last '!' and
        // appending the manifest path gives jar:file:/app/gx.jar!/META-INF/MANIFEST.MF.
        String className = GxFatJar.class.getSimpleName() + ".class";
        String classPath = GxFatJar.class.getResource(className).toExternalForm();
        Manifest manifest = new Manifest();

        if (!classPath.startsWith("jar:")) return manifest; // not loaded from a jar, empty manifest

        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/" + META_INF_PATH_PREFIX;

        InputStream is = null;
        try {
            URL manifestURL = new URL(manifestPath);
            is = manifestURL.openStream();
            if (is != null) manifest.read(is);
        } catch (IOException e) {
            LOG.info(e.getMessage(), e);
        } finally {
            GxUtil.close(is);
        }

        return manifest;
    }

}
