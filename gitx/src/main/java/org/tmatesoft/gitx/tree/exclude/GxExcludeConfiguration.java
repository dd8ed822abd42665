package org.tmatesoft.gitx.tree.exclude;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.annotations.NonNull;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.glob.GxGlob;

public class GxExcludeConfiguration {

    @NotNull
    private final List<GxGlob> globs;

    public static GxExcludeConfiguration empty() {
        return new GxExcludeConfiguration("");
    }

    public static GxExcludeConfiguration create(@NonNull String excludePaths) {
        return new GxExcludeConfiguration(excludePaths);
    }

    /**
     * Rules apply in file order, and later rules can override earlier ones.
     */
    public GxExcludeConfiguration(@NotNull String rawRules) {
        this.globs = new ArrayList<>();
        // A "\r\n" break splits into an empty token, which the blank-line check below drops.
        String[] rawGlobs = rawRules.split("[\r\n]"); // can be separated by "\n" and "\r\n"
        for (String rawGlob : rawGlobs) {
            // skip blank lines and comments:
            if (!rawGlob.trim().isEmpty() && rawGlob.charAt(0) != '#') {
                globs.add(new GxGlob(rawGlob));
            }
        }
    }

    /**
     * @return true if the config only contains inverted patterns, false if has at least
     * one valid, not blank and non-inverted rule.
     */
    public boolean isEmpty() {
        // With no globs, for example from empty(), allMatch on the empty stream gives true.
        return globs.stream().allMatch(GxGlob::isInverted);
    }

    /**
     * Tests if the given {@code path} matches an exclude rule.<br/>
     * <strong>Note</strong> that the exclude rules affect the whole subtrees, so the
     * children paths will be in the exclusion rule as well (examine the gitignore
     * formal specification for more details).
     *
     * @param path a path relative to the current project's root
     * @return true if it matches an exclude rule (wholly ignored, no further inclusions
     * here).
     */
    public boolean shouldExclude(@NotNull GxPath path) {
        if (path.isRoot()) {
            return false;  // root is never excluded
        }

        // Each ancestor is tested from the top, so "a/b/c" checks "a", then "a/b", then "a/b/c".
        // The loop stops at the first prefix still excluded after all globs, so that directory's
        // children stay excluded.
        GxPath[] parts = path.splitIntoSegments();
        GxPath testPath = GxPath.ROOT;
        boolean excluded = false;
        for (int i = 0; !excluded && i < parts.length; i++) {
            testPath = testPath.append(parts[i]);
            String testPathStr = testPath.toString();

            for (GxGlob glob : globs) {
                if (!excluded && !glob.isInverted()) {
                    // Once excluded, further non-inverted globs are skipped, and only an inverted
                    // glob can clear the flag. After that a later non-inverted glob can set it
                    // again.
                    excluded = glob.test(testPathStr);
                } else if (excluded && glob.isInverted()) {
                    if (!glob.test(testPathStr)) {
                        excluded = false; // the path is excluded from exclusion
                    }
                }
            }
        }
        return excluded;
    }

    /**
     * @param path {@link GxPath} to be checked for
     * @return true if any of glob patterns in current configuration are excluding a path
     * inside {@code path} directory
     */
    public boolean couldContainExcludedChildren(GxPath path) {
        // Inverted globs are ignored here, so a re-include rule never makes this return false.
        return globs.stream().filter(g -> !g.isInverted()).anyMatch(g -> g.testParent(path.toString()));
    }

}
