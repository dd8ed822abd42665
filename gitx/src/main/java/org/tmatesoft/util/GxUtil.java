package org.tmatesoft.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public final class GxUtil {

    public static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

    /** An empty standard input. */
    public static final InputStream DUMMY_IN = InputStream.nullInputStream();
    /** Discards everything written to it. */
    public static final OutputStream DUMMY_OUT = OutputStream.nullOutputStream();

    private GxUtil() {
    }

    /**
     * Formats like {@link String#format}; the specifiers are expanded even without arguments.
     */
    @NotNull
    public static String format(@NotNull String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args == null ? new Object[0] : args);
    }

    @NotNull
    public static String getFirstLine(@NotNull String text) {
        final int eol = text.indexOf('\n');
        final String line = eol < 0 ? text : text.substring(0, eol);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    @NotNull
    public static byte[] encode(@NotNull String s) {
        return s.getBytes(DEFAULT_ENCODING);
    }

    @NotNull
    public static String decode(@NotNull byte[] data) {
        return new String(data, DEFAULT_ENCODING);
    }

    /**
     * A deterministic id derived from the content.
     */
    @NotNull
    public static UUID uuid(@NotNull byte[] data) {
        return UUID.nameUUIDFromBytes(data);
    }

    public static int parseInteger(@NotNull String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new GxException(e, "Not a number: '%s'", s);
        }
    }

    /**
     * Joins segments[from, to) with '/'; an empty range gives "".
     */
    @NotNull
    public static String concatSegments(@NotNull String[] segments, int from, int to) {
        return String.join("/", java.util.Arrays.asList(segments).subList(from, to));
    }

    /**
     * Puts the text in double quotes, escaping quotes and backslashes; unless forced, only when it
     * holds a character that needs quoting.
     */
    @NotNull
    public static String quoteString(@NotNull String s, boolean force) {
        boolean needed = force || s.isEmpty();
        for (int i = 0; i < s.length() && !needed; i++) {
            final char c = s.charAt(i);
            needed = Character.isWhitespace(c) || Character.isISOControl(c) || "\"'\\$`;&|<>()*?[]#~".indexOf(c) >= 0;
        }
        if (!needed) {
            return s;
        }
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * Turns a name into an identifier: letters, digits, '-' and '_' stay, any other run of
     * characters becomes one '-'.
     */
    @NotNull
    public static String toIdentifier(@NotNull String name) {
        final String id = name.replaceAll("[^A-Za-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        return id.isEmpty() ? "module" : id;
    }

    public static void close(@Nullable Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // quiet close
            }
        }
    }
}
