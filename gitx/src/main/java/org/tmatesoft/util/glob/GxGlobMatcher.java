package org.tmatesoft.util.glob;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The result of {@link GxGlob#match}: whether the input matched, and the text of each wildcard.
 */
public class GxGlobMatcher {

    @Nullable
    private final Matcher matcher;
    private final int groupCount;

    GxGlobMatcher(@Nullable Matcher matcher, int groupCount) {
        this.matcher = matcher;
        this.groupCount = groupCount;
    }

    public boolean matches() {
        return matcher != null;
    }

    /**
     * The number of wildcards in the glob.
     */
    public int groupCount() {
        return groupCount;
    }

    /**
     * The text the i-th wildcard matched (from 1); "" for a "**" that matched no directory.
     */
    @NotNull
    public CharSequence group(int i) {
        if (matcher == null) {
            throw new IllegalStateException("No match");
        }
        String group = matcher.group(i);
        return group == null ? "" : group;
    }

    /**
     * Writes the template to {@code target}, replacing each "{n}" with group n and each "{?}" with
     * the next group in order (the first "{?}" gives group 1, the second group 2, and so on).
     *
     * @return false, with {@code target} possibly partly written, if the input did not match, a
     * group does not exist, or a "{...}" is malformed
     */
    public boolean apply(@NotNull String template, @NotNull StringBuilder target) {
        if (matcher == null) {
            return false;
        }
        int nextSequential = 1;
        int length = template.length();
        for (int i = 0; i < length; i++) {
            char c = template.charAt(i);
            if (c != '{') {
                target.append(c);
                continue;
            }
            int close = template.indexOf('}', i + 1);
            if (close < 0) {
                return false;
            }
            String body = template.substring(i + 1, close);
            int index;
            if (body.equals("?")) {
                index = nextSequential++;
            } else if (!body.isEmpty() && body.chars().allMatch(ch -> ch >= '0' && ch <= '9') && body.length() < 10) {
                index = Integer.parseInt(body);
            } else {
                return false;
            }
            if (index < 1 || index > groupCount) {
                return false;
            }
            target.append(group(index));
            i = close;
        }
        return true;
    }
}
