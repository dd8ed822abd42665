package org.tmatesoft.git.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

/**
 * An immutable relative path of '/'-separated segments, such as "a/b/c". {@link #ROOT} is the
 * empty path "".
 */
public final class GxPath {

    public static final GxPath ROOT = new GxPath("");

    private static final char SEPARATOR = '/';

    /**
     * Normalized text: no leading, trailing or repeated separators.
     */
    @NotNull
    private final String path;

    private GxPath(@NotNull String path) {
        this.path = path;
    }

    /**
     * Leading, trailing and repeated slashes are dropped, so "/tmp/x/lib.git/" gives
     * "tmp/x/lib.git".
     */
    @NotNull
    public static GxPath create(@NotNull String path) {
        final StringBuilder normalized = new StringBuilder(path.length());
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (normalized.length() > 0) {
                normalized.append(SEPARATOR);
            }
            normalized.append(segment);
        }
        return normalized.length() == 0 ? ROOT : new GxPath(normalized.toString());
    }

    /**
     * A path from JGit's raw (UTF-8) form.
     */
    @NotNull
    public static GxPath create(@NotNull byte[] rawPath) {
        return create(rawPath, 0, rawPath.length);
    }

    @NotNull
    public static GxPath create(@NotNull byte[] buf, int offset, int length) {
        return create(RawParseUtils.decode(StandardCharsets.UTF_8, buf, offset, offset + length));
    }

    /**
     * True for a non-empty path with no leading, trailing or repeated slash: "lib/core" passes,
     * while "", "/lib", "lib/" and "lib//core" fail.
     */
    public static boolean hasCorrectFormat(@NotNull byte[] path) {
        if (path.length == 0 || path[0] == SEPARATOR || path[path.length - 1] == SEPARATOR) {
            return false;
        }
        for (int i = 1; i < path.length; i++) {
            if (path[i] == SEPARATOR && path[i - 1] == SEPARATOR) {
                return false;
            }
        }
        return true;
    }

    public boolean isRoot() {
        return path.isEmpty();
    }

    /**
     * The last segment; the root's name is the root itself.
     */
    @NotNull
    public GxPath getName() {
        final int slash = path.lastIndexOf(SEPARATOR);
        return slash < 0 ? this : new GxPath(path.substring(slash + 1));
    }

    /**
     * The path without its last segment, or null for the root.
     */
    @Nullable
    public GxPath getParent() {
        if (isRoot()) {
            return null;
        }
        final int slash = path.lastIndexOf(SEPARATOR);
        return slash < 0 ? ROOT : new GxPath(path.substring(0, slash));
    }

    @NotNull
    public GxPath append(@NotNull GxPath child) {
        if (isRoot()) {
            return child;
        }
        if (child.isRoot()) {
            return this;
        }
        return new GxPath(path + SEPARATOR + child.path);
    }

    /**
     * Whether other is this path or lies below it; with strict, other must lie below it.
     */
    public boolean isAncestorOf(@NotNull GxPath other, boolean strict) {
        if (path.equals(other.path)) {
            return !strict;
        }
        if (isRoot()) {
            return true;
        }
        return other.path.length() > path.length()
                && other.path.charAt(path.length()) == SEPARATOR
                && other.path.startsWith(path);
    }

    /**
     * The part of descendant below this path: "a".getRelativePathOf("a/b/c") gives "b/c".
     */
    @NotNull
    public GxPath getRelativePathOf(@NotNull GxPath descendant) {
        if (!isAncestorOf(descendant, false)) {
            throw new GxException("'%s' is not inside '%s'", descendant, this);
        }
        if (isRoot()) {
            return descendant;
        }
        if (descendant.path.length() == path.length()) {
            return ROOT;
        }
        return new GxPath(descendant.path.substring(path.length() + 1));
    }

    /**
     * The name of this path's child that leads to the descendant: "a".instantChild("a/b/c") gives
     * "b".
     */
    @NotNull
    public GxPath instantChild(@NotNull GxPath descendant) {
        final GxPath relativePath = getRelativePathOf(descendant);
        final int slash = relativePath.path.indexOf(SEPARATOR);
        return slash < 0 ? relativePath : new GxPath(relativePath.path.substring(0, slash));
    }

    /**
     * Each segment as a path: "a/b/c" gives [a, b, c], and the root gives no segment.
     */
    @NotNull
    public GxPath[] splitIntoSegments() {
        if (isRoot()) {
            return new GxPath[0];
        }
        return Arrays.stream(path.split("/")).map(GxPath::new).toArray(GxPath[]::new);
    }

    /**
     * The UTF-8 bytes of the path, as JGit takes raw paths.
     */
    @NotNull
    public byte[] toByteArray() {
        return path.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GxPath && path.equals(((GxPath) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
