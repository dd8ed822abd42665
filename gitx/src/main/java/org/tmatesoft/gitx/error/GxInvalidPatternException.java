/*
 * Wraps a JGit InvalidPatternException as a GxException, reusing its message, chaining it as the
 * cause and keeping the offending pattern for callers.
 */
package org.tmatesoft.gitx.error;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public class GxInvalidPatternException extends GxException {

    @NotNull
    private final String pattern;

    public GxInvalidPatternException(@NotNull InvalidPatternException ipe) {
        super(ipe.getMessage());
        initCause(ipe);
        pattern = ipe.getPattern();
    }

    @NotNull
    public String getPattern() {
        return pattern;
    }
}
