/*
 * Builds a module manager bound to one parent repository, its commit graph and an options manager.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxOptionsManager;

public interface GxModuleManagerFactory {

    @NotNull GxModuleManager createModuleManager(@NotNull GxRepository parentRepository, @NotNull GxGraph graph, @NotNull GxOptionsManager optionsManager);
}
