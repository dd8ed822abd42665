package org.tmatesoft.util.glob;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A gitignore-style glob over '/'-separated paths:
 * <ul>
 * <li>{@code *} matches any text within one segment, {@code ?} one character other than '/';</li>
 * <li>{@code **} as a whole segment matches any number of segments: a leading {@code **}/ any
 * leading directories, /{@code **}/ zero or more directories, a trailing /{@code **} everything
 * inside (at least one segment); elsewhere it is a plain {@code *};</li>
 * <li>a backslash makes the next character literal; trailing unescaped spaces are ignored;</li>
 * <li>a leading '!' inverts the glob: {@link #test} then answers the negated match;</li>
 * <li>a trailing '/' marks a directory pattern. The tested paths carry no file type, so such a
 * pattern matches the path itself as its directory would be matched;</li>
 * <li>a pattern with a '/' at its start or in its middle is anchored to the root (a leading '/'
 * is dropped); a pattern without one matches at any depth.</li>
 * </ul>
 * Every wildcard ({@code *}, {@code ?}, {@code **}) is a match group, numbered from 1 in pattern
 * order. Equality follows the pattern text.
 */
public class GxGlob {

    @NotNull
    private final String glob;
    private final boolean inverted;
    @NotNull
    private final Pattern regex;
    private final int groupCount;

    public GxGlob(@NotNull String glob) {
        this.glob = glob;

        String pattern = trimTrailingSpaces(glob);
        this.inverted = pattern.startsWith("!");
        if (inverted) {
            pattern = pattern.substring(1);
        }
        if (pattern.endsWith("/") && !pattern.endsWith("\\/")) {
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        boolean anchored = pattern.indexOf('/') >= 0;
        if (pattern.startsWith("/")) {
            pattern = pattern.substring(1);
        }

        StringBuilder regex = new StringBuilder();
        if (!anchored) {
            regex.append("(?:.*/)?");
        }
        int groups = 0;
        StringBuilder literal = new StringBuilder();
        int length = pattern.length();
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < length) {
                literal.append(pattern.charAt(++i));
                continue;
            }
            if (c != '*' && c != '?') {
                literal.append(c);
                continue;
            }
            appendLiteral(regex, literal);
            groups++;
            if (c == '?') {
                regex.append("([^/])");
                continue;
            }
            int stars = 1;
            while (i + stars < length && pattern.charAt(i + stars) == '*') {
                stars++;
            }
            boolean segmentStart = i == 0 || pattern.charAt(i - 1) == '/';
            boolean segmentEnd = i + stars == length || pattern.charAt(i + stars) == '/';
            i += stars - 1;
            if (stars < 2 || !segmentStart || !segmentEnd) {
                regex.append("([^/]*)");
            } else if (i + 1 == length) {
                // trailing "**" (or the whole pattern): everything below
                regex.append("(.+)");
            } else {
                // leading "**/" or inner "/**/": zero or more directories
                regex.append("(?:(.*)/)?");
                i++; // the '/' after "**" is part of the group
            }
        }
        appendLiteral(regex, literal);

        this.regex = Pattern.compile(regex.toString(), Pattern.DOTALL);
        this.groupCount = groups;
    }

    @NotNull
    private static String trimTrailingSpaces(@NotNull String pattern) {
        int end = pattern.length();
        while (end > 0 && pattern.charAt(end - 1) == ' ' && (end < 2 || pattern.charAt(end - 2) != '\\')) {
            end--;
        }
        return pattern.substring(0, end);
    }

    private static void appendLiteral(@NotNull StringBuilder regex, @NotNull StringBuilder literal) {
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
            literal.setLength(0);
        }
    }

    /**
     * The pattern text as given.
     */
    @NotNull
    public CharSequence glob() {
        return glob;
    }

    /**
     * True if the pattern starts with '!'.
     */
    public boolean isInverted() {
        return inverted;
    }

    /**
     * Tests the whole path against the pattern; for an inverted glob the result is negated.
     */
    public boolean test(@NotNull String path) {
        return regex.matcher(path).matches() != inverted;
    }

    /**
     * Tells whether the pattern (ignoring the '!' of an inverted glob) could exclude a path inside
     * the directory: it matches the directory or one of its ancestors, which excludes the whole
     * subtree, or it may match some path below the directory. The answer may be a false positive,
     * never a false negative.
     *
     * @param dirPath a directory path, "" for the root
     */
    public boolean testParent(@NotNull String dirPath) {
        if (dirPath.isEmpty()) {
            Matcher matcher = regex.matcher("");
            return matcher.matches() || matcher.hitEnd();
        }
        for (int i = dirPath.indexOf('/'); i >= 0; i = dirPath.indexOf('/', i + 1)) {
            if (regex.matcher(dirPath.substring(0, i)).matches()) {
                return true;
            }
        }
        if (regex.matcher(dirPath).matches()) {
            return true;
        }
        Matcher matcher = regex.matcher(dirPath + "/");
        return matcher.matches() || matcher.hitEnd();
    }

    /**
     * Matches the whole input against the pattern (the '!' of an inverted glob is ignored), giving
     * access to the text of each wildcard.
     */
    @NotNull
    public GxGlobMatcher match(@NotNull String input) {
        Matcher matcher = regex.matcher(input);
        return new GxGlobMatcher(matcher.matches() ? matcher : null, groupCount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxGlob)) return false;
        return glob.equals(((GxGlob) o).glob);
    }

    @Override
    public int hashCode() {
        return glob.hashCode();
    }

    @Override
    public String toString() {
        return glob;
    }
}
