/*
 * Exercises the parse methods of the value rule and the key/value rule, both of which accept an
 * optional leading "if WILDCARD" condition. Parsing keeps that condition only when the wildcard is
 * followed by whitespace, and otherwise treats the text as plain rule content. Each nested class
 * covers one grammar, and both check the parsed parts through their getters.
 */
package org.tmatesoft.gitx.options.ref;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The value and key/value rule grammars: an optional "if WILDCARD" condition, then the rule.
 */
class GxRefRuleParserTest {

    @Nested
    class ValueRule {

        @Test
        void conditionIsOptionalAndDefaultsToAny() {
            // The leading space survives in toString, so the rule keeps its exact source text. The
            // newline inside the value shows that the value runs to the end of the text, not to
            // the end of a line.
            GxRefValueRule rule = GxRefValueRule.parse(" if refs/heads/feature-*/** some\nvalue");
            assertEquals(new GxRefWildcard("refs/heads/feature-*/**"), rule.getRefWildcard());
            assertEquals("some\nvalue", rule.getValue());
            assertEquals(" if refs/heads/feature-*/** some\nvalue", rule.toString());

            GxRefValueRule plain = GxRefValueRule.parse("value");
            assertEquals(GxRefWildcard.ANY, plain.getRefWildcard());
            assertEquals("value", plain.getValue());
        }

        @Test
        void textThatIsNoConditionBacktracksIntoTheValue() {
            // "iffy" starts with "if" but has no whitespace after "if", so no condition is read.
            assertEquals("iffy value", GxRefValueRule.parse("iffy value").getValue());
            // the condition needs whitespace after the wildcard
            assertEquals("if refs/heads/*", GxRefValueRule.parse("if refs/heads/*").getValue());
            // Trailing whitespace alone closes the condition, and the value comes back as an empty
            // string rather than null.
            GxRefValueRule noValue = GxRefValueRule.parse("if refs/* ");
            assertEquals(new GxRefWildcard("refs/*"), noValue.getRefWildcard());
            assertEquals("", noValue.getValue());
        }
    }

    @Nested
    class KeyValueRule {

        @Test
        void keyEndsAtAColonOrWhitespace() {
            // All four spellings give the same result. The separator may be a colon, whitespace or
            // both, only the first word becomes the key, and the rest, inner spaces included,
            // becomes the value.
            for (String text : new String[]{"k: v w", "k:v w", "k v w", "k : v w"}) {
                GxRefKeyValueRule rule = GxRefKeyValueRule.parse(text);
                assertEquals("k", rule.getKey(), text);
                assertEquals("v w", rule.getValue(), text);
                assertEquals(GxRefWildcard.ANY, rule.getRefWildcard(), text);
            }
        }

        @Test
        void conditionAndMissingParts() {
            // With a condition and a single word left over, that word is taken as the key and the
            // value is empty.
            GxRefKeyValueRule rule = GxRefKeyValueRule.parse("if refs/tags/v? release-1.0");
            assertEquals(new GxRefWildcard("refs/tags/v?"), rule.getRefWildcard());
            assertEquals("release-1.0", rule.getKey());
            assertEquals("", rule.getValue());
            // a non-word start leaves the key empty and makes everything the value
            GxRefKeyValueRule noKey = GxRefKeyValueRule.parse(":x");
            assertEquals("", noKey.getKey());
            assertEquals(":x", noKey.getValue());
        }
    }
}
