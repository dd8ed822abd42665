/*
 * Checks how exclude rules parse and match paths. A pattern with no slash matches a name at any
 * depth, while a pattern with an inner or leading slash is anchored at the root. Any match also
 * excludes everything below the matched path. "!" rules re-include, and "#" lines and blank lines
 * add nothing. couldContainExcludedChildren reports whether a directory could hold excluded paths
 * below it.
 */
package org.tmatesoft.gitx.tree.exclude;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.tmatesoft.git.util.GxPath;

/**
 * --exclude-path rules: gitignore-style globs, each excluding whole subtrees.
 */
class GxExcludeConfigurationTest {

    private static boolean excluded(String rules, String path) {
        return GxExcludeConfiguration.create(rules).shouldExclude(GxPath.create(path));
    }

    @Test
    void patternWithoutSlashMatchesAtAnyDepthWithItsSubtree() {
        assertTrue(excluded("build", "build"));
        assertTrue(excluded("build", "a/build/x/y"));
        // Matching works on whole path segments, so builder does not count as build.
        assertFalse(excluded("build", "builder/x"));
        assertTrue(excluded("*.log", "a/b.log"));
        assertTrue(excluded("tmp/", "a/tmp/x"));
        assertFalse(excluded("tmp/", "a/tmpx"));
    }

    @Test
    void patternWithSlashIsAnchoredToTheRoot() {
        assertTrue(excluded("docs/*.md", "docs/a.md"));
        assertFalse(excluded("docs/*.md", "x/docs/a.md"));
        // "*" does not cross a slash, so docs/sub/a.md fails the anchored pattern.
        assertFalse(excluded("docs/*.md", "docs/sub/a.md"));
        assertTrue(excluded("/out", "out/x"));
        assertFalse(excluded("/out", "a/out"));
        assertTrue(excluded("docs/**/gen", "docs/a/b/gen/x"));
        assertTrue(excluded("docs/**/gen", "docs/gen"));
    }

    @Test
    void invertedRuleReincludesButNotInsideAnExcludedDirectory() {
        // Lines may end in \n or \r\n, and neither the blank line nor the comment line adds a
        // rule.
        String rules = "# comment\n*.log\r\n\n!keep.log\nlogs/\n!logs/keep.txt";
        assertTrue(excluded(rules, "a/b.log"));
        assertFalse(excluded(rules, "a/keep.log"));
        // logs/ excludes the whole directory, and the later "!logs/keep.txt" cannot bring back a
        // file inside it.
        assertTrue(excluded(rules, "logs/keep.txt"));
        assertFalse(excluded(rules, "# comment"));
        assertFalse(GxExcludeConfiguration.create(rules).shouldExclude(GxPath.ROOT));
        // A configuration made only of negations, blanks and comments has nothing that can
        // exclude, so it counts as empty.
        assertTrue(GxExcludeConfiguration.create("!a\n\n#x").isEmpty());
        assertFalse(GxExcludeConfiguration.create("!a\nb").isEmpty());
    }

    @Test
    void couldContainExcludedChildrenFollowsTheAnchoredPrefix() {
        GxExcludeConfiguration config = GxExcludeConfiguration.create("docs/api/*.html\n!src");
        assertTrue(config.couldContainExcludedChildren(GxPath.ROOT));
        assertTrue(config.couldContainExcludedChildren(GxPath.create("docs")));
        assertTrue(config.couldContainExcludedChildren(GxPath.create("docs/api")));
        assertFalse(config.couldContainExcludedChildren(GxPath.create("src")));
        // docs/apix is not on the docs/api prefix by segments. src appears only in a "!" rule,
        // which excludes nothing.
        assertFalse(config.couldContainExcludedChildren(GxPath.create("docs/apix")));
        // An unanchored pattern can match at any depth, so any directory could hold excluded
        // children. An anchored one still answers true below its match.
        assertTrue(GxExcludeConfiguration.create("out").couldContainExcludedChildren(GxPath.create("a/b")));
        assertTrue(GxExcludeConfiguration.create("/out").couldContainExcludedChildren(GxPath.create("out/deep")));
    }
}
