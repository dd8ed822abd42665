/*
 * Holds the graph, the repository options, the options editor and an object inserter so that they
 * can all be closed together with one call.
 */
package org.tmatesoft.gitx.sync;

import org.eclipse.jgit.lib.ObjectInserter;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;

public class GxModuleSyncCleaner {

    @NotNull
    private final GxGraph graph;

    @NotNull
    private final GxRepositoryOptions repositoryOptions;

    @NotNull
    private final GxRepositoryOptionsEditor optionsEditor;

    @NotNull
    private final ObjectInserter objectInserter;

    public GxModuleSyncCleaner(
            @NotNull GxGraph graph,
            @NotNull GxRepositoryOptions repositoryOptions,
            @NotNull GxRepositoryOptionsEditor optionsEditor,
            @NotNull ObjectInserter objectInserter
    ) {
        this.graph = graph;
        this.repositoryOptions = repositoryOptions;
        this.optionsEditor = optionsEditor;
        this.objectInserter = objectInserter;
    }

    /**
     * Closes in a fixed order: graph, options, editor, inserter. An exception from one close skips
     * every later close.
     */
    public void cleanup() {
        graph.close();
        repositoryOptions.close();
        optionsEditor.close();
        objectInserter.close();
    }
}
