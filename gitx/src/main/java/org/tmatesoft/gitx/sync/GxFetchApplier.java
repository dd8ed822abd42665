/*
 * Declares one operation applying fetched head refs through a repository options editor.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;

public interface GxFetchApplier {
    void apply(
        @NotNull GxRefsView fetchHeadRefs,
        @NotNull GxRepositoryOptionsEditor sourceOptionsEditor
    );
}
