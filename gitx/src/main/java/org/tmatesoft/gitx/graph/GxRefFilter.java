/*
 * Accepts or rejects a ref name with its target graph object, separately for repository refs and
 * module refs.
 */
package org.tmatesoft.gitx.graph;

import org.jetbrains.annotations.NotNull;

public interface GxRefFilter {

    boolean acceptRepositoryRef(@NotNull String refName, @NotNull GxGraphObject graphObject);

    boolean acceptModuleRef(@NotNull String refName, @NotNull GxGraphObject graphObject);
}
