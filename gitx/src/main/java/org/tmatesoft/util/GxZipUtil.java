package org.tmatesoft.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Zip archive helpers.
 */
public final class GxZipUtil {

    private GxZipUtil() {
    }

    /**
     * Extracts the zip archive found at the classpath resource (an absolute resource name such as
     * "/org/example/repo.git.zip") into targetDir, keeping the archive's folder structure and
     * replacing existing files. A missing resource, or an entry that would land outside targetDir,
     * raises IOException.
     */
    public static void unzipResource(@NotNull String classpathResource, @NotNull Path targetDir) throws IOException {
        final InputStream resource = GxZipUtil.class.getResourceAsStream(classpathResource);
        if (resource == null) {
            throw new IOException("Resource not found: " + classpathResource);
        }
        final Path root = targetDir.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(resource)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
