/*
 * Implements the sync command. It opens the parent repository, taken from --git-dir or from the
 * default location, and hands it to GxCommandLineSync, which runs the synchronization with the
 * configured external repositories.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;
import org.tmatesoft.gitx.cli.sync.GxCommandLineSync;
import org.tmatesoft.util.error.GxException;

import picocli.CommandLine;

@CommandLine.Command(
    name = GxSyncCommand.SYNC,
    description = {
    "Sync all configured X-Modules with external repositories.",
        "",
    "This command copies new commits from external repositories to the parent repository and vise versa. In most cases, changes to the X-Modules in the parent repository are sent to the external repositories immediately by a pre-receive hook, so 'gx sync' in that direction is usually no-op unless the hook is for some reasons disabled or uninstalled.",
        "",
    "It is recommended to set this command as a cron job / scheduled task, on behalf of a user, that has read and write permissions to the parent repository.",
        ""
})
public class GxSyncCommand extends GxAbstractRepositoryCommand {

    public static final String SYNC = "sync";

    @CommandLine.Option(names = "--help", usageHelp = true, description = "Display this help message.")
    boolean usageHelpRequested;

    @CommandLine.Option(names = "--git-dir", description = {
        "The path to the parent Git repository, where X-Modules are installed.",
        "Default: current directory or $GIT_DIR if specified.",
    }, paramLabel = "REPOS")
    Path parentRepositoryPath;

    public GxSyncCommand() {
        super(SYNC);
    }

    // Returns the --git-dir value, which is null when the option is absent.
    @Override
    protected @Nullable Path getExplicitParentRepositoryPath() {
        return parentRepositoryPath;
    }

    @Override
    protected void doRun(@NotNull GxRepository repository, @NotNull GxRepositoryArea repositoryArea) throws GxException {
        // All sync work is delegated to this object. The command itself adds no options beyond the
        // repository location.
        GxCommandLineSync commandLineSync = new GxCommandLineSync(repository);
        commandLineSync.run();
    }

}
