package org.tmatesoft.git.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Puts a {@link GxPath} into a ref name and back. Each path segment becomes one ref-name segment;
 * characters a ref name cannot hold there are written as "%XX", and so is '%' itself. The root
 * path is "".
 */
public final class GxRefUtil {

    private static final String LOCK_SUFFIX = ".lock";
    /**
     * Never allowed in a ref name (git check-ref-format), or unsafe in a loose ref file name.
     */
    private static final String ESCAPED_CHARACTERS = "%~^:?*[\\\"<>|";

    private GxRefUtil() {
    }

    @NotNull
    public static String encodePath(@NotNull GxPath path) {
        final StringBuilder result = new StringBuilder();
        for (GxPath segment : path.splitIntoSegments()) {
            if (result.length() > 0) {
                result.append('/');
            }
            encodeSegment(segment.toString(), result);
        }
        return result.toString();
    }

    /**
     * The inverse of {@link #encodePath}. A '%' not followed by two hex digits is kept as is.
     */
    @NotNull
    public static GxPath decodePath(@NotNull String encoded) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(encoded.length());
        for (int i = 0; i < encoded.length(); ) {
            final char c = encoded.charAt(i);
            if (c == '%' && i + 2 < encoded.length() && isHexDigit(encoded.charAt(i + 1)) && isHexDigit(encoded.charAt(i + 2))) {
                bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                final int codePoint = encoded.codePointAt(i);
                final byte[] utf8 = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
                bytes.write(utf8, 0, utf8.length);
                i += Character.charCount(codePoint);
            }
        }
        return GxPath.create(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void encodeSegment(@NotNull String segment, @NotNull StringBuilder result) {
        final int length = segment.length();
        for (int i = 0; i < length; i++) {
            final char c = segment.charAt(i);
            final boolean escape;
            if (c == '.') {
                // No segment may start or end with '.', hold "..", or end with ".lock".
                escape = i == 0 || i == length - 1 || segment.charAt(i + 1) == '.'
                        || segment.startsWith(LOCK_SUFFIX, i) && i + LOCK_SUFFIX.length() == length;
            } else if (c == '@') {
                // "@{" is not allowed.
                escape = i + 1 < length && segment.charAt(i + 1) == '{';
            } else {
                escape = c <= ' ' || c == 0x7f || ESCAPED_CHARACTERS.indexOf(c) >= 0;
            }
            if (escape) {
                result.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                result.append(c);
            }
        }
    }

    private static boolean isHexDigit(char c) {
        return Character.digit(c, 16) >= 0 && c < 0x80;
    }
}
