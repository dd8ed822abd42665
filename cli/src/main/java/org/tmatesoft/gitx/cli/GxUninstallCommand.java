/*
 * Implements the hidden uninstall command. It first calls checkForDedicatedProduct on the
 * repository area, then prints which hook is being removed and from where. It then removes the
 * hooks through GxRepositoryInstall and prints a completion notice.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.cli.install.GxHookType;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;
import org.tmatesoft.gitx.cli.install.GxRepositoryInstall;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

import picocli.CommandLine;

@CommandLine.Command(
    name = GxUninstallCommand.UNINSTALL,
    description = "Uninstall Git X-Modules hooks from the parent repository.",
    hidden = true
)
public class GxUninstallCommand extends GxAbstractRepositoryCommand {

    static final String UNINSTALL = "uninstall";

    @CommandLine.Option(names = "--help", usageHelp = true, description = "Display this help message.")
    boolean usageHelpRequested;

    /**
     * No arity is set, so picocli treats this single positional as required. Unlike the other
     * commands, there is no --git-dir option here.
     */
    @CommandLine.Parameters(index = "0",
        paramLabel = "REPOS",
        description = "Path to the repository to uninstall hooks from.")
    Path parentRepositoryPath;

    public GxUninstallCommand() {
        super(UNINSTALL);
    }

    @Override
    protected Path getExplicitParentRepositoryPath() {
        return parentRepositoryPath;
    }

    @Override
    protected void doRun(@NotNull GxRepository repository, @NotNull GxRepositoryArea repositoryArea) throws GxException {
        // This runs before any output or change, so if it throws, nothing is printed or
        // uninstalled.
        checkForDedicatedProduct(repositoryArea);

        // Print which hook is about to be uninstalled
        // and from which repository.
        System.out.println(GxUtil.format("Uninstalling '%s' hook from repository: %s",
                GxHookType.PRE_RECEIVE.getName(),
                repositoryArea.getRepositoryRoot().toString()));

        GxRepositoryInstall install = new GxRepositoryInstall(repositoryArea);
        // If this throws, the done message below is not printed.
        install.uninstallHooks();

        // Print a helpful message
        System.out.println("...done");
        System.out.println("The pushes to the repository are NOT handled any more.");
    }
}
