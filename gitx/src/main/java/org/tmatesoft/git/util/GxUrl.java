package org.tmatesoft.git.util;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

/**
 * The URL of a Git repository, as git takes it: a local path, a file:// URL or a remote URL.
 * {@link #SELF_URL} stands for the repository itself.
 */
public final class GxUrl {

    public static final GxUrl SELF_URL = new GxUrl(".");

    @NotNull
    private final String url;

    private GxUrl(@NotNull String url) {
        this.url = url;
    }

    @NotNull
    public static GxUrl parse(@NotNull String url) {
        final String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            throw new GxException("Empty repository URL");
        }
        if (trimmed.equals(SELF_URL.url)) {
            return SELF_URL;
        }
        return new GxUrl(trimmed);
    }

    @NotNull
    public static GxUrl fromPath(@NotNull Path path) {
        return new GxUrl(path.toAbsolutePath().normalize().toString());
    }

    public boolean isSelfUrl() {
        return SELF_URL.url.equals(url);
    }

    /**
     * The directory of a local repository, or null for a remote URL.
     */
    @Nullable
    public Path getLocalPath() {
        if (isSelfUrl()) {
            return null;
        }
        if (url.startsWith("file://")) {
            return Paths.get(URI.create(url));
        }
        if (url.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*") || url.matches("^[^/\\\\]+:.*") && !url.matches("^[A-Za-z]:[/\\\\].*")) {
            return null;
        }
        return Paths.get(url).toAbsolutePath().normalize();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GxUrl && url.equals(((GxUrl) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
