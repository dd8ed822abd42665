/*
 * Implements the hidden install command, which installs or upgrades the binaries and the
 * pre-receive hook in the given repository so that pushes to it are handled. A progress monitor
 * carries the installer's GxBinariesEvent messages to standard output. The final "done" messages
 * print only if install.run returns without throwing.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.cli.install.GxBinariesEvent;
import org.tmatesoft.gitx.cli.install.GxHookType;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;
import org.tmatesoft.gitx.cli.install.GxRepositoryInstall;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.EventListener;
import org.tmatesoft.util.event.GxProgressMonitor;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
	name = GxInstallCommand.INSTALL,
	description = "Install Git X-Modules hooks and JAR to the repository to synchronize external repositories with X-Modules with each push to this repository.",
	hidden = true
)
public class GxInstallCommand extends GxAbstractRepositoryCommand {

	static final String INSTALL = "install";

	@Option(names = "--help",
		usageHelp = true,
		description = "Display this help message.")
	boolean usageHelpRequested;

	/**
	 * A required positional argument, returned as the explicit parent repository path for the base
	 * class.
	 */
	@Parameters(index = "0",
		paramLabel = "REPOS",
		description = "Path to the repository to install hooks and binaries into.")
	Path parentRepositoryPath;

	public GxInstallCommand() {
		super(INSTALL);
	}

	@Override
	protected Path getExplicitParentRepositoryPath() {
		return parentRepositoryPath;
	}

	@Override
	protected void doRun(@NotNull GxRepository repository,
	                     @NotNull GxRepositoryArea repositoryArea) throws GxException {
		checkForDedicatedProduct(repositoryArea);

		System.out.println(GxUtil.format(
			"Installing or upgrading binaries and '%s' hook into repository: %s",
			GxHookType.PRE_RECEIVE.getName(),
			repositoryArea.getRepositoryRoot().toString()));

		GxProgressMonitor monitor = GxProgressMonitor.newMonitor();
		// Registers an anonymous object whose @EventListener method receives GxBinariesEvent
		// events. Each event's message is printed as it arrives during install.run.
		monitor.addListener(new Object() {
			@EventListener
			public void onEvent(@NotNull GxBinariesEvent event) {
				System.out.println(event.getMessage());
			}
		});

		GxRepositoryInstall install = new GxRepositoryInstall(repositoryArea);
		install.run(monitor);

		System.out.println("...done");

		System.out.println("Now pushes to the repository are handled.");
	}

}
