/*
 * Creates module managers for a remote. Each manager it returns shares the one
 * GxRemoteModuleController given to the constructor. The options manager passed to
 * createModuleManager is not used in building the manager.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxOptionsManager;

public class GxRemoteModuleManagerFactory implements GxModuleManagerFactory {
    @NotNull
    private final GxRemoteModuleController fetcher;

    public GxRemoteModuleManagerFactory(@NotNull GxRemoteModuleController fetcher) {
        this.fetcher = fetcher;
    }

    @NotNull
    @Override
    public GxModuleManager createModuleManager(@NotNull GxRepository repository, @NotNull GxGraph graph, @NotNull GxOptionsManager optionsManager) {
        return new GxRemoteModuleManager(repository, graph, fetcher);
    }
}
