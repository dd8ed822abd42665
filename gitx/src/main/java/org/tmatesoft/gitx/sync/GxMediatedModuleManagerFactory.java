/*
 * Creates GxMediatedModuleManager instances that all share the repository factory and the command
 * factory given to this factory. The protected getters expose both factories to subclasses.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.cmdline.GxGitCommandFactory;
import org.tmatesoft.git.repository.GxGitRepositoryFactory;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxOptionsManager;

public class GxMediatedModuleManagerFactory implements GxModuleManagerFactory {

    @NotNull
    private final GxGitRepositoryFactory repositoryFactory;
    @NotNull
    private final GxGitCommandFactory commandFactory;

    public GxMediatedModuleManagerFactory(@NotNull GxGitRepositoryFactory repositoryFactory, @NotNull GxGitCommandFactory commandFactory) {
        this.repositoryFactory = repositoryFactory;
        this.commandFactory = commandFactory;
    }

    @NotNull
    @Override
    public GxModuleManager createModuleManager(@NotNull GxRepository repository, @NotNull GxGraph graph, @NotNull GxOptionsManager options) {
        // Each call builds a new manager with its own empty repository cache and metadata map, so
        // managers never share open module repository handles with each other.
        return new GxMediatedModuleManager(repository, graph, repositoryFactory, commandFactory);
    }

    @NotNull
    protected GxGitRepositoryFactory getRepositoryFactory() {
        return repositoryFactory;
    }

    @NotNull
    protected GxGitCommandFactory getCommandFactory() {
        return commandFactory;
    }

}
