package org.tmatesoft.git.ref;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

/**
 * A "PARENT_REF:MODULE_REF" pair, e.g. "refs/heads/development:refs/heads/production". The
 * parent side may be a wildcard pattern and the module side a template for it.
 */
public final class GxRefSpec {

    @NotNull
    private final String repositoryPart;
    @NotNull
    private final String modulePart;

    private GxRefSpec(@NotNull String repositoryPart, @NotNull String modulePart) {
        this.repositoryPart = repositoryPart;
        this.modulePart = modulePart;
    }

    /**
     * Splits the text at its only ':'; both sides must be non-empty.
     */
    @NotNull
    public static GxRefSpec parse(@NotNull String spec) throws GxException {
        final int colon = spec.indexOf(':');
        if (colon <= 0 || colon == spec.length() - 1 || spec.indexOf(':', colon + 1) >= 0) {
            throw new GxException("Invalid reference pair '%s': expected PARENT_REF:MODULE_REF", spec);
        }
        return new GxRefSpec(spec.substring(0, colon), spec.substring(colon + 1));
    }

    /**
     * The parent repository side, left of ':'.
     */
    @NotNull
    public String getRepositoryPart() {
        return repositoryPart;
    }

    /**
     * The module side, right of ':'.
     */
    @NotNull
    public String getModulePart() {
        return modulePart;
    }

    /**
     * True when either side holds a '*', so the spec names a pattern rather than one ref.
     */
    public boolean isWildcard() {
        return repositoryPart.indexOf('*') >= 0 || modulePart.indexOf('*') >= 0;
    }

    @Override
    public String toString() {
        return repositoryPart + ":" + modulePart;
    }
}
