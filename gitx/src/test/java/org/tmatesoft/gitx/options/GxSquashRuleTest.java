/*
 * Tests the squash rule grammar: the keywords always, once and never, and "before" with a date or
 * a full object id. Parsing ignores case and surrounding whitespace, normalises dates in toString,
 * and round-trips through toString. Rejected input throws GxException, whose message can name the
 * failing position.
 */
package org.tmatesoft.gitx.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;
import org.tmatesoft.util.error.GxException;

/**
 * The squash rule grammar: always, once, never, or "before" with a yyyy-MM-dd date or a full id.
 */
class GxSquashRuleTest {

    /**
     * Forty hex digits in mixed case, so id parsing is checked to accept both cases.
     */
    private static final String ID = "0123456789abcdef0123456789ABCDEF01234567";

    @Test
    void keywordsIgnoreCaseAndSurroundingWhitespace() {
        assertEquals(GxSquashRule.ALWAYS, GxSquashRule.parse("always"));
        assertEquals(GxSquashRule.ONCE, GxSquashRule.parse(" ONCE\t"));
        assertEquals(GxSquashRule.NEVER, GxSquashRule.parse("Never"));
    }

    @Test
    void beforeTakesADateOrAFullObjectId() {
        // Two spaces, a trailing space, and a single-digit month and day are all accepted;
        // toString pads them to 2020-01-05.
        GxSquashRule byDate = GxSquashRule.parse("before  2020-1-5 ");
        assertEquals(GxSquashRule.Type.BEFORE, byDate.getType());
        assertEquals("before 2020-01-05", byDate.toString());
        assertNull(byDate.getObjectId());

        // the date branch fails on the fifth hex digit, and the choice backtracks to the id
        GxSquashRule byId = GxSquashRule.parse("BEFORE " + ID);
        assertEquals(ObjectId.fromString(ID), byId.getObjectId());
        assertNull(byId.getDate());
        // The rule printed with an id parses back to an equal rule.
        assertEquals(byId, GxSquashRule.parse(byId.toString()));
    }

    @Test
    void badRulesAreRejectedWithThePosition() {
        // "before 0123abc" is 14 characters long and is neither a date nor a 40-digit id; the
        // message must name position 14.
        GxException e = assertThrows(GxException.class, () -> GxSquashRule.parse("before 0123abc"));
        assertTrue(e.getMessage().contains("position 14"), e.getMessage());
        assertThrows(GxException.class, () -> GxSquashRule.parse("sometimes"));
        // These are refused in order: no space after "before", trailing text, a two-digit year,
        // and an id one hex digit too long.
        assertThrows(GxException.class, () -> GxSquashRule.parse("before2020-01-31"));
        assertThrows(GxException.class, () -> GxSquashRule.parse("before 2020-01-31 x"));
        assertThrows(GxException.class, () -> GxSquashRule.parse("before 20-01-31"));
        assertThrows(GxException.class, () -> GxSquashRule.parse("before " + ID + "8"));
    }
}
