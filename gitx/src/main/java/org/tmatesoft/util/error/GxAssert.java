/*
 * Checks invariants at run time; each check calls fail, which throws GxException with the message,
 * so a broken check never returns.
 */
package org.tmatesoft.util.error;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal invariant checks; a broken invariant throws {@link GxException}.
 */
public final class GxAssert {

    private GxAssert() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail("Assertion failed");
        }
    }

    public static void assertEquals(@Nullable Object expected, @Nullable Object actual) {
        if (!Objects.equals(expected, actual)) {
            fail("Expected '" + expected + "' but was '" + actual + "'");
        }
    }

    @NotNull
    public static <T> T assertNotNull(@Nullable T value) {
        if (value == null) {
            fail("Unexpected null value");
        }
        return value;
    }

    /**
     * The message goes through "%s", so a '%' in it, such as inside a printed value, is not read
     * as a format specifier.
     */
    public static void fail(@NotNull String message) {
        throw new GxException("%s", message);
    }
}
