package org.tmatesoft.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

/**
 * File system helpers.
 */
public final class GxFileUtil {

    private GxFileUtil() {
    }

    /**
     * True for a directory with no entries; false for anything else, including a missing path.
     */
    public static boolean isEmptyDirectory(@NotNull Path dir) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            return !entries.iterator().hasNext();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Creates the directory and its missing parents; an existing directory is left as it is.
     */
    public static void ensureDirectoryExists(@NotNull Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * The lower-case hex SHA-1 of the file's content, or null when the file cannot be read.
     */
    @Nullable
    public static String computeSha1(@NotNull Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Deletes the file, or the directory with everything in it; symbolic links are deleted, not
     * followed. A missing path is ignored.
     */
    public static void deleteRecursively(@NotNull Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
