/*
 * Produces module managers that redirect parent-ref updates to a pull request ref: each manager
 * comes from the wrapped factory and is then wrapped in GxPullRequestModuleManager. Every manager
 * it creates gets the same three ref settings given here.
 */
package org.tmatesoft.gitx.pullrequest;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxOptionsManager;
import org.tmatesoft.gitx.sync.GxModuleManager;
import org.tmatesoft.gitx.sync.GxModuleManagerFactory;

public class GxPullRequestModuleManagerFactory implements GxModuleManagerFactory {

    @NotNull
    private final GxModuleManagerFactory delegate;
    @NotNull
    private final String parentRef;
    @NotNull
    private final ObjectId oldPullRequestCommitId;
    @NotNull
    private final String pullRequestRef;

    public GxPullRequestModuleManagerFactory(@NotNull GxModuleManagerFactory delegate, @NotNull String parentRef, @NotNull ObjectId oldPullRequestCommitId, @NotNull String pullRequestRef) {
        this.delegate = delegate;
        this.parentRef = parentRef;
        this.oldPullRequestCommitId = oldPullRequestCommitId;
        this.pullRequestRef = pullRequestRef;
    }

    @NotNull
    @Override
    public GxModuleManager createModuleManager(@NotNull GxRepository repository, @NotNull GxGraph graph, @NotNull GxOptionsManager manager) {
        // The delegate builds the manager from the unchanged repository, graph and options; only
        // the ref-update path is altered by the wrapper.
        GxModuleManager moduleManager = delegate.createModuleManager(repository, graph, manager);
        return new GxPullRequestModuleManager(moduleManager, parentRef, oldPullRequestCommitId, pullRequestRef);
    }
}
