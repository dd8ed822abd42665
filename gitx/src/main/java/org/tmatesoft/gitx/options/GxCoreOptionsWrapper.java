/*
 * Adapts any GxOptions into GxCoreOptions. Raw lookups go to the wrapped delegate, and a separate
 * defaults store is reported, so the inherited core getters read the delegate's values.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public class GxCoreOptionsWrapper implements GxCoreOptions {
    @NotNull
    private final GxOptions delegate;
    @NotNull
    private final GxOptions defaults;

    public GxCoreOptionsWrapper(@NotNull GxOptions delegate, @NotNull GxOptions defaults) {
        this.delegate = delegate;
        this.defaults = defaults;
    }

    @NotNull
    @Override
    public GxOptions getDefaults() {
        return defaults;
    }

    @Nullable
    @Override
    public <T> T getNoDefault(@NotNull GxOption<T> option) throws GxException {
        // Forwards straight to the delegate without consulting the defaults store.
        return delegate.getNoDefault(option);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GxOptions)) {
            return false;
        }
        GxOptions that = (GxOptions) o;
        return equals(that);
    }

    @Override
    public int hashCode() {
        // Uses the content-based getHashCode from GxOptions rather than object identity.
        return getHashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
