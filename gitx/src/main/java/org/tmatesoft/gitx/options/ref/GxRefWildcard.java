package org.tmatesoft.gitx.options.ref;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.glob.GxGlob;
import org.tmatesoft.util.glob.GxGlobMatcher;

public class GxRefWildcard {
    public static final GxRefWildcard ANY = new GxRefWildcard("*/**");

    public static GxRefWildcard create(String wildcard) {
        return new GxRefWildcard(wildcard);
    }

    private final GxGlob glob;

    public GxRefWildcard(@NotNull String wildcard) {
        this.glob = new GxGlob(wildcard);
    }

    public boolean matches(String ref) {
        return glob.test(ref);
    }

    @Nullable
    public String expand(@NotNull String ref, @NotNull String template) {
        // Returns the filled template only when the ref matches and the matcher manages to apply
        // the template; otherwise it returns null.
        GxGlobMatcher matcher = glob.match(ref);
        if (matcher.matches()) {
            StringBuilder target = new StringBuilder();
            if (matcher.apply(template, target)) {
                return target.toString();
            }
        }
        return null;
    }

    public String[] getMatches(String input) {
        GxGlobMatcher matcher = glob.match(input);
        if (matcher.matches()) {
            List<String> groups = new ArrayList<>();
            // Glob groups are numbered from 1, so index i collects group i+1 and the array lists
            // the captures in order.
            for (int i = 0; i < matcher.groupCount(); i++) {
                groups.add(matcher.group(i + 1).toString());
            }
            return groups.toArray(new String[0]);
        }
        // Null signals no match, while a match with no groups gives an empty array.
        return null;
    }

    public String pattern() {
        return glob.glob().toString();
    }

    @Override
    public String toString() {
        return glob.glob().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxRefWildcard)) return false;
        GxRefWildcard that = (GxRefWildcard) o;
        // Equality and the hash code rest on GxGlob's own equals and hashCode.
        return Objects.equals(glob, that.glob);
    }

    @Override
    public int hashCode() {
        return Objects.hash(glob);
    }
}
