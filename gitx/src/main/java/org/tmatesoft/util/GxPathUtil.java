package org.tmatesoft.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for '/'-separated string paths.
 */
public final class GxPathUtil {

    private GxPathUtil() {
    }

    /**
     * The canonical form: repeated slashes collapsed, "." segments dropped, ".." segments resolved
     * against the segment before them where there is one, no trailing slash. A leading '/' is kept,
     * so "/a//b/./c/../" gives "/a/b".
     */
    @NotNull
    public static String normalizePath(@NotNull String path) {
        final boolean absolute = path.startsWith("/");
        final List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..") && !segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
                segments.remove(segments.size() - 1);
            } else if (!(segment.equals("..") && absolute)) {
                segments.add(segment);
            }
        }
        final String joined = String.join("/", segments);
        return absolute ? "/" + joined : joined;
    }

    /**
     * True when path lies under ancestor; unless strict, also when both are the same path. Both
     * are normalized first.
     */
    public static boolean isAncestor(@NotNull String ancestor, @NotNull String path, boolean strict) {
        final String a = normalizePath(ancestor);
        final String p = normalizePath(path);
        if (a.equals(p)) {
            return !strict;
        }
        if (a.isEmpty()) {
            return !p.startsWith("/") && !p.startsWith("..");
        }
        return p.startsWith(a.endsWith("/") ? a : a + "/");
    }

    /**
     * The path of path relative to baseDir, going up with ".." where needed: "/r/gx/lib/a.jar"
     * relative to "/r/hooks" is "../gx/lib/a.jar". The same path gives ".".
     */
    @NotNull
    public static String getRelativePath(@NotNull String path, @NotNull String baseDir) {
        final String[] segments = split(normalizePath(path));
        final String[] baseSegments = split(normalizePath(baseDir));
        int common = 0;
        while (common < segments.length && common < baseSegments.length
                && segments[common].equals(baseSegments[common])) {
            common++;
        }
        final List<String> result = new ArrayList<>();
        for (int i = common; i < baseSegments.length; i++) {
            result.add("..");
        }
        for (int i = common; i < segments.length; i++) {
            result.add(segments[i]);
        }
        return result.isEmpty() ? "." : String.join("/", result);
    }

    /**
     * The path in double quotes where it needs them, as {@link GxUtil#quoteString} quotes.
     */
    @NotNull
    public static String maybeQuote(@NotNull String path) {
        return GxUtil.quoteString(path, false);
    }

    /**
     * Joins the two paths with one '/': concat("refs/heads/main", ".log") gives
     * "refs/heads/main/.log". An empty side gives the other one.
     */
    @NotNull
    public static String concat(@NotNull String parent, @NotNull String child) {
        if (parent.isEmpty()) {
            return child;
        }
        if (child.isEmpty()) {
            return parent;
        }
        final String head = parent.endsWith("/") ? parent.substring(0, parent.length() - 1) : parent;
        final String tail = child.startsWith("/") ? child.substring(1) : child;
        return head + "/" + tail;
    }

    @NotNull
    private static String[] split(@NotNull String normalizedPath) {
        final String relative = normalizedPath.startsWith("/") ? normalizedPath.substring(1) : normalizedPath;
        return relative.isEmpty() ? new String[0] : relative.split("/");
    }
}
