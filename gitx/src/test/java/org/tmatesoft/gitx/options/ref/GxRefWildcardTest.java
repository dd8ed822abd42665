/*
 * Checks the glob semantics of ref wildcards and how the groups they capture fill a module ref
 * template. "*" and "?" stay within one slash-separated segment, while "**" spans any number of
 * segments, including none. getMatches returns one string per wildcard token in order, and expand
 * substitutes them into numbered {n} or sequential {?} placeholders. A non-matching ref or an
 * out-of-range placeholder yields null.
 */
package org.tmatesoft.gitx.options.ref;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Ref wildcards: matching refs and mapping them into module ref templates.
 */
class GxRefWildcardTest {

    @Test
    void starStaysInASegmentAndDoubleStarCrossesSegments() {
        GxRefWildcard feature = new GxRefWildcard("refs/heads/feature-*");
        assertTrue(feature.matches("refs/heads/feature-x"));
        assertFalse(feature.matches("refs/heads/feature-x/y"));
        assertFalse(feature.matches("refs/heads/bugfix-x"));

        assertTrue(new GxRefWildcard("refs/**").matches("refs/heads/a/b"));
        assertTrue(new GxRefWildcard("refs/**/main").matches("refs/main"));
        assertTrue(new GxRefWildcard("refs/tags/v?").matches("refs/tags/v1"));
        assertFalse(new GxRefWildcard("refs/tags/v?").matches("refs/tags/v10"));

        assertTrue(GxRefWildcard.ANY.matches("refs/heads/main"));
        // ANY is not match-everything: HEAD, which lies outside refs/, is rejected.
        assertFalse(GxRefWildcard.ANY.matches("HEAD"));
    }

    @Test
    void groupsFillTheModuleRefTemplate() {
        GxRefWildcard wildcard = new GxRefWildcard("refs/*/team-?/**");
        String ref = "refs/heads/team-a/x/y";
        // Groups follow token order: "*" captured heads, "?" captured a, and "**" captured x/y
        // including its inner slash.
        assertArrayEquals(new String[]{"heads", "a", "x/y"}, wildcard.getMatches(ref));
        assertEquals("refs/heads/a/x/y", wildcard.expand(ref, "refs/{1}/{2}/{3}"));
        // Each {?} takes the next group in turn, so the three placeholders consume groups 1, 2 and
        // 3. A template with no placeholders comes back unchanged.
        assertEquals("refs/heads/a-x/y", wildcard.expand(ref, "refs/{?}/{?}-{?}"));
        assertEquals("refs/heads/main", wildcard.expand(ref, "refs/heads/main"));
        assertEquals("", new GxRefWildcard("refs/**/main").getMatches("refs/main")[0]);
    }

    @Test
    void expandFailsWithoutAMatchOrAGroup() {
        GxRefWildcard wildcard = new GxRefWildcard("refs/heads/*");
        assertNull(wildcard.expand("refs/tags/v1", "refs/heads/{1}"));
        assertNull(wildcard.getMatches("refs/tags/v1"));
        assertNull(wildcard.expand("refs/heads/main", "refs/heads/{2}"));
        // Placeholder numbers start at 1, so {0} is out of range, just as {2} is for this
        // single-group wildcard.
        assertNull(wildcard.expand("refs/heads/main", "refs/heads/{0}"));
    }
}
